/*
 * Draws lines through Native.Line on the active layer, either following the finger or as a line,
 * rectangle or oval between the down and release points. In freehand style 0, DOWN opens a layer
 * and each later event joins the previous point to the current one, growing a stroke box that is
 * committed on UP. Shape styles only record the down point and draw on UP. The finished flag makes
 * the remaining events of a touch return early once the stroke has ended or been rolled back by a
 * mode or style change. drawMode and pathStyle persist in SharedPreferences.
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
 * Only drawMode and the path style are configurable, and the tool listens to its own mode check
 * box.
 */
public class StrokeTool extends Tool implements CompoundButton.OnCheckedChangeListener {
    private boolean drawMode = true;
    private int pathStyle = 0;

    private int minX, maxX, minY, maxY; // タッチ時に更新領域を画像側に伝える
    /**
     * Integer pixel points. cur is the latest event and prev the previous distinct point; for
     * shapes prev holds the down point. last is the start of the last segment actually drawn, used
     * by the corner test.
     */
    private int lastX, lastY, prevX, prevY, curX, curY;

    public StrokeTool(Sketch sketch, String prefsName, int type) {
        super(sketch, prefsName);
    }

    @Override
    void reset() {
        drawMode = true;
        pathStyle = 0;
    }

    /**
     * Falls back to reset when there is no context or drawmode was never written.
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
        pathStyle = prefs.getInt("pathstyle", 0);
    }

    /**
     * Writes both settings synchronously with commit; nothing is stored without a context.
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
            editor.putInt("pathstyle", pathStyle);
            editor.commit();
        }
    }

    /**
     * Seeds the mode box and style spinner before attaching their listeners, clears both listeners
     * when the panel leaves the window, and returns a fixed number to the caller.
     */
    @Override
    int inflateOptions(Context context, LinearLayout parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dialog_tool_stroke, parent, true);

        CheckBox modeBox = (CheckBox) view.findViewById(R.id.tool_arg_mode);
        // Checked means erase, matched by drawMode = !isChecked in onCheckedChanged.
        modeBox.setChecked(!drawMode);
        modeBox.setOnCheckedChangeListener(this);

