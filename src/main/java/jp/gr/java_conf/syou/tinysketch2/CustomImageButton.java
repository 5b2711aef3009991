/*
 * An ImageButton that draws a marker over its image. When state is true, it paints a
 * half-transparent white triangle in the bottom-right corner. In tool mode it also adds a faint
 * white wash and an orange stripe on the left. onSizeChanged stores the size and rebuilds the
 * geometry, and both setters trigger a redraw.
 */
package jp.gr.java_conf.syou.tinysketch2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageButton;

/*
 * 現在のモードと選択状態を示したImageButton
 */
public class CustomImageButton extends ImageButton {

    //選択セルの三角形
    private Path cornerPath;
    private int viewWidth;
    private int viewHeight;
    private boolean state;
    private boolean toolMode;
    private int stripeWidth;
    private int stripeHeight;
    private Paint paint;
    public boolean getState() {
        return state;
    }
    public CustomImageButton(Context context, AttributeSet attrs){
        super(context,attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPath = new Path();
        state = true;
        toolMode = false;

        paint.setStyle(Paint.Style.FILL);
        // Half-transparent white, used for the corner triangle.
        paint.setColor(0x7FFFFFFF);
    }


    private void buildCornerPath(){
        cornerPath.reset();
        // The triangle covers the last 15% of each side. For example, a 100x100 view gives
        // (100,100), (85,100) and (100,85).
        cornerPath.moveTo(viewWidth,viewHeight);
        cornerPath.lineTo(viewWidth * 0.85f, viewHeight);
        cornerPath.lineTo(viewWidth, viewHeight * 0.85f);

        cornerPath.close();
    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if( state == true){
            if(toolMode){
                canvas.drawARGB(15,255,255,255); //うっすら白く表示
                //左に色付きの帯を表示
                paint.setColor(0xFFFF9800);
                canvas.drawRect(0, 0, stripeWidth, stripeHeight, paint);
                // The one Paint is shared, so the triangle colour is restored after drawing the
                // stripe.
                paint.setColor(0x7FFFFFFF);

            }
            canvas.drawPath(cornerPath, paint);
        }
    }

    @Override
    protected void  onSizeChanged (int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        buildCornerPath();
        // The stripe is 10% of the width, rounded. For example, w 96 gives 10.1, which rounds to
        // 10.
        stripeWidth = (int)(0.5 + 0.1 * w);
        stripeHeight = h;
    }

    public void setState(boolean newState){
        state = newState;
        invalidate();
    }

    public void setTool(boolean newValue){
        toolMode = newValue;
        buildCornerPath();
        invalidate();
    }
}
