/*
 * Builds the raw command byte arrays sent to the printer. Fixed commands return a new literal
 * array on each call. Parameterised commands put each int argument into one byte, or split it into
 * two bytes with the low byte first. Commands that carry caller data build a header, often with a
 * length computed from the data, and join it in front of that data with BytesUtil.byteMerger.
 */
package com.sunmi.externalprinterlibrary2.utils;

public class EscUtil {
    public static byte TAB = 0x09;
    /**
     * Shared final reference, but the array contents themselves can still be changed by any
     * caller.
     */
    public final static byte[] REAL_TIME = new byte[]{0x10, 0x04, 0x01};

    public static byte[] customGetId() {
        return new byte[]{0x1d, 0x28, 0x45, 0x01, 0x00, 0x10};
    }

    public static byte[] customQueryId(byte[] order) {
        // The two length bytes count the data plus the trailing function byte, low byte first. For
        // a 300-byte order, 301 becomes 45 (301 % 256) and 1 (301 / 256).
        byte[] byteOrder = new byte[]{0x1d, 0x28, 0x45, (byte) ((order.length + 1) % 256), (byte) ((order.length + 1) / 256), 0x11};
        return BytesUtil.byteMerger(byteOrder, order);
    }

    public static byte[] customQueryStatus() {
        return new byte[]{0x1d, 0x28, 0x45, 0x01, 0x00, 0x12};
    }

    /**
     * Only the low 8 bits of the argument are kept by the byte cast: 300 is sent as 44. The same
     * applies to every single-byte parameter below.
     */
    public static byte[] customDensity(int density) {
        return new byte[]{0x1d, 0x28, 0x45, 0x02, 0x00, 0x16, (byte) density};
    }

    public static byte[] customSpeed(int speed) {
        return new byte[]{0x1d, 0x28, 0x45, 0x02, 0x00, 0x17, (byte) speed};
    }

    public static byte[] customCutter(int cutterType) {
        return new byte[]{0x1d, 0x28, 0x45, 0x02, 0x00, 0x18, (byte) cutterType};
    }

    public static byte[] customSetFont(int font, int style) {
        return new byte[]{0x1d, 0x28, 0x45, 0x03, 0x00, 0x06, (byte) font, (byte) style};
    }

    public static byte[] customSetFontSize(int font, int size) {
        return new byte[]{0x1d, 0x28, 0x45, 0x03, 0x00, 0x07, (byte) font, (byte) size};
    }

    public static byte[] customQuerySn() {
        return new byte[]{0x1d, 0x28, 0x45, 0x01, 0x00, 0x14};
    }

    public static byte[] customQueryModel() {
        return new byte[]{0x1d, 0x28, 0x45, 0x01, 0x00, 0x15};
    }

    public static byte[] init() {
        return new byte[]{0x1b, 0x40};
    }

    public static byte[] printArea(int area) {
        // Two-byte little-endian value. An area of 576 becomes 0x40 (576 % 256) followed by 0x02
        // (576 / 256).
        return new byte[]{0x1d, 0x57, (byte) (area % 256), (byte) (area / 256)};
    }

    public static byte[] setLeftSpace(int leftSpace) {
        return new byte[]{0x1d, 0x4c, (byte) (leftSpace % 256), (byte) (leftSpace / 256)};
    }

    public static byte[] setDefaultLineSpace() {
        return new byte[]{0x1b, 0x32};
    }

    public static byte[] setLineSpace(int lineSpace) {
        return new byte[]{0x1b, 0x33, (byte) lineSpace};
    }

    public static byte[] setInverse(int mode) {
        return new byte[]{0x1D, 0x42, (byte) mode};
    }

    public static byte[] setUnderline(int weight) {
        return new byte[]{0x1b, 0x2d, (byte) weight};
    }

    public static byte[] setZoom(int width, int height) {
        // Packs width - 1 into the high nibble and height - 1 into the low nibble, so each fits
        // only for 1 to 16. Width 2 and height 3 give (1 << 4) | 2 = 0x12; height 17 would spill
        // into the width bits.
        return new byte[]{0x1d, 0x21, (byte) (((width - 1) << 4) | (height - 1))};
    }

    public static byte[] setUpside(int flag) {
        return new byte[]{0x1b, 0x7b, (byte) flag};
    }

    public static byte[] setBold(int bold) {
        return new byte[]{0x1b, 0x47, (byte) bold};
    }

    public static byte[] skipDots(int dots) {
        return new byte[]{0x1b, 0x4a, (byte) dots};
    }

