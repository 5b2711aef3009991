/*
 * Tests the copy tool under Robolectric. The UI tests draw ink with the fill tool, select it, move
 * it by dragging, use the copy panel's rows, and then check layer bits through the Ui helpers.
 * redPixels counts the red overlay shown while a copy floats. The last test calls
 * Native.drawByteDateToByteDate directly on packed bit buffers.
 */
package jp.gr.java_conf.syou.tinysketch2;

import static jp.gr.java_conf.syou.tinysketch2.Ui.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import util.Native;

/** Job 9: a selection becomes a floating copy that the panel moves, scales, rotates, mirrors and pastes. */
@RunWith(RobolectricTestRunner.class)
public class CopyTest {

    /** An L of ink: a 20 x 10 bar at (20, 20) and a 5 x 10 foot below its left end. */
    private MainActivity startWithL() {
        MainActivity activity = start();
        tap(activity, R.id.sidebar_fill_defined);
        drag(activity, 20, 20, 40, 30);
        drag(activity, 20, 30, 25, 40);
        tap(activity, R.id.sidebar_copy);
        return activity;
    }

    /** Taps row n of the copy panel at the right edge of the canvas view. */
    private static void panel(MainActivity activity, int row) {
        View screen = activity.findViewById(R.id.screen1);
        // Panel rows are 48 px tall from the view's top edge and are tapped at their centre, 10 px
        // in from the right. Row 0 is at y 24 and row 5 at y 264.
        float x = screen.getWidth() - 10;
        float y = row * 48 + 24;
        touch(screen, MotionEvent.ACTION_DOWN, x, y, 1);
        touch(screen, MotionEvent.ACTION_UP, x, y, 1);
        idle();
    }

