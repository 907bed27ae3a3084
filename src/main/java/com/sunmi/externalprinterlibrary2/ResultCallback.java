package com.sunmi.externalprinterlibrary2;

import com.sunmi.externalprinterlibrary2.style.CloudPrinterStatus;

/**
 * 事务打印结果回调
 */
public interface ResultCallback {
    /**
     * 打印完成回调
     */
    void onComplete();

    /**
     * 打印失败回调
     */
    void onFailed(CloudPrinterStatus status);
}
