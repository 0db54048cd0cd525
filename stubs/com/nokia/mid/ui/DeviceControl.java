package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. There are no lights or
 * vibration motor here: it keeps what it was last told.
 */
public class DeviceControl {
    public static int lightsLevel = -1;
    public static int vibraFrequency;
    public static long vibraDuration;

    /**
     * num is ignored, unlike Nokia.
     */
    public static void setLights(int num, int level) {
        lightsLevel = level;
    }

    public static void startVibra(int freq, long duration) {
        vibraFrequency = freq;
        vibraDuration = duration;
    }
}
