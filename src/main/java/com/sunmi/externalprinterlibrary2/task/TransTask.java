package com.sunmi.externalprinterlibrary2.task;

import android.os.SystemClock;

import com.sunmi.externalprinterlibrary2.ResultCallback;
import com.sunmi.externalprinterlibrary2.io.DevicePort;
import com.sunmi.externalprinterlibrary2.style.CloudPrinterStatus;
import com.sunmi.externalprinterlibrary2.utils.EscUtil;

import java.util.Arrays;

public class TransTask extends BaseTask {
  /**
   * Shared receive buffer for every query in this task. Each query zeroes it before reading, and
   * getPrintId copies the id out because later queries overwrite it.
   */
  private final byte[] buffer = new byte[BUFFER_SIZE];
  private static final int BUFFER_SIZE = 1024;
  private static final int RETRY_TIME = 5;
  private final ResultCallback callback;

  public TransTask(DevicePort devicePort, byte[] data, ResultCallback callback) {
    super(devicePort, data, Priority.LOW);
    this.callback = callback;
  }

  @Override
  public void run() {
    // Probes the printer first and reconnects only when there is no reply and the port reports
    // disconnected. The reply content is ignored.
    updatePrinter();

    int send_last = sendData.length;// Receive the remaining left to send
    byte[] send;
    int count = 0;
    // Sends chunks of at most 1024 bytes, so 2500 bytes go out as 1024, 1024 and 452. Empty data
    // sends nothing but still reaches the polling below.
    while (count < sendData.length) {
      if (send_last > BUFFER_SIZE) {
        send = new byte[BUFFER_SIZE];
        System.arraycopy(sendData, count, send, 0, BUFFER_SIZE);
        send_last -= BUFFER_SIZE;
        count += BUFFER_SIZE;
      } else {
        send = new byte[send_last];
        System.arraycopy(sendData, count, send, 0, send_last);
        count += send_last;
      }
      devicePort.sendData(send);
    }

    // Start listening cycle detection
    byte[] id = getPrintId();
    // If no 4-byte id arrives within five tries, the task ends with UNKNOWN. The callback may be
    // null on every path here.
    if(id == null) {
      if (callback != null) {
        callback.onFailed(CloudPrinterStatus.UNKNOWN);
      }
      return;
    }

    // Runs up to 10 rounds of 10 id checks, and each check sleeps 100 ms, so polling takes at
    // least about 10 s. A printer status check follows each round.
    for(int outerTimer = RETRY_TIME * 2; outerTimer > 0; outerTimer--) {
      for (int timer = RETRY_TIME * 2; timer > 0; timer--) {
        // Codes 1 and 2 keep polling, 3 completes, and 0 reports RUNNING as a failure. A reply
        // byte of 0xFF also reads as -1, like a failed query.
        switch (checkTask(id)) {
          case 0:
            if (callback != null) {
              callback.onFailed(CloudPrinterStatus.RUNNING);
            }
            return;
          case 3: // 3 means completion of printing
            if (callback != null) {
              callback.onComplete();
            }
            return;
          case -1: // -1 means failed to check, exclude disconnection
            if(!devicePort.isConnected()){
              if (callback != null) {
                callback.onFailed(CloudPrinterStatus.OFFLINE);
              }
              return;
            }
            break;
          case 1:
          case 2:
            break;
          default:
            if (callback != null) {
              callback.onFailed(CloudPrinterStatus.UNKNOWN);
            }
            return;
        }
      }

      CloudPrinterStatus status = checkPrinter();
      if(status != CloudPrinterStatus.RUNNING){
        if (callback != null) {
          callback.onFailed(status);
        }
        return;
      }
    }

    // Reached when polling ran out without an end code while every status check gave RUNNING, and
    // it is still reported as complete.
    if (callback != null) {
      callback.onComplete();
    }
  }

