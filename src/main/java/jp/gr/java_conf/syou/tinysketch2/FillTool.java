/*
 * Fills or clears a region of the layer buffer in one gesture, shaped either as a drag rectangle
 * or as a freehand lasso. When regionStyle is 2, down/move/up points build a closed Path; the Path
 * becomes a Region clipped to the canvas, and each rectangle of that Region is filled. Any other
 * regionStyle fills the rectangle between the down and up points, and regionStyle itself is passed
 * to Native.drawFillRect. While a gesture is unfinished, buildSelection hands out its outline, and
 * changing the style spinner rolls the sketch back. drawMode and regionStyle persist in
 * SharedPreferences under prefsName.
 */
package jp.gr.java_conf.syou.tinysketch2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import util.Native;

public class FillTool extends Tool {
    /**
     * Bounds of the last fill, sorted so that left ≤ right and top ≤ bottom. Both branches of
     * onTouch set them before the shared commitRegion call.
     */
    private int fillLeft, fillTop, fillRight, fillBottom;
    /**
     * Drag endpoints in view coordinates, truncated to int. The start is taken on down, and the
     * end is updated on each later event of the gesture.
     */
    private int startX, startY, endX, endY;
    private boolean drawMode = true;

    /**
     * 2 selects the lasso; every other value uses the rectangle path and is also passed to the
     * native fill as its style.
     */
    private int regionStyle = 0;
    /**
     * The lasso outline, reset on each down. The WINDING fill type set in the constructor treats
     * any area with nonzero winding as inside, so a loop that crosses itself fills both lobes.
     */
    Path path = new Path();

    public FillTool(Sketch sketch, String prefsName, int type) {
        super(sketch, prefsName);
        path.setFillType(Path.FillType.WINDING);
    }

    @Override
    int inflateOptions(Context context, LinearLayout container) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View optionsView = layoutInflater.inflate(R.layout.dialog_tool_fill, container, true);

        // マスクモード
        final CheckBox modeSwitch = (CheckBox) optionsView.findViewById(R.id.tool_arg_mode);
        // The checkbox means erase, so its state is the negation of drawMode.
        modeSwitch.setChecked(!drawMode);
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                drawMode = !isChecked;
            }
        });

        // 範囲指定
        final Spinner typeSpinner = (Spinner) optionsView.findViewById(R.id.tool_arg_style);
        // Stored values above 2 have no spinner item, so the first item is shown instead.
        typeSpinner.setSelection(regionStyle > 2 ? 0 : regionStyle);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // An unfinished gesture is rolled back and marked finished before the style
                // changes, and the screen is redrawn, so no half-built selection carries over to
                // the new style.
                if (!finished) {
                    sketch.rollback();
                    finished = true;
                    sketch.getActivity().redrawScreen();
                }
                regionStyle = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        optionsView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // NOP
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Detaches the checkbox and spinner listeners once the panel leaves the window.
                v.removeOnAttachStateChangeListener(this);
                modeSwitch.setOnCheckedChangeListener(null);
                typeSpinner.setOnItemSelectedListener(null);
            }
        });
        return 64;
    }

    @Override
    void reset() {
        drawMode = true;
        regionStyle = 0;
    }

    @Override
    void saveState(Context context) {
        SharedPreferences prefs = null;
        if (null != context) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("drawmode", drawMode);
            editor.putInt("regionstyle", regionStyle);
            editor.commit();
        }
    }

    @Override
    boolean buildSelection(Path path) {
        // The path is always cleared first. When finished, the result is false with an empty path;
        // otherwise it is a closed copy of the lasso, or the rectangle from start to end.
        path.reset();
        if (!finished) {
            if (2 == regionStyle) {
                path.set(this.path);
                path.close();
            } else {
                path.addRect(new RectF(startX, startY, endX, endY), Path.Direction.CW);
            }
        }
        return !finished;
    }

    @Override
    public boolean onTouch(MotionEvent event, byte[] buffer,
                           int width, int height, int[] bounds) {
        // In lasso mode, bounds stay zero on every event except a lift that completes a gesture.
        if (2 == regionStyle) {
            bounds[0] = 0;
            bounds[1] = 0;
            bounds[2] = 0;
            bounds[3] = 0;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    finished = false;
                    path.reset();
                    path.moveTo(event.getX(), event.getY());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A move that follows a completed gesture, with no new down, is ignored so the
                    // path is not extended.
                    if (finished) {
                        return true;
                    }
                    path.lineTo(event.getX(), event.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                    if (finished) {
                        return true;
                    }
                    // The layer is started before the buffer is written, and the path is closed so
                    // that its last point joins its first.
                    sketch.startLayer();
                    path.close();
                    Region rgn = new Region();
                    // Clipping to the canvas keeps every rectangle inside 0..width and 0..height.
                    // For example, a loop spanning x = -10..50 yields a region covering x = 0..50.
                    rgn.setPath(path, new Region(0, 0, width, height));
                    RegionIterator ri = new RegionIterator(rgn);
                    Rect rect = new Rect();
                    // The iterator yields the rectangles that make up the region, and each is
                    // filled with style 0, so the lasso ignores the spinner style for the fill
                    // itself.
                    while (ri.next(rect)) {
                        rect.sort();
                        Native.drawFillRect(buffer, width, height,
                                rect.left, rect.top, rect.right, rect.bottom, drawMode, 0);
                    }
                    // The bounds of the whole region become the commit area; the break leads to
                    // the shared commit below.
                    rect = rgn.getBounds();
                    rect.sort();
                    fillLeft = rect.left;
                    fillTop = rect.top;
                    fillRight = rect.right;
                    fillBottom = rect.bottom;
                    bounds[0] = fillLeft;
                    bounds[1] = fillTop;
                    bounds[2] = fillRight;
                    bounds[3] = fillBottom;
                    break;
                default:
                    return true;
            }
        } else {
            // Rectangle mode. The start is taken on down, and a finished gesture ignores the rest
            // of its events.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                finished = false;
                startX = (int) event.getX();
                startY = (int) event.getY();
            }
            if (finished) {
                return true;
            }
            endX = (int) event.getX();
            endY = (int) event.getY();

            // Bounds are cleared on each live event and are only filled in on the lift that
            // commits.
            bounds[0] = 0;
            bounds[1] = 0;
            bounds[2] = 0;
            bounds[3] = 0;

            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }

            sketch.startLayer();

            // Normalizes the corners. For example, a start of (80,30) and an end of (20,60) give
            // left 20, top 30, right 80, bottom 60.
            fillLeft = Math.min(endX, startX);
            fillTop = Math.min(endY, startY);
            fillRight = Math.max(endX, startX);
            fillBottom = Math.max(endY, startY);

            bounds[0] = fillLeft;
            bounds[1] = fillTop;
            bounds[2] = fillRight;
            bounds[3] = fillBottom;

            Native.drawFillRect(buffer, width, height,
                    fillLeft, fillTop, fillRight, fillBottom, drawMode, regionStyle);
        }
        // Reached only by a lift that completes an unfinished gesture. Setting finished after the
        // commit makes later events ignored until the next down.
        sketch.commitRegion(fillLeft, fillTop, fillRight, fillBottom);
        finished = true;
        return true;
    }

    @Override
    void loadState(Context context) {
        SharedPreferences prefs = null;
        if (null != context) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        // Without a context or a saved "drawmode" key, both settings fall back to reset().
        if (null == prefs || !prefs.contains("drawmode")) {
            reset();
        } else {
            drawMode = prefs.getBoolean("drawmode", true);
            regionStyle = prefs.getInt("regionstyle", 0);
        }

    }
}
