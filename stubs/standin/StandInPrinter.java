/*
 * Stand-in for a receipt printer, a device: it serves one connection (a loopback TCP port, or any
 * pair of streams), keeps every byte it receives and answers the queries that the library's tasks
 * send. It prints nothing: a job counts as printed once its bytes have arrived, unless the status
 * byte reports a fault, in which case the job stays pending.
 *
 * Answers: DLE EOT n, one status byte; and the vendor commands GS ( E pL pH fn: fn 0x10 (print id)
 * a new four-byte id, fn 0x11 (id state) 3 for printed or 1 for pending, fn 0x12 (status) the
 * status byte, fn 0x14 the serial, fn 0x15 the model. Raster images, barcodes and other GS ( data
 * are skipped whole, so their bytes are never taken for a query.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StandInPrinter {
    /**
     * Answered to the status query: bit 5 cover open, bit 1 out of paper, bit 3 jammed, and so on;
     * 0 is ready.
     */
    public volatile int status;
    private final String serial;
    private final String model;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int lastId;

    public StandInPrinter(String serial, String model) {
        this.serial = serial;
        this.model = model;
    }

    /**
     * Listens on the loopback port given (0 takes a free one), serves the first connection on a
     * thread of its own and returns the port.
     */
    public int listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // the connection ended
            }
        }, "StandInPrinter");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /**
     * Reads commands until the stream ends, answering each query as it completes.
     */
    public void serve(InputStream in, OutputStream out) throws IOException {
        byte[] pending = new byte[0];
        byte[] chunk = new byte[4096];
        for (int count = in.read(chunk); count >= 0; count = in.read(chunk)) {
            synchronized (this) {
                received.write(chunk, 0, count);
            }
            pending = Arrays.copyOf(pending, pending.length + count);
            System.arraycopy(chunk, 0, pending, pending.length - count, count);
            int done = 0;
            for (int length = command(pending, done); length > 0; length = command(pending, done)) {
                byte[] answer = answer(Arrays.copyOfRange(pending, done, done + length));
                if (answer != null) {
                    out.write(answer);
                    out.flush();
                }
                done += length;
            }
            pending = Arrays.copyOfRange(pending, done, pending.length);
        }
    }

    /**
     * Every byte received so far.
     */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /**
     * The length of the command starting at from, or 0 while it is incomplete.
     */
    private static int command(byte[] data, int from) {
        int left = data.length - from;
        if (left < 1) {
            return 0;
        }
        int length = 1;
        if (data[from] == 0x10 && left >= 2 && data[from + 1] == 0x04) {
            length = 3;
        } else if (data[from] == 0x1d && left >= 2 && data[from + 1] == 0x28) {
            length = left >= 5 ? 5 + number(data, from + 3) : Integer.MAX_VALUE;
        } else if (data[from] == 0x1d && left >= 3 && data[from + 1] == 0x76 && data[from + 2] == 0x30) {
            length = left >= 8 ? 8 + number(data, from + 4) * number(data, from + 6) : Integer.MAX_VALUE;
        } else if (data[from] == 0x1d && left >= 3 && data[from + 1] == 0x6b && (data[from + 2] & 0xff) >= 65) {
            length = left >= 4 ? 4 + (data[from + 3] & 0xff) : Integer.MAX_VALUE;
        } else if ((data[from] == 0x10 || data[from] == 0x1d) && left < 3) {
            length = Integer.MAX_VALUE;
        }
        return length <= left ? length : 0;
    }

    private static int number(byte[] data, int at) {
        return (data[at] & 0xff) + (data[at + 1] & 0xff) * 256;
    }

    private synchronized byte[] answer(byte[] command) {
        boolean fault = (status & 0xfa) != 0;
        if (command[0] == 0x10 && command.length == 3) {
            return new byte[]{(byte) (fault ? 0x1a : 0x12)};
        }
        if (command.length < 6 || command[0] != 0x1d || command[2] != 0x45) {
            return null;
        }
        switch (command[5]) {
            case 0x10:
                lastId++;
                return new byte[]{(byte) (lastId >> 24), (byte) (lastId >> 16), (byte) (lastId >> 8), (byte) lastId};
            case 0x11:
                return new byte[]{(byte) (fault ? 1 : 3)};
            case 0x12:
                return new byte[]{(byte) status};
            case 0x14:
                return serial.getBytes(StandardCharsets.US_ASCII);
            case 0x15:
                return model.getBytes(StandardCharsets.US_ASCII);
            default:
                return null;
        }
    }
}
