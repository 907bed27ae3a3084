/*
 * Finds Bluetooth printers whose device name starts with "CloudPrint_" and opens RFCOMM sockets to
 * them. A search registers a broadcast receiver on the application context and then starts
 * discovery, so results arrive later through onReceive and reach the SearchCallback. The static
 * receiver and printer list are shared by every search: searchPrinter stops any earlier search
 * first, and the list drops repeat reports of the same MAC. To print, callers get a device from
 * getDevice and then pass it to getConnectSocket.
 */
package com.sunmi.externalprinterlibrary2.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.sunmi.externalprinterlibrary2.SearchCallback;
import com.sunmi.externalprinterlibrary2.exceptions.IoException;
import com.sunmi.externalprinterlibrary2.exceptions.SearchException;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinterBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BtHelper {
    /**
     * Receiver for the running search, or null when no search is registered; stopSearchPrinter
     * checks it so it never unregisters twice.
     */
    private static BtBroadcastReceiver br;
    /**
     * Printers already reported in the current search, used to skip repeated ACTION_FOUND
     * broadcasts for the same MAC.
     */
    private static List<CloudPrinter> cloudPrinters = new ArrayList<>();
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when connecting.
     */
    private static final UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Fails fast with a SearchException code: it needs fine location on P and later, coarse
     * location before P, and an enabled adapter. Nothing is registered until both checks pass.
     */
    public static void searchPrinter(Context context, SearchCallback searchCallback) throws SearchException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SearchException(SearchException.BT_PERMISSION);
            }
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SearchException(SearchException.BT_PERMISSION);
            }
        }

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            throw new SearchException(SearchException.BT_ENABLE);
        }

        // Cancels any running discovery and unregisters the previous receiver so two callbacks
        // never receive the same results; it repeats the permission check, which already passed
        // above.
        stopSearchPrinter(context);
        cloudPrinters = new ArrayList<>();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        br = new BtBroadcastReceiver(searchCallback);
        // On Tiramisu and later the receiver is registered with an explicit RECEIVER_EXPORTED
        // flag; older releases use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(br, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(br, intentFilter);
        }
        // Discovery starts only after the receiver is registered, so the first ACTION_FOUND cannot
        // be missed.
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    /**
     * Can be called when no search is running. The permission check can throw before discovery is
     * cancelled, and in that case the receiver stays registered.
     */
    public static void stopSearchPrinter(Context context) throws SearchException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SearchException(SearchException.BT_PERMISSION);
            }
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SearchException(SearchException.BT_PERMISSION);
            }
        }
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so br
        // is cleared after the first unregister.
        if (br != null) {
            context.getApplicationContext().unregisterReceiver(br);
            br = null;
        }
        cloudPrinters.clear();
    }

    /**
     * Checks run in a fixed order, and each failure maps to its own IoException code: Bluetooth
     * feature, location permission, Bluetooth service, adapter enabled, and then bonding.
     */
    public static BluetoothDevice getDevice(Context context, String mac) throws IoException {
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            throw new IoException(IoException.BT_LOSS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new IoException(IoException.BT_PERM);
            }
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new IoException(IoException.BT_PERM);
            }
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            throw new IoException(IoException.BT_SERVICE_LOSS);
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            throw new IoException(IoException.BT_ENABLE);
        }
        // getRemoteDevice throws IllegalArgumentException when the MAC is not a valid address
        // string.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        // createBond only starts bonding, so the device can be returned while its bond state is
        // still BOND_BONDING. A false return means bonding could not begin.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            if (!device.createBond()) {
                throw new IoException(IoException.BT_BOND);
            }
        }
        return device;
    }

    /**
     * connect() blocks until the RFCOMM link opens or fails. Every IOException, from creating the
     * socket or from connecting, becomes an IoException that carries the same message.
     */
    @SuppressLint("MissingPermission")
    public static BluetoothSocket getConnectSocket(BluetoothDevice device) throws IoException {
        try {
            //连接设备
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(PRINTER_UUID);
            try {
                socket.connect();
            } catch (IOException e) {
                // Closes the socket that failed to connect before the error propagates, so a
                // failed attempt does not keep the socket open.
                socket.close();
                throw e;
            }
            return socket;
        } catch (IOException e) {
            throw new IoException(e.getMessage());
        }
    }


    /**
     * Matching depends only on the advertised name, so devices with no name are never treated as
     * printers.
     */
    @SuppressLint("MissingPermission")
    private static boolean isCloudPrinter(BluetoothDevice device) {
        return device != null && !TextUtils.isEmpty(device.getName()) &&
                device.getName().startsWith("CloudPrint_");
    }

    /**
     * Linear scan that compares the stored mac with the device address; a search finds few
     * devices.
     */
    private static boolean isNewPrinter(BluetoothDevice device) {
        for (CloudPrinter cloudPrinter : cloudPrinters) {
            if (cloudPrinter.getCloudPrinterInfo().mac.equals(device.getAddress())) {
                return false;
            }
        }
        return true;
    }

    private static class BtBroadcastReceiver extends BroadcastReceiver {
        private final SearchCallback searchCallback;

        public BtBroadcastReceiver(SearchCallback searchCallback) {
            this.searchCallback = searchCallback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // onFound runs before the printer is added to the list.
                if (isCloudPrinter(device) && isNewPrinter(device)) {
                    CloudPrinter cloudPrinter = CloudPrinterBuilder.buildPrinter(device.getName(), device.getAddress());
                    searchCallback.onFound(cloudPrinter);
                    cloudPrinters.add(cloudPrinter);
                }
            }
        }
    }
}
