package com.sunmi.externalprinterlibrary2.printer;

/**
 * What identifies a printer: a LAN printer has address and port, a USB one vid and pid, a
 * Bluetooth one mac; the others stay unset.
 */
public class CloudPrinterInfo {
    public String name;
    public String address;
    public int port;
    public int vid;
    public int pid;
    public String mac;
}
