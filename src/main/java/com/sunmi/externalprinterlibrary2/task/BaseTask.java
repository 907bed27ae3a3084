/*
 * Base for queued printer jobs: each holds the port, the bytes to send and a priority, while
 * subclasses do the work in run.
 */
package com.sunmi.externalprinterlibrary2.task;

import com.sunmi.externalprinterlibrary2.io.DevicePort;

public abstract class BaseTask implements Runnable {
  public final Priority priority;
  protected final DevicePort devicePort;
  protected final byte[] sendData;
  long SEQ;

  public BaseTask(DevicePort devicePort, byte[] data, Priority priority) {
    this.devicePort = devicePort;
    this.sendData = data;
    this.priority = priority;
  }
}
