/*
 * Sends a settings command to the printer and reads no reply.
 */
package com.sunmi.externalprinterlibrary2.task;

import com.sunmi.externalprinterlibrary2.io.DevicePort;

public class SetTask extends BaseTask {

  public SetTask(DevicePort devicePort, byte[] data) {
    super(devicePort, data, Priority.NORMAL);
  }

  @Override
  public void run() {
    devicePort.sendData(sendData);
  }
}
