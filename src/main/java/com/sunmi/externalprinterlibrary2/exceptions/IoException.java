/*
 * Checked exception that carries a plain message, with predefined USB, Bluetooth and IP failure
 * texts below; SunmiPrinterManager.startPrinterWifi rewraps it as an unchecked PrinterException
 * with the same message.
 */
package com.sunmi.externalprinterlibrary2.exceptions;

public class IoException extends Exception {

    public IoException(String message) {
        super(message);
    }

    public static final String USB_LOSS = "Cloud printer (Usb) not found!";
    public static final String USB_SERVICE_LOSS = "UsbManager get failed!";
    public static final String USB_INIT_FAILED = "UsbDevice open failed!";

    /**
     * The Bluetooth messages cover hardware, permission, service, enabled state and bonding
     * failures.
     */
    public static final String BT_LOSS = "Bluetooth hardware not support!";
    public static final String BT_PERM = "Bluetooth permission is not granted";
    public static final String BT_SERVICE_LOSS = "BluetoothManager get failed!";
    public static final String BT_ENABLE = "Bluetooth is closed!";
    public static final String BT_BOND = "Bluetooth is not bonded!";

    public static final String IP_DHCP = "Ip change!";
    public static final String IP_ERROR = "Invalid printer!";


}
