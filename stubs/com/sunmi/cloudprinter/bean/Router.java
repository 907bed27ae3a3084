/*
 * Stand-in for the printer-configuration client's Router, which no registry here serves: a Wi-Fi
 * network that a printer reported, carrying its SSID as the printer sent it.
 */
package com.sunmi.cloudprinter.bean;

public class Router {
    private final byte[] ssid;

    public Router(byte[] ssid) {
        this.ssid = ssid;
    }

    /**
     * The SSID bytes, as setPrinterWifi takes them back.
     */
    public byte[] getSsid() {
        return ssid;
    }
}
