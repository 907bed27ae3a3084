/*
 * Bluetooth port for one printer found by MAC address. connect asks BtHelper for the device and a
 * connected socket and keeps both, and the socket alone decides whether the port is connected.
 * sendData and recvData use the socket's streams directly and return -1 when there is no connected
 * socket or the stream throws. release closes the socket and fires onDisConnect before dropping
 * the callback. reconnect reuses the device stored by a previous connect, so connect must have run
 * first.
 */
package com.sunmi.externalprinterlibrary2.io;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.sunmi.externalprinterlibrary2.ConnectCallback;
import com.sunmi.externalprinterlibrary2.exceptions.IoException;
import com.sunmi.externalprinterlibrary2.utils.BtHelper;

import java.io.IOException;

public class BtDevicePort extends DevicePort {
    private BluetoothDevice device;//蓝牙设备实体
    private BluetoothSocket bluetoothSocket;//蓝牙套接字
    private final String mac;

    public BtDevicePort(String mac) {
        this.mac = mac;
    }

    /**
     * 检查是否连接
     */
    @Override
    public boolean isConnected() {
        // A socket that has been closed and set to null reads as not connected here.
        return bluetoothSocket != null && bluetoothSocket.isConnected();
    }

    /**
     * 连接
     */
    @Override
    public void connect(Context context, ConnectCallback callback) {
        this.callback = callback;
        try {
            // An open socket is kept, so calling connect again only repeats onConnect and opens
            // nothing new.
            if (!isConnected()) {
                device = BtHelper.getDevice(context, mac);
                bluetoothSocket = BtHelper.getConnectSocket(device);
            }

            // A socket that comes back unconnected fires neither callback, because only an
            // IoException from BtHelper leads to onFailed.
            if (isConnected() && callback != null) {
                callback.onConnect();
            }
        } catch (IoException e) {
            if (callback != null) {
                callback.onFailed(e.getMessage());
            }
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void reconnect() {
        try {
            // The old socket is closed before a new one is opened for the same device. Failures
            // are only printed, and the callback hears nothing.
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
                bluetoothSocket = null;
            }

            bluetoothSocket = BtHelper.getConnectSocket(device);
        } catch (IoException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放设备
     */
    @Override
    public void release(Context context) {
        try {
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
            // These resets run only if close succeeded, because a throwing close jumps straight to
            // the catch.
            bluetoothSocket = null;
            device = null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // onDisConnect fires even when close threw. Clearing the callback makes a second
            // release silent.
            if (callback != null) {
                callback.onDisConnect();
                callback = null;
            }
        }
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
            try {
                this.bluetoothSocket.getOutputStream().write(data);
                // OutputStream.write either writes the whole array or throws, so the full length
                // is reported as sent.
                return data.length;
            } catch (IOException e) {
                return -1;
            }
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
            try {
                // Blocks until data arrives. Returns the number of bytes read, or -1 at end of
                // stream.
                return this.bluetoothSocket.getInputStream().read(data);
            } catch (IOException e) {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public void flushRecv() {

    }
}
