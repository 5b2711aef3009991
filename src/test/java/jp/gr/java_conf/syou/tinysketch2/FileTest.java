/*
 * Covers the file side of MainActivity: new sketch sizes, saving and opening .tsp archives in the
 * public Downloads folder, PNG export into Pictures with a MediaStore record, temporary save and
 * reload, and a background image taken from a picked MediaStore entry. External storage is marked
 * as mounted before each test. Where a test registers the Media provider under the MediaStore
 * authority, that provider records the export's insert and answers queries with its static path.
 * Saves, loads and exports finish asynchronously, so their results are awaited through awaitToast,
 * which resets the toast so that a later wait cannot match an old one.
 */
package jp.gr.java_conf.syou.tinysketch2;

import static jp.gr.java_conf.syou.tinysketch2.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 13 to 19: new sketch, save, open, export, pause and resume, keep and restore, background. */
@RunWith(RobolectricTestRunner.class)
public class FileTest {

    /**
     * Returns the public Downloads folder, created if absent, so tests can place files there
     * before the app writes any.
     */
    private static File downloads() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir;
    }

    /**
     * Runs before each test so that the app finds external storage mounted.
     */
    @Before
    public void mountedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void awaitToast(Activity activity, int message) {
        await(() -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
        // The reset makes the next awaitToast wait for a new toast rather than match this one.
        ShadowToast.reset();
    }

    /** Types a name into the file chooser shown under tag and presses OK. */
    private static void enterFileName(Activity activity, String tag, String name) {
        find(dialog(activity, tag).getWindow().getDecorView(), EditText.class).setText(name);
        button(activity, tag, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void newSketchAsksFirstThenTakesTheTypedSizeOrThePreset() {
        MainActivity activity = start();
        tap(activity, R.id.action_new);
        // Creating a new sketch first asks to close the current one.
        button(activity, "close_before_create_new", AlertDialog.BUTTON_POSITIVE);
        AlertDialog creator = dialog(activity, "sketch_creator");
        EditText width = creator.findViewById(R.id.editText1);
        EditText height = creator.findViewById(R.id.editText2);
        // Width starts at 768, and preset 3 fills the fields with 2480 by 3508.
        assertEquals("768", width.getText().toString());
        ((Spinner) creator.findViewById(R.id.spinner1)).setSelection(3);
        idle();
        assertEquals("2480", width.getText().toString());
        assertEquals("3508", height.getText().toString());
        ((Spinner) creator.findViewById(R.id.spinner1)).setSelection(0);
        idle();
        // After preset 0, the image button leaves 1024 by 768 in the fields.
        creator.findViewById(R.id.imageButton1).performClick();
        assertEquals("1024", width.getText().toString());
        assertEquals("768", height.getText().toString());
        // With width 200 and a blank height, the sketch becomes 200 by 1024, so the blank height
        // does not take the 768 shown last.
        width.setText("200");
        height.setText("");
        button(activity, "sketch_creator", AlertDialog.BUTTON_POSITIVE);
        assertEquals(200, sketch().width);
        assertEquals(1024, sketch().height);
    }

    @Test
    public void saveWritesAnArchiveAndAsksBeforeOverwriting() {
        MainActivity activity = start();
        drag(activity, 20, 20, 60, 20);
        tap(activity, R.id.action_save);
        // The name mi/n:e is saved as mine.tsp: the slash and the colon are dropped and .tsp is
        // added.
        enterFileName(activity, "drop_sketch", "mi/n:e");
        awaitToast(activity, R.string.mes_save_success);
        File file = new File(downloads(), "mine.tsp");
        // The saved file is a zip holding sketch.xml and image_0.bin, the entry for layer 0.
        assertTrue(FileUtils.zipContainsEntry(file.getPath(), "sketch.xml"));
        assertTrue(FileUtils.zipContainsEntry(file.getPath(), "image_0.bin"));

        tap(activity, R.id.action_save);
        // Saving under an existing name asks overwrite_save first.
        enterFileName(activity, "drop_sketch", "mine.tsp");
        button(activity, "overwrite_save", AlertDialog.BUTTON_POSITIVE);
        awaitToast(activity, R.string.mes_save_success);

        tap(activity, R.id.action_save);
        // An empty name is refused at once with mes_save_missing, so no wait is needed.
        enterFileName(activity, "drop_sketch", "");
        assertEquals(activity.getString(R.string.mes_save_missing), ShadowToast.getTextOfLatestToast());

        // A directory named folder.tsp sits where the file would go, so the overwrite is confirmed
        // but the save still fails.
        new File(downloads(), "folder.tsp").mkdirs();
        tap(activity, R.id.action_save);
        enterFileName(activity, "drop_sketch", "folder");
        button(activity, "overwrite_save", AlertDialog.BUTTON_POSITIVE);
        awaitToast(activity, R.string.mes_save_missing);
    }

    @Test
    public void aNameTypedAfterRecreationIsStillSaved() {
        // The save dialog opens on one activity and is filled on the one returned by recreate, so
        // both the chooser and its pending save must carry over.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tap(controller.get(), R.id.action_save);
        MainActivity activity = recreate(controller);
        enterFileName(activity, "drop_sketch", "kept");
        awaitToast(activity, R.string.mes_save_success);
        assertTrue(new File(downloads(), "kept.tsp").isFile());
    }

    @Test
    public void openBringsTheSavedSketchBackOrReportsABadFile() throws IOException {
        MainActivity activity = start();
        // Layer 1 gets a name and a colour and is drawn on, and layer 0 is hidden, so the reload
        // can check name, colour, visibility and data.
        sketch().addLayer("Ink", 0xff0000);
        sketch().selectLayer(1);
        drag(activity, 20, 20, 60, 40);
        sketch().setLayerVisibility(false, 0);
        byte[] drawn = layer().clone();
        assertTrue(sketch().exportZip(activity, new File(downloads(), "round.tsp").getPath(), false));

        tap(activity, R.id.action_open);
        // Opening also asks to close the current sketch first.
        button(activity, "close_before_create_load", AlertDialog.BUTTON_POSITIVE);
        enterFileName(activity, "pick_sketch", "round.tsp");
        awaitToast(activity, R.string.mes_load_success);
        assertEquals(2, sketch().getLayerCount());
        assertEquals("Ink", sketch().getLayerName(1));
        assertEquals(0xff0000, sketch().getLayerColor(1));
        assertFalse(sketch().getLayer(0).isVisibility());
        assertArrayEquals(drawn, sketch().getLayer(1).getData());

        // bad.tsp holds plain text under the .tsp extension, while notes.txt has another
        // extension.
        try (FileOutputStream out = new FileOutputStream(new File(downloads(), "bad.tsp"))) {
            out.write("not a sketch".getBytes());
        }
        new File(downloads(), "notes.txt").createNewFile();
        tap(activity, R.id.action_open);
        button(activity, "close_before_create_load", AlertDialog.BUTTON_POSITIVE);
        android.widget.ListAdapter files = find(dialog(activity, "pick_sketch").getWindow().getDecorView(),
                android.widget.ListView.class).getAdapter();
        // The chooser holds three entries, with bad.tsp at position 1 and round.tsp at position 2.
        assertEquals(3, files.getCount());
        assertEquals("bad.tsp", files.getItem(1));
        assertEquals("round.tsp", files.getItem(2));
        enterFileName(activity, "pick_sketch", "bad.tsp");
        awaitToast(activity, R.string.mes_load_missing);

        byte[] whole = Files.readAllBytes(new File(downloads(), "round.tsp").toPath());
        // ISO-8859-1 maps each byte to one char, so the string index of image_1.bin equals its
        // byte offset; the copy ends 15 bytes past that point, inside the entry, and loading the
        // cut file must fail.
        int cut = new String(whole, "ISO-8859-1").indexOf("image_1.bin") + 15;
        try (FileOutputStream out = new FileOutputStream(new File(downloads(), "cut.tsp"))) {
            out.write(whole, 0, cut);
        }
        tap(activity, R.id.action_open);
        enterFileName(activity, "pick_sketch", "cut.tsp");
        awaitToast(activity, R.string.mes_load_missing);
    }

    @Test
    public void exportWritesAScaledPngIntoPicturesAndTheMediaStore() {
        // Registering Media under MediaStore.AUTHORITY makes the export's insert land in
        // Media.inserted.
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        MainActivity activity = start();
        drag(activity, 20, 20, 60, 20);
        tap(activity, R.id.action_export);
        AlertDialog settings = dialog(activity, "set_export_settings");
        ((EditText) settings.findViewById(R.id.editText1)).setText("pic");
        ((Spinner) settings.findViewById(R.id.spinner1)).setSelection(1);
        // Spinner choice 1 gives a half-size image here, 160 wide against the 320 that choice 0
        // gives below.
        settings.findViewById(R.id.checkBox2).performClick();
        button(activity, "set_export_settings", AlertDialog.BUTTON_POSITIVE);
        awaitToast(activity, R.string.mes_save_success);
        File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pic.png");
        Bitmap image = BitmapFactory.decodeFile(png.getPath());
        assertEquals(160, image.getWidth());
        assertEquals(235, image.getHeight());
        assertEquals(0xffffffff, image.getPixel(0, 0));
        // The line drawn along y 20 from x 20 to 60 shows at 20,10 at half scale, which is 40,20
        // on the sketch, while 0,0 stays white.
        assertEquals(0xff000000, image.getPixel(20, 10));
        // The MediaStore record carries the PNG's absolute path in its DATA column.
        assertEquals(png.getAbsolutePath(), Media.inserted.getAsString(MediaStore.Images.Media.DATA));

        // Exporting again under the same name asks overwrite_export, and choice 0 writes the full
        // 320 width.
        activity.exportImage("pic", 0, false, false);
        button(activity, "overwrite_export", AlertDialog.BUTTON_POSITIVE);
        awaitToast(activity, R.string.mes_save_success);
        assertEquals(320, BitmapFactory.decodeFile(png.getPath()).getWidth());

        // An empty export name gives mes_save_missing at once.
        tap(activity, R.id.action_export);
        ((EditText) dialog(activity, "set_export_settings").findViewById(R.id.editText1)).setText("");
        button(activity, "set_export_settings", AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.mes_save_missing), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Async tasks are held in a list instead of being run, so the test controls the timing: the
     * first task runs while the activity is stopped, the rest run after it starts again, and only
     * then is mes_save_success awaited.
     */
    @Test
    public void anExportDoneWhileStoppedIsReportedOnceBack() {
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().exportImage("late", 0, false, false);
        idle();
        controller.pause().stop();
        held.remove(0).run();
        idle();
        controller.start().resume();
        while (!held.isEmpty()) held.remove(0).run();
        awaitToast(controller.get(), R.string.mes_save_success);
    }

    @Test
    public void pauseKeepsTheSketchAndResumeBringsItBack() {
        // Temporary save is switched on in the default preferences before start.
        PreferenceManager.getDefaultSharedPreferences(Ui.globals()).edit()
                .putBoolean("prefs_enable_temporary_save", true).commit();
        MainActivity activity = start();
        drag(activity, 20, 20, 60, 20);
        // This is the layer at the moment of pausing; the later drag at y 80 must be gone after
        // resume.
        byte[] paused = layer().clone();
        tap(activity, R.id.action_sub_menu);
        tapPopup(R.id.action_pause);
        awaitToast(activity, R.string.mes_save_success);
        drag(activity, 20, 80, 60, 80);

        tap(activity, R.id.action_sub_menu);
        tapPopup(R.id.action_resume);
        // Resume asks resume_tmp before loading.
        button(activity, "resume_tmp", AlertDialog.BUTTON_POSITIVE);
        awaitToast(activity, R.string.mes_load_success);
        assertArrayEquals(paused, layer());
    }

    /**
     * While the activity is paused, a moderate memory trim must drop the sketch from Globals;
     * resume then loads it back behind a mes_wait_for_load dialog.
     */
    @Test
    public void trimmedMemoryKeepsTheSketchAndTheNextResumeLoadsItOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        drag(controller.get(), 20, 20, 60, 20);
        byte[] drawn = layer().clone();
        controller.pause();
        Ui.globals().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertFalse(Ui.globals().hasSketch());
        controller.resume();
        await(() -> Ui.globals().hasSketch());
        assertArrayEquals(drawn, layer());
        // The number of dialogs shown so far is kept, so that a second pause and resume can be
        // checked to open no new load dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertEquals(controller.get().getString(R.string.mes_wait_for_load), ((android.widget.TextView)
                ShadowDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
        controller.pause().resume();
        idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /**
     * MediaStore as Android serves it to an app targeting API 28: it takes the file path of an
     * entry and gives it back for the picked image.
     */
    public static class Media extends ContentProvider {
        /**
         * Path returned in the single row of every query; a null value gives a row without a path.
         */
        static String path;
        /**
         * Values of the last insert, read by the export test.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uses the caller's projection and adds one row whose first value is path.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // The new entry's address is the given one with /1 appended.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Draws the screen view into a fresh ARGB bitmap of the view's current size and reads one
     * pixel, so it sees everything the view paints, background included.
     */
    private static int pixel(MainActivity activity, int x, int y) {
        View screen = activity.findViewById(R.id.screen1);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    @Test
    public void backgroundImageShowsFadesMovesAndIsRemoved() throws IOException {
        // A 50 by 50 solid green PNG is written to the cache and Media.path is pointed at it, so
        // the pick resolves to that file.
        File image = new File(Ui.globals().getCacheDir(), "green.png");
        Bitmap green = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xff00ff00);
        try (FileOutputStream out = new FileOutputStream(image)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Media.path = image.getPath();
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        tap(activity, R.id.action_sub_menu);
        tapPopup(R.id.action_load_background);
        // The menu item starts ACTION_PICK for a result; the result is delivered while the
        // activity is paused and shows after resume.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        controller.pause();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        controller.resume();
        idle();
        assertEquals(0xff00ff00, pixel(activity, 5, 5));
        // A pick whose address gives no cursor, or no path, keeps the background.
        Media.path = null;
        for (Uri picked : new Uri[] { Uri.parse("content://nowhere/1"),
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2") }) {
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        }
        android.content.SharedPreferences conf = activity.getSharedPreferences("screen.conf", Context.MODE_PRIVATE);
        // The failed picks leave the stored path unchanged.
        assertEquals(image.getPath(), conf.getString("path", null));

        tap(activity, R.id.action_sub_menu);
        tapPopup(R.id.action_move_background);
        // Moving from 50,50 to 80,60 and then pinching leave x 30, y 10 and scale 2 in
        // screen.conf.
        drag(activity, 50, 50, 80, 60);
        View screen = activity.findViewById(R.id.screen1);
        pinchGesture(screen, 50, 100, 200);
        drag(activity, screen.getWidth() - 10, 10);
        // Scaled to 100 by 100 at 30,10, the image covers 30..130 by 10..110, so 5,5 is now white
        // and 120,100 is green.
        assertEquals(0xffffffff, pixel(activity, 5, 5));
        assertEquals(0xff00ff00, pixel(activity, 120, 100));
        assertEquals(30, conf.getFloat("x", 0), 0.01);
        assertEquals(10, conf.getFloat("y", 0), 0.01);
        assertEquals(2, conf.getFloat("s", 1), 0.01);

        tap(activity, R.id.action_sub_menu);
        tapPopup(R.id.action_alpha_background);
        // Item 5 of the alpha list stores a as 0, which hides the image at 120,100.
        item(activity, "background_alpha", 5);
        assertEquals(0xffffffff, pixel(activity, 120, 100));
        assertEquals(0, conf.getInt("a", 255));

        tap(activity, R.id.action_sub_menu);
        tapPopup(R.id.action_remove_background);
        // Confirming the removal clears both the stored path and the screen's background.
        button(activity, "remove_background", AlertDialog.BUTTON_POSITIVE);
        assertNull(conf.getString("path", null));
        assertFalse(((Screen) screen).hasOpticalBackground());
    }
}
