/*
 * Robolectric tests that drive the main activity through the Ui helpers and then check the Sketch
 * that Ui.sketch() returns from the Globals application, so that the taps and the assertions work
 * on the same object. They cover the layer popup's rows, the add, settings, move and delete
 * dialogs, a delete answered by a rebuilt activity, layer selection after clearAll, two-finger
 * zoom and purging the undo history. Each dialog is found by its fragment tag and opens from the
 * popup or list shown by the tap before it, so the order of the steps matters.
 */
package jp.gr.java_conf.syou.tinysketch2;

import static jp.gr.java_conf.syou.tinysketch2.Ui.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 (layers), 20 (zoom and pan) and 21 (purge history). */
@RunWith(RobolectricTestRunner.class)
public class LayerTest {

    /**
     * Reads the list from whichever popup was shown last, so it only works after action_layer has
     * opened the layer popup.
     */
    private static ListView list() {
        return popup().getContentView().findViewById(R.id.popup_layer_list);
    }

    /**
     * Joins every layer name in index order with a trailing ';', so layers "A" and "B" give "A;B;"
     * and one assertEquals checks both the count and the order.
     */
    private static String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < sketch().getLayerCount(); i++) names.append(sketch().getLayerName(i)).append(';');
        return names.toString();
    }

    /**
     * The view's background must be a ColorDrawable, or the cast throws ClassCastException.
     */
    private static int background(View row, int id) {
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void layerPopupListsSelectsAndHidesLayers() {
        MainActivity activity = start();
        // The layer is added with 0xff0000, and the row is expected to show it as 0xffff0000, with
        // full alpha.
        sketch().addLayer("Top", 0xff0000);
        tap(activity, R.id.action_layer);
        ListView list = list();
        assertEquals(2, list.getAdapter().getCount());
        View top = list.getAdapter().getView(0, null, list);
        assertEquals("Top", ((TextView) top.findViewById(R.id.textView1)).getText().toString());
        assertEquals(0xffff0000, background(top, R.id.view3));
        assertEquals(0, background(top, R.id.view2));

        // List position 0 holds "Top", yet the click selects layer index 1, so the list runs from
        // the top layer down, in reverse of the layer indices.
        list.performItemClick(top, 0, list.getAdapter().getItemId(0));
        assertEquals(1, sketch().getCurrentIndex());
        // The row is built again so that it reflects the selection made by the click.
        top = list.getAdapter().getView(0, null, list);
        assertEquals(0xffff9800, background(top, R.id.view2));

        ((CheckBox) top.findViewById(R.id.checkBox1)).performClick();
        assertFalse(sketch().getLayer(1).isVisibility());
    }

    @Test
    public void addRenameColourMoveAndDeleteLayers() {
        MainActivity activity = start();
        // Puts ink on layer 0 so that the copies made below have something to compare.
        drag(activity, 20, 20, 60, 20);
        tap(activity, R.id.action_layer);
        tapPopup(R.id.layerpanel_add);
        item(activity, "list_layer_add", 0);
        tapPopup(R.id.layerpanel_add);
        item(activity, "list_layer_add", 1);
        // Option 0 added "Layer1" and option 1 added "Copy of Layer", each appended after the
        // others.
        assertEquals("Layer;Layer1;Copy of Layer;", names());
        tapPopup(R.id.layerpanel_add);
        item(activity, "list_layer_add", 3);
        assertEquals(count(sketch().getLayer(0).getData()), count(sketch().getLayer(3).getData()));
        sketch().selectLayer(1);
        // Keeps layer 0 before option 2 runs, because the new layer 4 is expected to hold the same
        // bytes as the layer below the selected one.
        Sketch.Resouce below = sketch().getLayer(0);
        tapPopup(R.id.layerpanel_add);
        item(activity, "list_layer_add", 2);
        assertEquals(5, sketch().getLayerCount());
        assertArrayEquals(below.getData(), sketch().getLayer(4).getData());

        // The rename is expected to land on layer 1, the layer selected earlier.
        tapPopup(R.id.layerpanel_settings);
        item(activity, "layer_settings", 0);
        AlertDialog rename = dialog(activity, "edit_layer_name");
        find(rename.getWindow().getDecorView(), EditText.class).setText("Ink");
        button(activity, "edit_layer_name", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ink", sketch().getLayerName(1));

        tapPopup(R.id.layerpanel_settings);
        item(activity, "layer_settings", 1);
        // Colour list position 3 is expected to give 0x0000ff.
        dialog(activity, "set_layer_color").getListView().performItemClick(null, 3, 3);
        button(activity, "set_layer_color", AlertDialog.BUTTON_POSITIVE);
        assertEquals(0x0000ff, sketch().getLayerColor(1));

        // Traced positions of "Ink": option 0 moves it from 1 to 4, option 2 from 4 to 3, option 3
        // from 3 to 0 and option 1 from 0 to 1.
        tapPopup(R.id.layerpanel_move);
        item(activity, "list_layer_move", 0);
        assertEquals("Ink", sketch().getLayerName(4));
        tapPopup(R.id.layerpanel_move);
        item(activity, "list_layer_move", 2);
        assertEquals("Ink", sketch().getLayerName(3));
        tapPopup(R.id.layerpanel_move);
        item(activity, "list_layer_move", 3);
        assertEquals("Ink", sketch().getLayerName(0));
        tapPopup(R.id.layerpanel_move);
        item(activity, "list_layer_move", 1);
        assertEquals("Ink", sketch().getLayerName(1));

        // Each pass confirms one delete; the loop ends with a single layer left.
        while (sketch().getLayerCount() > 1) {
            tapPopup(R.id.layerpanel_delete);
            button(activity, "delete_layer", AlertDialog.BUTTON_POSITIVE);
        }
        // With one layer left, delete opens no dialog, so the last layer cannot be removed.
        tapPopup(R.id.layerpanel_delete);
        assertNull(dialog(activity, "delete_layer"));
        assertEquals(1, sketch().getLayerCount());
    }

    @Test
    public void aLayerDialogAnsweredAfterRecreationStillActs() {
        // The controller is kept so that recreate can save its state and build the next activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        sketch().addLayer("Top", 0);
        tap(controller.get(), R.id.action_layer);
        tapPopup(R.id.layerpanel_delete);
        // The dialog is answered on the activity rebuilt from the parcelled state; the count
        // falling from 2 to 1 shows that the answer still reaches the sketch.
        button(recreate(controller), "delete_layer", AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, sketch().getLayerCount());
    }

    @Test
    public void aClearedSketchSelectsAmongItsNewLayers() {
        // A Sketch built directly with three layers, with no activity involved.
        Sketch sketch = new Sketch(Ui.globals(), 64, 64, 3);
        sketch.selectLayer(2);
        sketch.clearAll();
        sketch.addLayer("Layer", 0);
        // Layer 2 was selected before clearAll, but selecting 0 among the new layers must still
        // return 0.
        assertEquals(0, sketch.selectLayer(0));
    }

    @Test
    public void pinchZoomsAroundTheFingersWithinLimits() {
        MainActivity activity = start();
        View screen = activity.findViewById(R.id.screen1);
        pinchGesture(screen, 50, 100, 200);
        // Scale 2 with offset (-100, -200) keeps the gesture's centre in place: 100 * 2 - 100 =
        // 100 and 200 * 2 - 200 = 200.
        assertEquals(2, sketch().getScale(), 0.01);
        assertEquals(-100, sketch().getOffsetX(), 2);
        assertEquals(-200, sketch().getOffsetY(), 2);
        // Zooming draws no ink.
        assertEquals(0, count(layer()));
        // Five shrinking gestures would take the scale lower, but it is expected to stop at 0.05.
        for (int i = 0; i < 5; i++) {
            pinchGesture(screen, 300, 250, 100);
        }
        assertEquals(0.05, sketch().getScale(), 0.001);
    }

    @Test
    public void purgeHistoryLeavesNothingToUndo() {
        MainActivity activity = start();
        drag(activity, 20, 20, 60, 20);
        tap(activity, R.id.action_sub_menu);
        tapPopup(R.id.action_purge_history);
        button(activity, "delete_history", AlertDialog.BUTTON_POSITIVE);
        // Ink is counted after the purge, so the undo that follows has nothing to change.
        int drawn = count(layer());
        tap(activity, R.id.action_undo);
        assertEquals(drawn, count(layer()));
        assertEquals(activity.getString(R.string.mes_undo_missing), ShadowToast.getTextOfLatestToast());
    }
}
