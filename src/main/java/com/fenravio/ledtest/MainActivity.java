/*
 * Drives two LEDs through a native method in the ledsetJni library, which the static block loads
 * when the class is first initialized; each public color method makes two setLedState calls, green
 * first and then red, and only when is32bit holds.
 */
package com.fenravio.ledtest;

import android.os.Build;

public class MainActivity {
    private final boolean is64bit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_64_BIT_ABIS.length == 0;
    private final boolean is32bit = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.SUPPORTED_32_BIT_ABIS.length > 0;

    private final int Led_r = 1;
    private final int Led_g = 0;
    /**
     * Red and green use opposite values: red is lit by 0x00 and cleared by 0x01, green is lit by
     * 0x01 and cleared by 0x00, so setRed sends (0, 0x00) for green and then (1, 0x00) for red.
     */
    private final int Led_r_on = 0x00;
    private final int Led_r_off = 0x01;
    private final int Led_g_on = 0x01;
    private final int Led_g_off = 0x00;

    public void setRed(){
        if (is32bit) {
            setLedState(Led_g, Led_g_off);
            setLedState(Led_r, Led_r_on);
        }
    }

    public void setGreen(){
        if (is32bit) {
            setLedState(Led_g, Led_g_on);
            setLedState(Led_r, Led_r_off);
        }
    }

    /**
     * Sends the same pair of values as setOff, with both LEDs cleared.
     */
    public void setBlue(){
        if (is32bit) {
            setLedState(Led_g, Led_g_off);
            setLedState(Led_r, Led_r_off);
        }
    }

    public void setOff(){
        if (is32bit) {
            setLedState(Led_g, Led_g_off);
            setLedState(Led_r, Led_r_off);
        }
    }

    public native void setLedState(int ledId, int on);

    public MainActivity() {
    }

    static {
        System.loadLibrary("ledsetJni");
    }

}
