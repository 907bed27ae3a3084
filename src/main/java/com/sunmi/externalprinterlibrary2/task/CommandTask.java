package com.sunmi.externalprinterlibrary2.task;

import com.sunmi.externalprinterlibrary2.io.DevicePort;

public class CommandTask extends BaseTask {
  private static final int BUFFER_NUM = 1024;

  public CommandTask(DevicePort devicePort, byte[] data) {
    super(devicePort, data, Priority.LOW);
  }

  @Override
  public void run() {
    // Full chunks reuse one 1024-byte array, and only the tail gets an array of exact size, so no
    // padding is sent. For example, 2500 bytes go out as 1024, 1024 and 452. Empty data sends
    // nothing.
    byte[] send = new byte[BUFFER_NUM];
    int send_cycle = sendData.length / BUFFER_NUM; // Send the number of cycles
    int send_last = sendData.length % BUFFER_NUM; // Remaining data length after sending
    int count = 0;
    for(;count < send_cycle; count++){
      System.arraycopy(sendData, count * BUFFER_NUM, send, 0, BUFFER_NUM);
      devicePort.sendData(send);
    }
    if(send_last > 0){// The rest of the data is sent
      send = new byte[send_last];
      System.arraycopy(sendData, count*BUFFER_NUM, send, 0, send_last);
      devicePort.sendData(send);
    }
  }
}
