/*
 * Paints stamped spots along a touch path into the active layer. The constructor's type picks a
 * preset, and the option panel picks a path style. In style 0, ACTION_DOWN opens a layer and
 * starts a Path, and each MOVE extends that Path and calls Native.SpotPath on it. UP then commits
 * the region gathered over the stroke. Styles 1 to 3 only record the down point, offer a preview
 * through buildSelection, and paint a line, rectangle or oval on ACTION_UP. The finished flag is
 * shared by onTouch and the option listeners, and the listeners roll back an open stroke before
 * they change a setting.
 */
package jp.gr.java_conf.syou.tinysketch2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import util.Native;

/**
 * Acts as the listener for its own check boxes and seek bars built in inflateOptions, so both
 * callbacks write straight into the fields below.
 */
public class SpotTool extends Tool implements CompoundButton.OnCheckedChangeListener, CustomSeekbar.ProgressListener {
    /**
     * Passed unchanged to SpotPath; the field starts at 10, but reset sets it to 3.
     */
    private int radius = 10;
    /**
     * Kept in hundredths: SpotPath receives interval * 0.01, so the default 50 is passed as 0.5.
     */
    private int interval = 50;
    /**
     * pressMax and pressMin are percentages. Style 0 scales them by 0.01 into pressureMax and
     * pressureMin, and style 1 passes them scaled as the pressures at the line's two ends.
     */
    private int pressMax = 100;
    private int pressMin = 0;
    private int density = 50;
    private int softness = 0;

    /**
     * 0 follows the finger, 1 is a straight line, 2 a rectangle and 3 an oval. onTouch treats any
     * other value like 0, while buildSelection previews nothing for it.
     */
    private int pathStyle = 0;
    private boolean pressDensity = false;
    private boolean pressSize = true;
    /**
     * false means erase; the mode check box shows the inverse of this flag.
     */
    private boolean drawMode = true;
    private boolean smoothing = true;

    private Path path = new Path();
    private PathMeasure pathMeasure = new PathMeasure();
    private int minX, maxX, minY, maxY; // タッチ時に更新領域を画像側に伝える
    /**
     * Holds the value returned by each style-0 SpotPath call and passed back as its next carry
     * argument; it is zeroed on DOWN and UP.
     */
    private float pressureCarry;
    private float pressureMax = 1f;  // 1f == 100%
    private float pressureMin = 0f;
    /**
     * Normalised pressure of the current event and of the previous one; SpotPath receives
     * prevPressure and then pressure after the carry.
     */
    private float pressure;
    private float prevPressure;
    /**
     * For styles 1 to 3 this is the down point. In style 0 it is the previous touch point, used as
     * the quadTo control point.
     */
    private float downX, downY;
    private float curX, curY;

    /**
     * Read only by reset to choose the preset.
     */
    private final int type;

    public SpotTool(Sketch sketch, String prefsName, int type) {
        super(sketch, prefsName);
        this.type = type;
    }

    /**
     * Type 1 draws with density following pressure, at density 50 and softness 2. Type 2 erases at
     * density 100 with no pressure effect. Any other type draws with size following pressure. The
     * settings after the switch are shared by every preset.
     */
    @Override
    void reset() {
        switch (type) {
            case 1:
                drawMode = true;
                pressDensity = true;
                pressSize = false;
                density = 50;
                softness = 2;
                break;
            case 2:
                drawMode = false;
                pressDensity = false;
                pressSize = false;
                density = 100;
                softness = 0;
                break;
            default:
                drawMode = true;
                pressDensity = false;
                pressSize = true;
                density = 100;
                softness = 0;
                break;
        }
        radius = 3;
        interval = 50;
        pathStyle = 0;
        pressMax = 100;
        pressMin = 0;
        smoothing = true;
    }

