package com.sunmi.externalprinterlibrary2.style;

/**
 * Printer status, as the status and transaction tasks report it
 */
public enum CloudPrinterStatus {
  /** The printer is ready */
  RUNNING,
  /** The paper is nearly out */
  NEAR_OUT_PAPER,
  /** The paper is out */
  OUT_PAPER,
  /** The paper is jammed */
  JAM_PAPER,
  /** The printed paper has not been taken */
  PICK_PAPER,
  /** The cover is open */
  COVER,
  /** The print head is overheated */
  OVER_HOT,
  /** The motor is overheated */
  MOTOR_HOT,
  /** The printer is not connected */
  OFFLINE,
  /** The status could not be read */
  UNKNOWN
}
