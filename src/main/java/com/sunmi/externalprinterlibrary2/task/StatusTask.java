/*
 * Polls the printer for one status byte and maps it to a single status for the callback. Any
 * failure in the exchange is sorted into offline or unknown by checking the connection. The
 * callback gets exactly one result per run.
 */
package com.sunmi.externalprinterlibrary2.task;

import android.os.SystemClock;

import com.sunmi.externalprinterlibrary2.StatusCallback;
import com.sunmi.externalprinterlibrary2.io.DevicePort;
import com.sunmi.externalprinterlibrary2.style.CloudPrinterStatus;
import com.sunmi.externalprinterlibrary2.utils.EscUtil;

public class StatusTask extends BaseTask{
  private final StatusCallback callback;

  public StatusTask(DevicePort devicePort, StatusCallback callback) {
    super(devicePort, EscUtil.customQueryStatus(), Priority.HIGH);
    this.callback = callback;
  }

  @Override
  public void run() {
    byte[] res = new byte[1];
    // The short pause before clearing the receive buffer gives pending replies time to arrive, so
    // they are flushed rather than misread as status.
    SystemClock.sleep(100);
    devicePort.flushRecv(); // Try to clean the accept buffer before sending instructions

    int ret;
    ret = devicePort.sendData(sendData);
    // Any positive send count is enough to wait for the reply; exactly one byte must come back to
    // be decoded.
    if(ret > 0) {
      // Wait for the printer to process the data
      ret = devicePort.recvData(res);
      if(ret == 1) {
        // Bits are tested in a fixed order, so with several faults the first wins: 0x22 has bits 5
        // and 1 set and reports COVER, not OUT_PAPER.
        if((((res[0]>>5)&0x01) == 1)){
          callback.onResult(CloudPrinterStatus.COVER);
        }
        else if((((res[0]>>1)&0x01) == 1)){
          callback.onResult(CloudPrinterStatus.OUT_PAPER);
        }
        else if((((res[0]>>3)&0x01) == 1)){
          callback.onResult(CloudPrinterStatus.JAM_PAPER);
        }
        else if((((res[0]>>4)&0x01) == 1)){
          callback.onResult(CloudPrinterStatus.PICK_PAPER);
        }
        else if((((res[0]>>6)&0x01) == 1)){
          callback.onResult(CloudPrinterStatus.OVER_HOT);
        }
        else if((((res[0]>>7)&0x01) == 1)){
          callback.onResult(CloudPrinterStatus.MOTOR_HOT);
        }
        else if(res[0] == 0x04 || res[0] == 0x05){
          callback.onResult(CloudPrinterStatus.NEAR_OUT_PAPER);
        }
        else if(res[0] == 0x00 || res[0] == 0x01){
          callback.onResult(CloudPrinterStatus.RUNNING);
        }
        else{
          callback.onResult(CloudPrinterStatus.UNKNOWN);
        }
        return;
      }
    }

    // A failed send or a reply not exactly one byte long is reported as UNKNOWN while the port
    // stays connected, otherwise as OFFLINE.
    if(devicePort.isConnected()){
      callback.onResult(CloudPrinterStatus.UNKNOWN);
    }
    else{
      callback.onResult(CloudPrinterStatus.OFFLINE);
    }
  }
}
