/*
 * Copies an area of a one-bit-per-pixel layer, stored as rows of width/8 bytes, that the user
 * selects by dragging a rectangle or drawing a lasso. During the drag, buildSelection rebuilds the
 * outline from the stored corners or path. On ACTION_UP, onTouch clips the bounding box to the
 * layer, widens it to 8-pixel boundaries and copies those rows. For a lasso, it also ANDs the rows
 * with a mask drawn from the region. The result goes to the screen's setData. The shared
 * `finished` flag ends one selection until the next ACTION_DOWN, and regionStyle is kept in
 * SharedPreferences under "regionstyle".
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
import android.widget.LinearLayout;
import android.widget.Spinner;

import util.Native;

/**
 * スケッチからの選択領域のコピー
 */
public class CopyTool extends Tool {
    /**
     * Built from raw event coordinates, which are later used directly as pixel positions in the
     * layer.
     */
    private Path lassoPath;
    private int regionStyle; //0=矩形、1=投げ縄
    /**
     * startX/startY hold the rectangle's anchor, set on ACTION_DOWN. endX/endY follow the finger
     * until the selection is finished.
     */
    private int startX;
    private int startY;
    private int endX;
    private int endY;

    public CopyTool(Sketch sketch,String prefsName,int type) {
        super(sketch, prefsName);
        regionStyle = 0;
        lassoPath = new Path();
        // With WINDING, loops where the lasso crosses itself stay inside the region whenever the
        // winding number is nonzero.
        lassoPath.setFillType(Path.FillType.WINDING);
    }
    @Override
    boolean buildSelection(Path selPath) {
        //選択範囲表示用の領域を作成する（描画用）
        //返値：未確定true /   確定false
        selPath.reset();
        // Returns true while a selection is in progress. Once finished, selPath stays empty after
        // the reset.
        if(finished == false){
            if(1 == regionStyle){
                //投げ縄
                selPath.set(lassoPath);
                // Joins the last point to the first, so the outline shows as a closed shape before
                // the finger lifts.
                selPath.close();
            } else {
                //矩形

                selPath.addRect(new RectF(startX, startY, endX, endY), Path.Direction.CW);
            }
        }
        if(finished){
            return false;
        } else {
            return true;
        }

    }

