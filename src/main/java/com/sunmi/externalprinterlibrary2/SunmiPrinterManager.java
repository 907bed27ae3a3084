/*
 * Routes printer search and stop-search requests to the USB, LAN or Bluetooth helper by method
 * code, and drives Bluetooth wifi setup of a printer. The wifi methods share one lazily created
 * SunmiPrinterClient, which reports back through the IPrinterClient methods at the bottom. Those
 * methods relay each event to the WifiResult or SetWifiCallback last stored. exitPrinterWifi drops
 * the client, so the next wifi call builds a new one, while startPrinterWifi opens its own
 * short-lived Bluetooth socket.
 */
package com.sunmi.externalprinterlibrary2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sunmi.cloudprinter.bean.PrinterDevice;
import com.sunmi.cloudprinter.bean.Router;
import com.sunmi.cloudprinter.presenter.SunmiPrinterClient;
import com.sunmi.externalprinterlibrary2.exceptions.IoException;
import com.sunmi.externalprinterlibrary2.exceptions.PrinterException;
import com.sunmi.externalprinterlibrary2.exceptions.SearchException;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinterBuilder;
import com.sunmi.externalprinterlibrary2.utils.BtHelper;
import com.sunmi.externalprinterlibrary2.utils.BytesUtil;
import com.sunmi.externalprinterlibrary2.utils.LanHelper;
import com.sunmi.externalprinterlibrary2.utils.UsbHelper;

import java.io.IOException;

/**
 * SDk内部管理类，封装了搜索、打印机联网操作
 */
public class SunmiPrinterManager implements SunmiPrinterClient.IPrinterClient {

    /**
     * Listener for wifi-list events; it is replaced on every searchPrinterWifiList call, so only
     * the latest caller receives routerFound, finish and fail events.
     */
    private WifiResult result;
    /**
     * Listener for wifi-config events; it is replaced on every setPrinterWifi call and is never
     * cleared, including by exitPrinterWifi.
     */
    private SetWifiCallback callback;
    /**
     * Created on first use by any wifi method from that call's Context and reused afterwards, so
     * later Contexts are ignored until exitPrinterWifi sets it back to null.
     */
    private SunmiPrinterClient sunmiPrinterClient;

    /**
     * 单例模式
     */
    private static enum SingletonEnum {
        SINGLETON;
        private final SunmiPrinterManager instance;
        /**
         * The JVM builds the enum constant once during class initialization, so every getInstance
         * call returns the same manager without explicit locking.
         */
        SingletonEnum() {
            instance = new SunmiPrinterManager();
        }
        private SunmiPrinterManager getInstance() {
            return instance;
        }
    }
    public static SunmiPrinterManager getInstance() {
        return SingletonEnum.SINGLETON.getInstance();
    }
    private SunmiPrinterManager(){}

    /**
     * <p>搜索云打印机</p>
     *
     * @param ctx      Context
     * @param method   搜索类型
     * @param callback 搜索回调
     */
    public void searchCloudPrinter(Context ctx, @SearchMethod int method, SearchCallback callback) throws SearchException {
        // A null callback is rejected before the method is checked, so a bad method with a null
        // callback reports NULL_PARAM.
        if (callback == null) {
            throw new SearchException(SearchException.NULL_PARAM);
        }
        // Dispatches on the SearchMethod code; for example, 2000 goes to LanHelper, and any value
        // other than 1000, 2000 or 3000 throws UNKNOWN_METHOD.
        switch (method) {
            case SearchMethod.USB:
                UsbHelper.searchPrinter(ctx, callback);
                break;
            case SearchMethod.LAN:
                LanHelper.searchPrinter(ctx, callback);
                break;
            case SearchMethod.BT:
                BtHelper.searchPrinter(ctx, callback);
                break;
            default:
                throw new SearchException(SearchException.UNKNOWN_METHOD);
        }
    }

