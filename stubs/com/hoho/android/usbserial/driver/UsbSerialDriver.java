/*
 * Stand-in for the USB serial library's driver, written for this app from its callers:
 * a CDC-style serial adapter reached through Android's USB host API (bulk IN and OUT
 * endpoints, line settings sent as SET_LINE_CODING).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialDriver {

    private static final int TIMEOUT_MILLIS = 1000;
    private static final int SET_LINE_CODING_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice mDevice;
    private final UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;

    public UsbSerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        mDevice = device;
        mConnection = connection;
    }

    /** Claims the interface that holds the bulk IN and OUT endpoints. */
    public void open() throws IOException {
        UsbInterface bulkInterface = null;
        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = mDevice.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    bulkInterface = usbInterface;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = endpoint;
                    } else {
                        mWriteEndpoint = endpoint;
                    }
                }
            }
        }
        if (mReadEndpoint == null || mWriteEndpoint == null) {
            throw new IOException("No bulk endpoints on " + mDevice.getDeviceName());
        }
        if (!mConnection.claimInterface(bulkInterface, true)) {
            throw new IOException("Could not claim interface " + bulkInterface.getId());
        }
        mInterface = bulkInterface;
    }

    public void close() throws IOException {
        if (mInterface != null) {
            mConnection.releaseInterface(mInterface);
            mInterface = null;
        }
        mConnection.close();
    }

    /** Sends the line settings; stop bits 2 means two, parity 0 none, 1 odd, 2 even. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Any stop bits but 2 go out as one here; the library's CDC driver sends one and a half as
        // such.
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        int sent = mConnection.controlTransfer(SET_LINE_CODING_TYPE, SET_LINE_CODING, 0, mInterface.getId(),
                lineCoding, lineCoding.length, TIMEOUT_MILLIS);
        if (sent < 0) {
            throw new IOException("Line settings refused: " + baudRate + " baud");
        }
    }

    /** A request for reading from the bulk IN endpoint; closing it ends a read that waits. */
    public UsbRequest newReadRequest() {
        UsbRequest request = new UsbRequest();
        request.initialize(mConnection, mReadEndpoint);
        return request;
    }

    /** Waits until the request has filled what it could of the buffer; false when it failed. */
    public boolean read(UsbRequest request, ByteBuffer buffer) {
        return request.queue(buffer) && mConnection.requestWait() == request;
    }

    public void write(byte[] data) throws IOException {
        // A short transfer counts as sent here; the library's driver repeats until every byte is
        // written.
        if (mConnection.bulkTransfer(mWriteEndpoint, data, data.length, TIMEOUT_MILLIS) < 0) {
            throw new IOException("Write failed");
        }
    }
}
