/*
 * Tests a CloudPrinter that reaches a StandInPrinter through Robolectric's USB stack. The
 * PrinterConnection shadow turns bulk transfers into reads and writes on a pair of pipes. Before
 * each test the other ends of those pipes are handed, with the printer, to Events.serve.
 * Permission grants and detaches arrive as broadcasts carrying the device. The tests cover a
 * missing device, connecting after a permission grant, printing and querying, the effect of detach
 * and release, and the builder's refusal of invalid names.
 */
package com.sunmi.externalprinterlibrary2.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.sunmi.externalprinterlibrary2.Events;
import com.sunmi.externalprinterlibrary2.UsbDevices;
import com.sunmi.externalprinterlibrary2.exceptions.PrinterException;
import com.sunmi.externalprinterlibrary2.io.UsbDevicePort;
import com.sunmi.externalprinterlibrary2.style.CloudPrinterStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterTest.PrinterConnection.class)
public class UsbPrinterTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private final UsbDevice device = UsbDevices.create("/dev/bus/usb/1", 0x324F, 0x0002);
    private final StandInPrinter standIn = new StandInPrinter("N411_U01", "NT311");
    private final Events events = new Events();
    /**
     * Built from the same name, vid and pid as the device, so connect looks for that device in the
     * UsbManager.
     */
    private final CloudPrinter printer = CloudPrinterBuilder.buildPrinter("CloudPrint_0002", 0x324F, 0x0002);

    /**
     * Robolectric's device connection writes every bulk transfer out; this one reads the IN
     * endpoint from the stand-in printer, waiting up to the transfer's timeout.
     */
    @Implements(UsbDeviceConnection.class)
    public static class PrinterConnection extends ShadowUsbDeviceConnection {
        /**
         * Static so that plugInPrinter can give the pipes to whatever shadow instance Robolectric
         * creates; both are replaced before each test.
         */
        static PipedOutputStream toPrinter;
        static PipedInputStream fromPrinter;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                // OUT transfers are written whole and report the full length as sent.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    toPrinter.write(buffer, 0, length);
                    return length;
                }
                // IN transfers poll every 5 ms until data arrives, returning -1 once the timeout
                // passes with nothing to read.
                for (long end = System.currentTimeMillis() + timeout; fromPrinter.available() == 0; Thread.sleep(5)) {
                    if (System.currentTimeMillis() > end) {
                        return -1;
                    }
                }
                // Reads at most what is available, so the call returns without blocking on the
                // pipe.
                return fromPrinter.read(buffer, 0, Math.min(length, fromPrinter.available()));
            } catch (IOException | InterruptedException e) {
                return -1;
            }
        }
    }

    @Before
    public void plugInPrinter() throws IOException {
        // The library's writes reach printerIn, and the printer's answers written to printerOut
        // reach fromPrinter.
        PipedInputStream printerIn = new PipedInputStream();
        PrinterConnection.toPrinter = new PipedOutputStream(printerIn);
        PrinterConnection.fromPrinter = new PipedInputStream();
        PipedOutputStream printerOut = new PipedOutputStream(PrinterConnection.fromPrinter);
        Events.serve(standIn, printerIn, printerOut);
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectWithoutTheDeviceFails() throws Exception {
        printer.connect(context, events);
        // With no device in the UsbManager, connect reports this message through events rather
        // than throwing.
        assertEquals("Cloud printer (Usb) not found!", events.next());
    }

    @Test
    public void printsAndAnswersOnceGrantedUntilDetached() throws Exception {
        // Added without permission, so onConnect must wait for the permission broadcast below.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        printer.connect(context, events);
        usbManager.grantPermission(device);
        // The broadcast says permission was granted; only after it is handled does onConnect
        // arrive.
        broadcast(new Intent(UsbDevicePort.ACTION_USB_PERMISSION + "_2").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals("onConnect", events.next());

        printer.getDeviceState(events::add);
        assertEquals(CloudPrinterStatus.RUNNING, events.next());
        printer.appendText("usb receipt");
        printer.commitTransBuffer(events);
        assertEquals("onComplete", events.next());
        assertEquals(true, new String(standIn.received()).contains("usb receipt"));

        // A detach of this device reports onDisConnect, after which queries throw. A later release
        // still reports onDisConnect once more, and poll then finds nothing further.
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertEquals("onDisConnect", events.next());
        assertThrows(PrinterException.class, () -> printer.getDeviceState(events::add));
        printer.release(context);
        assertEquals("onDisConnect", events.next());
        assertNull(events.poll());
    }

    @Test
    public void releaseReportsDisconnect() throws Exception {
        // Permission is already granted here, so connect goes straight to onConnect without a
        // broadcast.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        printer.connect(context, events);
        assertEquals("onConnect", events.next());
        printer.release(context);
        assertEquals("onDisConnect", events.next());
        assertNull(events.poll());
        assertThrows(PrinterException.class, () -> printer.getDeviceState(events::add));
    }

    @Test
    public void builderRefusesInvalidNames() {
        // All three builder forms refuse names that do not match what they expect: Printer_0002
        // for USB, Printer_4455 for Bluetooth and an empty name for LAN; CloudPrint_0002 is
        // accepted above.
        assertEquals(PrinterException.RT_INVALID, assertThrows(PrinterException.class,
                () -> CloudPrinterBuilder.buildPrinter("Printer_0002", 0x324F, 0x0002)).getMessage());
        assertEquals(PrinterException.RT_INVALID, assertThrows(PrinterException.class,
                () -> CloudPrinterBuilder.buildPrinter("Printer_4455", "00:11:22:33:44:55")).getMessage());
        assertEquals(PrinterException.RT_INVALID, assertThrows(PrinterException.class,
                () -> CloudPrinterBuilder.buildPrinter("", "127.0.0.1", 9100)).getMessage());
    }
}
