/*
 * Abstract transport shared by the Bluetooth, LAN and USB ports. Callers connect with a callback,
 * exchange raw bytes through sendData and recvData, and release when done. The package-private
 * callback is stored by connect, and subclasses use it to report connect, failure and disconnect.
 */
package com.sunmi.externalprinterlibrary2.io;

import android.content.Context;

import com.sunmi.externalprinterlibrary2.ConnectCallback;

public abstract class DevicePort {
    ConnectCallback callback;

    /**
     * 检查是否连接
     */
    abstract public boolean isConnected();

    /**
     * 连接
     */
    abstract public void connect(Context context, ConnectCallback callback);

    /**
     * 重新连接
     */
    abstract public void reconnect();

    /**
     * 释放设备
     */
    abstract public void release(Context context);

    //******************************************************************************************************
    // 输出输入流操作方法
    //******************************************************************************************************

    /**
     * 向设备发送byte数组
     *
     * @param data 要传入的数据
     */
    abstract public int sendData(byte[] data);

    /**
     * 从设备读取byte数组
     *
     * @param data 接收数组
     * @return 返回成功接收的长度
     */
    abstract public int recvData(byte[] data);

    /**
     * Discards pending input. The Bluetooth and LAN ports leave it empty.
     */
    abstract public void flushRecv();
}
