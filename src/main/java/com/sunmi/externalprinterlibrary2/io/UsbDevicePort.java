/*
 * USB port for one printer matched by vendor and product id. connect registers a single receiver
 * for this port's permission action plus attach and detach broadcasts. If no device is open yet,
 * it finds a matching device and opens it at once when permission is already held, or asks for
 * permission and finishes later in the receiver. Opening uses interface 0, picks its IN and OUT
 * endpoints, opens and claims the device, and reports onConnect. A detach or release closes it and
 * reports onDisConnect. Data moves as bulk transfers on those endpoints.
 */
package com.sunmi.externalprinterlibrary2.io;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.sunmi.externalprinterlibrary2.ConnectCallback;
import com.sunmi.externalprinterlibrary2.exceptions.IoException;

import java.util.HashMap;

public class UsbDevicePort extends DevicePort {
    /**
     * Base of the permission broadcast action. getLocalPermission appends "_" and the pid, so
     * ports for different products listen on different actions.
     */
    public static final String ACTION_USB_PERMISSION = "com.sunmi.cloudprinter.USB_PERMISSION";
    /**
     * Timeout in milliseconds for reads in recvData.
     */
    public static final int LONG_TIMEOUT = 2000;

    private UsbDeviceConnection connection;
    private UsbEndpoint outEndpoint, inEndpoint;

    private UsbBroadcastReceiver br;

    private final int pid;
    private final int vid;

    public UsbDevicePort(int vid, int pid) {
        this.pid = pid;
        this.vid = vid;
    }

    /**
     * 检查是否连接
     */
    @Override
    public boolean isConnected() {
        // Connected means an open device connection exists. initUsbEndpoint sets it and
        // deInitUsbEndpoint clears it.
        return this.connection != null;
    }

    /**
     * 连接
     */
    @Override
    public void connect(Context context, ConnectCallback callback) {
        this.callback = callback;
        // The receiver is registered once per port on the application context, which outlives the
        // caller's context. release unregisters it.
        if (br == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(getLocalPermission());
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

            br = new UsbBroadcastReceiver();

            // From Android 13 registerReceiver needs an explicit export flag. The permission
            // result and the attach and detach broadcasts come from the system, so the receiver is
            // exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(br, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(br, filter);
            }
        }

