/*
 * Tests the util.Native drawing routines directly on packed 1-bit layers, and some app paths whose
 * undo depends on the boxes those routines report. A layer is width * height / 8 bytes in row
 * order, with the left-most pixel of each byte in its top bit, as Ui.bit reads it and Ui.count
 * totals it. The checks cover clipping and the -1 returned for bad buffers, spot spacing carried
 * from one call to the next, tone density, the four-connected region search, Sketch compositing
 * and the byte-wise logic operations.
 */
package jp.gr.java_conf.syou.tinysketch2;

import static jp.gr.java_conf.syou.tinysketch2.Ui.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import util.Native;

/** The rules of the TinySketch library and of the boxes that undo rests on. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    @Test
    public void drawingIsClippedToTheCanvas() {
        // 64 x 32 pixels at one bit each is 256 bytes.
        byte[] layer = new byte[64 * 32 / 8];
        // The rectangle is clipped to columns and rows 0 to 19: 20 * 20 = 400 pixels, so the far
        // corner at 20 is not drawn.
        Native.drawFillRect(layer, 64, 32, -10, -10, 20, 20, true, 0);
        assertEquals(400, count(layer));
        // One rectangle lies wholly right of the 64-pixel width and the next has zero width (30 to
        // 30), so the count stays at 400.
        Native.drawFillRect(layer, 64, 32, 70, 0, 90, 10, true, 0);
        Native.drawFillRect(layer, 64, 32, 30, 5, 30, 9, true, 0);
        assertEquals(400, count(layer));
        // Row 25 lies below the filled rows, and the line is clipped to all 64 columns: 400 + 64 =
        // 464.
        Native.Line(layer, 64, 32, -10, 25, 100, 25, true);
        assertEquals(464, count(layer));
        // A buffer of 3 bytes is too small for 64 x 32 and a null buffer is refused; both return
        // -1.
        assertEquals(-1, Native.Line(new byte[3], 64, 32, 0, 0, 5, 5, true));
        assertEquals(-1, Native.drawFillRect(null, 64, 32, 0, 0, 5, 5, true, 0));
    }

    @Test
    public void fillDraggedPastTheCanvasEdgeIsClippedAndUndone() {
        MainActivity activity = start();
        tap(activity, R.id.sidebar_fill_defined);
        // The drag begins off the canvas; the fill is clipped to 30 x 30 = 900 pixels, and undo
        // still clears them all.
        drag(activity, -20, -20, 30, 30);
        assertEquals(900, count(layer()));
        tap(activity, R.id.action_undo);
        assertEquals(0, count(layer()));
    }

    @Test
    public void undoRestoresEveryRowABrushStrokeChanged() {
        // These pen settings are written before the activity starts so that the pen tool reads
        // them when it is built.
        Ui.globals().getSharedPreferences("pen.conf", Context.MODE_PRIVATE).edit()
                .putBoolean("drawmode", true).putInt("radius", 20).putInt("interval", 10).commit();
        MainActivity activity = start();
        drag(activity, 30, 30, 60, 80, 90, 130);
        byte[] first = layer().clone();
        // Pressure 0.7 over a path that crosses the first stroke; undo must bring back every
        // changed row exactly.
        press(activity, 0.7f, 150, 20, 100, 90, 40, 160, 20, 200);
        assertFalse(Arrays.equals(first, layer()));
        tap(activity, R.id.action_undo);
        assertArrayEquals(first, layer());

        // The first tap selects the stroke tool; choose taps it again, which opens its settings.
        tap(activity, R.id.sidebar_stroke);
        choose(activity, R.id.sidebar_stroke, R.id.spinner1, 3);
        drag(activity, 10, 250, 200, 400);
        assertFalse(Arrays.equals(first, layer()));
        tap(activity, R.id.action_undo);
        assertArrayEquals(first, layer());
    }

    @Test
    public void spotSpacingCarriesFromOneCallToTheNext() {
        // 128 x 16 pixels at one bit each is 256 bytes.
        byte[] layer = new byte[128 * 16 / 8];
        Path path = new Path();
        path.moveTo(0, 8);
        path.lineTo(25, 8);
        int[] box = new int[4];
        // radius 2 at interval 2.5: a spot every 10 px, at 0, 10 and 20
        float next = Native.SpotPath(layer, 128, 16, new PathMeasure(path, false), 0, 1, 1, 2, 2.5,
                true, 100, true, true, 0, box);
        // The next spot is due at 30, past the path's length of 25.
        assertEquals(30, next, 0.001);
        // The box runs from the first spot's left edge, 0 - 2, left unclipped, to one past the
        // last spot's right edge, 20 + 2 + 1 = 23, and on y from 6 to 8 + 2 + 1 = 11.
        assertArrayEquals(new int[] { -2, 6, 23, 11 }, box);
        assertTrue(bit(layer, 128, 20, 8));
        assertFalse(bit(layer, 128, 25, 8));

        byte[] before = layer.clone();
        // Starting at 30 on a path only 25 long draws nothing and returns the same 30; the box
        // collapses to the path's end point.
        assertEquals(30, Native.SpotPath(layer, 128, 16, new PathMeasure(path, false), next, 1, 1, 2,
                2.5, true, 100, true, true, 0, box), 0.001);
        assertArrayEquals(before, layer);
        assertArrayEquals(new int[] { 25, 8, 25, 8 }, box);

        // Extending the path to 45 and starting at 30 places spots at 30 and 40, giving the box 28
        // to 43; no spot lands at 20.
        path.lineTo(45, 8);
        Arrays.fill(layer, (byte) 0);
        Native.SpotPath(layer, 128, 16, new PathMeasure(path, false), next, 1, 1, 2, 2.5, true, 100,
                true, true, 0, box);
        assertArrayEquals(new int[] { 28, 6, 43, 11 }, box);
        assertFalse(bit(layer, 128, 20, 8));
        assertTrue(bit(layer, 128, 30, 8) && bit(layer, 128, 40, 8));
    }

    @Test
    public void tonePatternsMarkAboutTheirDensity() {
        // Six tone patterns at densities 20 and 70, each expected to ink within 8 percentage
        // points of its density.
        for (int tone = 0; tone < 6; tone++) {
            for (int density : new int[] { 20, 70 }) {
                byte[] layer = new byte[128 * 128 / 8];
                Native.drawTone(layer, 128, 128, 0, 0, 128, 128, 8, 0.5, density, tone, true);
                double share = 100.0 * count(layer) / (128 * 128);
                assertEquals("tone " + tone, density, share, 8);
            }
        }
        byte[] a = new byte[64 * 64 / 8];
        byte[] b = new byte[64 * 64 / 8];
        Native.drawTone(a, 64, 64, 0, 0, 64, 64, 8, 0, 50, 5, true);
        Native.drawTone(b, 64, 64, 0, 0, 64, 64, 8, 0, 50, 5, true);
        // Two calls with the same arguments give identical bytes.
        assertArrayEquals(a, b);

        byte[] grad = new byte[64 * 64 / 8];
        Native.drawToneGrad(grad, 64, 64, 0, 0, 64, 64, 4, 0, 0, 100, 1, true);
        // The gradient leaves the top four rows empty and fills the bottom four: 64 * 4 = 256
        // pixels.
        assertEquals(0, countRows(grad, 0, 4));
        assertEquals(64 * 4, countRows(grad, 60, 64));
    }

    /**
     * Rows from top to bottom map to bytes top * 8 to bottom * 8, which holds only for 64-pixel
     * rows of 8 bytes.
     */
    private static int countRows(byte[] layer, int top, int bottom) {
        return count(Arrays.copyOfRange(layer, top * 8, bottom * 8));
    }

    @Test
    public void closedRegionIsFourConnected() {
        // a diagonal wall of ink from (0, 7) to (7, 0) on an 8 x 8 canvas
        byte[] src = new byte[8];
        // Row 7 - i gets bit 0x80 >> i, which is pixel (i, 7 - i).
        for (int i = 0; i < 8; i++) src[7 - i] = (byte) (0x80 >> i);
        byte[] out = new byte[8];
        int[] box = new int[4];
        assertEquals(0, Native.searchClosedRegion(out, src, 8, 8, 0, 0, true, box, 50));
        // From (0, 0) the fill takes the pixels with x + y < 7: 7 + 6 + 5 + 4 + 3 + 2 + 1 = 28, so
        // it does not pass between the diagonal wall pixels.
        assertEquals(28, count(out));
        // The largest x and y reached are 6, and the box's right and bottom are one past them, 7.
        assertArrayEquals(new int[] { 0, 0, 7, 7 }, box);
        // A start at x = 9 lies outside the 8-pixel width and returns -1.
        assertEquals(-1, Native.searchClosedRegion(new byte[8], src, 8, 8, 9, 0, true, box, 50));
    }

    @Test
    public void renderingShowsTheHighestVisibleInkAndAveragesWhenScaledDown() {
        // 0xc0 inks pixels 0 and 1 of row 0 on layer 0, and 0x80 inks pixel 0 on layer 1.
        Sketch sketch = new Sketch(null, 8, 4, 2);
        sketch.setLayerColor(0x0000ff, 0);
        sketch.setLayerColor(0xff0000, 1);
        sketch.getLayer(0).getData()[0] = (byte) 0xc0;
        sketch.getLayer(1).getData()[0] = (byte) 0x80;
        Bitmap screen = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        sketch.setScale(2);
        sketch.drawOn(screen, 20, 10);
        // At scale 2, screen (1, 1) is canvas (0, 0), where red layer 1 lies on top; screen (2, 0)
        // is canvas (1, 0), where only blue layer 0 has ink.
        assertEquals(0xffff0000, screen.getPixel(1, 1));
        assertEquals(0xff0000ff, screen.getPixel(2, 0));
        // Canvas (2, 0) has no ink, and screen x 17 lies past the 16 pixels the canvas covers at
        // scale 2; both stay 0.
        assertEquals(0, screen.getPixel(4, 0));
        assertEquals(0, screen.getPixel(17, 0));

        sketch.setLayerVisibility(false, 1);
        Bitmap full = sketch.toBitmap(true);
        assertEquals(0xff0000ff, full.getPixel(0, 0));
        // With layer 1 hidden, canvas (0, 0) comes out blue and the blank pixel (2, 0) comes out
        // white.
        assertEquals(0xffffffff, full.getPixel(2, 0));
        Bitmap half = sketch.toScaledBitmap(2, true, true);
        // The 2 x 2 block at (0, 0) holds two blue and two white pixels, averaging to red 510 / 4
        // = 127 = 0x7f and full blue.
        assertEquals(0xff7f7fff, half.getPixel(0, 0));
        // With the second flag false the block gives plain blue, not the average.
        assertEquals(0xff0000ff, sketch.toScaledBitmap(2, false, true).getPixel(0, 0));
    }

    @Test
    public void byteOperationsWorkOverTheShorterArray() {
        byte[] a = { 0x0f, 0x33, 0x55 };
        // Only the first two bytes change: 0x0f | 0xf0 = 0xff and 0x33 | 0 = 0x33.
        Native.orOpByteArray(a, new byte[] { (byte) 0xf0, 0 });
        assertArrayEquals(new byte[] { (byte) 0xff, 0x33, 0x55 }, a);
        // 0xff & 0x3c = 0x3c, 0x33 & 0x0f = 0x03 and 0x55 & 0 = 0.
        Native.andOpByteArray(a, new byte[] { 0x3c, 0x0f, 0 });
        assertArrayEquals(new byte[] { 0x3c, 0x03, 0 }, a);
        // 0x3c ^ 0x3c = 0 and 0x03 ^ 0x01 = 0x02; the third byte, past the shorter array, stays 0.
        Native.xorOpByteArray(a, new byte[] { 0x3c, 0x01 });
        assertArrayEquals(new byte[] { 0, 0x02, 0 }, a);
        Native.notOpByteArray(a);
        assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xfd, (byte) 0xff }, a);
        // A null operand returns -1, as does converting an empty layer list into a null bitmap.
        assertEquals(-1, Native.orOpByteArray(a, null));
        assertEquals(-1, Native.convert2Bitmap(new ArrayList<Sketch.Resouce>(), 8, 8, null));
    }
}
