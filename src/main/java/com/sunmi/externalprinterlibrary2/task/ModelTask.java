/*
 * Asks the printer for its model and reports it once to the callback, giving an empty string
 * whenever the send is short or the read returns nothing.
 */
package com.sunmi.externalprinterlibrary2.task;

import com.sunmi.externalprinterlibrary2.PropCallback;
import com.sunmi.externalprinterlibrary2.io.DevicePort;
import com.sunmi.externalprinterlibrary2.utils.EscUtil;

public class ModelTask extends BaseTask {
  private final PropCallback propCallback;

  public ModelTask(DevicePort devicePort, PropCallback callback) {
    super(devicePort, EscUtil.customQueryModel(), Priority.NORMAL);
    this.propCallback = callback;
  }

  @Override
  public void run() {
    // Clearing old bytes first keeps a stale earlier reply from being read as this model answer.
    devicePort.flushRecv(); // Try to clean the accept buffer before sending instructions
    byte[] recvBuffer = new byte[20];

    int ret;
    ret = devicePort.sendData(sendData);
    if(ret == sendData.length){
      // Wait for the printer to process the data
      ret = devicePort.recvData(recvBuffer);
      if(ret > 0) {
        // Unused trailing zero bytes of the 20-byte buffer are dropped by trim, and underscores
        // are then removed from the text.
        String propModel = new String(recvBuffer).trim().replace("_","");
        propCallback.onProperty(propModel);
        return;
      }
    }
    propCallback.onProperty("");
  }
}