        if (isConnected()) {
            if (callback != null) {
                callback.onConnect();
            }
        } else {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager != null) {
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                // The first matching device wins. After returning, the result arrives through
                // requestUsbPermission, either at once or later from the receiver.
                for (UsbDevice usbDevice : deviceList.values()) {
                    if (isLocalPrinter(usbDevice)) {
                        requestUsbPermission(context, usbDevice);
                        return;
                    }
                }

                // No matching device gives USB_LOSS. The receiver stays registered, so plugging
                // the printer in later still runs the attach path.
                if (callback != null) {
                    callback.onFailed(IoException.USB_LOSS);
                }
            } else if (callback != null) {
                callback.onFailed(IoException.USB_SERVICE_LOSS);
            }
        }
    }

    @Override
    public void reconnect() {
    }

    /**
     * 释放设备
     */
    @Override
    public void release(Context context) {
        // The receiver is unregistered before closing. deInitUsbEndpoint still fires onDisConnect,
        // because the callback is cleared only afterwards.
        if (br != null) {
            context.getApplicationContext().unregisterReceiver(br);
            br = null;
        }
        deInitUsbEndpoint();
        callback = null;
    }

    //******************************************************************************************************
    // 输出输入流操作方法
    //******************************************************************************************************

    /**
     * 向设备发送byte数组
     *
     * @param data 要传入的数据
     */
    @Override
    public int sendData(byte[] data) {
        if (isConnected()) {
            // A timeout of 0 makes bulkTransfer wait without limit. It returns the number of bytes
            // transferred, or a negative value on failure.
            return connection.bulkTransfer(this.outEndpoint, data, data.length, 0);
        }
        return -1;
    }

    /**
     * 从设备读取byte数组
     *
     * @param data 接收数组
     * @return 返回成功接收的长度
     */
    @Override
    public int recvData(byte[] data) {
        if (isConnected()) {
            // Waits at most LONG_TIMEOUT ms. A negative result means failure or timeout.
            return connection.bulkTransfer(this.inEndpoint, data, data.length, LONG_TIMEOUT);
        }
        return -1;
    }

    @Override
    public void flushRecv() {
        if (isConnected()) {
            byte[] data = new byte[64];
            // Reads 64-byte chunks with a 50 ms timeout and discards them until a transfer returns
            // negative, usually because nothing is left to read.
            while (true) {
                int ret = connection.bulkTransfer(this.inEndpoint, data, data.length, 50);
                if (ret < 0) {
                    break;
                }
            }
        }
    }

    private boolean isLocalPrinter(UsbDevice usbDevice) {
        // Both ids must match. A device with the right product id but another vendor is ignored.
        return (usbDevice.getProductId() == pid && usbDevice.getVendorId() == vid);
    }

    private String getLocalPermission() {
        return ACTION_USB_PERMISSION + "_" + pid;
    }

    private void requestUsbPermission(Context context, UsbDevice usbDevice) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            if (usbManager.hasPermission(usbDevice)) {
                initUsbEndpoint(context, usbDevice);
            } else {
                int flags = 0;
                // Android 12 requires the mutability to be stated. FLAG_MUTABLE lets the system
                // fill in the device and the grant result extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags = PendingIntent.FLAG_MUTABLE;
                }
                // The action matches the filter from connect, and setPackage limits the broadcast
                // to this app.
                Intent backIntent = new Intent(getLocalPermission());
                backIntent.setPackage(context.getPackageName());

                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, backIntent, flags);
                usbManager.requestPermission(usbDevice, permissionIntent);
            }
        } else if (callback != null) {
            callback.onFailed(IoException.USB_SERVICE_LOSS);
        }
    }

    private void initUsbEndpoint(Context context, UsbDevice usbDevice) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            // Only interface 0 is used. If it has several endpoints in one direction, the last one
            // in the loop is kept.
            UsbInterface iface = usbDevice.getInterface(0);
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                if (iface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                    this.inEndpoint = iface.getEndpoint(j);
                }
                if (iface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {
                    this.outEndpoint = iface.getEndpoint(j);
                }
            }

            // A null connection reports USB_INIT_FAILED, and the endpoints found above stay
            // assigned.
            connection = usbManager.openDevice(usbDevice);
            if (connection != null) {
                // With force set to true, any kernel driver bound to the interface is detached so
                // this app can claim it.
                connection.claimInterface(iface, true);
                if (callback != null) {
                    callback.onConnect();
                }
            } else if (callback != null) {
                callback.onFailed(IoException.USB_INIT_FAILED);
            }
        }
    }

    private void deInitUsbEndpoint() {
        // The connection is closed only if one is open, but onDisConnect below fires either way.
        if (connection != null) {
            connection.close();
            this.outEndpoint = null;
            this.inEndpoint = null;
            connection = null;
        }
        // The callback is kept here, so a printer attached again reports onConnect; release
        // clears it right after this.
        if (callback != null) {
            callback.onDisConnect();
        }
    }

    private final class UsbBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a granted reply that carries a device opens it. A denial changes nothing and
            // reports no callback.
            if (getLocalPermission().equals(action)) {
                boolean allowed = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (allowed) {
                    UsbDevice usbDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null) {//设备取到了，那么初始化这个设备
                        initUsbEndpoint(context, usbDevice);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // When a matching printer is plugged in again, permission is requested anew. That
                // leads to onConnect through the callback kept from connect.
                UsbDevice usbDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                //check才能的到设备的id
                if (usbDevice != null && isLocalPrinter(usbDevice)) {
                    requestUsbPermission(context, usbDevice);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                // Detaching the matching printer closes the connection and reports onDisConnect.
                // The receiver stays registered for a later attach.
                if (usbDevice != null && isLocalPrinter(usbDevice)) {
                    deInitUsbEndpoint();
                }
            }
        }
    }
}
