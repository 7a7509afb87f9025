/*
 * Stand-in for the USB serial library's I/O manager, written for this app from its callers:
 * run() passes what the device sends to the listener until stop(); writeAsync() writes at once.
 */
package com.hoho.android.usbserial.util;

import android.hardware.usb.UsbRequest;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialDriver mDriver;
    private final Listener mListener;
    private final UsbRequest mReadRequest;
    private volatile boolean mRunning = true;

    public SerialInputOutputManager(UsbSerialDriver driver, Listener listener) {
        mDriver = driver;
        mListener = listener;
        mReadRequest = driver.newReadRequest();
    }

    /** Reads one byte per request, so each byte reaches the listener as soon as it comes. */
    @Override
    public void run() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        try {
            while (mRunning) {
                buffer.clear();
                if (!mDriver.read(mReadRequest, buffer)) {
                    throw new IOException("Read failed");
                }
                if (buffer.position() > 0) {
                    mListener.onNewData(new byte[] {buffer.get(0)});
                }
            }
        } catch (Exception e) {
            if (mRunning) {
                mListener.onRunError(e);
            }
        }
    }

    public void stop() {
        mRunning = false;
        mReadRequest.close();
    }

    /**
     * Writes on the caller's thread; the library instead buffers the data for the run() loop to
     * send.
     */
    public void writeAsync(byte[] data) {
        try {
            mDriver.write(data);
        } catch (IOException e) {
            mListener.onRunError(e);
        }
    }
}
