/*
 * Checked exception thrown by searchCloudPrinter and stopSearch; NULL_PARAM and UNKNOWN_METHOD are
 * the messages those methods use.
 */
package com.sunmi.externalprinterlibrary2.exceptions;

public class SearchException extends Exception {

    public SearchException(String message){
        super(message);
    }

    public static final String NULL_PARAM = "Null parameter is not allowed!";

    public static final String UNKNOWN_METHOD = "Unknown method not allowed!";

    public static final String BT_PERMISSION = "Need to request for permission: access fine location!";

    public static final String BT_ENABLE = "Need to open the bluetooth!";

}
