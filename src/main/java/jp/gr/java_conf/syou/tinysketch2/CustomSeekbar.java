/*
 * A compound widget with a title, a SeekBar and a value label. The SeekBar runs from 0 to max, and
 * the shown value is progress minus offset, followed by the unit. Settings come from XML
 * attributes through Attrs.Styleables.CustomSeekbar, or from configure. The listener hears only
 * changes made by the user. Saved state records max, offset, value, title and unit, and restores
 * them by replaying configure.
 */
package jp.gr.java_conf.syou.tinysketch2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.EventListener;

/*
 * タイトルつきシークバー入力ウィジット
 *
 */


public class CustomSeekbar extends LinearLayout
{

    // 値の変更を通知するためのインターフェース
    public interface ProgressListener extends EventListener
    {
        /**
         * Receives the value after the offset is subtracted, not the raw SeekBar progress.
         */
        void onValueChanged(CustomSeekbar seekBar, int newValue);
    }



    private ProgressListener listener;
    private TextView valueView;
    private TextView titleView;
    private SeekBar  seekBar;
    private String   title;
    private String   unit;
    private int      offset;
    private int      max;


    /** このビューの状態を保存するクラス */
    public static class SavedState extends BaseSavedState
    {
        /**
         * The Parcel constructor must read the fields in the order writeToParcel writes them: max,
         * offset, progress, title, unit.
         */
        private int max;
        private int offset;
        /**
         * Holds the value with the offset already subtracted, as returned by getProgress.
         * configure adds the offset back.
         */
        private int progress;
        private String title;
        private String unit;

        public SavedState(Parcel in) {
            super(in);
            max = in.readInt();
            offset = in.readInt();
            progress = in.readInt();
            title = in.readString();
            unit = in.readString();
        }

        public SavedState(Parcelable parcelable) {
            super(parcelable);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(max);
            dest.writeInt(offset);
            dest.writeInt(progress);
            dest.writeString(title);
            dest.writeString(unit);
        }

        /**
         * Parcelable requires this to rebuild a SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }


    public CustomSeekbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inf;
        View layout;
        TypedArray typedArray;
        Drawable drawable;

        // レイアウトをこのクラスにセットします。
        inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root adds the layout's views as children of this
        // LinearLayout.
        layout = inf.inflate(R.layout.custom_seekbar, this);

        // 変数に値をセットします。
        this.valueView = (TextView)layout.findViewById(R.id.custom_seekbar_value);
        this.titleView = (TextView)layout.findViewById(R.id.custom_seekbar_title);
        this.seekBar = (SeekBar)layout.findViewById(R.id.custom_seekbar_seekbar);

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                int value;

                // オフセットを考慮した値に変換します。
                value = progress - offset;

                // Changes made in code are not passed to the listener, but the label below still
                // updates.
                if (fromUser && listener != null)
                {
                    // listener が設定されていれば通知します。
                    listener.onValueChanged(CustomSeekbar.this, value);
                }

                // The label is refreshed on every progress change, whoever made it.
                valueView.setText(value + unit);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                //処理なし
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                //処理なし
            }
        });

        // 初期値の設定
        this.title = "";
        // These defaults remain when the view is built without attributes.
        this.unit = "";
        this.offset = 0;
        this.max = 100;


        // XML で指定されたアトリビュートを読み取って適用します。
        if (attrs != null)
        {
            typedArray = context.obtainStyledAttributes(
                    attrs, Attrs.Styleables.CustomSeekbar);

            // 表示文字列を指定します。
            this.title = typedArray.getString(Attrs.Styleables.CustomSeekbar_label);
            if (this.title == null)
            {
                // null の場合は空文字を代入します。
                this.title = "";
            }
            this.unit = typedArray.getString(Attrs.Styleables.CustomSeekbar_unit);
            if (this.unit == null)
            {
                // null の場合は空文字を代入します。
                this.unit = "";
            }
            this.valueView.setText(this.unit);
            this.titleView.setText(this.title);

            // 0 点のオフセットを指定します。
            this.offset = typedArray.getInteger(Attrs.Styleables.CustomSeekbar_offset, 0);
            // 最大値の点を指定します。
            this.max = typedArray.getInteger(Attrs.Styleables.CustomSeekbar_amplitude, 100);

            this.seekBar.setMax(0); // 値が変わらないと反映されないようなので、
            this.seekBar.setMax(this.max); // 一旦 0 をセットしています。

            drawable = typedArray.getDrawable(Attrs.Styleables.CustomSeekbar_progressDrawable);
            // The drawable is applied only when it is present and visible.
            if (drawable != null && drawable.isVisible())
            {
                this.seekBar.setProgressDrawable(drawable);
            }

            // recycle must come after the last read from typedArray.
            typedArray.recycle();
        }
    }

    /**
     * progress here is the value with the offset removed. For example, offset 10 and progress -5
     * set the SeekBar to 5. A null unit is stored and shown as "".
     */
    public void configure(String title, String unit, int offset, int max, int progress)
    {
        this.title = title;
        if (title == null)
        {
            title = "";
        }
        if (unit == null)
        {
            unit = "";
        }
        this.unit = unit;

        if (this.valueView != null)
        {
            this.valueView.setText(unit);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(title);
        }

        this.offset = offset;
        this.max = max;
        this.seekBar.setMax(0); // 値が変わらないと反映されないようなので、
        this.seekBar.setMax(this.max); // 一旦 0 をセットしています。
        this.seekBar.setProgress(progress + offset);
    }

    /**
     * 値の取得
     */
    public int getProgress()
    {
        // Reverses the offset added when the value was set.
        return this.seekBar.getProgress() - this.offset;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // このレイアウトを再描画します。
        this.invalidate();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        SavedState ss;
        int max;
        int offset;
        int progress;
        String title;
        String unit;

        // SavedState クラスにキャストできなければ終了します。
        if  (!(state instanceof SavedState))
        {
            return;
        }

        // 親元のメソッドを呼び出します。
        ss = (SavedState)state;
        // The superclass gets back the state it produced in onSaveInstanceState.
        super.onRestoreInstanceState(ss.getSuperState());

        // 保存されていた状態を適用します。
        max = ss.max;
        offset = ss.offset;
        progress = ss.progress;
        title = ss.title;
        unit = ss.unit;

        // configure sets the new max before the progress, so the restored value is not limited by
        // the old max.
        this.configure(title, unit, offset, max, progress);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        SavedState ss;
        Parcelable parcelable;

        // 親元のメソッドを呼び出します。
        parcelable = super.onSaveInstanceState();

        // SavedState クラスのインスタンスを生成します。
        ss = new SavedState(parcelable);

        // 現在の状態をセットします。
        ss.max = this.max;
        ss.offset = this.offset;
        // Stores the value with the offset removed, which configure expects on restore.
        ss.progress = this.getProgress();
        ss.title = this.title;
        ss.unit = this.unit;

        return ss;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        this.titleView.setEnabled(enabled);
        this.valueView.setEnabled(enabled);
        this.seekBar.setEnabled(enabled);
    }

    public void setListener(ProgressListener listener)
    {
        this.listener = listener;
    }

    /**
     * 値の設定
     */
    public void setProgress(int value)
    {
        int progress;

        // オフセットを足した値に変換します。
        // 範囲外の数値の場合は、丸め込みます。
        progress = Math.min(value + this.offset, this.seekBar.getMax());
        progress = Math.max(progress, 0);

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(progress);
        }
    }
}
