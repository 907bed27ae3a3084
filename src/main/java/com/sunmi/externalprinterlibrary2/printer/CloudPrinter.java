/*
 * Drives one printer through one device port (LAN, USB or Bluetooth, chosen by the constructor)
 * and turns each API call into ESC/POS byte sequences built by EscUtil. Only the queue path checks
 * the connection: it throws RT_DIS when the port is down, while appending to the buffer never
 * looks at the port, so a transaction can be built offline and fails only at commit. Argument
 * checks throw PrinterException RT_PARAM or RT_DATA before any byte is queued or appended. The
 * charset field is shared state: text is encoded with whatever charset is current at the moment of
 * the call.
 */
package com.sunmi.externalprinterlibrary2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.sunmi.externalprinterlibrary2.ConnectCallback;
import com.sunmi.externalprinterlibrary2.PropCallback;
import com.sunmi.externalprinterlibrary2.ResultCallback;
import com.sunmi.externalprinterlibrary2.StatusCallback;
import com.sunmi.externalprinterlibrary2.api.Print;
import com.sunmi.externalprinterlibrary2.exceptions.PrinterException;
import com.sunmi.externalprinterlibrary2.io.BtDevicePort;
import com.sunmi.externalprinterlibrary2.io.DevicePort;
import com.sunmi.externalprinterlibrary2.io.LanDevicePort;
import com.sunmi.externalprinterlibrary2.io.UsbDevicePort;
import com.sunmi.externalprinterlibrary2.style.AlignStyle;
import com.sunmi.externalprinterlibrary2.style.BarcodeType;
import com.sunmi.externalprinterlibrary2.style.CutterMode;
import com.sunmi.externalprinterlibrary2.style.EncodeType;
import com.sunmi.externalprinterlibrary2.style.ErrorLevel;
import com.sunmi.externalprinterlibrary2.style.HriStyle;
import com.sunmi.externalprinterlibrary2.style.ImageAlgorithm;
import com.sunmi.externalprinterlibrary2.style.UnderlineStyle;
import com.sunmi.externalprinterlibrary2.task.BaseTask;
import com.sunmi.externalprinterlibrary2.task.CommandTask;
import com.sunmi.externalprinterlibrary2.task.ModelTask;
import com.sunmi.externalprinterlibrary2.task.SetTask;
import com.sunmi.externalprinterlibrary2.task.SnTask;
import com.sunmi.externalprinterlibrary2.task.StatusTask;
import com.sunmi.externalprinterlibrary2.task.TaskQueue;
import com.sunmi.externalprinterlibrary2.task.TransTask;
import com.sunmi.externalprinterlibrary2.utils.BytesUtil;
import com.sunmi.externalprinterlibrary2.utils.EscUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * 云打印机
 *
 * Direct calls are queued at once as tasks on the printer's own queue; the other content and
 * style calls append to the transaction buffer, which commitTransBuffer sends as one task.
 */
public class CloudPrinter implements Print {
    /**
     * Font slot selectors passed as the first argument of customSetFont and customSetFontSize.
     */
    private static final int ASCII_FONT = 0;
    private static final int CJK_FONT = 1;
    private static final int OTHER_FONT = 2;

    /**
     * Only the fields of the chosen transport are filled by the constructor; getCloudPrinterInfo
     * hands out this same object.
     */
    private final CloudPrinterInfo info = new CloudPrinterInfo();
    private final DevicePort devicePort;
    /**
     * Per printer; its worker thread starts on the first queued task.
     */
    private final TaskQueue taskQueue = new TaskQueue();
    /**
     * Holds appended bytes until commitTransBuffer or clearTransBuffer; nothing in it reaches the
     * device otherwise.
     */
    private final ByteArrayOutputStream transBuffer = new ByteArrayOutputStream();
    /**
     * Defaults to UTF-8. Bytes already buffered keep the encoding in force when they were
     * appended.
     */
    private Charset charset = Charset.forName(EncodeType.UTF_8.getType());