        Spinner spinner = (Spinner) view.findViewById(R.id.spinner1);
        // A stored style above 3 is shown as 0.
        spinner.setSelection(pathStyle > 3 ? 0 : pathStyle);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // Changing the style during a touch rolls the open stroke back via
                // sketch.rollback() and drops the rest of that touch.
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
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View view) {
                view.removeOnAttachStateChangeListener(this);
                modeBox.setOnCheckedChangeListener(null);
                spinner.setOnItemSelectedListener(null);
            }

            @Override
            public void onViewAttachedToWindow(View view) {
            }
        });

        return 64;
    }

    /**
     * Shapes keep their down point in prevX and prevY, so the preview spans it to the current
     * point. Style 0 returns false and leaves path as it was.
     */
    @Override
    boolean buildSelection(Path path) {
        switch (pathStyle) {
            case 1:
                path.reset();
                path.moveTo(prevX, prevY);
                path.lineTo(curX, curY);
                return !finished;
            case 2: {
                path.reset();
                RectF rect = new RectF(curX, curY, prevX, prevY);
                rect.sort();
                path.addRect(rect, Path.Direction.CW);
                return !finished;
            }
            case 3: {
                path.reset();
                RectF rect = new RectF(curX, curY, prevX, prevY);
                rect.sort();
                path.addOval(rect, Path.Direction.CW);
                return !finished;
            }
        }
        return false;
    }

    /**
     * Truncates the touch to whole pixels. The default branch serves style 0 and any unknown style
     * and draws on every event; shapes draw once on UP. Every path returns true.
     */
    @Override
    public boolean onTouch(MotionEvent event, byte[] activePixels, int width, int height, int[] bounds) {

        int x = (int) event.getX();
        int y = (int) event.getY();
        curX = x;
        curY = y;
        switch (pathStyle) {
            default:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // DOWN opens the layer at once and collapses every tracking point and bounds
                    // onto the touch, so the first segment starts here.
                    finished = false;
                    sketch.startLayer();
                    maxX = minX = x;
                    maxY = minY = y;
                    lastX = prevX = curX = x;
                    lastY = prevY = curY = y;
                    bounds[0] = x;
                    bounds[1] = y;
                    bounds[2] = x;
                    bounds[3] = y;
                    return true;
                }
                if (finished) {
                    return true;
                }
                bounds[0] = x;
                bounds[1] = y;
                bounds[2] = x;
                bounds[3] = y;
                // A repeated point draws nothing and leaves prev and last unchanged.
                if (curX == prevX && curY == prevY) {
                    // thrown away
                } else {
                    // skip a diagonal step that would only fill a corner of the previous segment
                    boolean cornerStep = (Math.abs(curX - lastX) == 1 && Math.abs(curY - lastY) == 1) && (
                            curX == prevX || curY == prevY
                    );
                    // Take last (10,10), prev (11,10) and cur (11,11): cur is one diagonal step
                    // from last and shares x with prev, so no line is drawn, although prev still
                    // moves to cur.
                    if (!cornerStep) {
                        Native.Line(activePixels, width, height, prevX, prevY, curX, curY, drawMode);
                        // Bounds are padded one pixel before and two after the segment ends; a
                        // segment from x 10 to 20 gives 9..22. The stroke box only grows, while
                        // bounds covers this event alone.
                        minX = Math.min(minX, Math.min(curX, prevX) - 1);
                        minY = Math.min(minY, Math.min(curY, prevY) - 1);
                        maxX = Math.max(maxX, Math.max(curX, prevX) + 2);
                        maxY = Math.max(maxY, Math.max(curY, prevY) + 2);

                        bounds[0] = Math.min(bounds[0], Math.min(curX, prevX) - 1);
                        bounds[1] = Math.min(bounds[1], Math.min(curY, prevY) - 1);
                        bounds[2] = Math.max(bounds[2], Math.max(curX, prevX) + 2);
                        bounds[3] = Math.max(bounds[3], Math.max(curY, prevY) + 2);

                        // last advances only when a segment is drawn, so the corner test always
                        // looks back to the start of the last drawn segment.
                        lastX = prevX;
                        lastY = prevY;
                    }
                    prevX = curX;
                    prevY = curY;
                }
                // UP, after its own final segment, breaks to the commit below; MOVE returns here.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    break;
                }
                return true;
            case 1:
                // Shapes only remember the down point, and their layer is opened on UP.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    finished = false;
                    prevX = x;
                    prevY = y;
                    return true;
                }
                if (finished) {
                    return true;
                }
                bounds[0] = x;
                bounds[1] = y;
                bounds[2] = x;
                bounds[3] = y;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    sketch.startLayer();
                    Native.Line(activePixels, width, height, curX, curY, prevX, prevY, drawMode);
                    // The stroke box is replaced by this line's padded box: (10,5) to (30,40)
                    // gives 9,4 to 32,42.
                    minX = Math.min(prevX, curX) - 1;
                    minY = Math.min(prevY, curY) - 1;
                    maxX = Math.max(prevX, curX) + 2;
                    maxY = Math.max(prevY, curY) + 2;

                    bounds[0] = Math.min(curX, prevX) - 1;
                    bounds[1] = Math.min(curY, prevY) - 1;
                    bounds[2] = Math.max(curX, prevX) + 2;
                    bounds[3] = Math.max(curY, prevY) + 2;
                } else {
                    return true;
                }
                break;
            case 2:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    finished = false;
                    prevX = x;
                    prevY = y;
                    return true;
                }
                if (finished) {
                    return true;
                }
                bounds[0] = x;
                bounds[1] = y;
                bounds[2] = x;
                bounds[3] = y;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    sketch.startLayer();
                    // Five points with the first repeated close the outline as one polyline:
                    // (prev), (curX,prevY), (cur), (prevX,curY), back to prev.
                    int[] rx = new int[]{prevX, curX, curX, prevX, prevX};
                    int[] ry = new int[]{prevY, prevY, curY, curY, prevY};
                    Native.Line(activePixels, width, height, rx, ry, drawMode);
                    minX = Math.min(prevX, curX) - 1;
                    minY = Math.min(prevY, curY) - 1;
                    maxX = Math.max(prevX, curX) + 2;
                    maxY = Math.max(prevY, curY) + 2;

                    bounds[0] = Math.min(curX, prevX) - 1;
                    bounds[1] = Math.min(curY, prevY) - 1;
                    bounds[2] = Math.max(curX, prevX) + 2;
                    bounds[3] = Math.max(curY, prevY) + 2;
                } else {
                    return true;
                }
                break;
            case 3:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    finished = false;
                    prevX = x;
                    prevY = y;
                    return true;
                }
                if (finished) {
                    return true;
                }
                bounds[0] = x;
                bounds[1] = y;
                bounds[2] = x;
                bounds[3] = y;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    RectF rect = new RectF(curX, curY, prevX, prevY);
                    rect.sort();
                    Path path = new Path();
                    path.addOval(rect, Path.Direction.CW);
                    PathMeasure pathMeasure = new PathMeasure(path, true);
                    float measure = pathMeasure.getLength();
                    float[] coord = new float[2];
                    {
                        // One segment per unit of perimeter, rounded up and capped at 100: a
                        // perimeter of 62.8 gives 63, and any longer than 100 gives 100.
                        int segments = (int) Math.ceil(measure);
                        segments = Math.min(segments, 100);  // limit
                        if (segments > 0) {
                            int[] ys = new int[segments + 1];
                            int[] xs = new int[segments + 1];
                            float segmentLength = measure / segments;
                            // Samples at equal steps from 0 up to, but not including, the full
                            // length; the end point is read separately at measure.
                            for (int i = 0; i < segments; i++) {
                                if (pathMeasure.getPosTan(segmentLength * i, coord, null)) {
                                    xs[i] = (int) coord[0];
                                    ys[i] = (int) coord[1];
                                }
                            }
                            pathMeasure.getPosTan(measure, coord, null);
                            xs[segments] = (int) coord[0];
                            ys[segments] = (int) coord[1];

                            sketch.startLayer();
                            Native.Line(activePixels, width, height, xs, ys, drawMode);
                            // The oval's box comes from its bounding corners, padded as for lines.
                            minX = Math.min(prevX, curX) - 1;
                            minY = Math.min(prevY, curY) - 1;
                            maxX = Math.max(prevX, curX) + 2;
                            maxY = Math.max(prevY, curY) + 2;

                            bounds[0] = Math.min(curX, prevX) - 1;
                            bounds[1] = Math.min(curY, prevY) - 1;
                            bounds[2] = Math.max(curX, prevX) + 2;
                            bounds[3] = Math.max(curY, prevY) + 2;
                            // Leaves the switch for the shared commit; an oval commits only when
                            // it had a positive perimeter.
                            break;
                        }
                    }
                    // A release on the down point draws nothing, but still ends the stroke.
                    finished = true;
                }
                return true;
        }
        // Reached by style 0 on UP and by shapes that drew on UP.
        finished = true;
        sketch.commitRegion(minX, minY, maxX, maxY);
        return true;
    }

    /**
     * Only the mode box is handled, and a checked box means erase.
     */
    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        // As for a style change, an open stroke is rolled back and finished before the change.
        if (!finished) {
            sketch.rollback();
            finished = true;
            sketch.getActivity().redrawScreen();
        }
        switch (checkBox.getId()) {
            case R.id.tool_arg_mode:
                drawMode = !isChecked;
                break;
        }
    }
}
