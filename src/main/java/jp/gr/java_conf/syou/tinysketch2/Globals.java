/*
 * An Application subclass that holds the current Sketch across activities. setSketch releases a
 * different previous sketch before storing the new one. releaseSketch detaches and clears the
 * sketch without saving it. On TRIM_MEMORY_MODERATE or TRIM_MEMORY_COMPLETE, saveAndRelease
 * detaches the sketch, purges its history, writes it to files, clears it, and sets "globals_saved"
 * in the default preferences. Other trim levels do nothing.
 */
package jp.gr.java_conf.syou.tinysketch2;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Globals extends Application {
    private Sketch sketch = null;

    //sketchの保存と破棄を行う
    private void saveAndRelease(){
        if(sketch != null){
            // The host is detached before saving, so the sketch no longer refers to an activity
            // while it is torn down.
            sketch.setHost((Sketch.SketchHost)null);
            sketch.purgeHistory();
            sketch.saveToFiles(this.getApplicationContext());
            sketch.clearAll();

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Records that the sketch was written out while the app was trimming memory.
            editor.putBoolean("globals_saved",true);
            editor.commit();

        }
        sketch = null;
        System.gc();
    }


    public void setSketch(Sketch sketch){
        if(this.sketch != null){
            // Passing a sketch equal to the current one keeps it without clearing it.
            if(!this.sketch.equals(sketch)){
                this.releaseSketch();
            }
        }
        this.sketch = sketch;
    }

    public boolean hasSketch(){
        if( sketch != null){
            return true;
        } else {
            return false;
        }
    }

    public Sketch getSketch(){
        return sketch;
    }


    /**
     *  sketchを破棄する
     */
    public void releaseSketch(){
       // Unlike saveAndRelease, nothing is written to files here.
       if(this.sketch != null){
           this.sketch.setHost((Sketch.SketchHost)null);
           sketch.clearAll();
       }

        this.sketch = null;
        System.gc();

    }

    @Override
    public void onTrimMemory(int level){
        super.onTrimMemory(level);
        switch (level) {
            // COMPLETE falls through to MODERATE, so both levels save and release the sketch.
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                //vmのメモリはかなり少ない。アプリ全体の存在を保持すべきかを検討する。
                //アクティビティの切り替え時に戻るアクティビティのインスタンスも破棄されている
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                //UIは既に非表示
                this.saveAndRelease();
                break;
            // The remaining levels leave the sketch in memory.
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                //アクティビティは表示中
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                //UIは非表示
                break;

            default:
                break;
        }
    }
}
