package com.sunmi.externalprinterlibrary2;

import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;

/**
 * 搜索回调
 */
public interface SearchCallback {
    /**
     * 搜索到打印机回调
     */
    void onFound(CloudPrinter cloudPrinter);
}
