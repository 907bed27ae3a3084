/*
 * Builds the UsbDevice values that the search and USB printer tests add to Robolectric's
 * UsbManager and carry in broadcasts.
 */
package com.sunmi.externalprinterlibrary2;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

/** Builds the USB devices that Robolectric's UsbManager holds: one interface, a bulk endpoint each way. */
public class UsbDevices {
    public static UsbDevice create(String name, int vid, int pid) {
        UsbInterface iface = new UsbInterface(0, 0, null, 7, 1, 2);
        // Address 0x81 is endpoint 1 IN and 0x01 is endpoint 1 OUT; attribute 2 marks both as
        // bulk, with 64-byte packets.
        iface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new Parcelable[]{iface});
        return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{config}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }
}
