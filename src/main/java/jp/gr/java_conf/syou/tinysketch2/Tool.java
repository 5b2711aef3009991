package jp.gr.java_conf.syou.tinysketch2;

import android.content.Context;
import android.graphics.Path;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 選択やコピーの形を処理するクラス
 */
public abstract class Tool {
/**
 * True once the current gesture's selection is committed or abandoned. Later moves are then
 * ignored.
 */
protected boolean finished;
protected final Sketch sketch;
protected final String prefsName;

public Tool(Sketch sketch,String prefsName){
    this.sketch = sketch;
    this.prefsName = prefsName;
}

abstract int inflateOptions(Context context, LinearLayout frame);
abstract void saveState(Context context);
abstract void reset();
abstract boolean buildSelection(Path selPath);
abstract void loadState(Context context);

/**
 * The default clears the four slots of bounds, so that array needs at least 4 elements. It always
 * reports the event as handled.
 */
public boolean onTouch(MotionEvent event, byte[] pixelLayer,int width, int height, int [] bounds){
    bounds[0] = 0;
    bounds[1] = 0;
    bounds[2] = 0;
    bounds[3] = 0;
    return true;
}

}