    /**
     * Not public: instances are created from elsewhere in the package.
     */
    CloudPrinter(String name, String address, int port) {
        info.name = name;
        info.address = address;
        info.port = port;
        devicePort = new LanDevicePort(address, port);
    }

    CloudPrinter(String name, int vid, int pid) {
        info.name = name;
        info.vid = vid;
        info.pid = pid;
        devicePort = new UsbDevicePort(vid, pid);
    }

    CloudPrinter(String name, String mac) {
        info.name = name;
        info.mac = mac;
        devicePort = new BtDevicePort(mac);
    }

    public CloudPrinterInfo getCloudPrinterInfo() {
        return info;
    }

    /**
     * 连接打印机
     */
    public void connect(Context context, ConnectCallback callback) {
        devicePort.connect(context, callback);
    }

    /**
     * 断开并释放打印机
     */
    public void release(Context context) {
        devicePort.release(context);
    }

    /**
     * Checks the connection before queueing, so a direct call on an unconnected printer throws
     * instead of waiting in the queue.
     */
    private void queue(BaseTask task) {
        if (!devicePort.isConnected()) {
            throw new PrinterException(PrinterException.RT_DIS);
        }
        taskQueue.add(task);
    }

    /**
     * Does no connection check, unlike queue.
     */
    private void append(byte[] data) {
        transBuffer.write(data, 0, data.length);
    }

    /**
     * Both bounds are inclusive: checkRange(8, 1, 8) passes and checkRange(9, 1, 8) throws
     * RT_PARAM.
     */
    private static void checkRange(int value, int min, int max) {
        if (value < min || value > max) {
            throw new PrinterException(PrinterException.RT_PARAM);
        }
    }

    private static void checkData(Object data) {
        if (data == null) {
            throw new PrinterException(PrinterException.RT_DATA);
        }
    }

    //******************************************************************************************************
    // 直接调用
    //******************************************************************************************************

    @Override
    public void setPrintDensity(int density) {
        // The density value is passed to EscUtil unchecked here.
        queue(new SetTask(devicePort, EscUtil.customDensity(density)));
    }

    @Override
    public void setPrintSpeed(int speed) {
        queue(new SetTask(devicePort, EscUtil.customSpeed(speed)));
    }

    @Override
    public void setPrintCutter(CutterMode mode) {
        queue(new SetTask(devicePort, EscUtil.customCutter(mode.getValue())));
    }

    @Override
    public void selectAsciiCharFont(int font) {
        queue(new SetTask(devicePort, EscUtil.customSetFont(ASCII_FONT, font)));
    }

    @Override
    public void selectCjkCharFont(int font) {
        queue(new SetTask(devicePort, EscUtil.customSetFont(CJK_FONT, font)));
    }

    @Override
    public void selectOtherCharFont(int font) {
        queue(new SetTask(devicePort, EscUtil.customSetFont(OTHER_FONT, font)));
    }

    @Override
    public void setEncodeMode(EncodeType encodeType) {
        // Queues nothing and changes only how later text is encoded. Charset.forName throws for a
        // name the JVM does not support.
        charset = Charset.forName(encodeType.getType());
    }

    @Override
    public void restoreDefaultSettings() {
        // Besides queueing the init sequence, this also discards any uncommitted transaction
        // bytes.
        queue(new SetTask(devicePort, EscUtil.init()));
        clearTransBuffer();
    }

    @Override
    public void getDeviceState(StatusCallback callback) {
        queue(new StatusTask(devicePort, callback));
    }

    @Override
    public void getDeviceSN(PropCallback callback) {
        queue(new SnTask(devicePort, callback));
    }

    @Override
    public void getDeviceModel(PropCallback callback) {
        queue(new ModelTask(devicePort, callback));
    }

    @Override
    public void printText(String data) {
        checkData(data);
        // Sent as its own CommandTask, bypassing the buffer, with LF 0x0a appended. For example,
        // "ab" in UTF-8 goes out as 61 62 0a.
        queue(new CommandTask(devicePort, BytesUtil.byteMerger(data.getBytes(charset), new byte[]{0x0a})));
    }

