/*
 * Static factories that build a CloudPrinter for each transport: LAN by address and port, USB by
 * name plus vendor and product ids, and Bluetooth by name plus MAC. USB and Bluetooth names must
 * start with "CloudPrint_", while a named LAN printer only needs a non-empty name. Any other name
 * throws PrinterException with RT_INVALID.
 */
package com.sunmi.externalprinterlibrary2.printer;

import android.text.TextUtils;

import com.sunmi.externalprinterlibrary2.exceptions.PrinterException;

public class CloudPrinterBuilder {

    /**
     * With no name given, the address also serves as the printer's name.
     */
    public static CloudPrinter buildPrinter(String address, int port) {
        return new CloudPrinter(address, address, port);
    }

    public static CloudPrinter buildPrinter(String name, int vid, int pid) {
        // TextUtils.isEmpty treats null like "", so a null name throws PrinterException instead of
        // failing on startsWith.
        if (!TextUtils.isEmpty(name) && name.startsWith("CloudPrint_")) {
            return new CloudPrinter(name, vid, pid);
        } else {
            throw new PrinterException(PrinterException.RT_INVALID);
        }
    }

    public static CloudPrinter buildPrinter(String name, String mac) {
        if (!TextUtils.isEmpty(name) && name.startsWith("CloudPrint_")) {
            return new CloudPrinter(name, mac);
        } else {
            throw new PrinterException(PrinterException.RT_INVALID);
        }
    }

    public static CloudPrinter buildPrinter(String name, String address, int port) {
        if (!TextUtils.isEmpty(name)) {
            return new CloudPrinter(name, address, port);
        } else {
            throw new PrinterException(PrinterException.RT_INVALID);
        }
    }
}
