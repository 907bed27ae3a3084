package com.sunmi.externalprinterlibrary2.task;

/**
 * Task priority; a printer's queue runs HIGH before NORMAL before LOW.
 */
public enum Priority {
  HIGH,
  NORMAL,
  LOW
}