    //******************************************************************************************************
    // 事务打印
    //******************************************************************************************************

    @Override
    public void clearTransBuffer() {
        // Empties the buffer; later appends start again from position 0.
        transBuffer.reset();
    }

    @Override
    public void commitTransBuffer(ResultCallback callback) {
        // toByteArray takes a copy, so clearing afterwards does not touch the queued task. If
        // queue throws because the port is down, the clear is skipped and the buffer stays ready
        // for a retry. An empty buffer still queues a task with no bytes.
        queue(new TransTask(devicePort, transBuffer.toByteArray(), callback));
        clearTransBuffer();
    }

    @Override
    public void appendRawData(byte[] data) {
        // The bytes go into the buffer unchanged, with no encoding or framing.
        checkData(data);
        append(data);
    }

    @Override
    public void initStyle() {
        append(EscUtil.init());
    }

    @Override
    public void setPrintWidth(int width) {
        append(EscUtil.printArea(width));
    }

    @Override
    public void setLeftSpace(int space) {
        append(EscUtil.setLeftSpace(space));
    }

    @Override
    public void restoreDefaultLineSpacing() {
        append(EscUtil.setDefaultLineSpace());
    }

    @Override
    public void setLineSpacing(int space) {
        append(EscUtil.setLineSpace(space));
    }

    @Override
    public void setBlackWhiteReverseMode(boolean on) {
        // true maps to 1 and false to 0, the same mapping used for bold and upside-down.
        append(EscUtil.setInverse(on ? 1 : 0));
    }

    @Override
    public void setUnderlineMode(UnderlineStyle style) {
        append(EscUtil.setUnderline(style.getValue()));
    }

    @Override
    public void setBoldMode(boolean on) {
        append(EscUtil.setBold(on ? 1 : 0));
    }

    @Override
    public void setUpsideDownMode(boolean on) {
        append(EscUtil.setUpside(on ? 1 : 0));
    }

    @Override
    public void setCharacterSize(int widthScale, int heightScale) {
        // Both checks run before the append, so a bad scale leaves the buffer untouched.
        checkRange(widthScale, 1, 8);
        checkRange(heightScale, 1, 8);
        append(EscUtil.setZoom(widthScale, heightScale));
    }

    @Override
    public void setAsciiSize(int dot) {
        append(EscUtil.customSetFontSize(ASCII_FONT, dot));
    }

    @Override
    public void setCjkSize(int dot) {
        append(EscUtil.customSetFontSize(CJK_FONT, dot));
    }

    @Override
    public void setOtherSize(int dot) {
        append(EscUtil.customSetFontSize(OTHER_FONT, dot));
    }

    @Override
    public void appendText(String data) {
        checkData(data);
        // Unlike printText, no LF is added and nothing is sent until commit.
        append(data.getBytes(charset));
    }

