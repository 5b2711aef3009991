/*
 * Runs the drawing screen. It connects the Screen view, a sidebar of tool buttons, popups (tool
 * settings, layers, sub menu) and dialogs to the one Sketch held by the Globals application
 * object. Screen callbacks for scale, offset, drawing and touch go to that sketch, and each
 * returns a neutral value (scale 1, offset 0, false) when no sketch exists. Actions that need a
 * decision open a ConfirmDialog under a tag, and onDialogResult later matches that tag. fitCanvas
 * attaches the sketch as host and closeSketch detaches it. onPause detaches it, so onResume has to
 * reattach it through fitCanvas or reload it through the load dialog.
 */
package jp.gr.java_conf.syou.tinysketch2;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import dialog.ConfirmDialog;
import org.app.ui.dialog.file.chooser.FileChooserDialog;
import app.dialog.ExportDialog;
import app.dialog.InputFilters;
import dialog.LayerColorDialog;
import dialog.LayerNameDialog;
import app.dialog.LoadDialog;
import dialog.SaveDialog;
import app.dialog.SketchCreatorDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The dialog listener, the Screen's canvas controller and the sketch host callbacks all read the
 * sketch from Globals on every call instead of caching it. A sketch swapped in by createSketch or
 * onSketchLoaded is therefore seen at once.
 */
public class MainActivity extends Activity implements ConfirmDialog.Listener, Screen.CanvasController, Sketch.SketchHost {

	/**
	 * Tags set on the inflated content views of the tool popup and the sub menu popup.
	 */
	private static final String TAG_POPUP_WINDOW_TOOL = "tag_popup_window_tool";
	private static final String TAG_POPUP_WINDOW_SUB_MENU = "tag_popup_window_sub_menu";

	private View layerPanelView;
	private ListView layerListView;
	private LayerListAdapter layerAdapter;

	private Screen screen;
	private CustomImageButton[] sidebarButtons;
	/**
	 * The single popup currently shown, or null. showPopup replaces it and its dismiss listener
	 * clears it.
	 */
	private PopupWindow popupWindow;
	private AdView adView;
	/**
	 * Both flags are reloaded from preferences in every onResume. volumeUndoRedo lets the volume
	 * keys undo and redo, and temporarySave shows the pause and resume entries of the sub menu.
	 */
	private boolean volumeUndoRedo = false;
	private boolean temporarySave = false;

