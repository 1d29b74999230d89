/*
 * Sends lamp colour commands over a serial port in two forms: binary frames built by LampsUtil,
 * and text commands. The Uart methods return a Thread that has not been started, and its body
 * writes one frame only once the caller starts it. The ADisp methods call run() directly, so each
 * command is written on the calling thread, one after another. Every write in the class holds the
 * same lock, so no two frames or commands from this class interleave.
 */
package net.pelletro.app.main.helper.led.serial;

import android_serialport_api.SerialPort;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UartSend {
    
    /**
     * Shared by sendFrame and ADispCommand, even when they are given different ports.
     */
    private static final Object lock = new Object();

    public static Thread UartAllOff(final SerialPort port){
        return sendFrame(port, State.Off);
    }
    
    public static Thread UartAllR(final SerialPort port){
        return sendFrame(port, State.Red);
    }

    public static Thread UartAllG(final SerialPort port){
        return sendFrame(port, State.Green);
    }

    public static Thread UartAllB(final SerialPort port){
        return sendFrame(port, State.Blue);
    }

    private enum State {
        Off,
        Red,
        Green,
        Blue;
    }

    /**
     * The thread body writes the frame and then closes the port's output stream. Any exception is
     * only printed, and the thread then ends normally.
     */
    private static Thread sendFrame(final SerialPort port, final State state) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock){
                        FileOutputStream fos = port.getFileOutputStream();
                        LampsUtil.SendSequence(fos, state);
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The stream is flushed but not closed, unlike in sendFrame.
     */
    private static Thread ADispCommand(final SerialPort port, final String startcommand) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock){
                        FileOutputStream fos = port.getFileOutputStream();
                        fos.write(startcommand.getBytes());
                        fos.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each text command ends with ";\n". It is written as its getBytes() encoding, which uses the
     * platform default charset.
     */
    private static final String ADispClose = "CLOSE:RED, GREEN, BLUE;\n";
    private static final String ADispKeepRed = "KEEP:RED:00:255;\n";
    private static final String ADispKeepGreen = "KEEP:GREEN:00:255;\n";
    private static final String ADispKeepBlue = "KEEP:BLUE:00:255;\n";

    public static void ADispAllOff(final SerialPort port){
        // Calling run() rather than start() writes the command synchronously, before this method
        // returns.
        ADispCommand(port,ADispClose).run();
    }

    public static void ADispAllR(final SerialPort port){
        // Every colour setter writes the close command first and the keep command second, and the
        // second write begins only after the first has finished.
        ADispCommand(port,ADispClose).run();
        ADispCommand(port,ADispKeepRed).run();
    }

    public static void ADispAllG(final SerialPort port){
        ADispCommand(port,ADispClose).run();
        ADispCommand(port,ADispKeepGreen).run();

    }

    public static void ADispAllB(final SerialPort port){
        ADispCommand(port,ADispClose).run();
        ADispCommand(port,ADispKeepBlue).run();
    }

    /**
     * Defines the binary frame: a two-byte prefix, one four-byte sequence per state repeated
     * REPETITIONS times, and a one-byte postfix.
     */
    private static class LampsUtil{

        private static final byte[] prefix = new byte[]{0x55, (byte) 0xAA};
        private static final byte[] postfix = new byte[]{(byte) 0x88};
        
        private static final byte numL = (byte) 0xF4;
        private static final byte numG = 0x11;
        private static final byte numR = 0x11;
        private static final byte numG_off = 0x00;
        private static final byte numR_off = 0x00;
        private static final byte numB_off = 0x00;
        private static final byte numB = 0x11;
        private static final byte numR_Lamps = 0x66;
        private static final byte numB_Lamps = 0x66;
        private static final byte numG_Lamps = 0x66;
        
        /**
         * Each sequence starts with numL. Off has zero in all three remaining slots, and each
         * colour puts its single 0x66 byte in a different slot: slot 2 for red, slot 1 for blue
         * and slot 3 for green.
         */
        private static final byte[] AllOffLamps_seq = new byte[]{numL, numR_off, numG_off, numB_off};
        private static final byte[] AllRLamps_seq = new byte[]{numL, numR_off, numB_Lamps, numG_off};
        private static final byte[] AllBLamps_seq = new byte[]{numL, numB_Lamps, numG_off, numR_off};
        private static final byte[] AllGLamps_seq = new byte[]{numL, numR_off, numG_off, numG_Lamps};

        /**
         * Every State constant has an entry, so get() in SendSequence returns a sequence for any
         * state that sendFrame passes in.
         */
        private static final Map<State, byte[]> SEQUENCE_BY_STATE = new HashMap<State, byte[]>() {{
            put(State.Off, AllOffLamps_seq);
            put(State.Red, AllRLamps_seq);
            put(State.Green, AllGLamps_seq);
            put(State.Blue, AllBLamps_seq);
        }};

        /**
         * The stream is written but neither flushed nor closed here; sendFrame closes it after
         * this returns.
         */
        private static void SendSequence(FileOutputStream fos, State state) throws IOException {
            fos.write(prefix);
            final byte[] sequence = SEQUENCE_BY_STATE.get(state);
            // With REPETITIONS at 52 and four bytes per sequence, a frame is 2 + 52 × 4 + 1 = 211
            // bytes.
            for (int i = 0; i < REPETITIONS; i++) {
                fos.write(sequence);
            }
            fos.write(postfix);
        }

        private static final int REPETITIONS = 52;
    }

 
}
