/*
 * Most tests start MainActivity, pick a tool by tapping its sidebar spot, set options with choose
 * and check, draw with drag or press, and then read the current layer back through count and bit.
 * Pressure tools are judged by comparing counts over two separate bands, one for a full-pressure
 * stroke and one for a light one. Bucket and tone fills finish in the background, so those tests
 * poll with await before asserting. Preferences that a test depends on are written before start is
 * called.
 */
package jp.gr.java_conf.syou.tinysketch2;

import static jp.gr.java_conf.syou.tinysketch2.Ui.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.fill.FillListener;
import app.fill.FloodFillTask;
import app.fill.ToneFillTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 8 and 11: the drawing tools from the sidebar to the layer, and undo. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    /**
     * The same four-point stroke is pressed twice, at pressure 1 along y 50 and at 0.3 along y
     * 150, and each is counted in its own band, 0 to 100 and 100 to 200, so the two counts never
     * mix.
     */
    @Test
    public void penDrawsFreehandSizedByPressure() {
        MainActivity activity = start();
        press(activity, 1, 20, 50, 60, 50, 100, 50, 140, 50);
        int strong = count(0, 0, 216, 100);
        press(activity, 0.3f, 20, 150, 60, 150, 100, 150, 140, 150);
        int weak = count(0, 100, 216, 200);
        // Every column from 20 to 119 must hold something within 10 rows of the light stroke, so a
        // low pressure may thin the line but must not break it.
        for (int x = 20; x < 120; x++) {
            assertTrue("gap at " + x, count(x, 140, x + 1, 160) > 0);
        }
        // The point 60,50 lies on the full-pressure stroke itself.
        assertTrue(bit(layer(), sketch().width, 60, 50));
        assertTrue(weak > 0);
        // A light stroke must cover less than half the area of a full one.
        assertTrue(weak * 2 < strong);
    }

    /**
     * Spinner choices 1, 2 and 3 on the pen give line, rectangle and oval, each spanning the drag
     * from its start to its end.
     */
    @Test
    public void penLineRectangleAndOvalStyles() {
        MainActivity activity = start();
        choose(activity, R.id.sidebar_spot_pen, R.id.spinner1, 1);
        drag(activity, 20, 30, 120, 30);
        assertTrue(bit(layer(), sketch().width, 70, 30));
        choose(activity, R.id.sidebar_spot_pen, R.id.spinner1, 2);
        drag(activity, 30, 60, 100, 160);
        // For the rectangle from 30,60 to 100,160, the left and right edges at mid-height 110 are
        // set and the centre 65,110 is not, so the shape is only an outline.
        assertTrue(bit(layer(), sketch().width, 30, 110));
        assertTrue(bit(layer(), sketch().width, 100, 110));
        assertFalse(bit(layer(), sketch().width, 65, 110));
        choose(activity, R.id.sidebar_spot_pen, R.id.spinner1, 3);
        drag(activity, 30, 200, 130, 300);
        // The oval's box is 30 to 130 by 200 to 300: its top at 80,200 is drawn, while the box
        // corner 31,201 and the centre 80,250 stay clear.
        assertTrue(bit(layer(), sketch().width, 80, 200));
        assertFalse(bit(layer(), sketch().width, 31, 201));
        assertFalse(bit(layer(), sketch().width, 80, 250));
    }

    /**
     * These are the same two strokes as in the pen test, but the pencil's dithering must leave
     * gaps in them.
     */
    @Test
    public void pencilDithersWithDensityFollowingPressure() {
        MainActivity activity = start();
        tap(activity, R.id.sidebar_spot_pencil);
        press(activity, 1, 20, 50, 60, 50, 100, 50, 140, 50);
        int strong = count(0, 0, 216, 100);
        press(activity, 0.3f, 20, 150, 60, 150, 100, 150, 140, 150);
        int weak = count(0, 100, 216, 200);
        // A solid stroke is taken as 7 rows over the 120 columns from 20 to 140, so a
        // full-pressure pencil line must fill under three quarters of 840, that is under 630.
        int solid = 7 * 120;
        assertTrue(strong > 0 && strong < solid * 3 / 4);
        assertTrue(weak > 0 && weak < strong);
    }

    @Test
    public void eraserClearsAlongTheDrag() {
        MainActivity activity = start();
        // The eraser later replays this exact drag, so the whole band must return to zero.
        drag(activity, 20, 50, 60, 50, 100, 50);
        assertTrue(count(0, 0, 216, 100) > 0);
        tap(activity, R.id.sidebar_spot_eraser);
        drag(activity, 20, 50, 60, 50, 100, 50);
        assertEquals(0, count(0, 0, 216, 100));
    }

    @Test
    public void strokeDrawsOnePixelFreehand() {
        MainActivity activity = start();
        tap(activity, R.id.sidebar_stroke);
        drag(activity, 20, 40, 40, 40, 60, 40);
        // A drag from 20 to 60 along row 40 sets both ends, giving 60 - 20 + 1 = 41; the second
        // count shows that nothing spilled off that row.
        assertEquals(41, count(0, 40, 216, 41));
        assertEquals(41, count(0, 0, 216, 100));
    }

    @Test
    public void strokeLineRectangleOvalAndMask() {
        MainActivity activity = start();
        tap(activity, R.id.sidebar_stroke);
        choose(activity, R.id.sidebar_stroke, R.id.spinner1, 1);
        drag(activity, 10, 10, 50, 50);
        // The diagonal from 10,10 to 50,50 has one point per step, 41 in all.
        assertEquals(41, count(0, 0, 216, 60));
        choose(activity, R.id.sidebar_stroke, R.id.spinner1, 2);
        drag(activity, 100, 10, 140, 40);
        // The rectangle spans 41 columns (100 to 140) and 31 rows (10 to 40): top and bottom give
        // 2 * 41, and the two sides without their corners give 2 * 29.
        assertEquals(2 * 41 + 2 * 29, count(90, 0, 216, 60));
        choose(activity, R.id.sidebar_stroke, R.id.spinner1, 3);
        drag(activity, 20, 100, 120, 200);
        // The oval from 20,100 to 120,200 has its top at centre column 70, and either of its first
        // two rows is accepted; its inside from 40,120 to 100,180 must stay empty.
        assertTrue(bit(layer(), sketch().width, 70, 100) || bit(layer(), sketch().width, 70, 101));
        assertEquals(0, count(40, 120, 100, 180));
        // This is a one-point drag at 150,150; after it, applying an empty Path must return false.
        drag(activity, 150, 150);
        assertFalse(sketch().applyPath(new Path()));

        // With the mode box checked, the same diagonal must now clear the 41 points drawn earlier
        // inside 0,0 to 90,60.
        check(activity, R.id.sidebar_stroke, R.id.tool_arg_mode);
        choose(activity, R.id.sidebar_stroke, R.id.spinner1, 1);
        drag(activity, 10, 10, 50, 50);
        assertEquals(0, count(0, 0, 90, 60));
    }

    @Test
    public void fillRectangleEllipseLassoAndMask() {
        MainActivity activity = start();
        tap(activity, R.id.sidebar_fill_defined);
        // The rectangle takes its corners from the first and last points, 50,40 and 10,10,
        // whatever their order and the middle point, and covers 40 by 30.
        drag(activity, 50, 40, 30, 20, 10, 10);
        assertEquals(40 * 30, count(0, 0, 216, 100));
        assertEquals(40 * 30, count(10, 10, 50, 40));

        choose(activity, R.id.sidebar_fill_defined, R.id.tool_arg_style, 1);
        drag(activity, 100, 100, 200, 200);
        assertTrue(bit(layer(), sketch().width, 150, 150));
        assertFalse(bit(layer(), sketch().width, 101, 101));
        int ellipse = count(100, 100, 200, 200);
        // An ellipse in the 100 by 100 box should cover pi * 50 * 50, about 7854, to within 200.
        assertTrue(Math.abs(ellipse - Math.PI * 50 * 50) < 200);

        choose(activity, R.id.sidebar_fill_defined, R.id.tool_arg_style, 2);
        // The lasso is the triangle 20,250 / 120,250 / 20,350: 40,270 lies inside it, and 100,330
        // lies beyond its slanted side x + y = 370.
        drag(activity, 20, 250, 120, 250, 20, 350);
        assertTrue(bit(layer(), sketch().width, 40, 270));
        assertFalse(bit(layer(), sketch().width, 100, 330));

        // In mask mode, a rectangle over the whole 216 by 240 area must leave that area empty.
        check(activity, R.id.sidebar_fill_defined, R.id.tool_arg_mode);
        choose(activity, R.id.sidebar_fill_defined, R.id.tool_arg_style, 0);
        drag(activity, 0, 0, 216, 240);
        assertEquals(0, count(0, 0, 216, 240));
    }

    /**
     * Draws the stroke outline of the square 40,40 to 100,100, which has 61 points on each side
     * and bounds the later bucket and tone fills.
     */
    private void outline(MainActivity activity) {
        tap(activity, R.id.sidebar_stroke);
        choose(activity, R.id.sidebar_stroke, R.id.spinner1, 2);
        drag(activity, 40, 40, 100, 100);
    }

    @Test
    public void bucketFillsTheEnclosedAreaInTheBackground() {
        MainActivity activity = start();
        outline(activity);
        tap(activity, R.id.sidebar_fill_bucket);
        drag(activity, 70, 70);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textView1));
        // The fill runs behind a dialog, so the count is polled; 61 * 61 means the outline plus
        // everything inside it, and nothing outside.
        await(() -> count(0, 0, 216, 200) == 61 * 61);
        assertFalse(bit(layer(), sketch().width, 39, 70));

        // With the mode box checked, the same tap must bring the band back to zero.
        check(activity, R.id.sidebar_fill_bucket, R.id.tool_arg_mode);
        drag(activity, 70, 70);
        await(() -> count(0, 0, 216, 200) == 0);
    }

    @Test
    public void bucketOnTheCurrentLayerOnlyOrOutsideTheCanvas() {
        MainActivity activity = start();
        outline(activity);
        // A new empty layer is added on top and made current, so the outline stays on layer 0.
        sketch().addLayer("top", 0);
        sketch().selectLayer(1);
        tap(activity, R.id.sidebar_fill_bucket);
        // A tap at x -5 is off the canvas; once any progress dialog is gone, the layer must still
        // be empty.
        drag(activity, -5, 70);
        Ui.await(() -> dialog(activity, "progress") == null || !dialog(activity, "progress").isShowing());
        assertEquals(0, count(layer()));

        // With the view box checked, the bucket on the empty top layer covers all width * height
        // points, so the outline on layer 0 does not bound it.
        check(activity, R.id.sidebar_fill_bucket, R.id.tool_arg_view);
        drag(activity, 70, 70);
        Ui.await(() -> count(layer()) == sketch().width * sketch().height);
    }

    @Test
    public void toneOverRectangleBucketAreaAndLasso() {
        // The tone settings go into tone.conf before the activity starts; the rectangle must then
        // give exactly 83 * 83 dots, all of them inside the dragged box.
        Ui.globals().getSharedPreferences("tone.conf", Context.MODE_PRIVATE).edit()
                .putBoolean("drawmode", true).putInt("toneId", 3).putInt("size", 6)
                .putInt("density", 70).commit();
        MainActivity activity = start();
        tap(activity, R.id.sidebar_fill_tone);
        drag(activity, 10, 10, 110, 110);
        int dots = count(10, 10, 110, 110);
        assertEquals(83 * 83, dots);
        assertEquals(dots, count(layer()));
        // Checking the mode box makes the same drag remove those dots again.
        check(activity, R.id.sidebar_fill_tone, R.id.tool_arg_mode);
        drag(activity, 10, 10, 110, 110);
        assertEquals(0, count(layer()));

        // The box is checked once more before the tone fill bounded by the outline, which must add
        // more than 1000 dots beyond the 4 * 60 of the outline.
        check(activity, R.id.sidebar_fill_tone, R.id.tool_arg_mode);
        outline(activity);
        tap(activity, R.id.sidebar_fill_tone);
        choose(activity, R.id.sidebar_fill_tone, R.id.tool_arg_type, 1);
        drag(activity, 70, 70);
        int outline = 4 * 60;
        await(() -> count(layer()) > outline + 1000);
        // Every dot must lie within 40,40 to 101,101, that is, on the outline or inside it.
        assertEquals(count(layer()), count(40, 40, 101, 101));

        choose(activity, R.id.sidebar_fill_tone, R.id.tool_arg_type, 2);
        drag(activity, 120, 150, 200, 150, 120, 250);
        int lasso = count(120, 150, 201, 251);
        // The lasso triangle 120,150 / 200,150 / 120,250 must give between 800 and 3000 dots, with
        // none at 170..200 by 210..250, which lies beyond its slanted side.
        assertTrue(lasso > 800 && lasso < 3000);
        assertEquals(0, count(170, 210, 200, 250));
    }

    @Test
    public void fillTasksFinishWithoutTheirActivity() {
        // A one-element array lets the anonymous listener count completions.
        int[] done = new int[1];
        FillListener listener = new FillListener() {
            @Override
            public void onFillComplete(byte[] data, int width, int height, int xMin, int yMin, int xMax, int yMax) {
                done[0]++;
            }

            @Override
            public void onFillCancelled() {
            }
        };
        // Both tasks get null where an activity could be passed and must still reach
        // onFillComplete; the test ends only when both have done so.
        FloodFillTask flood = new FloodFillTask(null, new byte[64], 32, 16, 1, 1, 0, true);
        flood.setListener(listener);
        flood.execute();
        ToneFillTask tone = new ToneFillTask(null, new byte[64], 32, 16, 1, 1, 0, 6, 0, 50, 50, 0);
        tone.setListener(listener);
        tone.execute();
        await(() -> done[0] == 2);
    }

    @Test
    public void undoAndRedoFromTheToolBarAndTheVolumeKeys() {
        Context context = Ui.globals();
        // Volume-key undo is switched on in the default preferences before start.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("prefs_undo_redo_the_volume", true).commit();
        MainActivity activity = start();
        drag(activity, 20, 50, 60, 50, 100, 80);
        int drawn = count(layer());
        tap(activity, R.id.action_undo);
        assertEquals(0, count(layer()));
        tap(activity, R.id.action_redo);
        assertEquals(drawn, count(layer()));
        // A second redo, with nothing left to redo, must toast mes_redo_missing.
        tap(activity, R.id.action_redo);
        assertEquals(activity.getString(R.string.mes_redo_missing), ShadowToast.getTextOfLatestToast());

        // Volume down undoes and volume up redoes, as the counts show.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, count(layer()));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(drawn, count(layer()));
        // The first undo removes the drawing; the second has nothing left and toasts
        // mes_undo_missing.
        tap(activity, R.id.action_undo);
        tap(activity, R.id.action_undo);
        assertEquals(activity.getString(R.string.mes_undo_missing), ShadowToast.getTextOfLatestToast());
    }
}
