/*
 * Stand-in for the printer Wi-Fi configuration client, which no registry here serves: a small
 * working replacement that talks to the printer over a Bluetooth RFCOMM socket (serial-port
 * profile) to the MAC it is given. Calls are synchronous and keep one socket open until
 * disconnect.
 *
 * Wire format (this replacement's own): every frame, either way, is one type byte, a two-byte
 * big-endian payload length and the payload.
 *   request 'L' (no payload): list the Wi-Fi networks; the printer answers one 'R' frame per
 *           network (payload: the SSID bytes), then an 'E' frame.
 *   request 'S' (payload: SSID length byte, SSID bytes, UTF-8 password): join that network; the
 *           printer answers a 'C' frame whose payload byte is 1 when it joined, 0 when it failed.
 *   request 'D' (no payload): forget the stored network. request 'Q' (no payload): quit the
 *           configuration. Neither is answered.
 */
package com.sunmi.cloudprinter.presenter;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.sunmi.cloudprinter.bean.PrinterDevice;
import com.sunmi.cloudprinter.bean.Router;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SunmiPrinterClient {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final IPrinterClient client;
    private BluetoothSocket socket;

    public SunmiPrinterClient(Context context, IPrinterClient client) {
        this.context = context;
        this.client = client;
    }

    public void getPrinterWifiList(String mac) {
        try {
            send(mac, 'L', new byte[0]);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            for (int type = in.read(); type != 'E'; type = in.read()) {
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                if (type != 'R') {
                    throw new IOException("Unexpected frame " + type);
                }
                client.routerFound(new Router(payload));
            }
            in.readUnsignedShort();
            client.onGetWifiListFinish();
        } catch (IOException e) {
            client.onGetWifiListFail();
        }
    }

    public void setPrinterWifi(String mac, byte[] ssid, String password) {
        byte[] pwd = password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + ssid.length + pwd.length];
        payload[0] = (byte) ssid.length;
        System.arraycopy(ssid, 0, payload, 1, ssid.length);
        System.arraycopy(pwd, 0, payload, 1 + ssid.length, pwd.length);
        try {
            send(mac, 'S', payload);
            client.onSetWifiSuccess();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int type = in.read();
            byte[] answer = new byte[in.readUnsignedShort()];
            in.readFully(answer);
            if (type == 'C' && answer.length == 1 && answer[0] == 1) {
                client.wifiConfigSuccess();
                return;
            }
        } catch (IOException e) {
            // reported below as a failed configuration
        }
        client.onWifiConfigFail();
    }

    public void deleteWifiInfo(String mac) {
        request(mac, 'D');
    }

    public void quitConfig(String mac) {
        request(mac, 'Q');
    }

    public void disconnect(String mac) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            socket = null;
        }
    }

    private void request(String mac, char type) {
        try {
            send(mac, type, new byte[0]);
        } catch (IOException e) {
            client.sendDataFail(-1, e.getMessage());
        }
    }

    private void send(String mac, char type, byte[] payload) throws IOException {
        if (socket == null || !socket.isConnected()) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            socket = manager.getAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        }
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.write(type);
        out.writeShort(payload.length);
        out.write(payload);
        out.flush();
    }

    public interface IPrinterClient {
        void onPrinterFount(PrinterDevice printerDevice);

        void sendDataFail(int code, String msg);

        void getSnRequestSuccess();

        void onSnReceived(String sn);

        void onGetWifiListFinish();

        void onGetWifiListFail();

        void onSetWifiSuccess();

        void wifiConfigSuccess();

        void onWifiConfigFail();

        void routerFound(Router router);
    }
}