    /**
     * 停止搜索
     *
     * @param ctx    Context
     * @param method 搜索类型
     */
    public void stopSearch(Context ctx, @SearchMethod int method) throws SearchException {
        switch (method) {
            case SearchMethod.USB:
                UsbHelper.stopSearchPrinter(ctx);
                break;
            case SearchMethod.LAN:
                LanHelper.stopSearchPrinter(ctx);
                break;
            case SearchMethod.BT:
                BtHelper.stopSearchPrinter(ctx);
                break;
            default:
                throw new SearchException(SearchException.UNKNOWN_METHOD);
        }
    }

    /**
     * <p>打印机连接wifi（仅蓝牙支持）</p>
     *
     * @param ctx Context
     * @param cloudPrinter 打印机对象
     * @param name 追加在指令后发送的字符串
     */
    public void startPrinterWifi(Context ctx, CloudPrinter cloudPrinter, String name) {
        // A null MAC fails with RT_SET_WIFI before the name is checked; a null or empty name then
        // fails with RT_PARAM.
        if (cloudPrinter.getCloudPrinterInfo().mac == null) {
            throw new PrinterException(PrinterException.RT_SET_WIFI);
        }
        if (TextUtils.isEmpty(name)){
            throw new PrinterException(PrinterException.RT_PARAM);
        }
        try {
            // 通过使用 cloudPrinter 的 MAC 地址，从 Bluetooth 设备获取蓝牙设备对象并获取连接套接字
            BluetoothDevice device = BtHelper.getDevice(ctx, cloudPrinter.getCloudPrinterInfo().mac);
            BluetoothSocket socket = BtHelper.getConnectSocket(device);
            // 传输字符
            byte[] command = new byte[]{29, 40, 69, 3, 0, 19, 14, 13, 115, 117, 110, 109, 105, 98, 108, 117, 101, 116, 111, 111, 116, 104};
            // The name is encoded with the platform default charset and appended after the fixed
            // command bytes, so the printer receives the command followed by the name in one
            // write.
            byte[] nameBytes = name.getBytes();
            byte[] data = BytesUtil.byteMerger(command, nameBytes);
            try {
                // The socket stays open for 500 ms after a successful write, blocking the calling
                // thread, and the finally block closes it even if the write throws.
                socket.getOutputStream().write(data);
                // 延时 500 ms
                SystemClock.sleep(500);
            } finally {
                socket.close();
            }

        } catch (IoException | IOException e) {
            // Both the library IoException and java.io.IOException are rethrown as an unchecked
            // PrinterException that carries the original message.
            throw new PrinterException(e.getMessage());
        }
    }

    /**
     * 搜索打印机wifi列表（仅蓝牙支持）
     *
     * @param ctx Context
     * @param cloudPrinter 打印机对象
     * @param result 结果回调
     */
    public void searchPrinterWifiList(Context ctx, CloudPrinter cloudPrinter, WifiResult result) {
        if (cloudPrinter.getCloudPrinterInfo().mac == null) {
            throw new PrinterException(PrinterException.RT_SET_WIFI);
        }
        if (result == null) {
            throw new PrinterException(PrinterException.RT_PARAM);
        }
        // The listener is stored before the request is made, so the client's events for this
        // request reach it through routerFound, onGetWifiListFinish and onGetWifiListFail.
        this.result = result;
        if (sunmiPrinterClient == null) {
            sunmiPrinterClient = new SunmiPrinterClient(ctx, this);
        }
        // Nothing is returned here; the client reports the routers and the outcome through the
        // callback methods below.
        sunmiPrinterClient.getPrinterWifiList(cloudPrinter.getCloudPrinterInfo().mac);
    }

    /**
     * 配置打印机wifi（仅蓝牙支持）
     *
     * @param ctx Context
     * @param cloudPrinter 打印机对象
     * @param ssid wifi名称
     * @param pwd wifi密码
     * @param callback 连接wifi、连接结果回调
     */
    public void setPrinterWifi(Context ctx, CloudPrinter cloudPrinter, byte[] ssid, String pwd, SetWifiCallback callback) {
        if (cloudPrinter.getCloudPrinterInfo().mac == null) {
            throw new PrinterException(PrinterException.RT_SET_WIFI);
        }
        if (callback == null) {
            throw new PrinterException(PrinterException.RT_PARAM);
        }
        this.callback = callback;
        if (sunmiPrinterClient == null) {
            sunmiPrinterClient = new SunmiPrinterClient(ctx, this);
        }
        // ssid goes to the client as raw bytes and pwd as a String; progress comes back through
        // onSetWifiSuccess, wifiConfigSuccess and onWifiConfigFail.
        sunmiPrinterClient.setPrinterWifi(cloudPrinter.getCloudPrinterInfo().mac, ssid, pwd);
    }

