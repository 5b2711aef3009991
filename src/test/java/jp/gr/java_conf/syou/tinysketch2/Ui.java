/*
 * Static helpers that the tests import to drive the app as a user would and to read its state.
 * After each dispatched click or touch they idle Robolectric's main looper, so that posted work
 * such as popups, dialogs and fragment transactions is done before the test asserts. App state is
 * reached through the Globals application's Sketch, and packed 1-bit layers are read with bit and
 * count.
 */
package jp.gr.java_conf.syou.tinysketch2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Test helpers: drive the running app the way a user does. */
final class Ui {
    private Ui() {
    }

    static void idle() {
        // Runs every task queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, letting background tasks finish. */
    static void await(BooleanSupplier done) {
        // Gives up after 10 seconds; between checks it idles the looper and sleeps 10 ms so that
        // background threads get time, and it turns a timeout or an interrupt into an
        // AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Globals globals() {
        // The test application must be a Globals, or the cast throws.
        return (Globals) RuntimeEnvironment.getApplication();
    }

    static Sketch sketch() {
        return globals().getSketch();
    }

    static byte[] layer() {
        // Callers that need a snapshot clone the result, as the undo tests do.
        return sketch().getLayer(-1).getData();
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Destroys the activity and builds the next one from its saved state sent through a Parcel's
     * bytes, as Android does after a rotation, so restored strings are new objects.
     */
    static MainActivity recreate(ActivityController<MainActivity> controller) {
        // State is saved between stop and destroy; it is then written to bytes and read back into
        // a fresh Parcel, so the restored bundle shares no objects with the saved one.
        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end, so it is reset to 0 before reading.
        parcel.setDataPosition(0);
        // The app's class loader lets the bundle rebuild the app's own parcelable values.
        Bundle restored = parcel.readBundle(MainActivity.class.getClassLoader());
        parcel.recycle();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        idle();
        return activity;
    }

    /** Opens the active tool's settings popup and picks a spinner entry there. */
    static void choose(MainActivity activity, int tool, int spinner, int position) {
        // Opens the popup only if the tool is already active, so the caller must select it first.
        tap(activity, tool);
        Spinner view = popup().getContentView().findViewById(spinner);
        view.setSelection(position);
        idle();
    }

    /** Opens the active tool's settings popup and ticks a check box there. */
    static void check(MainActivity activity, int tool, int box) {
        tap(activity, tool);
        popup().getContentView().findViewById(box).performClick();
        idle();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps a view in the popup that is showing. */
    static void tapPopup(int id) {
        popup().getContentView().findViewById(id).performClick();
        idle();
    }

    static PopupWindow popup() {
        // The latest popup the application recorded, which is not necessarily one still showing.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void touch(View view, int action, float x, float y, float pressure) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with size 1 and everything else zero except precision 1; it is
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, pressure, 1, 0, 1, 1, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static MotionEvent pinch(int action, float... xy) {
        // Each x, y pair becomes one finger, with ids 0 to n - 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** One two-finger gesture around (100, 200), the fingers at (100, 200) -/+ (a, a) for each a. */
    static void pinchGesture(View screen, float... reach) {
        // Encodes pointer index 1 into the action, so that pointer-down and pointer-up refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        float a = reach[0];
        // For reach 50, 100, 200 the fingers start at (50, 150) and (150, 250) and end at (-100,
        // 0) and (300, 400), 2 * r * sqrt 2 apart at each step.
        screen.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, 100 - a, 200 - a));
        screen.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | second, 100 - a, 200 - a, 100 + a, 200 + a));
        for (float r : reach) {
            screen.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 100 - r, 200 - r, 100 + r, 200 + r));
        }
        a = reach[reach.length - 1];
        screen.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | second, 100 - a, 200 - a, 100 + a, 200 + a));
        screen.dispatchTouchEvent(pinch(MotionEvent.ACTION_UP, 100 - a, 200 - a));
        idle();
    }

    /** Down at the first point, a move to each next one and up at the last. */
    static void drag(Activity activity, float... xy) {
        press(activity, 1, xy);
    }

    static void press(Activity activity, float pressure, float... xy) {
        View screen = activity.findViewById(R.id.screen1);
        // A single pair gives a down and an up at the same point, with no move between.
        touch(screen, MotionEvent.ACTION_DOWN, xy[0], xy[1], pressure);
        for (int i = 2; i < xy.length; i += 2) {
            touch(screen, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], pressure);
        }
        touch(screen, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], pressure);
        idle();
    }

    /** Ink pixels of the current layer inside [left, right) x [top, bottom). */
    static int count(int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // Neither bit nor this loop clips, so the rectangle must lie inside the canvas.
                if (bit(layer(), sketch().width, x, y)) n++;
            }
        }
        return n;
    }

    static AlertDialog dialog(Activity activity, String tag) {
        idle();
        // Runs committed transactions so that a dialog fragment shown moments ago can be found; a
        // missing tag returns null, as the last-layer delete check relies on.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    static void button(Activity activity, String tag, int which) {
        // The dialog must exist, or this throws NullPointerException.
        dialog(activity, tag).getButton(which).performClick();
        idle();
    }

    static void item(Activity activity, String tag, int position) {
        AlertDialog dialog = dialog(activity, tag);
        // Clicks with no row view, passing the position as the id.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    /** The first view of the given type under root, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        // Checks the root itself before its children, depth first.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean bit(byte[] data, int width, int x, int y) {
        // Each row takes width / 8 bytes; for example x = 10, y = 1, width 64 reads byte 8 + 1 = 9
        // and shifts right by 7 - 2 = 5.
        return ((data[y * (width / 8) + x / 8] >> (7 - x % 8)) & 1) != 0;
    }

    static int count(byte[] data) {
        int n = 0;
        // Masking with 0xff stops sign extension, so a negative byte counts at most 8 bits.
        for (byte b : data) n += Integer.bitCount(b & 0xff);
        return n;
    }
}
