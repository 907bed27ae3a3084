import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;


import com.sunmi.externalprinterlibrary2.ConnectCallback;
import com.sunmi.externalprinterlibrary2.ResultCallback;
import com.sunmi.externalprinterlibrary2.SunmiPrinterManager;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;
import com.sunmi.externalprinterlibrary2.style.AlignStyle;
import com.sunmi.externalprinterlibrary2.style.BarcodeType;
import com.sunmi.externalprinterlibrary2.style.CloudPrinterStatus;
import com.sunmi.externalprinterlibrary2.style.CutterMode;
import com.sunmi.externalprinterlibrary2.style.ErrorLevel;
import com.sunmi.externalprinterlibrary2.style.HriStyle;
import com.sunmi.externalprinterlibrary2.style.ImageAlgorithm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.StandInPrinter;

/**
 * The library's example: an app's part, run under Robolectric against the stand-in printer on a
 * loopback port (the system property printer.port, or a free one).
 * Run it with: mvn -q test -Dtest=ReceiptExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

    @Test
    public void printReceipt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInPrinter device = new StandInPrinter("N411A00001", "NT311");
        // listen returns the port actually bound; 0, the default when printer.port is unset, lets
        // it pick a free one.
        int port = device.listen(Integer.getInteger("printer.port", 0));
        // Filled by callbacks on the printer's worker thread and drained here; take() blocks until
        // the matching callback has fired.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();

        CloudPrinter printer = SunmiPrinterManager.getInstance().createCloudPrinter("127.0.0.1", port);
        printer.connect(context, new ConnectCallback() {
            @Override
            public void onConnect() {
                System.out.println("onConnect");
            }

            @Override
            public void onDisConnect() {
                System.out.println("onDisConnect");
            }

            @Override
            public void onFailed(String message) {
                System.out.println("onFailed: " + message);
            }
        });

        // Each query is queued as its own task. The three results may arrive in any order the
        // queue runs them, so the loop just takes three entries.
        printer.getDeviceState(status -> events.add("state: " + status));
        printer.getDeviceSN(sn -> events.add("serial: " + sn));
        printer.getDeviceModel(model -> events.add("model: " + model));
        for (int i = 0; i < 3; i++) {
            System.out.println(events.take());
        }

        // A direct call: it goes onto the task queue at once as a SetTask and does not become part
        // of the transaction buffer below.
        printer.setPrintCutter(CutterMode.FULL_CUT_WITH_CUTTER);
        // Puts EscUtil.init's bytes at the head of the buffer, ahead of every style byte appended
        // after it.
        printer.initStyle();
        printer.setAlignment(AlignStyle.CENTER);
        // Both scales must lie in 1..8, else PrinterException RT_PARAM is thrown before anything
        // is appended.
        printer.setCharacterSize(2, 2);
        printer.setBoldMode(true);
        printer.appendText("CORNER CAFE\n");
        printer.setCharacterSize(1, 1);
        printer.setBoldMode(false);
        printer.setAlignment(AlignStyle.LEFT);
        // Widths total 32 characters. "Coffee" is left-aligned with 10 spaces after it. "x2" is
        // centred in 6, with 2 spaces on each side. "7.00" is right-aligned with 6 spaces before
        // it.
        printer.printColumnsText(new String[]{"Coffee", "x2", "7.00"}, new int[]{16, 6, 10},
                new AlignStyle[]{AlignStyle.LEFT, AlignStyle.CENTER, AlignStyle.RIGHT});
        printer.printColumnsText(new String[]{"Croissant", "x1", "3.50"}, new int[]{16, 6, 10},
                new AlignStyle[]{AlignStyle.LEFT, AlignStyle.CENTER, AlignStyle.RIGHT});
        // appendText adds no line feed of its own, so the text carries its "\n".
        printer.appendText("TOTAL                      10.50\n");
        // Bar width 2 lies in the allowed 2..6 and height 80 in 1..255. The 8 content bytes give
        // the length byte of the barcode command.
        printer.printBarcode("20261216", BarcodeType.CODE128, 2, 80, HriStyle.BELOW);
        printer.printQrcode("order 1216", 6, ErrorLevel.M);
        // An opaque all-black 16x8 bitmap gives grey 0 in every pixel. Dithering then spreads an
        // error of 0, so every bit is set, and the raster is 2 bytes a row: 4 header bytes plus 16
        // data bytes.
        Bitmap logo = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        printer.printImage(logo, ImageAlgorithm.DITHERING);
        printer.lineFeed(3);
        // Same as postCutPaper(true, 0), which appends EscUtil.cutMore(65, 0).
        printer.cutPaper(true);
        // The commit copies the buffer into one TransTask and empties the buffer. Its result comes
        // back through this callback.
        printer.commitTransBuffer(new ResultCallback() {
            @Override
            public void onComplete() {
                events.add("onComplete");
            }

            @Override
            public void onFailed(CloudPrinterStatus status) {
                events.add("onFailed: " + status);
            }
        });
        // Waits for either onComplete or onFailed with the status from the transaction task.
        System.out.println(events.take());

        printer.release(context);
        System.out.println("The printer received:");
        // Decoding as US-ASCII turns bytes above 127 into U+FFFD. The regex then replaces
        // everything outside printable ASCII and newline with '.', so command bytes show as dots
        // among their printable parameters.
        System.out.println(new String(device.received(), StandardCharsets.US_ASCII).replaceAll("[^\\x20-\\x7e\\n]", "."));
    }
}
