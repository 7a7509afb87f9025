/*
 * Stand-in for the USB serial library's prober, written for this app from its callers:
 * it opens the first attached USB device through Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public final class UsbSerialProber {

    private UsbSerialProber() {
    }

    /** Opens the first attached device; null when none is attached or it can't be opened. */
    public static UsbSerialDriver acquire(UsbManager usbManager) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbDeviceConnection connection = usbManager.openDevice(device);
            // Unlike the library, any device is taken without a vendor check, and no later device
            // is tried.
            return connection == null ? null : new UsbSerialDriver(device, connection);
        }
        return null;
    }
}