    /**
     * Each column is padded to its width in characters after its alignment; a longer text goes on
     * in the same column on the next lines. Every line ends with LF.
     */
    @Override
    public void printColumnsText(String[] columnsText, int[] columnsWidth, AlignStyle[] columnAlignment) {
        // All checks, including those on each element in the loop below, run before the single
        // append, so invalid input adds nothing to the buffer.
        checkData(columnsText);
        checkData(columnsWidth);
        checkData(columnAlignment);
        if (columnsText.length != columnsWidth.length || columnsText.length != columnAlignment.length) {
            throw new PrinterException(PrinterException.RT_DATA);
        }
        // Starts at 1, so columns that are all empty still produce one line of padding.
        int lines = 1;
        for (int i = 0; i < columnsText.length; i++) {
            checkData(columnsText[i]);
            checkRange(columnsWidth[i], 1, Integer.MAX_VALUE);
            // Ceiling division of text length by width. A 20-character text in width 16 needs (20
            // + 15) / 16 = 2 lines.
            lines = Math.max(lines, (columnsText[i].length() + columnsWidth[i] - 1) / columnsWidth[i]);
        }
        StringBuilder text = new StringBuilder();
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < columnsText.length; i++) {
                int width = columnsWidth[i];
                String part = columnsText[i].substring(Math.min(line * width, columnsText[i].length()),
                        Math.min((line + 1) * width, columnsText[i].length()));
                // Padding counts Java chars, not encoded bytes.
                int space = width - part.length();
                // RIGHT puts all the space before the text. CENTER puts the floor of half before
                // it: 5 spaces become 2 before and 3 after. LEFT puts none before.
                int before = columnAlignment[i] == AlignStyle.RIGHT ? space
                        : columnAlignment[i] == AlignStyle.CENTER ? space / 2 : 0;
                text.append(spaces(before)).append(part).append(spaces(space - before));
            }
            text.append('\n');
        }
        append(text.toString().getBytes(charset));
    }

    private static String spaces(int count) {
        // A zero-filled char array of count, turned into spaces; count 0 gives "".
        return new String(new char[count]).replace('\0', ' ');
    }

    @Override
    public void dotsFeed(int units) {
        append(EscUtil.skipDots(units));
    }

    @Override
    public void lineFeed(int lines) {
        append(EscUtil.skipLine(lines));
    }

    @Override
    public void horizontalTab(int tabStops) {
        // One TAB byte per stop; zero or a negative count appends nothing.
        for (int i = 0; i < tabStops; i++) {
            append(new byte[]{EscUtil.TAB});
        }
    }

    @Override
    public void setAbsolutePrintPosition(int units) {
        append(EscUtil.moveAbsolutePos(units));
    }

    @Override
    public void setRelativePrintPosition(int units) {
        append(EscUtil.moveRelativePos(units));
    }

    @Override
    public void setAlignment(AlignStyle align) {
        append(EscUtil.setAlign(align.getValue()));
    }

    @Override
    public void printImage(Bitmap image, ImageAlgorithm algorithm) {
        checkData(image);
        // getRasterData yields the size header plus the bit rows, which printBitmap wraps into the
        // image command.
        append(EscUtil.printBitmap(BytesUtil.getRasterData(image, algorithm)));
    }

    @Override
    public void printBarcode(String content, BarcodeType type, int width, int height, HriStyle hriStyle) {
        // Null and empty content are rejected with RT_DATA before the range checks.
        if (content == null || content.isEmpty()) {
            throw new PrinterException(PrinterException.RT_DATA);
        }
        checkRange(width, 2, 6);
        checkRange(height, 1, 255);
        // Encoded once, so the length passed to printBarcode matches the bytes that follow.
        byte[] data = content.getBytes(charset);
        // Width, height and HRI position are appended before the barcode command itself.
        append(EscUtil.getBarcodeWidth(width));
        append(EscUtil.getBarcodeHeight(height));
        append(EscUtil.getBarcodeHri(hriStyle.getValue()));
        append(EscUtil.printBarcode(type.getValue(), data.length, data));
    }

    @Override
    public void printQrcode(String content, int moduleSize, ErrorLevel level) {
        // Only the content is checked; moduleSize and level are passed on as they are.
        if (content == null || content.isEmpty()) {
            throw new PrinterException(PrinterException.RT_DATA);
        }
        append(EscUtil.getQrcodeSize(moduleSize));
        append(EscUtil.getQrcodeError(level.getValue()));
        // The QR data is stored first, and the separate print command after it.
        append(EscUtil.getQrcode(content.getBytes(charset)));
        append(EscUtil.printQrcode());
    }

    /**
     * With needFeed the paper goes to the cutter first (GS V 65), else it is cut where it stands.
     */
    @Override
    public void cutPaper(boolean needFeed) {
        postCutPaper(needFeed, 0);
    }

    @Override
    public void postCutPaper(boolean needFeed, int units) {
        // units applies only with needFeed; without it, cut(0) is used and units is ignored.
        append(needFeed ? EscUtil.cutMore(65, units) : EscUtil.cut(0));
    }

    @Override
    public void openCashBox() {
        // Appended like any other content, so the drawer opens only when the buffer is committed.
        append(EscUtil.openCash());
    }
}
