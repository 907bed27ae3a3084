/*
 * TCP port to a fixed host and port. connect opens a plain Socket with a read timeout, keeps it
 * while it reports connected, and reports onConnect or onFailed. sendData and recvData work on the
 * socket streams and return -1 when there is no socket or the stream throws. Opening a socket
 * blocks on the network, so callers must run connect and reconnect off the main thread, where
 * Android would raise NetworkOnMainThreadException.
 */
package com.sunmi.externalprinterlibrary2.io;

import android.content.Context;
import android.os.NetworkOnMainThreadException;

import com.sunmi.externalprinterlibrary2.ConnectCallback;

import java.io.IOException;
import java.net.Socket;

public class LanDevicePort extends DevicePort {
    /**
     * Read timeout in milliseconds, set with setSoTimeout. A read that waits longer throws
     * SocketTimeoutException, an IOException, so recvData then returns -1.
     */
    public static final int LONG_TIMEOUT = 2000;

    private Socket client;
    private final int port;
    private final String address;

    public LanDevicePort(String address, int port) {
        this.port = port;
        this.address = address;
    }

    /**
     * 检查是否连接
     */
    @Override
    public boolean isConnected() {
        // Socket.isConnected stays true once a connection was made, even after the peer goes away.
        // A dropped link therefore shows up only as an exception in sendData or recvData.
        return client != null && client.isConnected();
    }

    /**
     * 连接
     */
    @Override
    public void connect(Context context, ConnectCallback callback) {
        this.callback = callback;
        try {
            if (!isConnected()) {
                // The constructor connects at once and blocks until it succeeds or throws. On
                // failure the field keeps its old value.
                client = new Socket(address, port);//得到客户端连接
                client.setSoTimeout(LONG_TIMEOUT);
            }
            // As the Bluetooth port does, a socket already open just repeats onConnect.
            if (isConnected() && callback != null) {
                callback.onConnect();
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailed(e.getMessage());
            }
        }
    }

    @Override
    public void reconnect() {
        // The socket is closed and set to null first, so the isConnected check below always passes
        // and a fresh socket is opened.
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            client = null;
        }

        try {
            if (!isConnected()) {
                client = new Socket(address, port);//得到客户端连接
                client.setSoTimeout(LONG_TIMEOUT);
            }
        } catch (IOException e) {
            // Failures are only printed. No callback runs and client stays null.
            e.printStackTrace();
        }
    }

    /**
     * 释放设备
     */
    @Override
    public void release(Context context) {
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            client = null;
        }

        // onDisConnect fires even when no socket was open, and clearing the callback makes a later
        // release silent.
        if (callback != null) {
            callback.onDisConnect();
            callback = null;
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
                client.getOutputStream().write(data);
                // write sends the whole array or throws, so the full length is returned.
                return data.length;
            } catch (IOException | NetworkOnMainThreadException e) {
                e.printStackTrace();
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
                // Returns the bytes read, or -1 at end of stream. Waiting past LONG_TIMEOUT lands
                // in the catch and returns -1.
                return client.getInputStream().read(data);
            } catch (IOException | NetworkOnMainThreadException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public void flushRecv() {

    }
}