	/**
	 * Dismisses any open popup before showing the new one, so the tool, layer and sub menu popups
	 * never stack. Passing null just closes the current one. Outside touches and focus let a tap
	 * elsewhere or the back key close it.
	 */
	private void showPopup(PopupWindow popup, int gravity, int x, int y) {
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		if (popup != null) {
			popupWindow = popup;
			popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.popup_window_background));
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
			popupWindow.showAtLocation(screen, gravity, x, y);
			// Clearing the field on dismiss keeps dismissPopup and the next showPopup from acting
			// on a closed window.
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					popupWindow.setOnDismissListener(null);
					popupWindow = null;

				}

			});
		}
	}

	/**
	 * Attaches this activity as host. When fire is true it also fits and centres the sketch; with
	 * fire false the scale and offsets stay as they were. Either way it updates the tool buttons,
	 * redraws and reloads the layer list, which onResume relies on after onPause detached the
	 * host.
	 */
	private void fitCanvas(boolean fire) {
		boolean hasSketch = hasSketch();
		if (hasSketch) {
			Sketch sketch = sketch();
			sketch.setHost(this);
			if (fire) {
				final int panelWidth = screen.getScaledCanvasWidth();
				final int panelHeight = screen.getScaledCanvasHeight();
				final int width = sketch.width;
				final int height = sketch.height;
				// Only sketches wider than the panel are shrunk, to 96% of the panel width;
				// narrower ones keep scale 1. Example: a panel 1000 wide and a sketch 2000 wide
				// give 0.96 * 1000 / 2000 = 0.48.
				float scale = (panelWidth < width && width > 0) ? 0.96f * panelWidth / width
						: 1;
				// setScale returns the scale actually applied, and centring uses that value so the
				// offsets match what the sketch accepted.
				scale = sketch.setScale(scale);
				// Centres by splitting the leftover space in half. With scale 0.48, x is (1000 -
				// 960) * 0.5 = 20; a 1500 high panel and a 1200 high sketch give y = (1500 - 576)
				// * 0.5 = 462. A sketch larger than the panel gets a negative offset.
				int distanceX = (int) ((panelWidth - width * scale) * 0.5f);
				int distanceY = (int) ((panelHeight - height * scale) * 0.5f);
				sketch.setOffsetX(distanceX);
				sketch.setOffsetY(distanceY);
			}
		}
		updateToolButtons(hasSketch);
		screen.redrawData();
		refreshLayerList();
	}

	/**
	 * Lights the button whose array index equals the sketch's tool number and resets all others.
	 * With no sketch, id stays -1 and no button is lit. Returns early before onCreate has built
	 * the array.
	 */
	private void updateToolButtons(boolean hasSketch) {
		if (sidebarButtons == null) {
			return;
		}
		int id = -1;
		if (hasSketch && hasSketch()) {
			id = sketch().getTool();
		}
		for (int i = 0; i < sidebarButtons.length; i++) {
			if (i == id) {
				sidebarButtons[i].setColorFilter(0xffff9800);
				sidebarButtons[i].setState(true);
			} else {
				sidebarButtons[i].setColorFilter(null);
				sidebarButtons[i].setState(false);
			}
		}
	}

	//=====================================================================================
	//  Utils
	//=====================================================================================
	private void pickImage(int requestCode) {
		// Opens the gallery picker. The result arrives in onActivityResult, which only handles
		// requestCode 1. A device without a picker shows a toast instead of crashing.
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, requestCode);
		} catch (final ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), "ActivityNotFoundException", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The sketch lives in the application object rather than in this activity, so it survives
	 * activity recreation.
	 */
	private Globals globals() {
		return ((Globals) getApplication());
	}

	private boolean hasSketch() {
		return globals().hasSketch();
	}

	private Sketch sketch() {
		return globals().getSketch();
	}

	/**
	 * Stores the tool settings, closes the layers and detaches the host, but keeps the sketch in
	 * Globals so fitCanvas can reattach it. The layer list and the buttons are then shown as if
	 * there were no sketch.
	 */
	private void closeSketch() {
		if (hasSketch()) {
			Sketch sketch = sketch();
			sketch.saveTools(getApplicationContext());
			sketch.closeLayers();
			sketch.setHost((Sketch.SketchHost) null);
		}
		refreshLayerList();
		updateToolButtons(false);
	}

	/**
	 * Unlike closeSketch, this also releases the sketch from Globals, so hasSketch becomes false.
	 * createSketch and onSketchLoaded call it before installing a new sketch.
	 */
	private void discardSketch() {
		closeSketch();
		((Globals) getApplication()).releaseSketch();
		screen.redrawData();
	}

	/**
	 * The pause and resume entries are shown together only when temporary save is enabled in
	 * preferences; otherwise both are hidden.
	 */
	private PopupWindow buildSubMenu() {
		View view = View.inflate(this, R.layout.activity_popup_sub_menu, null);
		view.setTag(TAG_POPUP_WINDOW_SUB_MENU);
		int vis = View.GONE;
		if (temporarySave) {
			view.findViewById(R.id.action_pause).setVisibility(View.VISIBLE);
			vis = View.VISIBLE;
		} else {
			view.findViewById(R.id.action_pause).setVisibility(View.GONE);
		}
		view.findViewById(R.id.action_resume).setVisibility(vis);
		PopupWindow popup = new PopupWindow(this);
		popup.setFocusable(true);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setContentView(view);
		return popup;
	}

	/**
	 * Clears the placeholder container and lets the current tool fill it with its settings. It
	 * needs a sketch, which onSidebarItemSelected checks before calling.
	 */
	private PopupWindow buildToolPopup() {
		View view = View.inflate(this, R.layout.activity_popup_tool_settings, null);
		view.setTag(TAG_POPUP_WINDOW_TOOL);
		PopupWindow popup = new PopupWindow(this);
		popup.setFocusable(true);
		popup.setContentView(view);
		ViewGroup fl = (ViewGroup) view.findViewById(R.id.tool_settings_parent);
		fl.removeAllViews();
		sketch().buildToolPanel(this, (LinearLayout) fl);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		return popup;
	}

	/**
	 * Closes the popup only if it is still showing; the dismiss listener set in showPopup then
	 * clears the field.
	 */
	private void dismissPopup() {
		if ((popupWindow != null)
				&& popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	//======================================================================================
	//  CanvasController interface impl
	//======================================================================================
	@Override
	public float applyScale(float scale) {
		// With no sketch the scale stays at 1. Otherwise the sketch's setScale decides and returns
		// the value it applied.
		if (hasSketch() == false) {
			return 1f;
		}
		return sketch().setScale(scale);
	}

	public Screen getScreen() {
		return screen;
	}

	@Override
	public void setOffsetY(int offsetY) {
		if (hasSketch() == false) {
			return;
		}
		sketch().setOffsetY(offsetY);
	}

	/**
	 * Replaces any current sketch with a blank one of the given size, attaches and fits it, and
	 * shows its size in a toast.
	 */
	public void createSketch(int width, int height) {
		discardSketch();
		Sketch sketch = new Sketch(getApplicationContext(), width, height, 1);
		((Globals) getApplication()).setSketch(sketch);
		fitCanvas(true);
		Toast.makeText(getApplicationContext(), sketch.width + " * " + sketch.height, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Draws the sketch into the Screen's bitmap; with no sketch the bitmap is left untouched.
	 */
	@Override
	public void renderTo(Bitmap dst, int width, int height) {
		if (hasSketch() == false) {
			return;
		}
		sketch().drawOn(dst, width, height);
	}

	/**
	 * Forwards each touch, together with the target bitmap, to the sketch.
	 */
	@Override
	public void onTouch(MotionEvent event, Bitmap dstBitmap, int width, int height) {
		if (hasSketch() == false) {
			return;
		}
		sketch().onTouch(event, dstBitmap, width, height);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the background image chosen through pickImage(1). It looks up the file path in
		// the media store's DATA column and hands it to the screen as the background.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				if (data == null) {
					break;
				}
				Uri imageUri = data.getData();
				final String[] columns = { MediaStore.Images.Media.DATA };
				// An address with no cursor, row or path leaves the background as it was.
				Cursor cursor = getContentResolver().query(imageUri, columns, null, null, null);
				if (cursor == null) {
					break;
				}
				String imagePath = null;
				try {
					int index = cursor.getColumnIndex(columns[0]);
					// getColumnIndex gives -1 when the provider has no DATA column, and
					// moveToFirst fails on an empty result; in both cases imagePath stays null.
					if (cursor.moveToFirst() && index >= 0) {
						imagePath = cursor.getString(index);
					}
				} finally {
					// Closing in finally keeps an exception while reading from leaking the cursor.
					cursor.close();
				}
				if (imagePath != null) {
					screen.setOpticalBackground(imagePath);
				}
			}
		}
	}

	//-------------------------------------------------------------------------------
	// activity life cycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		screen = (Screen) findViewById(R.id.screen1);
		// The Screen sends its drawing, touch and offset callbacks to this activity.
		screen.setListener(this);
		layerPanelView = View.inflate(this, R.layout.layer_list, null);
		layerAdapter = new LayerListAdapter(this);
		layerListView = (ListView) layerPanelView.findViewById(R.id.popup_layer_list);
		layerListView.setAdapter(layerAdapter);
		// The id comes from getItemId, which reverses positions, so it is the layer index: with
		// three layers the top row has id 2. Pending state is rolled back before the selected
		// layer changes.
		layerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (hasSketch() == false) {
					return;
				}
				boolean rolledBack = sketch().rollback();
				sketch().selectLayer((int) id);
				refreshLayerList();
				if (rolledBack) {
					screen.redrawData();
				}
			}
		});
		// The array order must equal the tool numbers passed to setTool in onSidebarItemSelected
		// (pen 0 up to copy 7), because updateToolButtons uses the tool number as the array index.
		sidebarButtons = new CustomImageButton[] {
				(CustomImageButton)findViewById(R.id.sidebar_spot_pen)
				, (CustomImageButton)findViewById(R.id.sidebar_spot_pencil)
				, (CustomImageButton) findViewById(R.id.sidebar_spot_eraser)
				, (CustomImageButton) findViewById(R.id.sidebar_stroke)
				, (CustomImageButton) findViewById(R.id.sidebar_fill_defined)
				, (CustomImageButton) findViewById(R.id.sidebar_fill_bucket)
				, (CustomImageButton) findViewById(R.id.sidebar_fill_tone)
				, (CustomImageButton) findViewById(R.id.sidebar_copy)
		};

		for (CustomImageButton b : sidebarButtons) {
			b.setTool(true);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// globals_saved marks a sketch saved for automatic resume. onResume then offers to load
		// it, so no default sketch is created here.
		boolean saved = prefs.getBoolean("globals_saved", false);
		// A blank sketch is created only on a fresh start with no saved sketch and none already
		// held by Globals.
		if (savedInstanceState == null && !saved) {
			Globals globals = (Globals) getApplication();
			Sketch sketch = globals.getSketch();
			if (sketch == null) {
				Display display = getWindowManager().getDefaultDisplay();
				Point point = new Point();
				display.getSize(point);
				// Each side is clamped into 240..4096 pixels. For example, a 1080 x 1920 display
				// keeps its size, a side of 100 becomes 240 and a side of 5000 becomes 4096.
				final int N = 4096;
				int min = 240;
				sketch = new Sketch(getApplicationContext(),
						Math.min(Math.max(point.x, min), N),
						Math.min(Math.max(point.y, min), N), 1);
				sketch.setScale(screen.canvasInvScale);
				globals.setSketch(sketch);
				Toast.makeText(getApplicationContext(),
						sketch.width + " * " + sketch.height, Toast.LENGTH_SHORT)
						.show();
			}
		}

		// Unless ads are disabled in preferences, a banner is created, added to the ad frame and
		// loaded. Otherwise the frame is made INVISIBLE, which still keeps its layout space.
		if (prefs.getBoolean("prefs_disable_ad", false) == false) {
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSize(AdSize.BANNER);
			// Add the AdView to the view hierarchy
			final View layout = findViewById(R.id.layout_ad);
			FrameLayout frame = (FrameLayout) layout;
			frame.addView(adView);

			// Request for Ads
			AdRequest adRequest = new AdRequest.Builder().build();
			// Start loading the ad into the app
			adView.loadAd(adRequest);
		} else {
			findViewById(R.id.layout_ad).setVisibility(View.INVISIBLE);
		}

		ViewGroup containerView = (ViewGroup) findViewById(R.id.main_panel_layout);
		// With the appearing and disappearing animators removed, showing or hiding the tool bar in
		// this panel happens at once. The other children keep the default change animations.
		LayoutTransition lt = new LayoutTransition();
		lt.setAnimator(LayoutTransition.APPEARING, null);
		lt.setAnimator(LayoutTransition.DISAPPEARING, null);
		containerView.setLayoutTransition(lt);
	}

	@Override
	public void onDestroy() {
		// Releases the ad, closes any popup, detaches the sketch and unhooks the list and screen
		// listeners, so none of them call back into the finished activity.
		if (adView != null) {
			adView.destroy();
		}
		dismissPopup();
		closeSketch();
		layerListView.setOnItemClickListener(null);
		layerListView.setAdapter(null);
		screen.setListener((Screen.CanvasController) null);
		sidebarButtons = null;
		layerAdapter = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		// Detaching the sketch and recycling the screen bitmaps here is why onResume recreates the
		// bitmaps and reattaches the host.
		closeSketch();
		screen.recycleBitmaps();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		prefs.edit().commit();

		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the tool bar state saved by onSaveInstanceState. The default true shows the bar
		// and hides the open button.
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			boolean visible = savedInstanceState.getBoolean("_current_tool_bar_state_", true);
			if (visible) {
				findViewById(R.id.action_open_tool_bar).setVisibility(View.INVISIBLE);
				findViewById(R.id.activity_main_tool_bar_root).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.action_open_tool_bar).setVisibility(View.VISIBLE);
				findViewById(R.id.activity_main_tool_bar_root).setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// The bitmaps come back before anything can draw, since onPause recycled them.
		screen.ensureBitmap();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean saved = prefs.getBoolean("globals_saved", false);
		final FragmentManager fm = getFragmentManager();
		// When a saved sketch exists and none is in memory, it is loaded through the load dialog.
		// The flag is cleared first so a later resume does not offer it again. Otherwise any held
		// sketch is reattached without moving it.
		if (!hasSketch() && saved) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("globals_saved", false);
			editor.commit();
			LoadDialog.newInstance(null, false).show(fm, "auto_resume_dialog");
		} else {
			fitCanvas(false);
		}
		volumeUndoRedo = prefs.getBoolean("prefs_undo_redo_the_volume", false);
		temporarySave = prefs.getBoolean("prefs_enable_temporary_save", false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Saves whether the tool bar root is visible, under the key that
			// onRestoreInstanceState reads.
			outState.putBoolean(
					"_current_tool_bar_state_",
					findViewById(R.id.activity_main_tool_bar_root).getVisibility() == View.VISIBLE
					);
		}
	}

	@Override
	public MainActivity getActivity() {
		return this;
	}

	@Override
	public float getScale() {
		// Reports 1 with no sketch, matching applyScale.
		if (!hasSketch()) {
			return 1.0f;
		}
		return sketch().getScale();
	}

	//=====================================================================================
	//  OnClickListener impl.
	//=====================================================================================
	@SuppressWarnings("deprecation")
	public void onTopbarItemSelected(View view) {
		final int id = view.getId();
		// Every top bar action first calls rollback and redraws when it reports true. The same
		// step comes before layer, sidebar and key actions.
		if (hasSketch() && sketch().rollback()) {
			screen.redrawData();
		}
		// Cases that need a decision set builder and tag, and onDialogResult matches that tag
		// later. Cases that break reach the dialog and popup handling at the end; cases that
		// return leave the current popup open.
		String tag = null;
		ConfirmDialog.Builder builder = null;
		switch (id) {
		case R.id.action_close_tool_bar: {
			// The tool bar root and the small open button are toggled as a pair here and in
			// onRestoreInstanceState.
			findViewById(R.id.action_open_tool_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.activity_main_tool_bar_root).setVisibility(View.GONE);
			return;
		}
		case R.id.action_open_tool_bar: {
			view.setVisibility(View.INVISIBLE);
			findViewById(R.id.activity_main_tool_bar_root).setVisibility(View.VISIBLE);
			return;
		}
		// With no sketch, the temporary sketch is loaded at once. With a sketch, the user must
		// first agree to drop it, which the resume_tmp answer handles.
		case R.id.action_resume: {
			if (!hasSketch()) {
				LoadDialog.newInstance(null, false).show(getFragmentManager(), "_resume_dialog_");
				break;
			}
			builder = new ConfirmDialog.Builder();
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(getString(R.string.query_recovery_sketch));
			builder.setPositiveButton(android.R.string.yes);
			builder.setNegativeButton(android.R.string.cancel);
			tag = "resume_tmp";
			break;
		}
		case R.id.action_pause: {
			if (hasSketch()) {
				SaveDialog.newInstance(false, null, false).show(getFragmentManager(), "_pause_dialog_");
			}
			break;
		}
		case R.id.action_open: {
			if (!hasSketch()) {
				DialogFragment fileChooserDialog = new FileChooserDialog();
				Bundle args = new Bundle();
				// The chooser starts in the download directory, can browse up to the root and
				// shows files matching the tsp mask. It is not cancelable, and its choice returns
				// to onFileSelected under pick_sketch.
				args.putString("rootDirectory", "/");
				args.putString("initialDirectory", FileUtils.getDownloadDirectory());
				args.putString("previous", "..");
				args.putString("mask", "tsp");
				args.putString("TITLE", getString(R.string.action_load));
				fileChooserDialog.setArguments(args);
				fileChooserDialog.setCancelable(false);
				fileChooserDialog.show(getFragmentManager(), "pick_sketch");
				break;
			}
			// With a sketch present, opening asks first; the close_before_create_load answer
			// discards the sketch and shows the same chooser.
			builder = new ConfirmDialog.Builder();
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(getString(R.string.query_close_sketch_bewfore_open));
			builder.setPositiveButton(android.R.string.yes);
			builder.setNegativeButton(android.R.string.cancel);
			tag = "close_before_create_load";
			break;
		}
		case R.id.action_new: {
			if (!hasSketch()) {
				new SketchCreatorDialog().show(getFragmentManager(), "sketch_creator");
				break;
			}
			builder = new ConfirmDialog.Builder();
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(getString(R.string.query_close_sketch_before_new));
			builder.setPositiveButton(android.R.string.yes);
			builder.setNegativeButton(android.R.string.cancel);
			tag = "close_before_create_new";
			break;
		}
		case R.id.action_save: {
			if (hasSketch() == false) {
				break;
			}
			// Saving needs mounted external storage. The chooser is prefilled with a
			// yyyyMMdd_HHmmss name from the current time and reports back under drop_sketch.
			if (FileUtils.isExternalStorageMounted() == false) {
				Toast.makeText(this, R.string.mes_external_storage_is_not_writable, Toast.LENGTH_SHORT).show();
				break;
			}
			Date fileDate = new Date();
			String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(fileDate);
			DialogFragment fileChooserDialog = new FileChooserDialog();
			Bundle args = new Bundle();
			args.putString("rootDirectory", "/");
			args.putString("initialDirectory", FileUtils.getDownloadDirectory());
			args.putString("previous", "..");
			args.putString("file", dateString);
			args.putString("mask", "tsp");
			args.putString("TITLE", getString(R.string.action_save));
			args.putBoolean("enable_filter", true);
			fileChooserDialog.setArguments(args);
			fileChooserDialog.setCancelable(false);
			fileChooserDialog.show(getFragmentManager(), "drop_sketch");
			break;
		}
		case R.id.action_export: {
			if (hasSketch() == false) {
				break;
			}
			Date now = new Date();
			String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now);
			FragmentManager manager = getFragmentManager();
			// The export settings dialog starts with the same kind of timestamp as the file name.
			InputFilters.newInstance(dateString, 0, false, false, false).show(manager, "set_export_settings");
			break;
		}
		case R.id.action_load_background: {
			pickImage(1);
			break;
		}
		case R.id.action_settings: {
			try {
				Intent intent = new Intent(getApplicationContext(), PrefsActivity.class);
				startActivity(intent);
			} catch (final ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), "ActivityNotFoundException", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case R.id.action_purge_history: {
			if (hasSketch() == false) {
				break;
			}
			builder = new ConfirmDialog.Builder();
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(getString(R.string.query_delete_history));
			builder.setPositiveButton(android.R.string.yes);
			builder.setNegativeButton(android.R.string.cancel);
			tag = "delete_history";
			break;
		}
		case R.id.action_alpha_background: {
			// The background actions do nothing until a background image is loaded. The alpha
			// answer is turned into an alpha value in onDialogResult.
			if (!screen.hasOpticalBackground()) {
				break;
			}
			Resources res = this.getResources();
			String[] array = res.getStringArray(R.array.array_background_alpha_list);
			builder = new ConfirmDialog.Builder();
			builder.setTitle(getString(R.string.alpha));
			builder.setItems(array);
			tag = "background_alpha";
			break;
		}
		case R.id.action_remove_background: {
			if (!screen.hasOpticalBackground()) {
				break;
			}
			builder = new ConfirmDialog.Builder();
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(getString(R.string.query_remove_background));
			builder.setPositiveButton(android.R.string.yes);
			builder.setNegativeButton(android.R.string.cancel);
			tag = "remove_background";
			break;
		}

		case R.id.action_move_background: {
			if (screen.hasOpticalBackground()) {
				screen.startOpticalEdit();
			}
			break;
		}
		case R.id.action_layer: {

			// The layer panel view is built once in onCreate and reused. The popup takes the tool
			// bar root's height and is placed just right of it at the same top. The case returns
			// so the new popup is not dismissed at the end.
			PopupWindow popup = new PopupWindow(this);
			popup.setFocusable(true);
			popup.setContentView(layerPanelView);
			layerPanelView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			final View root = findViewById(R.id.activity_main_tool_bar_root);
			int[] location = new int[2];
			root.getLocationInWindow(location);
			popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, root.getHeight());
			popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setHeight(root.getHeight());
			showPopup(popup, Gravity.NO_GRAVITY, root.getRight(), location[1]);
			return;
		}
		case R.id.action_undo: {
			if (hasSketch()) {
				// Undo and redo redraw even when nothing changed; a false result only adds a
				// toast.
				if (!sketch().undo()) {
					Toast.makeText(getApplicationContext(), R.string.mes_undo_missing, Toast.LENGTH_SHORT)
							.show();
				}
				screen.redrawData();
			}
			return;
		}
		case R.id.action_redo: {
			if (hasSketch()) {
				if (!sketch().redo()) {
					Toast.makeText(getApplicationContext(), R.string.mes_redo_missing, Toast.LENGTH_SHORT)
							.show();
				}
				screen.redrawData();
			}
			return;
		}
		case R.id.action_sub_menu: {
			int[] location = new int[2];
			view.getLocationInWindow(location);
			// The sub menu opens at the left edge, just below the tapped button.
			showPopup(buildSubMenu(), Gravity.NO_GRAVITY, 0,
					location[1] + view.getHeight());
			return;
		}
		default:
			return;
		}
		// Only cases that break get here. A built dialog is shown, then any open popup is closed.
		if (builder != null) {
			builder.create().show(getFragmentManager(), tag);
		}
		dismissPopup();
	}

	public void onSidebarItemSelected(View view) {
		final int id = view.getId();
		// A background move in progress ends and the screen's temporary data is cleared before the
		// sketch check, so any sidebar tap leaves background edit mode.
		screen.finishOpticalEdit();
		screen.clearData();
		if (hasSketch() == false) {
			return;
		}
		int oldtool = sketch().getTool();
		boolean rolledBack = false;
		// Tapping the button of the tool already in use opens that tool's settings popup instead,
		// placed like the layer popup. oldtool is range checked because it indexes the button
		// array.
		if (oldtool >= 0 && oldtool < sidebarButtons.length && view == sidebarButtons[oldtool]) {
			PopupWindow toolPopup = buildToolPopup();
			final View root = findViewById(R.id.activity_main_tool_bar_root);
			int[] location = new int[2];
			root.getLocationInWindow(location);
			toolPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, root.getHeight());
			toolPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			toolPopup.setHeight(root.getHeight());
			showPopup(toolPopup, Gravity.NO_GRAVITY, root.getRight(), location[1]);
			return;
		}
		// Each case rolls back pending state before switching tools, and the canvas is redrawn
		// only if that rollback changed something.
		switch (id) {
		case R.id.sidebar_spot_pen: {
			rolledBack = sketch().rollback();
			sketch().setTool(0);
			break;
		}
		case R.id.sidebar_spot_pencil: {
			rolledBack = sketch().rollback();
			sketch().setTool(1);
			break;
		}
		case R.id.sidebar_spot_eraser: {
			rolledBack = sketch().rollback();
			sketch().setTool(2);
			break;
		}
		case R.id.sidebar_fill_defined: {
			rolledBack = sketch().rollback();
			sketch().setTool(4);
			break;
		}
		case R.id.sidebar_fill_bucket: {
			rolledBack = sketch().rollback();
			sketch().setTool(5);
			break;
		}
		case R.id.sidebar_fill_tone: {
			rolledBack = sketch().rollback();
			sketch().setTool(6);
			break;
		}
		case R.id.sidebar_stroke: {
			rolledBack = sketch().rollback();
			sketch().setTool(3);
			break;
		}
		case R.id.sidebar_copy: {
			rolledBack = sketch().rollback();
			sketch().setTool(7);
			break;
		}
		default:
			break;
		}

		updateToolButtons(true);
		if (rolledBack) {
			screen.redrawData();
		}
	}

	//=====================================================================
	//  Layer panel
	//=====================================================================
	public void onLayerPanelItemSelected(View view) {
		// Each panel button opens a ConfirmDialog whose answer returns to onDialogResult by tag.
		// Nothing opens without a sketch, and pending state is rolled back first.
		if (hasSketch() == false) {
			return;
		}
		if (sketch().rollback()) {
			screen.redrawData();
		}
		final Resources res = this.getResources();
		String tag = null;
		String[] array = null;
		String ok = null;
		String cancel = null;
		final FragmentManager fm = getFragmentManager();
		ConfirmDialog.Builder builder = null;
		switch (view.getId()) {
		case R.id.layerpanel_add: {
			array = res.getStringArray(R.array.array_layer_add);
			builder = new ConfirmDialog.Builder();
			final String title = getString(R.string.action_add);
			builder.setTitle(title);
			builder.setItems(array);
			tag = "list_layer_add";
			break;
		}
		case R.id.layerpanel_settings: {
			array = res.getStringArray(R.array.array_layer_settings);
			builder = new ConfirmDialog.Builder();
			final String title = getString(R.string.action_settings);
			builder.setTitle(title);
			builder.setItems(array);
			tag = "layer_settings";
			break;
		}
		case R.id.layerpanel_move: {
			// Moving or deleting needs at least two layers, so with one layer the tap is ignored.
			if (sketch().getLayerCount() <= 1) {
				return;
			}
			array = res.getStringArray(R.array.array_layer_move);
			builder = new ConfirmDialog.Builder();
			final String title = getString(R.string.action_move);
			builder.setTitle(title);
			builder.setItems(array);
			tag = "list_layer_move";
			break;
		}
		case R.id.layerpanel_delete: {
			if (sketch().getLayerCount() <= 1) {
				return;
			}
			int message = R.string.query_delete_layer;
			ok = getString(android.R.string.yes);
			cancel = getString(android.R.string.no);

			// The delete prompt is cancelable, with yes and no buttons. Only a pos of -1 for
			// delete_layer removes the layer.
			builder = new ConfirmDialog.Builder();
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getString(android.R.string.dialog_alert_title));
			builder.setMessage(getString(message, sketch().getLayerName(-1)));
			builder.setCancelable(true);
			builder.setPositiveButton(ok);
			builder.setNegativeButton(cancel);
			tag = "delete_layer";
			break;
		}
		default:
			return;
		}
		// Every case that reaches this point has set builder; the others returned.
		builder.create().show(fm, tag);
	}

	public void redrawScreen() {
		screen.redrawData();
	}

	public void onLayerRenamed(String tag, String name, int id) {
		// A null name is ignored and an empty one becomes Layer. The layer at index id is then
		// renamed and the list refreshed.
		if (hasSketch() == false || name == null) {
			return;
		}
		if (name == null || name.isEmpty()) {
			name = "Layer";
		}
		sketch().renameLayer(name, id);
		refreshLayerList();
	}

	public void onColorSelected(String tag, int pos, int color) {
		if (hasSketch() == false) {
			return;
		}
		// Sets the color of layer pos, then refreshes both the list swatch and the canvas.
		sketch().setLayerColor(color, pos);
		refreshLayerList();
		screen.redrawData();
	}

	//=======================================================================
	//  SketchHost interface impl
	//=======================================================================
	@Override
	public void applyData(byte[] pixelData, int dataWidth, int dataHeight, int dataOffset,
			int dataStride, float baseX, float baseY, float baseScale,
			float baseRotation, boolean flipped) {
		// Passes the raw pixel bytes, their layout and the placement values unchanged to the
		// sketch's drawBytes.
		if (hasSketch() == false) {
			return;
		}
		sketch().drawBytes(pixelData, dataWidth, dataHeight, dataOffset, dataStride, baseX,
				baseY, baseScale, baseRotation, flipped);
	}

	public void onSketchLoaded(boolean result, Sketch sketch) {
		// On success the current sketch is released before the loaded one is installed and fitted.
		// On failure the current state is left as it is and only a toast appears.
		if (result) {
			discardSketch();
			((Globals) getApplication()).setSketch(sketch);
			fitCanvas(true);
			Toast.makeText(getApplicationContext(), R.string.mes_load_success, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Toast.makeText(getApplicationContext(), R.string.mes_load_missing, Toast.LENGTH_SHORT)
				.show();
	}

	public void refreshLayerList() {
		// Does nothing while the adapter is null, which it is after onDestroy.
		if (layerAdapter != null) {
			layerAdapter.notifyDataSetChanged();
		}
	}

	public void showSaveResult(Boolean result) {
		// A null result counts as a failure.
		int mes = result != null && result ?
				R.string.mes_save_success
				: R.string.mes_save_missing;
		Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT)
				.show();
	}

	public void exportImage(String fileName, int scaleId, boolean antialias, boolean whiteBackground) {
		// Checks the name and the storage and makes sure the public Pictures folder exists. It
		// then exports there as PNG, asking first if the file exists; the settings travel in the
		// dialog's event arguments to the overwrite_export branch.
		if (fileName == null || fileName.isEmpty()) {
			showSaveResult(false);
			return;
		}
		if (FileUtils.isExternalStorageMounted() == false) {
			Toast.makeText(this, R.string.mes_external_storage_is_not_writable, Toast.LENGTH_SHORT).show();
			return;
		}
		File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (FileUtils.ensureDirectory(picturesDir) == false) {
			Toast.makeText(this, R.string.mes_pictures_folder_not_created, Toast.LENGTH_SHORT).show();
			return;
		}
		// Appends .png unless the name already ends with exactly that: pic becomes pic.png,
		// pic.jpg becomes pic.jpg.png and pic.png is kept. The check is case sensitive, so pic.PNG
		// becomes pic.PNG.png.
		int pos = fileName.lastIndexOf(".");
		if (pos == -1) {
			fileName += ".png";
		} else if (!fileName.substring(pos).equals(".png")) {
			fileName += ".png";
		}
		File f = new File(picturesDir, fileName);
		String path = f.getAbsolutePath();
		if (f.exists()) {
			Bundle bundle = new Bundle();
			bundle.putString("output_file_path", path);
			bundle.putBoolean("output_file_antialias", antialias);
			bundle.putInt("output_scale_id", scaleId);
			bundle.putBoolean("output_white_background", whiteBackground);
			FragmentManager fm = getFragmentManager();
			ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(getString(R.string.query_overwrite_file, fileName));
			builder.setPositiveButton(android.R.string.yes);
			builder.setNegativeButton(android.R.string.cancel);
			builder.setEventArgs(bundle);
			builder.create().show(fm, "overwrite_export");
		} else {
			ExportDialog.newInstance(path, scaleId, antialias, whiteBackground, false)
					.show(getFragmentManager(), "_exporting_dialog_");
		}
	}

	@Override
	public boolean getVisibleRect(Rect rect, int width, int height) {
		// Fills rect from the sketch's dirty area for the given size; returns false with no
		// sketch.
		if (!hasSketch()) {
			return false;
		}
		return sketch().getDirtyRect(rect, width, height);
	}

	@Override
	public boolean fillPath(Path path) {
		// Hands the path to the sketch's applyPath; returns false with no sketch.
		if (hasSketch() == false) {
			return false;
		}
		return sketch().applyPath(path);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK://戻るボタン
			// Back is always consumed. It rolls back on both press and release, and on release it
			// asks whether to finish; the finish_this_activity answer calls finish.
			if (hasSketch() && sketch().rollback()) {
				screen.redrawData();
			}
			if (event.getAction() == KeyEvent.ACTION_UP) {
				ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getString(android.R.string.dialog_alert_title));
				builder.setMessage(getString(R.string.query_finish));
				builder.setCancelable(true);
				builder.setPositiveButton(getString(android.R.string.yes));
				builder.create()
						.show(getFragmentManager(), "finish_this_activity");
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// With volume undo/redo on, press and release are both consumed so the system volume
			// stays unchanged, but only the press acts: up redoes and down undoes. With it off,
			// the key goes to the default handling.
			if (volumeUndoRedo) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && hasSketch()) {
					sketch().rollback();
					if (!sketch().redo()) {
						Toast.makeText(getApplicationContext(), R.string.mes_redo_missing, Toast.LENGTH_SHORT)
								.show();
					}
					screen.redrawData();
				}
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (volumeUndoRedo) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && hasSketch()) {
					sketch().rollback();
					if (!sketch().undo()) {
						Toast.makeText(getApplicationContext(), R.string.mes_undo_missing, Toast.LENGTH_SHORT)
								.show();
					}
					screen.redrawData();
				}
				return true;
			}
			break;
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void setOffsetX(int offsetX) {
		if (hasSketch() == false) {
			return;
		}
		sketch().setOffsetX(offsetX);
	}

	@Override
	public void reset() {
		// Rolls back pending sketch state and redraws only if that changed something.
		if (hasSketch() == false) {
			return;
		}
		boolean rollback = sketch().rollback();
		if (rollback) {
			screen.redrawData();
		}
	}

	@Override
	public int getOffsetY() {
		// Both offsets read as 0 with no sketch.
		if (hasSketch() == false) {
			return 0;
		}
		return sketch().getOffsetY();
	}

	@Override
	public int getOffsetX() {
		if (hasSketch() == false) {
			return 0;
		}
		return sketch().getOffsetX();
	}

	@Override
	public void refresh() {
		// do nothing
	}

	public void showCancelMessage() {
		Toast.makeText(getApplicationContext(), android.R.string.cancel, Toast.LENGTH_SHORT).show();
	}

	//=====================================================================================
	//  ConfirmDialog.Listener impl.
	//=====================================================================================
	@Override
	public void onDialogResult(String tag, Bundle eventArg, int pos, boolean longClicked) {
		// Only the list_layer_add, list_layer_move and delete_layer branches reach the refresh and
		// redraw at the end. Their default cases, layer_settings and the final else branch return
		// before it. For the yes/no dialogs, only a pos of -1 acts; other answers do nothing.
		if ("list_layer_add".equals(tag)) {
			if (!hasSketch()) {
				return;
			}
			switch (pos) {
			case 0:
				// The count is read before the layer is added, so with two layers the new one is
				// named Layer2. It starts transparent.
				sketch().addLayer(
						"Layer" + sketch().getLayerCount(),
						Color.TRANSPARENT);
				break;
			case 1:
				sketch().duplicateLayer(-1, "Copy of ");
				break;
			case 2:
				sketch().addCopiedLayer("Merge Layer");
				break;
			case 3:
				sketch().createMergedLayer("Merge Layer");
				break;
			default:
				return;
			}
		} else if ("layer_settings".equals(tag)) {
			if (hasSketch() == false) {
				return;
			}
			final FragmentManager fm = getFragmentManager();
			switch (pos) {
			case 0:
				// Opens the name or color dialog for the current layer index and returns without
				// refreshing. onLayerRenamed and onColorSelected refresh the list themselves when
				// they apply a change.
				LayerNameDialog.newInstance(
						getString(R.string.action_settings)
						, sketch().getLayerName(-1)
						, sketch().getCurrentIndex()).show(fm, "edit_layer_name");
				return;
			case 1:
				LayerColorDialog.newInstance(
						getString(R.string.action_settings)
						, sketch().getLayerColor(-1)
						, sketch().getCurrentIndex()).show(fm, "set_layer_color");
				return;
			default:
				return;
			}
		} else if ("list_layer_move".equals(tag)) {
			if (hasSketch() == false) {
				return;
			}
			switch (pos) {
			case 0:
				sketch().moveLayer(2);
				break;
			case 1:
				sketch().moveLayer(1);
				break;
			case 2:
				sketch().moveLayer(-1);
				break;
			case 3:
				sketch().moveLayer(-2);
				break;
			default:
				return;
			}
		} else if ("delete_layer".equals(tag) && pos == -1) {
			if (hasSketch() == false) {
				return;
			}
			sketch().removeLayer();
		} else {
			if ("finish_this_activity".equals(tag) && pos == -1) {
				finish();
			} else if ("background_alpha".equals(tag)) {
				if (pos < 0) {
					return;
				}
				// Maps the list position to alpha in steps of 51: pos 0 gives 255, pos 2 gives 153
				// and pos 5 gives 0.
				screen.setOpticalBackgroundAlpha((5 - pos) * 51);
			} else if ("close_before_create_new".equals(tag) && pos == -1) {
				// The current sketch is released before the creator dialog opens.
				discardSketch();
				final FragmentManager fm = getFragmentManager();
				new SketchCreatorDialog().show(fm, "sketch_creator");
			} else if ("close_before_create_load".equals(tag) && pos == -1) {
				discardSketch();
				DialogFragment fileChooserDialog = new FileChooserDialog();
				Bundle args = new Bundle();
				args.putString("rootDirectory", "/");
				args.putString("initialDirectory", FileUtils.getDownloadDirectory());
				args.putString("previous", "..");
				args.putString("mask", "tsp");
				args.putString("TITLE", getString(R.string.action_load));
				fileChooserDialog.setArguments(args);
				fileChooserDialog.setCancelable(false);
				fileChooserDialog.show(getFragmentManager(), "pick_sketch");
			} else if ("resume_tmp".equals(tag) && pos == -1) {
				discardSketch();
				LoadDialog.newInstance(null, false).show(getFragmentManager(), "_resume_dialog_");
			} else if ("remove_background".equals(tag) && pos == -1) {
				if (hasSketch()) {
					screen.clearOpticalBackground();
				}
			} else if ("delete_history".equals(tag) && pos == -1) {
				if (hasSketch()) {
					sketch().purgeHistory();
				}
			} else if ("overwrite_export".equals(tag) && pos == -1) {
				// Rebuilds the export from the settings that exportImage stored in the event
				// arguments, passing true where exportImage's direct path passes false.
				ExportDialog.newInstance(
						eventArg.getString("output_file_path"),
						eventArg.getInt("output_scale_id", 0),
						eventArg.getBoolean("output_file_antialias", false),
						eventArg.getBoolean("output_white_background", false),
						true
						).show(getFragmentManager(), "_exporting_dialog_");
			} else if ("overwrite_save".equals(tag) && pos == -1) {
				// Saves to the confirmed path with true as the last argument, where
				// onFileSelected's direct path passes false.
				String path = eventArg.getString("output_file_path");
				SaveDialog.newInstance(true, path, true).show(getFragmentManager(), "_saveing_dialog_");
			}
			return;
		}
		refreshLayerList();
		screen.redrawData();
	}

	@Override
	public void onDialogCancel(String tag, Bundle eventArg) {
		Toast.makeText(getApplicationContext(), android.R.string.cancel, Toast.LENGTH_SHORT).show();
	}

	public void onFileSelected(String tag, String path) {
		// pick_sketch releases the current sketch and calls System.gc before opening the load
		// dialog for the chosen path.
		if ("pick_sketch".equals(tag)) {
			discardSketch();
			System.gc();
			LoadDialog.newInstance(path, true).show(getFragmentManager(), "_loading_dialog_");
		} else if ("drop_sketch".equals(tag)) {
			// A missing path, or one ending in a slash, names no file and is reported as a failed
			// save.
			if (path == null || path.isEmpty() || path.endsWith("/")) {
				showSaveResult(false);
				return;
			}
			// Appends .tsp unless already present, like the .png rule in exportImage: drawing
			// becomes drawing.tsp and drawing.txt becomes drawing.txt.tsp.
			int pos = path.lastIndexOf(".");
			if (pos == -1) {
				path += ".tsp";
			} else if (!path.substring(pos).equals(".tsp")) {
				path += ".tsp";
			}
			File f = new File(path);
			// An existing file is only overwritten after confirmation. The path travels in the
			// event arguments to the overwrite_save branch.
			if (f.exists()) {
				Bundle bundle = new Bundle();
				bundle.putString("output_file_path", path);
				FragmentManager fm = getFragmentManager();
				ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
				builder.setTitle(android.R.string.dialog_alert_title);
				builder.setMessage(getString(R.string.query_overwrite_file, f.getName()));
				builder.setPositiveButton(android.R.string.yes);
				builder.setNegativeButton(android.R.string.cancel);
				builder.setEventArgs(bundle);
				builder.create().show(fm, "overwrite_save");
			} else {
				SaveDialog.newInstance(true, path, false).show(getFragmentManager(), "_saveing_dialog_");
			}
		}

	}

	/**
	 * Supplies the layer panel list in reverse order, top layer first. It reaches the activity
	 * only through a weak reference, and a cleared reference or a missing sketch gives an empty
	 * list.
	 */
	private static class LayerListAdapter extends BaseAdapter {
		private WeakReference<MainActivity> outerWrapper;
		private LayoutInflater inflater;

		public LayerListAdapter(MainActivity activity) {
			outerWrapper = new WeakReference<MainActivity>(activity);
			inflater = (LayoutInflater) activity
					.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (outerWrapper == null) {
				return 0;
			}
			final MainActivity outer = outerWrapper.get();
			if (outer == null) {
				return 0;
			}
			if (!outer.hasSketch()) {
				return 0;
			}
			return outer.sketch().getLayerCount();
		}

		@Override
		public Object getItem(int position) {
			if (outerWrapper == null) {
				return 0;
			}
			final MainActivity outer = outerWrapper.get();
			if (outer == null) {
				return 0;
			}
			if (outer.hasSketch()) {
				return outer.sketch().getLayer(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Reverses the position: with 3 layers, position 0 gives id 2 and position 2 gives id
			// 0. onItemClick uses this id as the layer index.
			return getCount() - position - 1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// the list shows the top layer first
			final int layerIndex = getCount() - position - 1;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layer_list_row, parent, false);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.textView1);
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
			// getItem takes the reversed layer index, not the row position.
			Sketch.Resouce resouce = (Sketch.Resouce) getItem(layerIndex);
			if (resouce != null) {
				textView.setText(resouce.getName());
				// The old listener is removed before setChecked. A recycled row still carries the
				// listener of the layer it showed before, and setChecked would otherwise change
				// that layer's visibility.
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(resouce.isVisibility());
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean checked) {
						if (outerWrapper == null) {
							return;
						}
						final MainActivity outer = outerWrapper.get();
						if (outer == null) {
							return;
						}
						if (!outer.hasSketch()) {
							return;
						}
						// Pending state is rolled back before the visibility changes, then the
						// canvas is redrawn.
						outer.sketch().rollback();
						outer.sketch().setLayerVisibility(checked, layerIndex);
						outer.screen.redrawData();
					}
				});
				// OR-ing in full alpha makes the swatch opaque, so a transparent layer color of 0
				// shows as black.
				convertView.findViewById(R.id.view3).setBackgroundColor(
						0xff000000 | resouce.getColor());
			}
			// The current layer's row gets the same orange marker as the active tool button. Other
			// rows, and all rows when there is no sketch, stay transparent.
			if (outerWrapper.get() == null || !outerWrapper.get().hasSketch()) {
				convertView.findViewById(R.id.view2).setBackgroundColor(
						0x00000000);
			} else if (outerWrapper.get().sketch().getCurrentIndex() == layerIndex) {
				convertView.findViewById(R.id.view2).setBackgroundColor(
						0xffff9800);
			} else {
				convertView.findViewById(R.id.view2).setBackgroundColor(
						0x00000000);
			}
			return convertView;
		}
	}
}