    /**
     * Falls back to reset when there is no context or drawmode was never saved, so a fresh
     * preference file gets the type's preset rather than the getter defaults below.
     */
    @Override
    void loadState(Context context) {
        SharedPreferences prefs;
        if (context != null) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        } else {
            prefs = null;
        }
        if (prefs == null || !prefs.contains("drawmode")) {
            reset();
            return;
        }
        drawMode = prefs.getBoolean("drawmode", true);
        pressDensity = prefs.getBoolean("pressdens", false);
        pressSize = prefs.getBoolean("presssize", true);
        smoothing = prefs.getBoolean("smoothing", true);
        radius = prefs.getInt("radius", 3);
        interval = prefs.getInt("interval", 50);
        pressMax = prefs.getInt("pressmax", 100);
        pressMin = prefs.getInt("pressmin", 0);
        density = prefs.getInt("density", 100);
        softness = prefs.getInt("softness", 0);
        pathStyle = prefs.getInt("pathstyle", 0);
    }

    /**
     * Writes all eleven settings synchronously with commit; with a null context nothing is stored.
     */
    @Override
    void saveState(Context context) {
        SharedPreferences prefs;
        if (context != null) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        } else {
            prefs = null;
        }
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("drawmode", drawMode);
            editor.putBoolean("pressdens", pressDensity);
            editor.putBoolean("presssize", pressSize);
            editor.putBoolean("smoothing", smoothing);
            editor.putInt("radius", radius);
            editor.putInt("interval", interval);
            editor.putInt("pressmax", pressMax);
            editor.putInt("pressmin", pressMin);
            editor.putInt("density", density);
            editor.putInt("softness", softness);
            editor.putInt("pathstyle", pathStyle);
            editor.commit();
        }
    }

    /**
     * Inflates the spot panel into parent, seeds each control from the fields, then attaches
     * listeners, and returns a fixed number to the caller.
     */
    @Override
    int inflateOptions(Context context, LinearLayout parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dialog_tool_spot, parent, true);

        CustomSeekbar radiusBar = (CustomSeekbar) view.findViewById(R.id.tool_arg_radius);
        CustomSeekbar intervalBar = (CustomSeekbar) view.findViewById(R.id.tool_arg_interval);
        CustomSeekbar densityBar = (CustomSeekbar) view.findViewById(R.id.tool_arg_density);
        CustomSeekbar minBar = (CustomSeekbar) view.findViewById(R.id.tool_arg_press_min);
        CustomSeekbar maxBar = (CustomSeekbar) view.findViewById(R.id.tool_arg_press_max);
        CustomSeekbar softnessBar = (CustomSeekbar) view.findViewById(R.id.tool_arg_hardness);
        // Values are set before the listeners are attached, so these initial calls cannot reach
        // onValueChanged or onCheckedChanged and roll back an open stroke.
        radiusBar.setProgress(radius);
        intervalBar.setProgress(interval);
        minBar.setProgress(pressMin);
        maxBar.setProgress(pressMax);
        densityBar.setProgress(density);
        softnessBar.setProgress(softness);
        radiusBar.setListener(this);
        intervalBar.setListener(this);
        minBar.setListener(this);
        maxBar.setListener(this);
        densityBar.setListener(this);
        softnessBar.setListener(this);

        CheckBox pressdensBox = (CheckBox) view.findViewById(R.id.tool_arg_press_dens);
        pressdensBox.setChecked(pressDensity);
        pressdensBox.setOnCheckedChangeListener(this);
        CheckBox presssizeBox = (CheckBox) view.findViewById(R.id.tool_arg_press_size);
        presssizeBox.setChecked(pressSize);
        presssizeBox.setOnCheckedChangeListener(this);
        CheckBox modeBox = (CheckBox) view.findViewById(R.id.tool_arg_mode);
        // Checked means erase: the box is set to !drawMode, and onCheckedChanged stores
        // !isChecked.
        modeBox.setChecked(!drawMode);
        modeBox.setOnCheckedChangeListener(this);
        CheckBox smoothingBox = (CheckBox) view.findViewById(R.id.tool_arg_smoothing);
        smoothingBox.setChecked(smoothing);
        smoothingBox.setOnCheckedChangeListener(this);

        Spinner spinner = (Spinner) view.findViewById(R.id.spinner1);
        // A stored style above 3 is shown as 0 so the selection stays within the four entries.
        spinner.setSelection(pathStyle > 3 ? 0 : pathStyle);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // Changing the style mid-touch passes the open stroke to sketch.rollback() and
                // marks it finished. The remaining MOVE/UP events of that touch are then ignored
                // until the next ACTION_DOWN.
                if (!finished) {
                    sketch.rollback();
                    finished = true;
                    sketch.getActivity().redrawScreen();
                }
                pathStyle = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });

        // On detach every listener, including this one, is removed, so the discarded controls no
        // longer hold this tool as a listener.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View view) {
                view.removeOnAttachStateChangeListener(this);
                radiusBar.setListener(null);
                intervalBar.setListener(null);
                minBar.setListener(null);
                maxBar.setListener(null);
                densityBar.setListener(null);
                softnessBar.setListener(null);
                pressdensBox.setOnCheckedChangeListener(null);
                presssizeBox.setOnCheckedChangeListener(null);
                modeBox.setOnCheckedChangeListener(null);
                smoothingBox.setOnCheckedChangeListener(null);
                spinner.setOnItemSelectedListener(null);
            }

            @Override
            public void onViewAttachedToWindow(View view) {
            }
        });
        return 464;
    }

    /**
     * For styles 1 to 3, refills path with the shape between the down point and the current touch,
     * and returns true while the touch is open. Style 0 and other values leave path untouched and
     * return false.
     */
    @Override
    boolean buildSelection(Path path) {
        switch (pathStyle) {
            case 1:
                path.reset();
                path.moveTo(downX, downY);
                path.lineTo(curX, curY);
                return !finished;
            case 2: {
                path.reset();
                // sort swaps the corners so dragging up or left still gives an ordered rectangle:
                // down (50,80) with current (10,20) becomes 10,20 to 50,80.
                RectF rect = new RectF(curX, curY, downX, downY);
                rect.sort();
                path.addRect(rect, Path.Direction.CW);
                return !finished;
            }
            case 3: {
                path.reset();
                RectF rect = new RectF(curX, curY, downX, downY);
                rect.sort();
                path.addOval(rect, Path.Direction.CW);
                return !finished;
            }
        }
        return false;
    }

    /**
     * Works on one event of the active layer's pixels. bounds is an in-out array of left, top,
     * right and bottom for this event. Every path returns true.
     */
    @Override
    public boolean onTouch(MotionEvent event, byte[] activePixels, int width, int height, int[] bounds) {

        float x = event.getX();
        float y = event.getY();
        curX = x;
        curY = y;

        // Only DOWN reopens a stroke. After an UP or a rollback from the options, finished stays
        // true, so the remaining events of that touch return at once.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            finished = false;
        } else {
            if (finished) {
                return true;
            }
        }

        switch (pathStyle) {
            case 1:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = x;
                    downY = y;
                    return true;
                }
                // Seeds bounds with the touch point, which is what it holds for events that
                // draw nothing. After Native.SpotPath runs it is read back as the painted bounds.
                bounds[0] = (int) x;
                bounds[1] = (int) y;
                bounds[2] = (int) x;
                bounds[3] = (int) y;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The layer is opened only now, just before painting; the stroke box is then
                    // replaced by the bounds of this single SpotPath call.
                    sketch.startLayer();
                    path.reset();
                    path.moveTo(downX, downY);
                    path.lineTo(curX, curY);
                    pathMeasure.setPath(path, false);
                    // The line's pressure runs from pressMin to pressMax scaled to 0..1, so 20 and
                    // 80 pass 0.2 and 0.8, with a starting carry of 0. The size and density flags
                    // are passed inverted.
                    Native.SpotPath(activePixels, width, height, pathMeasure, 0, pressMin * 0.01f, pressMax * 0.01f, radius, interval * 0.01, drawMode, density, !pressSize, !pressDensity, softness, bounds);
                    minX = bounds[0];
                    minY = bounds[1];
                    maxX = bounds[2];
                    maxY = bounds[3];
                } else {
                    return true;
                }
                break;
            case 2:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = x;
                    downY = y;
                    return true;
                }
                bounds[0] = (int) x;
                bounds[1] = (int) y;
                bounds[2] = (int) x;
                bounds[3] = (int) y;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    RectF rect = new RectF(curX, curY, downX, downY);
                    rect.sort();
                    path.reset();
                    path.addRect(rect, Path.Direction.CW);
                    pathMeasure.setPath(path, false);

                    sketch.startLayer();
                    // Rectangles and ovals use pressure 1 at both ends, ignoring the pressure
                    // range.
                    Native.SpotPath(activePixels, width, height, pathMeasure, 0, 1, 1, radius, interval * 0.01, drawMode, density, !pressSize, !pressDensity, softness, bounds);
                    minX = bounds[0];
                    minY = bounds[1];
                    maxX = bounds[2];
                    maxY = bounds[3];
                } else {
                    return true;
                }
                break;
            case 3:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = x;
                    downY = y;
                    return true;
                }
                bounds[0] = (int) x;
                bounds[1] = (int) y;
                bounds[2] = (int) x;
                bounds[3] = (int) y;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    RectF rect = new RectF(curX, curY, downX, downY);
                    rect.sort();
                    path.reset();
                    path.addOval(rect, Path.Direction.CW);
                    pathMeasure.setPath(path, false);

                    sketch.startLayer();
                    Native.SpotPath(activePixels, width, height, pathMeasure, 0, 1, 1, radius, interval * 0.01, drawMode, density, !pressSize, !pressDensity, softness, bounds);
                    minX = bounds[0];
                    minY = bounds[1];
                    maxX = bounds[2];
                    maxY = bounds[3];
                } else {
                    return true;
                }
                break;
            default:
                // After FileUtils.clamp, the reading is rescaled into the window: with pressMin 20
                // and pressMax 80, 0.5 gives (0.5 - 0.2) / 0.6 = 0.5. An empty or inverted window,
                // as when pressMin >= pressMax, uses pressure 1.
                pressureMax = pressMax * 0.01f;
                pressureMin = pressMin * 0.01f;
                if (pressureMax - pressureMin > 0) {
                    pressure = FileUtils.clamp(event.getPressure(), pressureMin, pressureMax);
                    pressure = (pressure - pressureMin) / (pressureMax - pressureMin);
                } else {
                    pressure = 1;
                }


                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // DOWN paints nothing. It opens the layer, starts the path at the touch,
                        // and seeds the stroke box and prevPressure so the first MOVE segment
                        // starts from this point and pressure.
                        sketch.startLayer();
                        path.reset();
                        path.moveTo(x, y);
                        pressureCarry = 0.0f;
                        maxX = minX = (int) x;
                        maxY = minY = (int) y;
                        downX = x;
                        downY = y;
                        prevPressure = pressure;
                        return true;
                    case MotionEvent.ACTION_UP:
                        // UP adds no segment; the region gathered over all MOVE events is
                        // committed once.
                        pressureCarry = 0.0f;
                        finished = true;
                        sketch.commitRegion(minX, minY, maxX, maxY);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Smoothing adds a quadratic curve with the previous point as control,
                        // ending midway to the current point: previous (0,0) and current (10,20)
                        // end at (5,10). Without smoothing, each batched historical point is
                        // joined by straight lines.
                        if (smoothing) {
                            path.quadTo(downX, downY, (x + downX) * 0.5f, (y + downY) * 0.5f);
                        } else {
                            final int N = event.getHistorySize();
                            for (int i = 0; i < N; i++) {
                                path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                            }
                            path.lineTo(x, y);
                        }
                        // The path spans the whole stroke and is measured again on every MOVE,
                        // with the carry handed back into each call.
                        pathMeasure.setPath(path, false);
                        pressureCarry = Native.SpotPath(activePixels, width, height, pathMeasure, pressureCarry, prevPressure, pressure, radius, interval * 0.01, drawMode, density, !pressSize, !pressDensity, softness, bounds);
                        // SpotPath writes bounds for this call, and they are merged into the
                        // stroke box committed at UP.
                        minX = Math.min(minX, bounds[0]);
                        minY = Math.min(minY, bounds[1]);
                        maxX = Math.max(maxX, bounds[2]);
                        maxY = Math.max(maxY, bounds[3]);
                        downX = x;
                        downY = y;
                        prevPressure = pressure;
                        return true;
                    default:
                        return true;
                }
        }
        // Reached only by styles 1 to 3 after painting on UP, so the touch ends and only the
        // shape's region is committed.
        finished = true;
        sketch.commitRegion(minX, minY, maxX, maxY);
        return true;
    }

    /**
     * Mode is stored inverted because a checked box means erase; the other boxes store isChecked
     * as is.
     */
    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        // As in onValueChanged, an open stroke is rolled back and finished before the change.
        if (!finished) {
            sketch.rollback();
            finished = true;
            sketch.getActivity().redrawScreen();
        }
        switch (checkBox.getId()) {
            case R.id.tool_arg_mode:
                drawMode = !isChecked;
                break;
            case R.id.tool_arg_press_dens:
                pressDensity = isChecked;
                break;
            case R.id.tool_arg_press_size:
                pressSize = isChecked;
                break;
            case R.id.tool_arg_smoothing:
                smoothing = isChecked;
                break;
        }
    }

    /**
     * Stores the value unchanged in the field matching the seek bar. pressMin may be set above
     * pressMax, and style 0 then paints at pressure 1.
     */
    @Override
    public void onValueChanged(CustomSeekbar customSeekbar, int value) {
        if (!finished) {
            sketch.rollback();
            finished = true;
            sketch.getActivity().redrawScreen();
        }
        switch (customSeekbar.getId()) {
            case R.id.tool_arg_radius:
                radius = value;
                break;
            case R.id.tool_arg_interval:
                interval = value;
                break;
            case R.id.tool_arg_density:
                density = value;
                break;
            case R.id.tool_arg_press_min:
                pressMin = value;
                break;
            case R.id.tool_arg_press_max:
                pressMax = value;
                break;
            case R.id.tool_arg_hardness:
                softness = value;
                break;
        }
    }
}
