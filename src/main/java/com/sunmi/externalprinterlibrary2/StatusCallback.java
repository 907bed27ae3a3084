package com.sunmi.externalprinterlibrary2;

import com.sunmi.externalprinterlibrary2.style.CloudPrinterStatus;

/**
 * 打印机状态查询回调
 */
public interface StatusCallback {
    /**
     * 查询结果回调
     */
    void onResult(CloudPrinterStatus status);
}
