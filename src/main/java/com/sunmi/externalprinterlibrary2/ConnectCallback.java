package com.sunmi.externalprinterlibrary2;

/**
 * 连接回调
 */
public interface ConnectCallback {
    /**
     * 连接成功回调
     */
    void onConnect();

    /**
     * 连接断开回调
     */
    void onDisConnect();

    /**
     * 连接失败回调
     */
    void onFailed(String message);
}
