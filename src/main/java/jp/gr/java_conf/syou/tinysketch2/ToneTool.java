/*
 * Lays screentone patterns over a region of the layer, or clears them from it. The patterns are
 * generated natively by drawTone or drawToneGrad from size, angle in radians, density and toneId.
 * regionStyle picks how the region is chosen: 1 flood-fills from the lift point through an
 * asynchronous ToneFillTask, 2 uses a lasso path, and any other value uses a drag rectangle. The
 * class itself listens to its checkboxes, spinners and seekbars and dispatches by view id into the
 * option fields. saveState and loadState keep all nine settings under prefsName. In lasso and
 * rectangle modes, finished is cleared on down and set after the commit, so each gesture writes at
 * most once.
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

import app.fill.FillListener;
import app.fill.ToneFillTask;
import util.Native;

public class ToneTool extends Tool implements
        AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener,
        CustomSeekbar.ProgressListener {
    /**
     * Sorted corners of the last rectangle-mode tone, passed both to the native call and to
     * commitRegion.
     */
    private int rectLeft, rectTop, rectRight, rectBottom;
    /**
     * Drag endpoints, truncated to int. The start is set on down and the end on each later event.
     */
    private int startX, startY, endX, endY;

    /**
     * In flood-fill and lasso modes, false inverts the tone and ANDs it in, which clears those
     * bits. In rectangle mode, the flag is passed straight to the native call.
     */
    private boolean drawMode = true;
    /**
     * Takes effect only when true and density differs from densityStop; otherwise a flat tone at
     * density is drawn.
     */
    private boolean gradient = false;
    /**
     * Chooses the flood-fill source: the flattened sketch when true, a clone of the buffer when
     * false.
     */
    private boolean bucketMode = true;
    /**
     * Index from the style spinner; stored values above 5 are shown as the first item.
     */
    private int toneId = 0;
    /**
     * Start density for a gradient, or the only density for a flat tone.
     */
    private int density = 50;
    /**
     * End density, used only when gradient is on.
     */
    private int densityStop = 0;
    /**
     * Angle from the seekbar, converted by FileUtils.toRadians before every native or task call.
     */
    private int angle = 0;
    private int size = 12;

    /**
     * 1 means flood fill, 2 means lasso, any other value means rectangle; stored values above 2
     * are shown as the first spinner item.
     */
    private int regionStyle = 0;
    /**
     * The lasso outline with WINDING fill, so self-crossing loops fill every enclosed lobe.
     */
    private Path path = new Path();

    public ToneTool(Sketch sketch, String prefsName, int type) {
        super(sketch, prefsName);
        path.setFillType(Path.FillType.WINDING);
    }

    @Override
    int inflateOptions(Context context, LinearLayout container) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View optionsView = layoutInflater.inflate(R.layout.dialog_tool_tone, container, true);

        // マスクモード
        final CheckBox modeSwitch = (CheckBox) optionsView.findViewById(R.id.tool_arg_mode);
        modeSwitch.setChecked(!drawMode);
        // This tool is the listener, so onCheckedChanged tells the three checkboxes apart by view
        // id.
        modeSwitch.setOnCheckedChangeListener(this);

        // グラデーション
        final CheckBox gradientSwitch = (CheckBox) optionsView.findViewById(R.id.tool_arg_gradient);
        gradientSwitch.setChecked(gradient);
        gradientSwitch.setOnCheckedChangeListener(this);

        // 表示モード
        final CheckBox viewSwitch = (CheckBox) optionsView.findViewById(R.id.tool_arg_view);
        viewSwitch.setChecked(bucketMode);
        viewSwitch.setOnCheckedChangeListener(this);

        // 濃度スライダ
        final CustomSeekbar densitySeekBar = (CustomSeekbar) optionsView.findViewById(R.id.tool_arg_density);
        densitySeekBar.setProgress(density);

        // 濃度スライダ
        final CustomSeekbar densityStopSeekBar = (CustomSeekbar) optionsView.findViewById(R.id.tool_arg_density_stop);
        densityStopSeekBar.setProgress(densityStop);

        // サイズスライダ
        final CustomSeekbar sizeSeekBar = (CustomSeekbar) optionsView.findViewById(R.id.tool_arg_size);
        sizeSeekBar.setProgress(size);

        // 角度スライダ
        final CustomSeekbar angleSeekBar = (CustomSeekbar) optionsView.findViewById(R.id.tool_arg_angle);
        angleSeekBar.setProgress(angle);

        // スライダーのイベント登録
        densitySeekBar.setListener(this);
        densityStopSeekBar.setListener(this);
        sizeSeekBar.setListener(this);
        angleSeekBar.setListener(this);

        // トーンタイプ
        final Spinner styleSpinner = (Spinner) optionsView.findViewById(R.id.tool_arg_style);
        styleSpinner.setSelection(toneId > 5 ? 0 : toneId);
        styleSpinner.setOnItemSelectedListener(this);

        // 範囲指定
        final Spinner typeSpinner = (Spinner) optionsView.findViewById(R.id.tool_arg_type);
        typeSpinner.setSelection(regionStyle > 2 ? 0 : regionStyle);
        typeSpinner.setOnItemSelectedListener(this);

        // Clears all nine listener registrations when the panel leaves the window, so detached
        // views stop writing into this tool.
        optionsView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // NOP
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                modeSwitch.setOnCheckedChangeListener(null);
                gradientSwitch.setOnCheckedChangeListener(null);
                viewSwitch.setOnCheckedChangeListener(null);
                styleSpinner.setOnItemSelectedListener(null);
                typeSpinner.setOnItemSelectedListener(null);
                densitySeekBar.setListener(null);
                densityStopSeekBar.setListener(null);
                angleSeekBar.setListener(null);
                sizeSeekBar.setListener(null);
            }
        });
        return 384;
    }

    @Override
    void reset() {
        drawMode = true;
        gradient = false;
        bucketMode = true;
        toneId = 0;
        density = 50;
        densityStop = 0;
        angle = 0;
        size = 12;
        regionStyle = 0;
    }

    @Override
    void saveState(Context context) {
        // Each of the nine settings gets its own key; a null context skips saving.
        SharedPreferences prefs = null;
        if (null != context) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("drawmode", drawMode);
            editor.putBoolean("gradient", gradient);
            editor.putBoolean("bucketmode", bucketMode);
            editor.putInt("toneId", toneId);
            editor.putInt("density", density);
            editor.putInt("density_stop", densityStop);
            editor.putInt("angle", angle);
            editor.putInt("size", size);
            editor.putInt("regionstyle", regionStyle);
            editor.commit();
        }
    }

    @Override
    public void onValueChanged(CustomSeekbar seekbar, int value) {
        // Each seekbar writes its own field; an unknown id changes nothing.
        switch (seekbar.getId()) {
            case R.id.tool_arg_size:
                size = value;
                break;
            case R.id.tool_arg_angle:
                angle = value;
                break;
            case R.id.tool_arg_density:
                density = value;
                break;
            case R.id.tool_arg_density_stop:
                densityStop = value;
                break;
            default:
                break;
        }
    }

    @Override
    boolean buildSelection(Path path) {
        // The lasso gives its closed outline; flood fill returns false at once with an empty path.
        // The rectangle is built from start and end even after the gesture ends, but the result is
        // false then.
        path.reset();
        if (1 == regionStyle || 2 == regionStyle) {
            if (2 == regionStyle) {
                path.set(this.path);
                path.close();
            }else{
                return false;
            }
            
        } else {
            path.addRect(new RectF(startX, startY, endX, endY), Path.Direction.CW);
        }
        return !finished;
    }

    @Override
    public boolean onTouch(MotionEvent event, final byte[] buffer,
                           int width, int height, int[] bounds) {
        // Bounds are cleared on every event. Only lasso and rectangle commits fill them in,
        // because the flood-fill commit happens later, inside the task callback.
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = 0;
        bounds[3] = 0;

        // Flood-fill mode works like the bucket: down clears finished, and only an unfinished lift
        // starts a task.
        if (1 == regionStyle) {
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
            // With gradient off, density is sent as both the start and stop density. For example,
            // density 50 and densityStop 0 send 50 and 50, which gives a flat tone.
            ToneFillTask task = new ToneFillTask(sketch.getActivity(),
                    data, width, height,
                    (int) event.getX(), (int) event.getY(), 0, size, FileUtils.toRadians(angle),
                    density, (gradient ? densityStop : density), toneId);
            task.setListener(new FillListener() {
                @Override
                public void onFillComplete(byte[] buffer, int width, int height,
                                           int left, int top, int right, int bottom) {
                    // On completion a layer is started and the returned tone bytes are merged into
                    // the array from getLayer(-1): ORed in for draw, or inverted and ANDed for
                    // erase. Then the reported bounds are committed and the screen is redrawn if
                    // the activity is still there.
                    sketch.startLayer();
                    Sketch.Resouce res = sketch.getLayer(-1);
                    byte[] dst = res.getData();
                    if (drawMode) {
                        Native.orOpByteArray(dst, buffer);
                    } else {
                        Native.notOpByteArray(buffer);
                        Native.andOpByteArray(dst, buffer);
                    }
                    sketch.commitRegion(left, top, right, bottom);

                    MainActivity mainActivity = sketch.getActivity();
                    if (null != mainActivity) {
                        mainActivity.redrawScreen();
                    }
                }

                @Override
                public void onFillCancelled() {
                }
            });
            task.execute();
        } else if (2 == regionStyle) {
            // Lasso mode records points from down through move, and an unfinished lift closes the
            // path and applies the tone.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    finished = false;
                    path.reset();
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (finished) {
                        break;
                    }
                    path.lineTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    if (finished) {
                        break;
                    }
                    path.close();
                    Region rgn = new Region();
                    // The region is clipped to the canvas, so its bounds, used as the tone
                    // rectangle, stay inside the image.
                    rgn.setPath(path, new Region(0, 0, width, height));
                    Rect rect = rgn.getBounds();
                    rect.sort();
                    int left = rect.left;
                    int right = rect.right;
                    int top = rect.top;
                    int bottom = rect.bottom;
                    // A region with zero width or height, such as from a tap or a straight stroke,
                    // ends the gesture without starting a layer or committing anything.
                    if (rect.left == rect.right || rect.top == rect.bottom) {
                        finished = true;
                        break;
                    }

                    sketch.startLayer();
                    bounds[0] = left;
                    bounds[1] = top;
                    bounds[2] = right;
                    bounds[3] = bottom;

                    // The tone is drawn with its draw flag set into a fresh zeroed array covering
                    // the bounding box, so the mask step below can trim it before it touches the
                    // buffer.
                    byte[] dst = new byte[buffer.length];
                    if (gradient && density != densityStop) {
                        Native.drawToneGrad(dst, width, height,
                                left, top, right, bottom,
                                size, FileUtils.toRadians(angle),
                                density, densityStop, toneId, true);
                    } else {
                        Native.drawTone(dst, width, height,
                                left, top, right, bottom,
                                size, FileUtils.toRadians(angle),
                                density, toneId, true);
                    }
                    // 囲んだ領域だけにトーンを残す
                    byte[] mask = new byte[buffer.length];
                    // The mask has a filled rectangle wherever the region has one; ANDing trims
                    // the bounding-box tone to the lasso shape.
                    RegionIterator ri = new RegionIterator(rgn);
                    while (ri.next(rect)) {
                        rect.sort();
                        Native.drawFillRect(mask, width, height,
                                rect.left, rect.top, rect.right, rect.bottom, true, 0);
                    }
                    Native.andOpByteArray(dst, mask);
                    // Draw ORs the trimmed tone into the buffer. Erase inverts it and ANDs, which
                    // clears only the tone bits inside the lasso.
                    if (drawMode) {
                        Native.orOpByteArray(buffer, dst);
                    } else {
                        Native.notOpByteArray(dst);
                        Native.andOpByteArray(buffer, dst);
                    }
                    sketch.commitRegion(left, top, right, bottom);
                    finished = true;
                    break;
            }
        } else {
            // Rectangle mode: the start is set on down, a finished gesture ignores its events, and
            // the end follows each later event.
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
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }

            sketch.startLayer();

            // Normalizes the corners. For example, a start of (90,10) and an end of (30,40) give
            // left 30, top 10, right 90, bottom 40.
            rectLeft = Math.min(endX, startX);
            rectTop = Math.min(endY, startY);
            rectRight = Math.max(endX, startX);
            rectBottom = Math.max(endY, startY);

            bounds[0] = rectLeft;
            bounds[1] = rectTop;
            bounds[2] = rectRight;
            bounds[3] = rectBottom;

            // The tone is drawn straight into the buffer with drawMode passed through; a gradient
            // is drawn only when the two densities differ.
            if (gradient && density != densityStop) {
                Native.drawToneGrad(buffer, width, height,
                        rectLeft, rectTop, rectRight, rectBottom,
                        size, FileUtils.toRadians(angle),
                        density, densityStop, toneId, drawMode);
            } else {
                Native.drawTone(buffer, width, height,
                        rectLeft, rectTop, rectRight, rectBottom,
                        size, FileUtils.toRadians(angle),
                        density, toneId, drawMode);
            }

            // Committing and then setting finished means later events of this gesture are ignored
            // until the next down.
            sketch.commitRegion(rectLeft, rectTop, rectRight, rectBottom);
            finished = true;
        }
        return true;
    }

    @Override
    void loadState(Context context) {
        SharedPreferences prefs = null;
        if (null != context) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        // Without a context or a saved "drawmode" key, every setting falls back to reset().
        if (null == prefs || !prefs.contains("drawmode")) {
            reset();
        } else {
            drawMode = prefs.getBoolean("drawmode", true);
            gradient = prefs.getBoolean("gradient", false);
            bucketMode = prefs.getBoolean("bucketmode", true);
            toneId = prefs.getInt("toneId", 0);
            density = prefs.getInt("density", 50);
            densityStop = prefs.getInt("density_stop", 0);
            angle = prefs.getInt("angle", 0);
            size = prefs.getInt("size", 12);
            regionStyle = prefs.getInt("regionstyle", 0);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The mode checkbox means erase, so drawMode stores its negation; the other two checkboxes
        // store their state directly.
        switch (buttonView.getId()) {
            case R.id.tool_arg_mode:
                drawMode = !isChecked;
                break;
            case R.id.tool_arg_gradient:
                gradient = isChecked;
                break;
            case R.id.tool_arg_view:
                bucketMode = isChecked;
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Any spinner change first rolls back an unfinished gesture and redraws, then the new
        // value goes to toneId or regionStyle depending on the spinner's id.
        if (!finished) {
            sketch.rollback();
            finished = true;
            sketch.getActivity().redrawScreen();
        }
        switch (parent.getId()) {
            case R.id.tool_arg_style:
                toneId = position;
                break;
            case R.id.tool_arg_type:
                regionStyle = position;
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
