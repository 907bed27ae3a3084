package com.sunmi.externalprinterlibrary2;

import com.sunmi.cloudprinter.bean.Router;
import com.sunmi.externalprinterlibrary2.style.CloudPrinterStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInPrinter;

/** Every callback of the library, recorded in the order it arrives: a name, a message or a value. */
public class Events extends LinkedBlockingQueue<Object>
        implements ConnectCallback, ResultCallback, WifiResult, SetWifiCallback {

    public Object next() throws InterruptedException {
        // Waits up to 30 seconds and returns null on timeout, so a missing callback fails the
        // assertion instead of hanging the test.
        return poll(30, TimeUnit.SECONDS);
    }

    /** Lets the stand-in printer answer on a pair of streams, on a thread of its own. */
    public static void serve(StandInPrinter printer, InputStream in, OutputStream out) {
        Thread serving = new Thread(() -> {
            try {
                // An IOException here means the streams were closed; the thread then just ends.
                printer.serve(in, out);
            } catch (IOException e) {
                // the link closed
            }
        });
        serving.setDaemon(true);
        serving.start();
    }

    @Override
    public void onConnect() {
        add("onConnect");
    }

    @Override
    public void onDisConnect() {
        add("onDisConnect");
    }

    @Override
    public void onFailed(String message) {
        add(message);
    }

    @Override
    public void onComplete() {
        add("onComplete");
    }

    @Override
    public void onFailed(CloudPrinterStatus status) {
        // Adds the enum value itself, so tests compare it with CloudPrinterStatus constants rather
        // than strings.
        add(status);
    }

    @Override
    public void onRouterFound(Router router) {
        // The SSID bytes are decoded with the platform default charset.
        add(new String(router.getSsid()));
    }

    @Override
    public void onFinish() {
        add("onFinish");
    }

    @Override
    public void onFailed() {
        add("onFailed");
    }

    @Override
    public void onSetWifiSuccess() {
        add("onSetWifiSuccess");
    }

    @Override
    public void onConnectWifiSuccess() {
        add("onConnectWifiSuccess");
    }

    @Override
    public void onConnectWifiFailed() {
        add("onConnectWifiFailed");
    }
}
