package com.sunmi.externalprinterlibrary2.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sunmi.externalprinterlibrary2.style.ImageAlgorithm;

public class BytesUtil {

    /**
     * Joins two byte arrays, the first one first.
     */
    public static byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * Turns a bitmap into raster bit image parameters and data (xL xH yL yH d1...dk, as
     * EscUtil.printBitmap takes them): one bit a dot, 1 for black, rows padded to whole bytes.
     * Transparent pixels count as white.
     */
    public static byte[] getRasterData(Bitmap bitmap, ImageAlgorithm algorithm) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] gray = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int alpha = Color.alpha(pixels[i]);
            int luma = (Color.red(pixels[i]) * 299 + Color.green(pixels[i]) * 587 + Color.blue(pixels[i]) * 114) / 1000;
            gray[i] = 255 - (255 - luma) * alpha / 255;
        }

        byte[] data = new byte[4 + rowBytes * height];
        data[0] = (byte) (rowBytes % 256);
        data[1] = (byte) (rowBytes / 256);
        data[2] = (byte) (height % 256);
        data[3] = (byte) (height / 256);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                boolean black = gray[i] < 128;
                if (algorithm == ImageAlgorithm.DITHERING) {
                    // Floyd-Steinberg: the rounding error goes on to the unvisited neighbours
                    int error = gray[i] - (black ? 0 : 255);
                    if (x + 1 < width) gray[i + 1] += error * 7 / 16;
                    if (y + 1 < height) {
                        if (x > 0) gray[i + width - 1] += error * 3 / 16;
                        gray[i + width] += error * 5 / 16;
                        if (x + 1 < width) gray[i + width + 1] += error / 16;
                    }
                }
                if (black) {
                    data[4 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
