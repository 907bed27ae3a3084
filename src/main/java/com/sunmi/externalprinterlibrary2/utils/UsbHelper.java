/*
 * Finds USB printers by vendor and product id. Each search first reports the matching devices
 * already attached, then listens for attach broadcasts to report printers plugged in later. The
 * static receiver and printer list are shared across searches, and starting a search first stops
 * the previous one. Repeats are suppressed by the vendor and product id pair, which is also what
 * the printer is built from.
 */
package com.sunmi.externalprinterlibrary2.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.sunmi.externalprinterlibrary2.SearchCallback;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinterBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsbHelper {
    private static UsbBroadcastReceiver br;
    /**
     * Final list that is cleared rather than replaced, so it only grows during a search.
     */
    private static final List<CloudPrinter> cloudPrinters = new ArrayList<>();

    public static void searchPrinter(Context context, SearchCallback searchCallback) {
        // Unregisters the old receiver and clears the list, so devices that are still plugged in
        // are reported again by the fresh scan.
        stopSearchPrinter(context);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (UsbDevice usbDevice : deviceList.values()) {
                if (isCloudPrinter(usbDevice) && isNewPrinter(usbDevice)) {
                    // Formats the product id as four upper-case hex digits: 0x00D2 becomes
                    // "CloudPrint_00D2".
                    String name = "CloudPrint_" + String.format("%04X", usbDevice.getProductId());
                    CloudPrinter cloudPrinter = CloudPrinterBuilder
                            .buildPrinter(name, usbDevice.getVendorId(), usbDevice.getProductId());
                    searchCallback.onFound(cloudPrinter);
                    cloudPrinters.add(cloudPrinter);
                }
            }
        }

        // Registers a receiver so printers attached after the scan are still reported, using the
        // same callback.
        if (br == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            br = new UsbBroadcastReceiver(searchCallback);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(br, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(br, intentFilter);
            }
        }
    }

    /**
     * Can be called when no search is running; only the list is cleared then.
     */
    public static void stopSearchPrinter(Context context) {
        if (br != null) {
            context.getApplicationContext().unregisterReceiver(br);
            br = null;
        }
        cloudPrinters.clear();
    }

    private static boolean isCloudPrinter(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return false;
        }
        // A device matches only on this vendor id combined with one of the two product ids.
        if (usbDevice.getVendorId() == 0x324F) {
            return usbDevice.getProductId() == 0x0002 || usbDevice.getProductId() == 0x00D2;
        } else {
            return false;
        }
    }

    /**
     * Two printers with the same ids count as one, so only the first is reported. Because nothing
     * is removed on detach, re-plugging a printer during the same search does not report it again.
     */
    private static boolean isNewPrinter(UsbDevice usbDevice) {
        for (CloudPrinter cloudPrinter : cloudPrinters) {
            if (usbDevice.getVendorId() == cloudPrinter.getCloudPrinterInfo().vid
                    && usbDevice.getProductId() == cloudPrinter.getCloudPrinterInfo().pid) {
                return false;
            }
        }
        return true;
    }

    private static class UsbBroadcastReceiver extends BroadcastReceiver {
        private final SearchCallback searchCallback;

        public UsbBroadcastReceiver(SearchCallback searchCallback) {
            this.searchCallback = searchCallback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (isCloudPrinter(usbDevice) && isNewPrinter(usbDevice)) {
                    String name = "CloudPrint_" + String.format("%04X", usbDevice.getProductId());
                    CloudPrinter cloudPrinter = CloudPrinterBuilder
                            .buildPrinter(name, usbDevice.getVendorId(), usbDevice.getProductId());
                    searchCallback.onFound(cloudPrinter);
                    cloudPrinters.add(cloudPrinter);
                }
            }
        }
    }
}
