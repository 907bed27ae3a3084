/*
 * Asks the printer for its serial number and reports it once to the callback, or an empty string
 * when the exchange fails.
 */
package com.sunmi.externalprinterlibrary2.task;

import com.sunmi.externalprinterlibrary2.PropCallback;
import com.sunmi.externalprinterlibrary2.io.DevicePort;
import com.sunmi.externalprinterlibrary2.utils.EscUtil;

public class SnTask extends BaseTask {
  private final PropCallback propCallback;

  public SnTask(DevicePort devicePort, PropCallback callback) {
    super(devicePort, EscUtil.customQuerySn(), Priority.NORMAL);
    this.propCallback = callback;
  }

  @Override
  public void run() {
    byte[] recvBuffer = new byte[20];
    devicePort.flushRecv(); // Try to clean the accept buffer before sending instructions

    int ret;
    ret = devicePort.sendData(sendData);
    // The reply is read only when every command byte was sent; a partial send falls through to the
    // empty report.
    if(ret == sendData.length){
      // Wait for the printer to process the data
      ret = devicePort.recvData(recvBuffer);
      if(ret > 0){
        // For example, a reply ending in zero padding is trimmed, and underscores are removed
        // before it is passed on.
        String sn = new String(recvBuffer).trim().replace("_","");
        propCallback.onProperty(sn);
        return;
      }
    }
    propCallback.onProperty("");
  }
}