    private static int redPixels(MainActivity activity) {
        View screen = activity.findViewById(R.id.screen1);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // Counts only fully opaque red in the view's top-left 100 x 100 pixels, which covers the
        // selection at 20..40.
        int n = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                if (shot.getPixel(x, y) == 0xffff0000) n++;
            }
        }
        return n;
    }

    private static boolean ink(int x, int y) {
        // The sketch width is used as the row stride of the packed layer.
        return bit(layer(), sketch().width, x, y);
    }

    @Test
    public void rectangleCopyIsShownMovedAndPastedThenUndone() {
        MainActivity activity = startWithL();
        byte[] original = layer().clone();
        drag(activity, 20, 20, 40, 40);
        // The L holds 20 x 10 + 5 x 10 = 250 ink pixels, and the floating copy is drawn in red
        // over them.
        assertTrue(redPixels(activity) > 200);
        // The middle point makes this a three-point drag; the whole drag moves the copy by (100,
        // 100).
        drag(activity, 30, 30, 80, 80, 130, 130);
        panel(activity, 0);
        // 250 original pixels plus 250 pasted ones.
        assertEquals(500, count(layer()));
        // The copy lands at 120..140. (121, 131) lies in the shifted foot and (139, 121) in the
        // shifted bar, while (135, 135) lies in the empty space beside the foot.
        assertTrue(ink(121, 131) && ink(139, 121));
        assertFalse(ink(135, 135));
        assertEquals(0, redPixels(activity));
        tap(activity, R.id.action_undo);
        // Undo must restore the layer exactly, byte for byte.
        assertArrayEquals(original, layer());
    }

    @Test
    public void panelScalesRotatesMirrorsAndDrops() {
        MainActivity activity = startWithL();
        byte[] original = layer().clone();
        drag(activity, 20, 20, 40, 40);
        // The copy moves by 70, so the bar covers 90..110 x 90..100 and the foot covers 90..95 x
        // 100..110.
        drag(activity, 30, 30, 100, 100);
        panel(activity, 5);
        panel(activity, 0);
        // After row 5, ink sits at the bottom right (109, 101) and the bottom left is empty, so
        // the foot has swapped sides while the bar stays on top.
        assertTrue(ink(109, 101) && ink(91, 91));
        assertFalse(ink(91, 101));

        tap(activity, R.id.action_undo);
        drag(activity, 20, 20, 40, 40);
        drag(activity, 30, 30, 100, 100);
        panel(activity, 4);
        // Moves the handle from right of the centre (100, 100) to below it.
        drag(activity, 110, 100, 100, 110);
        panel(activity, 0);
        assertTrue(ink(91, 91) && ink(101, 91) && ink(109, 109));
        assertFalse(ink(91, 109));

        tap(activity, R.id.action_undo);
        drag(activity, 20, 20, 40, 40);
        drag(activity, 30, 30, 100, 100);
        panel(activity, 3);
        // The handle moves from 10 to 10√2 away from the centre.
        drag(activity, 110, 100, 100 + 10 * (float) Math.sqrt(2), 100);
        panel(activity, 0);
        int scaled = count(layer()) - count(original);
        // The pasted copy must hold roughly four times the L's 250 pixels.
        assertTrue(scaled > 3.5 * 250 && scaled < 4.5 * 250);

        tap(activity, R.id.action_undo);
        drag(activity, 20, 20, 40, 40);
        // Row 1 drops the floating copy: the overlay disappears and the layer is unchanged.
        panel(activity, 1);
        assertEquals(0, redPixels(activity));
        assertArrayEquals(original, layer());
    }

    @Test
    public void lassoCopiesOnlyWhatItEncloses() {
        MainActivity activity = start();
        tap(activity, R.id.sidebar_fill_defined);
        drag(activity, 10, 10, 50, 50);
        tap(activity, R.id.sidebar_copy);
        choose(activity, R.id.sidebar_copy, R.id.tool_arg_type, 1);
        // The triangle (10,10), (50,10), (10,50) encloses about half of the 40 x 40 = 1600 filled
        // pixels, hence the 700..900 bounds.
        drag(activity, 10, 10, 50, 10, 10, 50);
        int shown = redPixels(activity);
        assertTrue(shown > 700 && shown < 900);
        drag(activity, 30, 30, 130, 130);
        panel(activity, 0);
        // Counts only the destination square, so the original fill at 10..50 is left out.
        int pasted = count(110, 110, 150, 150);
        assertTrue(pasted > 700 && pasted < 900);
        assertTrue(ink(112, 112));
        // (112, 112) lies near the triangle's right-angle corner and (145, 145) lies beyond its
        // hypotenuse.
        assertFalse(ink(145, 145));
    }

    @Test
    public void placingHonoursBitOffsetStrideAndCanvasEdges() {
        // a 5 x 2 selection starting at bit 3 of rows 16 bits apart: row 0 = 10110, row 1 = 00001
        byte[] data = { (byte) 0x16, 0, 0x01, 0 };
        // A 16 x 4 layer at 8 pixels per byte takes 8 bytes.
        byte[] layer = new byte[16 * 4 / 8];
        int[] dirty = new int[4];
        Native.drawByteDateToByteDate(data, 5, 2, 3, 16, layer, 16, 4, 16, 0, 1, 4, 1, false, dirty);
        // Row 0's pattern 10110 appears at x 2..6 of row 0, and row 1's single bit appears at x 6
        // of row 1.
        assertTrue(bit(layer, 16, 2, 0) && bit(layer, 16, 4, 0) && bit(layer, 16, 5, 0));
        assertTrue(bit(layer, 16, 6, 1));
        assertEquals(4, count(layer));
        assertArrayEquals(new int[] { 2, 0, 7, 2 }, dirty);

        // Clears the layer so the next count sees only the second placement.
        Arrays.fill(layer, (byte) 0);
        Native.drawByteDateToByteDate(data, 5, 2, 3, 16, layer, 16, 4, 16, 0, 1, 0, 3, true, dirty);
        assertTrue(bit(layer, 16, 0, 2) && bit(layer, 16, 2, 2));
        // Only two of the source's four set bits end up in the layer.
        assertEquals(2, count(layer));
        assertArrayEquals(new int[] { 0, 2, 3, 3 }, dirty);
    }
}