    /**
     * オプション用のレイアウトを frame に追加する
     */
    @Override
    int inflateOptions(Context context, LinearLayout frame) {
        LayoutInflater inflater;
        View layout;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layout = inflater.inflate(R.layout.dialog_tool_copy, frame, true);

        final Spinner typeSpinner = (Spinner) layout.findViewById(R.id.tool_arg_type);
        // A stored style above 1 falls back to 0 (rectangle), so the spinner always gets a valid
        // entry.
        typeSpinner.setSelection(regionStyle>1?0:regionStyle);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Changing the style in the middle of a selection discards it: the sketch is
                // rolled back, the selection is marked finished, and the view is redrawn.
                if (!finished) {//確定前
                    sketch.rollback();
                    finished = true;
                    sketch.getActivity().refresh();

                }
                // Position 0 is rectangle and 1 is lasso, the same values regionStyle uses in
                // onTouch.
                regionStyle = position; //矩形か投げ縄か
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                //nop
            }
        });
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                //nop
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Both listeners are removed when the options view leaves the window, so the
                // spinner stops calling back into this tool.
                view.removeOnAttachStateChangeListener(this);
                typeSpinner.setOnItemSelectedListener(null);
            }

        });

        return 32;
    }

    @Override
    void reset() {

        // Only the style is reset; any selection in progress is left as it is.
        regionStyle = 0; //矩形

    }

    @Override
    void saveState(Context context) {
        SharedPreferences preferences = null;
        SharedPreferences.Editor editor = null;

        if (context != null) {
            preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        if(preferences != null){
            editor = preferences.edit();
            // commit writes synchronously under the same key that loadState checks.
            editor.putInt("regionstyle", regionStyle);
            editor.commit();
        }


    }

    /**
     * タッチ操作で選択範囲を作り、確定時にその範囲をコピーする。
     */
    @Override
    public boolean onTouch(MotionEvent event, byte[] pixelLayer,int width, int height, int [] bounds){

        // bounds is cleared on every call and never written again in this method.
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = 0;
        bounds[3] = 0;

        int boundLeft, boundTop, right, bottom;
        int boundsWidth, boundsHeight;
        int alignLeft, alignRight;
        int alignWidth;
        int deltaX; //8ピクセル境界からの左端のずれ
        byte[] copy, mask;


        if (1 == regionStyle) { //投げ縄を選択中
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN always starts a new lasso, even after a finished one.
                    finished = false;
                    lassoPath.reset();
                    lassoPath.moveTo(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_MOVE:
                    // After ACTION_UP sets finished, later MOVE and UP events are ignored until
                    // the next ACTION_DOWN.
                    if (finished) {
                        break;
                    }
                    lassoPath.lineTo(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_UP: {
                    if (finished) {
                        break;
                    }
                    lassoPath.close();

                    Region region = new Region();
                    // Intersecting with the layer rectangle keeps the region, and so its bounds,
                    // inside 0..width and 0..height.
                    region.setPath(lassoPath, new Region(0, 0, width, height));

                    Rect r = region.getBounds();
                    r.sort(); //必要か不明

                    boundLeft = r.left;
                    right = r.right;
                    boundTop = r.top;
                    bottom = r.bottom;


                    // Clamps each edge into [0,width] or [0,height].
                    if(boundLeft < 0){
                        boundLeft=0;
                    } else if (boundLeft > width){
                        boundLeft = width;
                    }

                    if(right < 0){
                       right=0;
                    } else if (right > width){
                        right = width;
                    }

                    if(boundTop < 0){
                        boundTop=0;
                    } else if(boundTop > height){
                        boundTop = height;
                    }

                    if(bottom<0){
                        bottom = 0;
                    } else if( bottom > height){
                        bottom = height;
                    }

                    boundsWidth = right - boundLeft;
                    boundsHeight = bottom - boundTop;

                    // Widens the span to whole bytes. For example, boundLeft 13 and right 30 give
                    // alignLeft 8, alignRight 32 and alignWidth 24 (3 bytes per row), with deltaX
                    // 5 and boundsWidth 17.
                    alignLeft = 8 * ((int)(Math.floor((float)boundLeft/8f)));
                    alignRight = 8 * ((int)(Math.ceil((float)right/8f)));
                    alignWidth = alignRight - alignLeft;
                    deltaX = boundLeft - alignLeft;

                    // Skips the copy when the aligned span or the height is zero. The selection is
                    // still marked finished.
                    if(   alignLeft !=alignRight && boundTop != bottom ) {
                        //空選択でなければ
                        //8ピクセル境界に揃えた範囲を行ごとに copy へコピーする
                        copy = new byte[ (alignWidth/8) * boundsHeight];
                        for (int y = boundTop; y < bottom; y++) {
                            // Row y of the layer starts at (width/8)*y bytes. For example, width
                            // 768 gives 96 bytes per row, so y 10 with alignLeft 8 reads from byte
                            // 961.
                            System.arraycopy(pixelLayer, (width / 8) * y + alignLeft / 8, copy, (y - boundTop) * (alignWidth / 8), (alignWidth / 8));
                        }

                        //copyを版にしてboundsでカッタアウト
                        mask = new byte[copy.length];
                        // Moves the region into copy's frame, whose origin is (alignLeft,
                        // boundTop), so its rectangles index mask directly.
                        region.translate(-alignLeft, -boundTop);

                        // next(r) writes each rectangle of the region into r, reusing the bounds
                        // Rect.
                        RegionIterator iterator = new RegionIterator(region); //iterate through a region
                        //as a collection of rects
                        while (iterator.next(r)) {


                            r.sort();

                            // Fills each rectangle of the translated region into a mask that is
                            // alignWidth bits wide and boundsHeight rows tall.
                            Native.drawFillRect(mask, alignWidth, boundsHeight, r.left, r.top, r.right, r.bottom, true, 0);
                        }

                        // mask holds the lasso shape in the same layout as copy, so the AND
                        // keeps only pixels inside the lasso.
                        Native.andOpByteArray(copy, mask);



                        if(sketch.getActivity() != null){
                            // Passes the bytes together with the unpadded size, the bit offset of
                            // the left edge in the first byte, the padded width, and the centre of
                            // the clipped box. For example, left 13 and right 30 give a centre x
                            // of 21.
                            sketch.getActivity().getScreen().setData(copy,boundsWidth, boundsHeight,deltaX, alignWidth,(right+boundLeft)/2,(bottom+boundTop)/2);
                        }
                    }


                    // Set even for an empty selection, so buildSelection stops drawing the
                    // outline.
                    finished = true;
                    break;
                } //ACTION_UP
            } // switch
        } else { //矩形の場合
            // Every event, including ACTION_DOWN, updates the end corner, so a tap gives a
            // zero-size rectangle.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                finished = false;
                startX = (int)event.getX();
                startY = (int)event.getY();
            }
            // Once finished, events are consumed without effect until the next ACTION_DOWN.
            if (finished) {
                return true;
            }
            endX = (int)event.getX();
            endY = (int)event.getY();
            if (event.getAction() == MotionEvent.ACTION_UP) {

                // Normalises the drag direction. For example, a drag from (100,50) to (20,80)
                // gives left 20, right 100, top 50 and bottom 80.
                boundLeft = Math.min (endX, startX);
                right = Math.max (endX, startX);
                boundTop = Math.min (endY, startY);
                bottom = Math.max (endY, startY);

                if(boundLeft < 0){
                    boundLeft=0;
                } else if (boundLeft > width){
                    boundLeft = width;
                }

                if(right < 0){
                    right=0;
                } else if (right > width){
                    right = width;
                }

                if(boundTop < 0){
                    boundTop=0;
                } else if(boundTop > height){
                    boundTop = height;
                }

                if(bottom<0){
                    bottom = 0;
                } else if( bottom > height){
                    bottom = height;
                }

                boundsWidth = right - boundLeft;
                boundsHeight = bottom - boundTop;

                alignLeft = 8 * ((int)(Math.floor((float)boundLeft/8f)));
                alignRight = 8 * ((int)(Math.ceil((float)right/8f)));
                alignWidth = alignRight - alignLeft;
                deltaX = boundLeft - alignLeft;
                if(   alignLeft !=alignRight && boundTop != bottom ) {
                    //空選択でなければ
                    //8ピクセル境界に揃えた範囲を行ごとに copy へコピーする
                    copy = new byte[ (alignWidth/8) * boundsHeight];
                    for (int y = boundTop; y < bottom; y++) {
                        // Same row copy as the lasso case, but without a mask, because the
                        // rectangle fills the box exactly apart from the padding bits.
                        System.arraycopy(pixelLayer, (width / 8) * y + alignLeft / 8, copy, (y - boundTop) * (alignWidth / 8), (alignWidth / 8));
                    }
                    //コピーバッファへ
                    if(sketch.getActivity() != null){
                        sketch.getActivity().getScreen().setData(copy,boundsWidth, boundsHeight,deltaX, alignWidth,(right+boundLeft)/2,(bottom+boundTop)/2);
                    }

                }


                finished=true;

            }



        }
        // Every touch is reported as handled.
        return true;
    }

    /**
     * 設定の復元
     */
    @Override
    void loadState(Context context) {

        SharedPreferences preferences = null;

        // SharedPreferences を取得します。
        if (context != null) {
            preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }

        // Without the stored key, reset puts the tool back to rectangle mode.
        if(preferences != null && preferences.contains("regionstyle")){
            regionStyle = preferences.getInt("regionstyle", 0);
        } else {
            this.reset();
        }

    }

}
