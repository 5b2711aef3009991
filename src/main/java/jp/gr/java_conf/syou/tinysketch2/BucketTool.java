/*
 * Flood-fills from the point where a touch is lifted and merges the result into a newly started
 * layer. The fill runs in a FloodFillTask on one of two sources: the flattened image, or a clone
 * of the buffer passed to onTouch. When the task finishes, onFillComplete either ORs the filled
 * bytes in or clears them, then commits the reported bounds and redraws. The options panel edits
 * the two flags, saveState and loadState keep them in SharedPreferences under prefsName, and the
 * inherited finished flag is cleared on each touch-down and checked on lift.
 */
package jp.gr.java_conf.syou.tinysketch2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.fill.FillListener;
import app.fill.FloodFillTask;
import util.Native;

public class BucketTool extends Tool {
    /**
     * When true, the fill is ORed into the layer; when false, the filled bytes are cleared from
     * it. The checkbox shows the inverse, so checked means clear.
     */
    private boolean drawMode = true;
    /**
     * When true, the fill reads sketch.flatten(); when false, it reads a clone of the onTouch
     * buffer.
     */
    private boolean bucketMode = true;

    public BucketTool(Sketch sketch, String prefsName, int type) {
        super(sketch, prefsName);
    }

    @Override
    int inflateOptions(Context context, LinearLayout container) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View optionsView = layoutInflater.inflate(R.layout.dialog_tool_bucket, container, true);

        final CheckBox modeSwitch = (CheckBox) optionsView.findViewById(R.id.tool_arg_mode);
        modeSwitch.setChecked(!drawMode);
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                drawMode = !isChecked;
            }
        });

        final CheckBox viewSwitch = (CheckBox) optionsView.findViewById(R.id.tool_arg_view);
        viewSwitch.setChecked(bucketMode);
        viewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bucketMode = isChecked;
            }
        });

        // When the panel leaves the window, both checkbox listeners are detached so they stop
        // writing into this tool, and this listener removes itself.
        optionsView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // NOP
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                modeSwitch.setOnCheckedChangeListener(null);
                viewSwitch.setOnCheckedChangeListener(null);
            }
        });
        return 64;
    }

    @Override
    void reset() {
        drawMode = true;
        bucketMode = true;
    }

    @Override
    void saveState(Context context) {
        // A null context means nothing is saved and no error is raised; commit writes the edits
        // synchronously.
        SharedPreferences prefs = null;
        if (null != context) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("drawmode", drawMode);
            editor.putBoolean("bucketmode", bucketMode);
            editor.commit();
        }
    }

    @Override
    boolean buildSelection(Path path) {
        return false;
    }

    @Override
    public boolean onTouch(MotionEvent event, byte[] buffer,
                           int width, int height, int[] bounds) {
        // Only ACTION_UP starts a fill. A down clears finished, and every other action is consumed
        // without doing any work.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            finished = false;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        if (finished) {
            return true;
        }

        // 新規レイヤに対して処理
        byte[] data = bucketMode ? sketch.flatten() : buffer.clone();
        // The seed point is the lift position truncated to int. Cloning the buffer keeps the
        // asynchronous task off the array the caller passed in.
        FloodFillTask task = new FloodFillTask(sketch.getActivity(),
                data, width, height,
                (int) event.getX(), (int) event.getY(), 0, true);
        task.setListener(new FillListener() {
            @Override
            public void onFillComplete(byte[] buffer, int width, int height,
                                       int left, int top, int right, int bottom) {
                // Runs when the task completes: a layer is started, the array from getLayer(-1)
                // receives the filled bytes, and then the reported bounds are committed.
                sketch.startLayer();
                Sketch.Resouce res = sketch.getLayer(-1);
                byte[] dst = res.getData();
                // Erase works by inverting the fill in place and ANDing. For example, a dst byte
                // 0xFF with a fill byte 0x0F gives NOT 0x0F = 0xF0, and 0xFF AND 0xF0 = 0xF0, so
                // only the filled bits are cleared.
                if (drawMode) {
                    Native.orOpByteArray(dst, buffer);
                } else {
                    Native.notOpByteArray(buffer);
                    Native.andOpByteArray(dst, buffer);
                }
                sketch.commitRegion(left, top, right, bottom);

                MainActivity mainActivity = sketch.getActivity();
                // The activity can be null by the time the task completes, so the redraw is
                // skipped in that case.
                if (null != mainActivity) {
                    mainActivity.redrawScreen();
                }
            }

            @Override
            public void onFillCancelled() {
            }
        });
        task.execute();
        return true;
    }

    @Override
    void loadState(Context context) {
        SharedPreferences prefs = null;
        if (null != context) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        // The "drawmode" key marks that a saved state exists. With no context or no key, the
        // defaults come from reset().
        if (null == prefs || !prefs.contains("drawmode")) {
            reset();
        } else {
            drawMode = prefs.getBoolean("drawmode", true);
            bucketMode = prefs.getBoolean("bucketmode", true);
        }

    }
}
