package com.sunmi.externalprinterlibrary2;

/**
 * 打印机属性查询回调
 */
public interface PropCallback {
    /**
     * 查询结果回调，无结果时为空字符串
     */
    void onProperty(String value);
}