    public static byte[] skipLine(int line) {
        return new byte[]{0x1b, 0x64, (byte) line};
    }

    public static byte[] moveAbsolutePos(int position) {
        // Uses % and / 256, which fit only for 0 to 65535. A negative position gives a negative
        // remainder and quotient.
        return new byte[]{0x1b, 0x24, (byte) (position % 256), (byte) (position / 256)};
    }

    public static byte[] moveRelativePos(int position) {
        // Uses the cast and >> 8, which give two's complement bytes. An offset of -10 becomes
        // 0xF6, 0xFF, so negative relative moves encode correctly.
        return new byte[]{0x1b, 0x5c, (byte) position, (byte) (position >> 8)};
    }

    public static byte[] setAlign(int align) {
        return new byte[]{0x1b, 0x61, (byte) align};
    }

    public static byte[] printBitmap(byte[] order) {
        // The header adds no size bytes; the caller's order must already hold the image parameters
        // and the raster data.
        byte[] byteOrder = new byte[]{0x1d, 0x76, 0x30, 0x00};
        return BytesUtil.byteMerger(byteOrder, order);
    }

    public static byte[] getBarcodeWidth(int width) {
        return new byte[]{0x1d, 0x77, (byte) width};
    }

    public static byte[] getBarcodeHeight(int height) {
        return new byte[]{0x1d, 0x68, (byte) height};
    }

    public static byte[] getBarcodeHri(int hri) {
        return new byte[]{0x1d, 0x48, (byte) hri};
    }

    public static byte[] printBarcode(int type, int length, byte[] order) {
        // The length byte is written as given and is not checked against order.length.
        byte[] byteOrder = new byte[]{0x1d, 0x6b, (byte) type, (byte) length};
        return BytesUtil.byteMerger(byteOrder, order);
    }

    public static byte[] getQrcode(byte[] order) {
        // The length counts the data plus the three function bytes that follow it. For 100 bytes
        // of data, 103 becomes 0x67, 0x00.
        byte[] byteOrder = new byte[]{0x1d, 0x28, 0x6b, (byte) ((order.length + 3) % 256), (byte) ((order.length + 3) / 256), 0x31, 0x50, 0x30};
        return BytesUtil.byteMerger(byteOrder, order);
    }

    public static byte[] getQrcodeSize(int size) {
        return new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, (byte) size};
    }

    public static byte[] getQrcodeError(int error) {
        return new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, (byte) error};
    }

    public static byte[] printQrcode() {
        return new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30};
    }

    public static byte[] cut(int mode) {
        return new byte[]{0x1d, 0x56, (byte) mode};
    }

    public static byte[] cutMore(int mode, int length) {
        return new byte[]{0x1d, 0x56, (byte) mode, (byte) length};
    }

    public static byte[] openCash() {
        return new byte[]{0x1b, 0x70, 0x00, 0x19, (byte) 0xfa};
    }

    public static byte[] setCodePage(int encode) {
        return new byte[]{0x1b, 0x74, (byte) encode};
    }

    public static byte[] enterPageMode() {
        return new byte[]{0X1B, 0X4C};
    }

    public static byte[] exitPageMode() {
        return new byte[]{0X1B, 0X53};
    }

    public static byte[] clearInPageMode() {
        return new byte[]{0X18};
    }

    public static byte[] printInPageMode() {
        return new byte[]{0X1b, 0X0c};
    }

    public static byte[] printAndExitPageMode() {
        return new byte[]{0X0c};
    }

    public static byte[] setPrintAreaInPageMode(int xPos, int yPos, int width, int height) {
        // Four two-byte little-endian values follow in order: x, y, width and height.
        return new byte[]{0x1b, 0x57, (byte) (xPos % 256), (byte) (xPos / 256), (byte) (yPos % 256), (byte) (yPos / 256),
                (byte) (width % 256), (byte) (width / 256), (byte) (height % 256), (byte) (height / 256)};
    }

    public static byte[] setPrintDirectionInPageMode(int direction) {
        return new byte[]{0X1b, 0X54, (byte) direction};
    }

    public static byte[] setAbsolutePrintPositionInPageMode(int position) {
        return new byte[]{0x1d, 0x24, (byte) (position % 256), (byte) (position / 256)};
    }

    public static byte[] setRelativePrintPositionInPageMode(int position) {
        // Same two's complement encoding as moveRelativePos, so negative offsets are allowed.
        return new byte[]{0x1d, 0x5c, (byte) position, (byte) (position >> 8)};
    }


}
