/*
 * Stand-in for the printer-configuration client's PrinterDevice, which no registry here serves:
 * the type that IPrinterClient.onPrinterFount names. This replacement finds no printers itself.
 */
package com.sunmi.cloudprinter.bean;

public class PrinterDevice {
}