  /**
   * Query the printer in real time and reconnect if the port is lost
   */
  private void updatePrinter(){
    devicePort.flushRecv(); // Try to clean the accept buffer before sending instructions
    // Send the real-time instruction
    int ret;
    ret = devicePort.sendData(EscUtil.REAL_TIME);
    if(ret > 0){
      // Wait for the printer to process the data
      Arrays.fill(buffer, (byte) 0x00);
      ret = devicePort.recvData(buffer);
      if(ret > 0)
        return;
    }

    // Check if you are connected
    if(!devicePort.isConnected()){
      devicePort.reconnect();
    }
  }

  /*
   * retry get printing tag
   */
  private byte[] getPrintId(){
    // Waits once before the first try, and then makes up to five attempts with a flush before each
    // send.
    SystemClock.sleep(600); // Wait 0.6 seconds to process data
    int ret;
    for(int timer = RETRY_TIME; timer > 0; timer--) {
      devicePort.flushRecv(); // Try to clean the accept buffer before sending instructions
      // Send the instructions that get the print tag
      ret = devicePort.sendData(EscUtil.customGetId());
      if(ret > 0){
        // Wait for the printer to process the data
        Arrays.fill(buffer, (byte) 0x00);
        ret = devicePort.recvData(buffer);
        if(ret == 4)
          return Arrays.copyOf(buffer,4);
      }
    }
    return null;
  }

  /**
   * check print id
   */
  private int checkTask(byte[] id){
    SystemClock.sleep(100); // Wait 0.1 seconds to process data
    int ret;
    devicePort.flushRecv(); // Try to clean the accept buffer before sending instructions

    ret = devicePort.sendData(EscUtil.customQueryId(id));
    if(ret > 0){
      // Wait for the printer to process the data
      Arrays.fill(buffer, (byte) 0x00);
      ret = devicePort.recvData(buffer);
      if(ret == 1){
        // The byte is signed, so replies above 0x7F come back negative.
        return buffer[0];
      }
    }
    return -1;
  }

  private CloudPrinterStatus checkPrinter() {
    SystemClock.sleep(100); // Wait 0.1 seconds to process data
    int ret;
    devicePort.flushRecv(); // Try to clean the accept buffer before sending instructions
    ret = devicePort.sendData(EscUtil.customQueryStatus());
    if(ret > 0) {
      // Wait for the printer to process the data
      Arrays.fill(buffer, (byte) 0x00);
      ret = devicePort.recvData(buffer);
      if(ret == 1) {
        // Uses the same bit order as StatusTask, where the first set bit wins.
        if((((buffer[0]>>5)&0x01) == 1)){
          return CloudPrinterStatus.COVER;
        }
        else if((((buffer[0]>>1)&0x01) == 1)){
          return CloudPrinterStatus.OUT_PAPER;
        }
        else if((((buffer[0]>>3)&0x01) == 1)){
          return CloudPrinterStatus.JAM_PAPER;
        }
        else if((((buffer[0]>>4)&0x01) == 1)){
          return CloudPrinterStatus.PICK_PAPER;
        }
        else if((((buffer[0]>>6)&0x01) == 1)){
          return CloudPrinterStatus.OVER_HOT;
        }
        else if((((buffer[0]>>7)&0x01) == 1)){
          return CloudPrinterStatus.MOTOR_HOT;
        }
        else if(buffer[0] == 0x04 || buffer[0] == 0x05){
          return CloudPrinterStatus.NEAR_OUT_PAPER;
        }
        else if(buffer[0] == 0x00 || buffer[0] == 0x01){
          return CloudPrinterStatus.RUNNING;
        }
        else{
          return CloudPrinterStatus.UNKNOWN;
        }
      }
      else if (ret > 0){
        return CloudPrinterStatus.RUNNING;
      }
    }

    // Check if you are connected
    if(devicePort.isConnected()){
      return CloudPrinterStatus.UNKNOWN;
    }
    return CloudPrinterStatus.OFFLINE;
  }
}
