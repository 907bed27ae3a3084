package com.sunmi.externalprinterlibrary2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 搜索方式
 *
 * 目前支持：
 * 1. USB
 * 2. LAN
 * 3. BT
 */
@Retention(RetentionPolicy.SOURCE)
public @interface SearchMethod {

    /**
     * USB 连接搜索
     */
    int USB = 1000;

    /**
     * LAN(WIFI、热点、网线等） 连接搜索，申请连接的时候使用的是静态IP
     */
    int LAN = 2000;

    /**
     * BT 连接搜索，申请连接的时候按照MAC地址连接
     */
    int BT = 3000;
}
