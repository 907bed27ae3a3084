/*
 * Tests a CloudPrinter connected over TCP to a StandInPrinter on a free loopback port. Before each
 * test it connects and waits for onConnect, and after each test it releases the printer. Callbacks
 * and query answers are taken in order from events. sent() commits an empty buffer and waits for
 * onComplete so that earlier work has reached the device, then compares what the device received.
 * The tests cover direct commands, buffered content, queries, fault reporting, column layout,
 * image rasterising and the rejection of bad arguments.
 */
package com.sunmi.externalprinterlibrary2.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sunmi.externalprinterlibrary2.Events;
import com.sunmi.externalprinterlibrary2.SunmiPrinterManager;
import com.sunmi.externalprinterlibrary2.exceptions.PrinterException;
import com.sunmi.externalprinterlibrary2.style.AlignStyle;
import com.sunmi.externalprinterlibrary2.style.BarcodeType;
import com.sunmi.externalprinterlibrary2.style.CloudPrinterStatus;
import com.sunmi.externalprinterlibrary2.style.CutterMode;
import com.sunmi.externalprinterlibrary2.style.EncodeType;
import com.sunmi.externalprinterlibrary2.style.HriStyle;
import com.sunmi.externalprinterlibrary2.style.ImageAlgorithm;
import com.sunmi.externalprinterlibrary2.utils.BytesUtil;
import com.sunmi.externalprinterlibrary2.utils.EscUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class CloudPrinterLanTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private final StandInPrinter device = new StandInPrinter("N411_A01", "NT311");
    private CloudPrinter printer;

    @Before
    public void connect() throws Exception {
        // listen(0) binds whatever free port the system gives and returns it, so the printer is
        // created for that port.
        printer = SunmiPrinterManager.getInstance().createCloudPrinter("127.0.0.1", device.listen(0));
        printer.connect(context, events);
        assertEquals("onConnect", events.next());
    }

    @After
    public void release() {
        // Also runs after releaseReportsDisconnect has already released the printer itself.
        printer.release(context);
    }

    /** Every byte the printer received once the queued tasks before an empty commit have run. */
    private String sent() throws Exception {
        printer.commitTransBuffer(events);
        assertEquals("onComplete", events.next());
        // ISO-8859-1 maps each byte 0-255 to one character, so expected and received byte
        // sequences can be compared as strings.
        return new String(device.received(), "ISO-8859-1");
    }

    /**
     * Concatenates the arrays in argument order.
     */
    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void releaseReportsDisconnect() throws Exception {
        printer.release(context);
        assertEquals("onDisConnect", events.next());
        // After release, a query throws rather than answering through the callback.
        assertThrows(PrinterException.class, () -> printer.getDeviceSN(events::add));
    }

    @Test
    public void directSettingsAndTextAreSentAtOnce() throws Exception {
        printer.setPrintDensity(3);
        printer.setPrintSpeed(2);
        printer.setPrintCutter(CutterMode.CUT_WITHOUT_CUTTER);
        printer.selectAsciiCharFont(1);
        printer.selectCjkCharFont(2);
        printer.selectOtherCharFont(3);
        printer.printText("hi");
        // These calls are sent without a commit, in call order: CUT_WITHOUT_CUTTER becomes
        // customCutter(1), and the three font selections use font types 0, 1 and 2. startsWith is
        // used because the commit inside sent() adds bytes after them.
        assertEquals(true, sent().startsWith(new String(join(EscUtil.customDensity(3), EscUtil.customSpeed(2),
                EscUtil.customCutter(1), EscUtil.customSetFont(0, 1), EscUtil.customSetFont(1, 2),
                EscUtil.customSetFont(2, 3), "hi\n".getBytes()), "ISO-8859-1")));
    }

    @Test
    public void queriesAnswerStateSerialAndModel() throws Exception {
        printer.getDeviceState(events::add);
        assertEquals(CloudPrinterStatus.RUNNING, events.next());
        // Status 0 answered RUNNING; 0x20 sets bit 5, cover open, so the next answer is COVER.
        device.status = 0x20;
        printer.getDeviceState(events::add);
        assertEquals(CloudPrinterStatus.COVER, events.next());
        printer.getDeviceSN(events::add);
        // The device's serial is N411_A01; the expected answer has the underscore removed.
        assertEquals("N411A01", events.next());
        printer.getDeviceModel(events::add);
        assertEquals("NT311", events.next());
    }

    @Test
    public void commitSendsTheBufferOnceAndCompletes() throws Exception {
        printer.setEncodeMode(EncodeType.GB18030);
        // In GB18030 this character encodes as 0xD6 0xD0, the first two expected content bytes.
        printer.appendText("中");
        printer.appendRawData(new byte[]{1, 2});
        printer.setCharacterSize(2, 3);
        printer.commitTransBuffer(events);
        assertEquals("onComplete", events.next());
        // A second commit with nothing buffered must still complete but must not resend the
        // content; this is checked below by its first and last index being equal.
        printer.commitTransBuffer(events);
        assertEquals("onComplete", events.next());
        String received = new String(device.received(), "ISO-8859-1");
        String content = new String(join(new byte[]{(byte) 0xd6, (byte) 0xd0, 1, 2}, EscUtil.setZoom(2, 3)), "ISO-8859-1");
        assertEquals(received.indexOf(content), received.lastIndexOf(content));
        assertEquals(true, received.contains(content));
    }

    @Test
    public void commitFailsWithThePrinterFault() throws Exception {
        // 0x02 is the out-of-paper bit, which falls inside StandInPrinter's fault mask 0xfa. The
        // job then stays pending, and the commit reports OUT_PAPER in place of onComplete.
        device.status = 0x02;
        printer.appendText("x");
        printer.commitTransBuffer(events);
        assertEquals(CloudPrinterStatus.OUT_PAPER, events.next());
    }

    @Test
    public void clearAndRestoreEmptyTheBuffer() throws Exception {
        printer.appendText("dropped");
        // clearTransBuffer drops the first text. restoreDefaultSettings also drops the second and
        // is expected to send EscUtil.init() before anything else.
        printer.clearTransBuffer();
        printer.appendText("gone");
        printer.restoreDefaultSettings();
        String received = sent();
        assertEquals(false, received.contains("dropped") || received.contains("gone"));
        assertEquals(true, received.startsWith(new String(EscUtil.init(), "ISO-8859-1")));
    }

    @Test
    public void columnsArePaddedAndWrappedPerAlignment() throws Exception {
        // Widths of 3 wrap abcde into abc and de. x is centred as " x " and 7 right-aligned as "
        // 7", giving "abc x   7". The second row is de padded to 3, then two blank columns: "de"
        // followed by 7 spaces.
        printer.printColumnsText(new String[]{"abcde", "x", "7"}, new int[]{3, 3, 3},
                new AlignStyle[]{AlignStyle.LEFT, AlignStyle.CENTER, AlignStyle.RIGHT});
        assertEquals(true, sent().contains("abc x   7\nde       \n"));
    }

    @Test
    public void imagesAreRasterisedPerAlgorithm() {
        // A 10x2 grey image whose last pixel is transparent. Binarisation turns grey 100 black and
        // the transparent pixel white. The header is 2,0 (10 pixels fit in 2 bytes per row) and
        // 2,0 (2 rows). The rows are 0xff 0xc0 (10 bits set) and 0xff 0x80 (9 bits set).
        Bitmap image = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(100, 100, 100));
        image.setPixel(9, 1, Color.TRANSPARENT);
        assertArrayEquals(new byte[]{2, 0, 2, 0, (byte) 0xff, (byte) 0xc0, (byte) 0xff, (byte) 0x80},
                BytesUtil.getRasterData(image, ImageAlgorithm.BINARIZATION));
        byte[] dithered = BytesUtil.getRasterData(image, ImageAlgorithm.DITHERING);
        int black = 0;
        // Skips the 4-byte header and counts black pixels; dithering must leave between 9 and 18
        // of the 19 opaque pixels black, so not all and not too few.
        for (int i = 4; i < dithered.length; i++) {
            black += Integer.bitCount(dithered[i] & 0xff);
        }
        assertEquals(true, black > 8 && black < 19);
    }

    @Test
    public void outOfRangeAndMissingValuesAreRejected() {
        // Size 9 is out of range, the barcode call with 7 and 80 is refused, and null text fails
        // as data rather than as a parameter.
        assertEquals(PrinterException.RT_PARAM,
                assertThrows(PrinterException.class, () -> printer.setCharacterSize(9, 1)).getMessage());
        assertEquals(PrinterException.RT_PARAM, assertThrows(PrinterException.class,
                () -> printer.printBarcode("123", BarcodeType.CODE128, 7, 80, HriStyle.BELOW)).getMessage());
        assertEquals(PrinterException.RT_DATA,
                assertThrows(PrinterException.class, () -> printer.appendText(null)).getMessage());
        // Created but never connected, so the commit throws RT_DIS before its null callback is
        // used.
        CloudPrinter offline = SunmiPrinterManager.getInstance().createCloudPrinter("127.0.0.1", 9);
        assertEquals(PrinterException.RT_DIS,
                assertThrows(PrinterException.class, () -> offline.commitTransBuffer(null)).getMessage());
    }
}
