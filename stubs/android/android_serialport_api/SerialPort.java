/*
 * Stand-in for android_serialport_api.SerialPort, a device's serial port that the real library opens through JNI.
 * There is no such device here: this one opens the given device file with java.io, below the folder that the
 * system property serialport.root names (default "/"), and fails, as the device would, where that file is missing.
 * Baud rate and flags are not applied. Only the members that the app calls.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort {
    private final FileOutputStream fileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        File file = new File(System.getProperty("serialport.root", "/"), device.getPath());
        if (!file.exists()) {
            throw new FileNotFoundException(file + " (no such device)");
        }
        fileOutputStream = new FileOutputStream(file);
    }

    public FileOutputStream getFileOutputStream() {
        return fileOutputStream;
    }
}
