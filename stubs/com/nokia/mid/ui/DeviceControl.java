// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

/**
 * The phone's backlight is a device the emulator does not have, so this does nothing.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