    /**
     * 删除指定打印机wifi（仅蓝牙支持）
     *
     * @param ctx Context
     * @param cloudPrinter 打印机对象
     */
    public void deletePrinterWifi(Context ctx, CloudPrinter cloudPrinter) {
        if (cloudPrinter.getCloudPrinterInfo().mac == null) {
            throw new PrinterException(PrinterException.RT_SET_WIFI);
        }
        if (sunmiPrinterClient == null) {
            sunmiPrinterClient = new SunmiPrinterClient(ctx, this);
        }
        // No listener is registered for deletion, and none of the callbacks below relay a deletion
        // result.
        sunmiPrinterClient.deleteWifiInfo(cloudPrinter.getCloudPrinterInfo().mac);
    }

    /**
     * 断开打印机蓝牙
     *
     * @param ctx Context
     * @param cloudPrinter 打印机对象
     */
    public void exitPrinterWifi(Context ctx, CloudPrinter cloudPrinter) {
        if (cloudPrinter.getCloudPrinterInfo().mac == null) {
            throw new PrinterException(PrinterException.RT_SET_WIFI);
        }
        if (sunmiPrinterClient == null) {
            sunmiPrinterClient = new SunmiPrinterClient(ctx, this);
        }
        // 退出配网
        sunmiPrinterClient.quitConfig(cloudPrinter.getCloudPrinterInfo().mac);
        // 断开打印机连接
        sunmiPrinterClient.disconnect(cloudPrinter.getCloudPrinterInfo().mac);
        // The client is dropped after quitConfig and then disconnect, so the next wifi call
        // creates a fresh client with its own Context.
        sunmiPrinterClient = null;
    }

    /**
     * <p>获取 SDK 版本信息</p>
     *
     * @return 版本信息字符串
     */
    public String getVersionInfo() {
        return "Version: " + BuildConfig.VERSION_NAME + "\n" +
                "Print SDK for Android\n" +
                "Copyright by SUNMI\n";
    }

    /**
     * 创建CloudPrinter实体类
     *
     * @param address IP地址
     * @param port    端口号
     */
    public CloudPrinter createCloudPrinter(String address, int port) {
        return CloudPrinterBuilder.buildPrinter(address, port);
    }

    // 蓝牙配网回调
    @Override
    public void onPrinterFount(PrinterDevice printerDevice) {
    }
    /**
     * Send failures and SN events from the client are ignored, as is onPrinterFount above; only
     * wifi-list and wifi-config events reach the caller's listeners.
     */
    @Override
    public void sendDataFail(int code, String msg) {
    }
    @Override
    public void getSnRequestSuccess() {
    }
    @Override
    public void onSnReceived(String sn) {
    }
    @Override
    public void onGetWifiListFinish() {
        // Each relay checks for null, so events that arrive before any listener has been stored
        // are dropped.
        if (result != null) {
            result.onFinish();
        }
    }
    @Override
    public void onGetWifiListFail() {
        if (result != null) {
            result.onFailed();
        }
    }
    @Override
    public void onSetWifiSuccess() {
        if (callback != null) {
            callback.onSetWifiSuccess();
        }
    }
    @Override
    public void wifiConfigSuccess() {
        if (callback != null) {
            callback.onConnectWifiSuccess();
        }
    }
    @Override
    public void onWifiConfigFail() {
        if (callback != null) {
            callback.onConnectWifiFailed();
        }
    }
    @Override
    public void routerFound(Router router) {
        if (result != null) {
            result.onRouterFound(router);
        }
    }
}
