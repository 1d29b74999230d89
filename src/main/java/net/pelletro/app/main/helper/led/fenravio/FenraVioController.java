/*
 * Drives two output pins through the native setLedState method, which comes from the ledsetJni
 * library that the static block loads when the class is first initialized. Each public setter
 * writes the pin numbered 0 first and the pin numbered 1 second. Each setter does nothing unless
 * the device reports at least one 32-bit ABI.
 */
package net.pelletro.app.main.helper.led.fenravio;

import android.os.Build;

public class FenraVioController {
    private final boolean is64bit = Build.SUPPORTED_64_BIT_ABIS.length == 0;
    private final boolean is32bit = Build.SUPPORTED_32_BIT_ABIS.length > 0;

    private final int Led_r = 0x1;
    private final int Led_g = 0x0;
    /**
     * The pin numbered 1 takes 0 for on and 1 for off, the reverse of the pin numbered 0. So
     * setRed writes 0 to pin 0 and then 0 to pin 1, while setGreen writes 1 to pin 0 and then 1 to
     * pin 1.
     */
    private final int Led_r_on  = 0x0;
    private final int Led_r_off = 0x1;
    private final int Led_g_on  = 0x1;
    private final int Led_g_off = 0x0;

    public FenraVioController(){}

    public void setRed(){
        if(is32bit) {
            setLedState(Led_g, Led_g_off);
            setLedState(Led_r, Led_r_on);
        }
    }

    public void setGreen(){
        if(is32bit) {
        setLedState(Led_g, Led_g_on);
        setLedState(Led_r, Led_r_off);
        }
    }

    public void setBlue(){
        if(is32bit) {
        setLedState(Led_g, Led_g_off);
        setLedState(Led_r, Led_r_off);
        }
    }

    public void setOff(){
        if(is32bit) {
        setLedState(Led_g, Led_g_off);
        setLedState(Led_r, Led_r_off);
        }
    }

    /**
     * JNI function provided by the ledsetJni library.
     */
    public native void setLedState(int gpioNum, int value);

    /*
     * Shared library loader
     */
    static {System.loadLibrary("ledsetJni");}
}
