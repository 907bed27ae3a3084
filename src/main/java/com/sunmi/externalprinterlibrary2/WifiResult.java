package com.sunmi.externalprinterlibrary2;

import com.sunmi.cloudprinter.bean.Router;

/**
 * 联网结果回调
 */
public interface WifiResult {

    /**
     * 搜索到wifi路由
     */
    void onRouterFound(Router router);

    /**
     * 搜索wifi列表完成
     */
    void onFinish();

    /**
     * 搜索wifi列表失败
     */
    void onFailed();
}
