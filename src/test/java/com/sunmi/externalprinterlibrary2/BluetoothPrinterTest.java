package com.sunmi.externalprinterlibrary2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sunmi.externalprinterlibrary2.exceptions.PrinterException;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinterBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final Application context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private final Events events = new Events();
    /**
     * Built from a name and a MAC address. The Wi-Fi calls accept this printer where they reject
     * the LAN printer in the last test.
     */
    private final CloudPrinter printer = CloudPrinterBuilder.buildPrinter("CloudPrint_4455", MAC);
    private final SunmiPrinterManager manager = SunmiPrinterManager.getInstance();
    private BluetoothDevice device;
    private InputStream sentByPhone;
    private OutputStream toPhone;

    /**
     * Grants location permission, declares the Bluetooth feature, enables the adapter and bonds
     * the device. These are the conditions the first test removes one by one.
     */
    @Before
    public void pairPrinter() throws IOException {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The tests read what the library sends from this socket's output sink, and feed the
        // printer's replies through its input feeder.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(null);
        sentByPhone = shadowOf(socket).getOutputStreamSink();
        toPhone = shadowOf(socket).getInputStreamFeeder();
    }

    /**
     * readFully blocks until count bytes have been written, so it also waits for the library's
     * worker thread. It throws EOFException if the stream ends first.
     */
    private byte[] sent(int count) throws IOException {
        byte[] bytes = new byte[count];
        new java.io.DataInputStream(sentByPhone).readFully(bytes);
        return bytes;
    }

    @Test
    public void connectFailsWhenBluetoothIsOffOrTheDeviceCannotBond() throws Exception {
        // With the adapter disabled, connect reports the failure message through onFailed(String).
        shadowOf(adapter).setEnabled(false);
        printer.connect(context, events);
        assertEquals("Bluetooth is closed!", events.next());
        shadowOf(adapter).setEnabled(true);
        // The adapter is back on but the device is unbonded, which gives the second message.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        printer.connect(context, events);
        assertEquals("Bluetooth is not bonded!", events.next());
    }

    @Test
    public void printsAnswersSerialAndDisconnectsOnRelease() throws Exception {
        StandInPrinter standIn = new StandInPrinter("N411_B01", "NT311");
        Events.serve(standIn, sentByPhone, toPhone);
        printer.connect(context, events);
        assertEquals("onConnect", events.next());
        printer.getDeviceSN(events::add);
        assertEquals("N411B01", events.next());
        printer.appendText("bt receipt");
        printer.commitTransBuffer(events);
        assertEquals("onComplete", events.next());
        // new String uses the platform default charset; the ASCII text decodes the same either
        // way.
        assertEquals(true, new String(standIn.received()).contains("bt receipt"));
        printer.release(context);
        assertEquals("onDisConnect", events.next());
    }

    @Test
    public void startPrinterWifiWritesItsCommandAndTheName() throws Exception {
        manager.startPrinterWifi(context, printer, "shop");
        byte[] command = {29, 40, 69, 3, 0, 19, 14, 13, 115, 117, 110, 109, 105, 98, 108, 117, 101, 116, 111, 111, 116, 104};
        // Compares the command bytes exactly, then the following 4 bytes, which must be the name
        // "shop".
        assertArrayEquals(command, sent(command.length));
        assertEquals("shop", new String(sent(4)));
    }

    @Test
    public void wifiSetUpListsNetworksJoinsOneAndExits() throws Exception {
        // The printer's answers are written to the feeder before the call, so they are waiting
        // when the library reads. The expected result is two network names, then onFinish.
        toPhone.write(new byte[]{'R', 0, 4, 'h', 'o', 'm', 'e', 'R', 0, 2, 'o', 'f', 'E', 0, 0});
        manager.searchPrinterWifiList(context, printer, events);
        assertEquals("home", events.next());
        assertEquals("of", events.next());
        assertEquals("onFinish", events.next());

        // One answer for each of the two setPrinterWifi calls. The first leads to a connect
        // success and the second to a connect failure, as the expected events show.
        toPhone.write(new byte[]{'C', 0, 1, 1, 'C', 0, 1, 0});
        manager.setPrinterWifi(context, printer, "home".getBytes(), "pw", events);
        manager.setPrinterWifi(context, printer, "home".getBytes(), "pw", events);
        for (String expected : new String[]{"onSetWifiSuccess", "onConnectWifiSuccess", "onSetWifiSuccess", "onConnectWifiFailed"}) {
            assertEquals(expected, events.next());
        }
        manager.deletePrinterWifi(context, printer);
        manager.exitPrinterWifi(context, printer);
        // Reads the library's writes in the order sent. sent(10) skips bytes this test does not
        // check.
        assertArrayEquals(new byte[]{'L', 0, 0, 'S', 0, 7, 4, 'h', 'o', 'm', 'e', 'p', 'w'}, sent(13));
        sent(10);
        assertArrayEquals(new byte[]{'D', 0, 0, 'Q', 0, 0}, sent(6));
        assertEquals(false, device.createRfcommSocketToServiceRecord(null).isConnected());
    }

    @Test
    public void wifiListFailsWhenThePrinterHangsUp() throws Exception {
        // Closing the feeder ends the stream on the phone side, so the list search can only report
        // onFailed.
        toPhone.close();
        manager.searchPrinterWifiList(context, printer, events);
        manager.exitPrinterWifi(context, printer);
        assertEquals("onFailed", events.next());
    }

    @Test
    public void wifiCallsNeedABluetoothPrinterACallbackAndAName() {
        CloudPrinter lan = manager.createCloudPrinter("127.0.0.1", 9100);
        // A LAN printer is refused with RT_SET_WIFI. The Bluetooth printer gets past that check
        // and fails on its arguments with RT_PARAM instead.
        assertEquals(PrinterException.RT_SET_WIFI, assertThrows(PrinterException.class,
                () -> manager.searchPrinterWifiList(context, lan, null)).getMessage());
        assertEquals(PrinterException.RT_PARAM, assertThrows(PrinterException.class,
                () -> manager.searchPrinterWifiList(context, printer, null)).getMessage());
        assertEquals(PrinterException.RT_PARAM, assertThrows(PrinterException.class,
                () -> manager.setPrinterWifi(context, printer, new byte[1], "", null)).getMessage());
        assertEquals(PrinterException.RT_PARAM, assertThrows(PrinterException.class,
                () -> manager.startPrinterWifi(context, printer, "")).getMessage());
    }
}
