/*
 * Exposes drawing, tone, fill, path and byte-array operations implemented in the native library
 * "TinySketch" as static methods. The static initializer loads the library and then calls
 * nativeClassInit, so both steps finish before any other method here can run. Every other member
 * is a native declaration with no Java body; callers pass raw byte arrays, sizes, coordinates and
 * Android Bitmap or PathMeasure objects. All of them return an int, except SpotPath, which returns
 * a float.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.PathMeasure;

import java.util.ArrayList;

import jp.gr.java_conf.syou.tinysketch2.Sketch;

public class Native {
    static {
        // The library name is mapped to the platform file name (libTinySketch.so on Android), and
        // loading fails with UnsatisfiedLinkError if that file cannot be found.
        System.loadLibrary("TinySketch");
        // A false result throws here, which makes class initialization fail with
        // ExceptionInInitializerError; any later use of the class then gets NoClassDefFoundError
        // instead of reaching a native method.
        if (!nativeClassInit()) throw new RuntimeException("native init failed");
    }

    private static native boolean nativeClassInit();

    public static native int drawByteDateToScreen(byte[] data, int width, int height, int offset, int stride, int color, Bitmap bitmap, float rotation, float scale, int centerX, int centerY, boolean flip);

    public static native int drawByteDateToByteDate(byte[] data, int width, int height, int offset, int stride, byte[] layer, int layerWidth, int layerHeight, int layerStride, float rotation, float scale, int centerX, int centerY, boolean flip, int[] dirty);

    public static native int convert2ScaledBitmap(ArrayList<Sketch.Resouce> layers, int width, int height, Bitmap bitmap, double ratio, boolean smooth);

    public static native int convert2Bitmap(ArrayList<Sketch.Resouce> layers, int width, int height, Bitmap bitmap);

    public static native int drawScreen2(ArrayList<Sketch.Resouce> layers, int width, int height, Bitmap bitmap, int left, int top, int right, int bottom, float scale, int offsetX, int offsetY);

    public static native int drawTone(byte[] output, int width, int height, int left, int top, int right, int bottom, int size, double angle, int density, int toneId, boolean draw);

    public static native int drawToneGrad(byte[] output, int width, int height, int left, int top, int right, int bottom, int size, double angle, int density, int densityStop, int toneId, boolean draw);

    /**
     * Java picks between the two Line overloads by argument types: this one takes one start and
     * end point.
     */
    public static native int Line(byte[] output, int width, int height, int startX, int startY, int endX, int endY, boolean draw);

    /**
     * This overload takes parallel arrays of x and y coordinates instead of two endpoints.
     */
    public static native int Line(byte[] output, int width, int height, int[] pointsX, int[] pointsY, boolean draw);

    public static native int drawToneClosedRegion(byte[] output, byte[] source, int width, int height, int startX, int startY, int[] bounds, int size, double angle, int density, int densityStop, int toneId);

    public static native int drawFillRect(byte[] output, int width, int height, int left, int top, int right, int bottom, boolean draw, int style);

    public static native float SpotPath(byte[] output, int width, int height, PathMeasure pathMeasure, float start, float pressureStart, float pressureEnd, int radius, double interval, boolean draw, int density, boolean fixedSize, boolean fixedDensity, int softness, int[] bounds);

    public static native int searchClosedRegion(byte[] output, byte[] source, int width, int height, int startX, int startY, boolean checkEdge, int[] bounds, int alpha);

    public static native int notOpByteArray(byte[] data);

    /**
     * The or, and and xor methods all take the target array first and the source array second.
     */
    public static native int orOpByteArray(byte[] target, byte[] source);

    public static native int andOpByteArray(byte[] target, byte[] source);

    public static native int xorOpByteArray(byte[] target, byte[] source);
}
