package util;

import android.graphics.Bitmap;
import android.graphics.PathMeasure;

import java.util.ArrayList;

import jp.gr.java_conf.syou.tinysketch2.Sketch;

/**
 * Static bindings into the TinySketch native library. The library is loaded on first use of this
 * class, so every method below depends on that load succeeding.
 */
public class Native {
    static {
        // Must run before nativeClassInit; a missing library fails class initialization with
        // UnsatisfiedLinkError.
        System.loadLibrary("TinySketch");
        // Thrown from a static initializer, this surfaces as ExceptionInInitializerError, and
        // later uses of the class then fail with NoClassDefFoundError.
        if (!nativeClassInit()) throw new RuntimeException("native init failed");
    }

    private static native boolean nativeClassInit();

    public static native int drawByteDateToScreen(byte[] output, int outputWidth, int outputHeight, int outLeft, int outTop, int position, Bitmap bitmap, float left, float top, int rotate, int degree, boolean vector);

    public static native int drawByteDateToByteDate(byte[] output, int outputWidth, int outputHeight, int outLeft, int outTop, byte[] input, int inputWidth, int inputHeight, int inLeft, float left1, float top1, int rotate, int degree, boolean vector, int[] c);

    public static native int convert2ScaledBitmap(ArrayList<Sketch.Resouce> mResouceMap, int srcWidth, int srcHeight, Bitmap bitmap, double scale, boolean checkTone);

    public static native int convert2Bitmap(ArrayList<Sketch.Resouce> mResouceMap, int srcWidth, int srcHeight, Bitmap bitmap);

    public static native int drawScreen2(ArrayList<Sketch.Resouce> mResouceMap, int canvW, int canvH, Bitmap baseBitmap, int srcWidth, int srcHeight, int left1, int top1, float density, int left, int top);

    public static native int drawTone(byte[] output, int dstW, int dstH, int srcX, int srcY, int imgW, int imgH, int degree, double scale, int ofsx, int ofsy, boolean toneLine);

    public static native int drawToneGrad(byte[] output, int dstW, int dstH, int srcX, int srcY, int imgW, int imgH, int degree1, double scale, int degree2, int ofsx, int ofsy, boolean toneLine);

    public static native int Line(byte[] output, int dstW, int dstH, int startX, int startY, int endX, int endY, boolean tone);

    /**
     * Overload of the two-endpoint Line that takes the coordinates as two parallel arrays, one for
     * X and one for Y.
     */
    public static native int Line(byte[] output, int dstW, int dstH, int[] pointsX, int[] pointsY, boolean tone);

    public static native int drawToneClosedRegion(byte[] mask, byte[] bitmap, int dstW, int dstH, int startX, int startY, int[] lineLengthAverage, int degree, double scale, int ofsx, int ofsy, int mode);

    public static native int drawFillRect(byte[] output, int dstW, int dstH, int left, int top, int right, int bottom, boolean tone, int color);

    public static native float SpotPath(byte[] output, int dstW, int dstH, PathMeasure pathMeasure, float start, float stop, float f, int pathSize, double p, boolean antiAlias, int color, boolean star, boolean draw, int alpha, int[] startPoint);

    public static native int searchClosedRegion(byte[] mask, byte[] bitmap, int srcW, int srcH, int startX, int startY, boolean checkEdge, int[] lineLengthAverage, int alpha);

    public static native int notOpByteArray(byte[] sumByteAry);

    public static native int orOpByteArray(byte[] sumByteAry, byte[] src);

    public static native int andOpByteArray(byte[] sumByteAry, byte[] dst);

    public static native int xorOpByteArray(byte[] sumByteAry, byte[] color);
}
