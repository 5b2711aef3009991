/*
 * Robolectric tests of start-up, the tool settings popups, the preference screen, the tool bar and
 * the back key. Each test builds MainActivity itself, idles the main looper so that posted work
 * runs, and then checks views, toasts, shared preferences or the Sketch. Several tests destroy one
 * activity and build another to check that a setting survives, either through shared preferences
 * or through saved instance state.
 */
package jp.gr.java_conf.syou.tinysketch2;

import static jp.gr.java_conf.syou.tinysketch2.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 (start), 10 (tool settings), 22 (settings), 23 (tool bar) and 24 (back key). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsSketchSizedToDisplayWithWhiteCanvasAndAd() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work the activity posted on start, before the sketch is read.
        idle();
        Sketch sketch = sketch();
        assertEquals(320, sketch.width);
        assertEquals(470, sketch.height);
        // The start-up toast reports the sketch size as "width * height".
        assertEquals("320 * 470", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_tool_bar_root).getVisibility());
        assertTrue(activity.findViewById(R.id.sidebar_spot_pen).isShown());
        assertTrue(((ViewGroup) activity.findViewById(R.id.layout_ad)).getChildAt(0) instanceof AdView);

        View screen = activity.findViewById(R.id.screen1);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the screen view into a bitmap; a pixel of the blank canvas must be white.
        screen.draw(new Canvas(shot));
        assertEquals(0xffffffff, shot.getPixel(10, 10));
    }

    @Test
    public void disabledAdLeavesTheSlotEmpty() {
        Context context = Ui.globals();
        // Written before the activity is built, so the setting is already in place when the ad
        // slot is set up.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefs_disable_ad", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup ad = activity.findViewById(R.id.layout_ad);
        assertEquals(0, ad.getChildCount());
        assertEquals(View.INVISIBLE, ad.getVisibility());
    }

    @Test
    public void tappingTheActiveToolOpensItsSettingsAndTheyAreKept() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        // The two arrays run in parallel: the popup for the tool at index i must contain control
        // i.
        int[] buttons = { R.id.sidebar_spot_pen, R.id.sidebar_spot_pencil, R.id.sidebar_spot_eraser,
                R.id.sidebar_stroke, R.id.sidebar_fill_defined, R.id.sidebar_fill_bucket,
                R.id.sidebar_fill_tone, R.id.sidebar_copy };
        int[] controls = { R.id.tool_arg_radius, R.id.tool_arg_hardness, R.id.tool_arg_density,
                R.id.spinner1, R.id.tool_arg_style, R.id.tool_arg_view, R.id.tool_arg_angle,
                R.id.tool_arg_type };
        for (int i = 0; i < buttons.length; i++) {
            // The first tap makes the tool active; the second, on the active tool, opens its
            // settings popup.
            tap(activity, buttons[i]);
            tap(activity, buttons[i]);
            assertTrue(popup().isShowing());
            assertNotNull(popup().getContentView().findViewById(controls[i]));
        }

        // Index 4 in the arrays above, which matches setTool(4) further down.
        tap(activity, R.id.sidebar_fill_defined);
        tap(activity, R.id.sidebar_fill_defined);
        CheckBox mask = popup().getContentView().findViewById(R.id.tool_arg_mode);
        mask.performClick();
        // Destroying the activity must have stored the setting; the default of true makes a
        // missing key fail the check.
        controller.pause().stop().destroy();
        assertFalse(activity.getSharedPreferences("fill.conf", Context.MODE_PRIVATE).getBoolean("drawmode", true));

        Sketch restarted = new Sketch(activity, 64, 64, 1);
        restarted.setTool(4);
        LinearLayout panel = new LinearLayout(activity);
        restarted.buildToolPanel(activity, panel);
        // A fresh panel for tool 4 shows the box ticked while the stored drawmode is false, so the
        // click was kept.
        assertTrue(((CheckBox) panel.findViewById(R.id.tool_arg_mode)).isChecked());
    }

    @Test
    public void settingsScreenWritesWhatTheAppReadsBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        tap(activity, R.id.action_sub_menu);
        tapPopup(R.id.action_settings);
        // The settings item must start PrefsActivity, and that same intent is used to build it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());

        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
        ((ListPreference) prefs.findPreference("prefs_screen_scale")).setValue("1");
        ((CheckBoxPreference) prefs.findPreference("prefs_undo_redo_the_volume")).setChecked(true);
        ((CheckBoxPreference) prefs.findPreference("prefs_enable_temporary_save")).setChecked(true);
        ((CheckBoxPreference) prefs.findPreference("prefs_disable_ad")).setChecked(true);
        ((CheckBoxPreference) prefs.findPreference("prefs_show_fps")).setChecked(true);

        // The first activity is destroyed so that the next one reads the changed settings when it
        // is created.
        controller.pause().stop().destroy();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Screen screen = next.findViewById(R.id.screen1);
        // Scale setting "1" is expected to give a canvas scale of 2.
        assertEquals(2f, screen.canvasScale, 0);
        assertEquals(0, ((ViewGroup) next.findViewById(R.id.layout_ad)).getChildCount());
        // With the volume setting on, volume down acts as undo and reports that there is nothing
        // to undo.
        next.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(next.getString(R.string.mes_undo_missing), ShadowToast.getTextOfLatestToast());
        tap(next, R.id.action_sub_menu);
        assertEquals(View.VISIBLE, popup().getContentView().findViewById(R.id.action_pause).getVisibility());
    }

    @Test
    public void toolBarHidesAndShowsAndStaysHiddenAcrossRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Closing the tool bar hides it, and that choice must survive recreate.
        tap(controller.get(), R.id.action_close_tool_bar);
        assertEquals(View.GONE, controller.get().findViewById(R.id.activity_main_tool_bar_root).getVisibility());
        controller.recreate();
        MainActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_tool_bar_root).getVisibility());
        tap(activity, R.id.action_open_tool_bar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_tool_bar_root).getVisibility());
        // Reopening shows the bar and hides the button that opened it.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.action_open_tool_bar).getVisibility());
    }

    @Test
    public void backKeyAsksThenFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The key-up of back only asks; the activity finishes after the positive button of the
        // confirmation dialog.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        button(activity, "finish_this_activity", AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
