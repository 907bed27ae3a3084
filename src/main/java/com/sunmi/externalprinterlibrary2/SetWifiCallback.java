package com.sunmi.externalprinterlibrary2;

/**
 * 打印机联网接口回调
 */
public interface SetWifiCallback {

    /**
     * 写入wifi信息成功回调
     */
    void onSetWifiSuccess();

    /**
     * 连接WiFi成功回调
     */
    void onConnectWifiSuccess();

    /**
     * 连接WiFi失败回调
     */
    void onConnectWifiFailed();
}
