/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. These machines have
 * no vibrator, so there is nothing to stop.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Does nothing, while on a Nokia phone this stops a running vibration.
     */
    public static void stopVibra() {
    }
}
