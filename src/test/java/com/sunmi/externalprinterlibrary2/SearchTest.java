/*
 * Tests the manager's cloud-printer search over USB, LAN service discovery and Bluetooth, all
 * inside Robolectric. Each test starts a search with the shared callback, which appends every
 * reported printer to found. It then feeds devices in: USB devices are added to the shadow
 * UsbManager or broadcast, LAN services go straight to the registered discovery and resolve
 * listeners, and Bluetooth devices are broadcast. It stops the search and feeds one more device
 * that must not be reported. The assertions check that a repeated device is reported once and that
 * non-matching devices are ignored.
 */
package com.sunmi.externalprinterlibrary2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.sunmi.externalprinterlibrary2.exceptions.SearchException;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinterInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final SunmiPrinterManager manager = SunmiPrinterManager.getInstance();
    private final List<CloudPrinterInfo> found = new ArrayList<>();
    /**
     * Records only the CloudPrinterInfo of each reported printer, in report order, so the
     * assertions can index found by position.
     */
    private final SearchCallback callback = printer -> found.add(printer.getCloudPrinterInfo());

    /**
     * Idling the main looper runs the delivery that sendBroadcast posted, so the search's receiver
     * has handled the device before the next step or assertion.
     */
    private void broadcast(String action, String extra, android.os.Parcelable device) {
        context.sendBroadcast(new Intent(action).putExtra(extra, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usbSearchReportsEachMatchingDeviceOnce() throws Exception {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Both devices are attached before the search starts; only the 0x324F/0x0002 one is
        // expected among the results, and the 0x1234 vendor is never reported.
        shadowOf(usb).addOrUpdateUsbDevice(UsbDevices.create("/dev/bus/usb/1", 0x324F, 0x0002), true);
        shadowOf(usb).addOrUpdateUsbDevice(UsbDevices.create("/dev/bus/usb/2", 0x1234, 0x0002), true);
        manager.searchCloudPrinter(context, SearchMethod.USB, callback);
        // Same path, vid and pid as the device already attached, so it must not be reported a
        // second time.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.EXTRA_DEVICE, UsbDevices.create("/dev/bus/usb/1", 0x324F, 0x0002));
        // Pid 0x00D2 is accepted and becomes found.get(1), while pid 0x0003 on the next line is
        // not; that gives two results in all.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.EXTRA_DEVICE, UsbDevices.create("/dev/bus/usb/3", 0x324F, 0x00D2));
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.EXTRA_DEVICE, UsbDevices.create("/dev/bus/usb/4", 0x324F, 0x0003));
        manager.stopSearch(context, SearchMethod.USB);
        // Arrives after stopSearch, so it must not reach the callback even though it matches.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.EXTRA_DEVICE, UsbDevices.create("/dev/bus/usb/5", 0x324F, 0x0002));
        assertEquals(2, found.size());
        // The expected name for pid 0x0002 is CloudPrint_ followed by the pid as four hex digits.
        assertEquals("CloudPrint_0002", found.get(0).name);
        assertEquals(0x00D2, found.get(1).pid);
        assertEquals(0x324F, found.get(1).vid);
    }

    @Test
    public void lanSearchReportsEachResolvedAddressOnce() throws Exception {
        NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        ShadowNsdManager shadow = shadowOf(nsd);
        manager.searchCloudPrinter(context, SearchMethod.LAN, callback);
        // The search registers its discovery listener for this service type; the test calls that
        // listener itself, in the place of NsdManager.
        NsdManager.DiscoveryListener discovery = shadow.getDiscoveryListeners("_afpovertcp._tcp.").get(0);
        String[][] services = {{"Printer-A1B2", "127.0.0.1"}, {"Printer-again", "127.0.0.1"}, {"P1", "127.0.0.2"}};
        for (String[] nameAndHost : services) {
            NsdServiceInfo service = new NsdServiceInfo();
            service.setServiceName(nameAndHost[0]);
            service.setServiceType("_afpovertcp._tcp.");
            discovery.onServiceFound(service);
            long end = System.currentTimeMillis() + 5000;
            while (shadow.getResolveListeners(service) == null && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // Host and port are filled in only now, as resolution would supply them; the resolve
            // listeners are looked up by this same service object.
            service.setHost(InetAddress.getByName(nameAndHost[1]));
            service.setPort(9100);
            shadow.getResolveListeners(service).get(0).onServiceResolved(service);
        }
        manager.stopSearch(context, SearchMethod.LAN);
        // stopSearch must unregister the discovery listener, leaving the shadow with none for this
        // type.
        assertEquals(null, shadow.getDiscoveryListeners("_afpovertcp._tcp."));
        assertEquals(2, found.size());
        assertEquals("CloudPrint_A1B2", found.get(0).name);
        assertEquals("127.0.0.1", found.get(0).address);
        assertEquals(9100, found.get(0).port);
        assertEquals("CloudPrint_P1", found.get(1).name);
    }

    @Test
    public void lanSearchStopsAndStartsAgainAfterDiscoveryFailedToStart() throws Exception {
        NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        manager.searchCloudPrinter(context, SearchMethod.LAN, callback);
        NsdManager.DiscoveryListener discovery = shadowOf(nsd).getDiscoveryListeners("_afpovertcp._tcp.").get(0);
        // NsdManager drops a listener whose discovery fails to start, then tells it so.
        nsd.stopServiceDiscovery(discovery);
        discovery.onStartDiscoveryFailed("_afpovertcp._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        // Stopping after the listener is already gone must not throw, and searching again must
        // register exactly one fresh listener, as asserted below.
        manager.stopSearch(context, SearchMethod.LAN);
        manager.searchCloudPrinter(context, SearchMethod.LAN, callback);
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_afpovertcp._tcp.").size());
        manager.stopSearch(context, SearchMethod.LAN);
    }

    @Test
    public void bluetoothSearchNeedsPermissionAndBluetoothThenReportsPrintersOnce() throws Exception {
        // The permission check comes before the adapter check: with no location permission
        // granted, the error is BT_PERMISSION even though Bluetooth state was never set.
        assertEquals(SearchException.BT_PERMISSION, assertThrows(SearchException.class,
                () -> manager.searchCloudPrinter(context, SearchMethod.BT, callback)).getMessage());
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission granted but Bluetooth off, the search is refused with BT_ENABLE.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(SearchException.BT_ENABLE, assertThrows(SearchException.class,
                () -> manager.searchCloudPrinter(context, SearchMethod.BT, callback)).getMessage());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager.searchCloudPrinter(context, SearchMethod.BT, callback);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("CloudPrint_4455");
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(phone).setName("Phone");
        // The printer is broadcast twice and a device named Phone once; only one result is
        // expected, the printer's, so the name Phone is ignored and the repeat is dropped.
        broadcast(BluetoothDevice.ACTION_FOUND, BluetoothDevice.EXTRA_DEVICE, printer);
        broadcast(BluetoothDevice.ACTION_FOUND, BluetoothDevice.EXTRA_DEVICE, phone);
        broadcast(BluetoothDevice.ACTION_FOUND, BluetoothDevice.EXTRA_DEVICE, printer);
        manager.stopSearch(context, SearchMethod.BT);
        // Found after stopSearch, so it is not reported.
        broadcast(BluetoothDevice.ACTION_FOUND, BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:77"));
        assertEquals(1, found.size());
        assertEquals("00:11:22:33:44:55", found.get(0).mac);
    }

    @Test
    public void nullCallbackAndUnknownMethodAreRejected() {
        // A null callback gives NULL_PARAM, and the value 1 is not accepted as a method by either
        // searchCloudPrinter or stopSearch.
        assertEquals(SearchException.NULL_PARAM, assertThrows(SearchException.class,
                () -> manager.searchCloudPrinter(context, SearchMethod.USB, null)).getMessage());
        assertEquals(SearchException.UNKNOWN_METHOD, assertThrows(SearchException.class,
                () -> manager.searchCloudPrinter(context, 1, callback)).getMessage());
        assertEquals(SearchException.UNKNOWN_METHOD, assertThrows(SearchException.class,
                () -> manager.stopSearch(context, 1)).getMessage());
    }
}
