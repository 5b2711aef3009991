/*
 * A drawing view that keeps a reduced offscreen bitmap, fills it through a CanvasController, and
 * stretches it by canvasScale onto the screen. Over that bitmap it can draw a loaded background
 * image, the controller's selection path, and a floating pixel block with its outline and a tool
 * panel. Touches go one of three ways: while a block is floating they move, scale or rotate it;
 * while the background is being edited they pan and pinch it; otherwise single touches go to the
 * controller in bitmap coordinates and pinches zoom the view. The bitmap is allocated lazily in
 * the first onDraw, and bitmapDirty gates every other method that draws into it. The background's
 * placement and alpha are saved to a private preference file whenever they change.
 */
package jp.gr.java_conf.syou.tinysketch2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import util.Native;

/**
 * Coordinates pass through three spaces: view pixels, bitmap pixels (view pixels times
 * canvasInvScale), and controller image units (bitmap pixels minus the controller offset, divided
 * by its scale).
 */
public class Screen extends View {
  /**
   * Ratio of view pixels to bitmap pixels, set to 1, 2 or 4 from preferences; at 4, a
   * 1080-pixel-wide view gets a bitmap ceil(1080 * 0.25) = 270 pixels wide.
   */
  public final float canvasScale;
  public final float canvasInvScale;
  /**
   * While true, onDraw stretches the last rendered bitmap instead of rendering again, so pinch
   * zoom stays cheap.
   */
  private boolean pinching = false;
  /**
   * Controller scale when the pinch began; onDraw divides currentScale by it to get the stretch
   * factor of the stale bitmap.
   */
  private float initialScale = 1;
  private float currentScale = 1;
  /**
   * Pinch focus at the start of the gesture, in bitmap pixels; focusX and focusY track the current
   * focus, and the difference shifts the stretched preview.
   */
  private float scaleFocusX;
  private float scaleFocusY;
  private float focusX;
  private float focusY;
  private Path selectionPath = new Path();
  private RectF arcRect = new RectF();
  private Rect srcRect = new Rect();
  private Rect dstRect = new Rect();
  private Paint textPaint = new Paint();
  private Paint fillPaint = new Paint();
  /**
   * Placeholder size used until ensureBitmap measures the view.
   */
  private int scaledCanvasHeight = 100;
  private int scaledCanvasWidth = 100;
  private Bitmap scaledBitmap = Bitmap.createBitmap(scaledCanvasWidth,
      scaledCanvasHeight, Bitmap.Config.ARGB_8888);
  private FrameRateCounter fpsCounter = new FrameRateCounter();
  /**
   * True until ensureBitmap has sized the bitmap for the view; while set, redrawData,
   * onSizeChanged and controller touches skip the bitmap.
   */
  private boolean bitmapDirty = true;
  private Matrix matrix = new Matrix();
  private Path transformedPath = new Path();
  private Rect tmpRect = new Rect();
  /**
   * Controller scale and offsets cached at the start of each onDraw, so the overlay, outline and
   * path all use the same values within one frame.
   */
  private float imageScale = 1;
  private boolean hasPath = false;
  private int imageOffsetX;
  private int imageOffsetY;
  /**
   * Pinch listener for zooming the controller's view; it keeps the image point that was under the
   * fingers at the start under the moving focus.
   */
  private ScaleGestureDetector.SimpleOnScaleGestureListener pinchZoomListener = new
      ScaleGestureDetector.SimpleOnScaleGestureListener() {
    // Product of all scale factors of the current gesture, seeded with the controller scale at its
    // start.
    private float pinchScale = 1;
    // Image-space point under the pinch focus at the start of the gesture.
    private float focusOffsetX;
    private float focusOffsetY;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      if (listener == null) {
        return true;
      }
      pinchScale *= detector.getScaleFactor();
      // Clamps the accumulated scale to 0.05..30; for example 20 followed by a factor of 2 gives
      // 40, which is cut to 30.
      pinchScale = (pinchScale < 0.05f) ? 0.05f : (pinchScale > 30) ? 30 : pinchScale;
      // The controller may adjust the requested scale; its returned value is what the percentage
      // label shows.
      currentScale = listener.applyScale(pinchScale);
      focusX = detector.getFocusX() * canvasInvScale;
      focusY = detector.getFocusY() * canvasInvScale;
      // Solves offset = focus - point * scale so the grabbed point stays under the fingers; with
      // point 100, scale 2 and focus 300 the offset becomes 100.
      listener.setOffsetX((int) (focusX - focusOffsetX * listener.getScale()));
      listener.setOffsetY((int) (focusY - focusOffsetY * listener.getScale()));
      invalidate();
      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      if (listener == null) {
        return super.onScaleBegin(detector);
      }
      pinchScale = currentScale = initialScale = listener.getScale();
      scaleFocusX = focusX = detector.getFocusX() * canvasInvScale;
      scaleFocusY = focusY = detector.getFocusY() * canvasInvScale;
      // Inverse of the offset formula: focus 300, offset 100, scale 2 gives image point 100.
      focusOffsetX = (scaleFocusX - listener.getOffsetX()) / listener.getScale();
      focusOffsetY = (scaleFocusY - listener.getOffsetY()) / listener.getScale();
      pinching = true;
      invalidate();
      return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      super.onScaleEnd(detector);
      // Renders at the final scale before pinching is cleared, so the next frame shows a fresh
      // bitmap instead of the stretched preview.
      redrawData();
      pinching = false;
      invalidate();
    }
  };
  private Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private float startPanX;
  private float startPanY;
  /**
   * Background placement in controller image units; onDraw multiplies these by the controller
   * scale and adds its offset.
   */
  private float opticalX = 0;
  private float opticalY = 0;
  private float opticalScale = 1;
  private int opticalAlpha = 0xff;
  /**
   * File of the background image; the bitmap itself is decoded by ensureBitmap.
   */
  private String opticalPath = null;
  private Bitmap opticalBackground;
  private boolean editingOptical = false;
  /**
   * Distance from the touch to the background origin at ACTION_DOWN, so the image moves with the
   * finger instead of jumping to it.
   */
  private float grabOffsetX;
  private float grabOffsetY;
  /**
   * Set once a second finger appears and cleared only at the next ACTION_DOWN, so the moves left
   * over after a pinch do not pan the background.
   */
  private boolean multiTouch = false;
  /**
   * Pinch listener that changes only the background's own scale, leaving the controller view
   * alone.
   */
  private ScaleGestureDetector.SimpleOnScaleGestureListener opticalScaleListener = new
      ScaleGestureDetector.SimpleOnScaleGestureListener() {
    private float pinchScale = 1;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      pinchScale *= detector.getScaleFactor();
      // Clamps the background scale to 0.1..30.
      pinchScale = (pinchScale < 0.1f) ? 0.1f : (pinchScale > 30) ? 30 : pinchScale;
      opticalScale = pinchScale;
      invalidate();

      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      if (listener == null) {
        return super.onScaleBegin(detector);
      }
      // Seeds the gesture from the current background scale so repeated pinches compound instead
      // of restarting at 1.
      pinchScale = opticalScale;
      invalidate();

      return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      super.onScaleEnd(detector);
    }
  };
  private float touchStartX;
  private float touchStartY;
  private boolean touchFinished;
  /**
   * Committed transform of the floating block: centre in image units, scale and rotation in
   * radians.
   */
  private float baseX = 0;
  private float baseY = 0;
  private float baseScale = 1;
  private float baseRotation = 0;
  /**
   * Live transform of the current drag, drawn as the outline and copied into the base values on
   * ACTION_UP.
   */
  private float tmpBaseX = 0;
  private float tmpBaseY = 0;
  private float prevScale = 1;
  private float prevRotation = 0;
  /**
   * True while a floating block is shown; it switches touch handling to handleTransform and draws
   * the outline and tool panel.
   */
  private boolean hasData = false;
  private boolean flipped = false;
  private byte[] pixelData;
  private int dataWidth;
  private int dataHeight;
  private int dataStride;
  private int dataOffset;
  /**
   * Angle and squared distance from the block centre to the touch at ACTION_DOWN, which are the
   * references for rotate and scale modes.
   */
  private float startAngle;
  private float startDistanceSq;
  /**
   * 0 moves, 1 scales and 2 rotates the block in handleTransform; set from panel rows 2, 3 and 4.
   */
  private int toolMode = 0;
  private ScaleGestureDetector dataScaleDetector;
  private ScaleGestureDetector opticalScaleDetector;
  private CanvasController listener;
  private final boolean showFps;
  /**
   * Side of each tool panel button in view pixels, 48 dp.
   */
  private final float toolSize;
  /**
   * View width from onSizeChanged; stays 0 until the first layout.
   */
  private int viewWidth = 0;
  private float dragOffsetX;
  private float dragOffsetY;

  public Screen(Context context, AttributeSet attrs) {
    super(context, attrs);

    dataScaleDetector = new ScaleGestureDetector(context, pinchZoomListener);
    opticalScaleDetector = new ScaleGestureDetector(context, opticalScaleListener);

    textPaint.setTextSize(32);
    textPaint.setStyle(Paint.Style.STROKE);
    fillPaint.setColor(0xffffffff);

    // Restores the background placement saved by the edit methods.
    final SharedPreferences screenPrefs = getContext().getSharedPreferences("screen.conf",
        Context.MODE_PRIVATE);
    if (screenPrefs != null) {
      opticalX = screenPrefs.getFloat("x", 0);
      opticalY = screenPrefs.getFloat("y", 0);
      opticalScale = screenPrefs.getFloat("s", 1);
      opticalAlpha = screenPrefs.getInt("a", 0xff);
      opticalPath = screenPrefs.getString("path", null);
    }

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    if (prefs != null) {
      // Preference values other than 1 and 2 fall through to a scale of 1.
      switch (FileUtils.parseIntOr(prefs.getString("prefs_screen_scale", "0"), 0)) {
        case 1: {
          canvasScale = 2;
        }
        break;
        case 2: {
          canvasScale = 4;
        }
        break;
        case 0:
        default:
          canvasScale = 1;
          break;
      }
      canvasInvScale = 1 / canvasScale;
      showFps = prefs.getBoolean("prefs_show_fps", false);
    } else {
      canvasScale = 1;
      canvasInvScale = 1;
      showFps = false;
    }
    // toolSize is in view pixels, so panel hit tests in onTouchEvent use the event before it is
    // scaled to bitmap pixels.
    toolSize = FileUtils.dpToPx(48, getContext());
    overlayPaint.setStyle(Paint.Style.STROKE);
    overlayPaint.setStrokeWidth(2.0f);
    overlayPaint.setStrokeCap(Paint.Cap.ROUND);
    overlayPaint.setColor(0xffffffff);
    // overlayPaint draws both the background and the panel icons; the icon code overwrites its
    // alpha and then restores opticalAlpha.
    overlayPaint.setAlpha(opticalAlpha);
  }

  /**
   * The event arrives in bitmap pixels; dividing by the controller scale puts it in the same units
   * as opticalX and opticalY. Two or more pointers go to the background pinch detector, and an
   * IllegalArgumentException from it is turned into false.
   */
  private boolean handlePan(MotionEvent event) {
    if (event.getPointerCount() > 1) {
      multiTouch = true;
      try {
        return opticalScaleDetector.onTouchEvent(event);
      } catch (IllegalArgumentException e) {
        return false;
      }
    }

    float scale = (listener != null) ? listener.getScale() : 1;
    float x = event.getX() / scale;
    float y = event.getY() / scale;

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        multiTouch = false;
        startPanX = opticalX;
        startPanY = opticalY;
        // With opticalX 50 and touch x 80 the grab offset is -30, so moving the finger to 100
        // places the image at 70.
        grabOffsetX = startPanX - x;
        grabOffsetY = startPanY - y;
        break;
      case MotionEvent.ACTION_MOVE:
        if (!multiTouch) {
          opticalX = x + grabOffsetX;
          opticalY = y + grabOffsetY;
        }
        break;
    }
    invalidate();
    return true;
  }

  /**
   * Works in bitmap pixels divided by the controller scale, where the block centre sits at base +
   * offset / scale. Moves update only the tmp and prev values; ACTION_UP commits them and renders
   * the block once.
   */
  private boolean handleTransform(MotionEvent event) {
    float scale = (listener != null) ? listener.getScale() : 1;
    float offsetX = (listener != null) ? listener.getOffsetX() : 0;
    float offsetY = (listener != null) ? listener.getOffsetY() : 0;
    float x = event.getX() / scale;
    float y = event.getY() / scale;

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        touchFinished = false;
        prevScale = baseScale;
        prevRotation = baseRotation;
        tmpBaseX = baseX;
        tmpBaseY = baseY;
        // Angle of the vector from the touch to the block centre; rotate mode adds the change in
        // this angle to baseRotation.
        startAngle = (float) Math.atan2((baseY + (offsetY / scale)) - y,
            (baseX + (offsetX / scale)) - x);
        // Squared distance, so scale mode multiplies by the ratio of squares: touching 10 units
        // from the centre and moving out to 20 gives 400 / 100 and scales the block by 4.
        startDistanceSq = ((baseX + (offsetX / scale)) - x)
            * (((offsetX / scale) + baseX) - x)
            + ((baseY + (offsetY / scale)) - y)
            * (((offsetY / scale) + baseY) - y);
        touchStartX = baseX;
        touchStartY = baseY;
        dragOffsetX = touchStartX - x;
        dragOffsetY = touchStartY - y;
      }
      break;
      case MotionEvent.ACTION_MOVE: {
        // Set by a multi-touch in onTouchEvent, so the rest of a gesture that became a pinch
        // leaves the block alone until the next ACTION_DOWN.
        if (touchFinished) {
          break;
        }
        switch (toolMode) {
          case 1: {
            float distance = ((baseX + (offsetX / scale)) - x)
                * (((offsetX / scale) + baseX) - x)
                + ((baseY + (offsetY / scale)) - y)
                * (((offsetY / scale) + baseY) - y);
            // A touch exactly on the centre gives a zero reference distance, which would divide by
            // zero, so scaling is skipped for that gesture.
            if (startDistanceSq > 0) {
              // Scale is kept within 0.01..100.
              prevScale = FileUtils.clamp(baseScale * distance / startDistanceSq, 0.01f, 100.0f);
            }
            break;
          }
          case 2: {
            prevRotation = baseRotation +
                (float) Math.atan2((baseY + (offsetY / scale)) - y,
                    (baseX + (offsetX / scale)) - x) - startAngle;
            // Keeps the angle's magnitude below 2π; the float remainder keeps the sign, so
            // negative turns stay negative.
            prevRotation = prevRotation % ((float) Math.PI * 2);
          }
          break;
          default:
            // Move mode keeps the grab offset so the centre follows the finger without jumping.
            tmpBaseX = x + dragOffsetX;
            tmpBaseY = y + dragOffsetY;
            break;
        }
      }
      break;
      case MotionEvent.ACTION_UP: {
        // A gesture cancelled by a second finger commits nothing.
        if (!touchFinished) {
          baseX = tmpBaseX;
          baseY = tmpBaseY;
          baseScale = prevScale;
          baseRotation = prevRotation;
          redrawData();
        }
        touchFinished = true;
      }
      break;
    }
    invalidate();
    return true;
  }

  /**
   * Setting bitmapDirty makes the next onDraw allocate a new bitmap, and the background is decoded
   * again from opticalPath.
   */
  public void recycleBitmaps() {
    if (scaledBitmap != null) {
      scaledBitmap.recycle();
      scaledBitmap = null;
    }

    if (opticalBackground != null) {
      opticalBackground.recycle();
      opticalBackground = null;
    }
    bitmapDirty = true;
  }

  /**
   * Replaces the floating block with an untransformed copy centred on the given image point, in
   * move mode and not flipped.
   */
  public void setData(byte[] pixels, int width, int height, int offset, int stride,
                      int imageCenterX, int imageCenterY) {
    pixelData = pixels;
    dataWidth = width;
    dataHeight = height;
    dataStride = stride;
    dataOffset = offset;
    baseX = tmpBaseX = imageCenterX;
    baseY = tmpBaseY = imageCenterY;
    prevScale = 1;
    baseScale = 1;
    prevRotation = 0;
    baseRotation = 0;
    flipped = false;
    toolMode = 0;
    // The controller view is reset before the first draw of the block.
    if (pixelData != null) {
      hasData = true;
      if (listener != null) {
        listener.reset();
      }
      redrawData();
    }
  }

  /**
   * Only when dirty is a bitmap allocated, sized ceil(view / canvasScale); width 1081 at scale 2
   * gives 541 bitmap pixels and a 1082-pixel destination. A view not yet laid out falls back to
   * 100x100.
   */
  public void ensureBitmap() {
    if (bitmapDirty) {
      scaledCanvasWidth = (int) Math.ceil(getWidth() * canvasInvScale);
      scaledCanvasHeight = (int) Math.ceil(getHeight() * canvasInvScale);

      if (scaledCanvasWidth <= 0 || scaledCanvasHeight <= 0) {
        scaledCanvasWidth = 100;
        scaledCanvasHeight = 100;
      }

      scaledBitmap = Bitmap.createBitmap(scaledCanvasWidth, scaledCanvasHeight,
          Bitmap.Config.ARGB_8888);
    }

    dstRect.set(0, 0, (int) (scaledCanvasWidth * canvasScale),
        (int) (scaledCanvasHeight * canvasScale));
    srcRect.set(0, 0, scaledCanvasWidth, scaledCanvasHeight);

    // Background decoding is tried here because this runs on the first draw; an OutOfMemoryError
    // leaves it null and the background is simply not drawn.
    if (opticalPath != null && opticalBackground == null) {
      try {
        opticalBackground = FileUtils.decodeSampledBitmap(opticalPath, 2048);
      } catch (OutOfMemoryError e) {
      }
    }

    bitmapDirty = false;
  }

  /**
   * Renders the whole bitmap: erase, let the controller draw, then draw the floating block over
   * it. Before the first onDraw it only invalidates, and onDraw renders in its place.
   */
  public void redrawData() {
    if (!bitmapDirty) {
      scaledBitmap.eraseColor(0);
      if (listener != null) {
        listener.renderTo(scaledBitmap, scaledCanvasWidth, scaledCanvasHeight);
      }
      if (hasData) {
        int offsetX;
        int offsetY;
        float scale;

        if (listener != null) {
          scale = listener.getScale();
          offsetX = listener.getOffsetX();
          offsetY = listener.getOffsetY();
        } else {
          scale = 1;
          offsetX = 0;
          offsetY = 0;
        }

        // The block's centre goes to base * scale + offset in bitmap pixels: base 50, scale 2 and
        // offset 10 give 110; its scale is its own times the controller's.
        Native.drawByteDateToScreen(pixelData, dataWidth, dataHeight,
            dataOffset, dataStride, 0xffff0000, scaledBitmap, baseRotation, baseScale * scale,
            (int) (baseX * scale + offsetX), (int) (baseY * scale + offsetY), flipped);
      }
    }
    invalidate();
  }

  public boolean hasOpticalBackground() {
    return opticalBackground != null;
  }

  /**
   * Resets the background and saves the cleared state, storing a null path so it is not reloaded
   * next time.
   */
  public void clearOpticalBackground() {
    opticalPath = null;
    opticalX = 0;
    opticalY = 0;
    opticalScale = 1;
    opticalAlpha = 0xff;
    opticalBackground = null;
    final SharedPreferences screenPrefs = getContext().getSharedPreferences("screen.conf",
        Context.MODE_PRIVATE);
    if (screenPrefs != null) {
      final SharedPreferences.Editor editor = screenPrefs.edit();
      editor.putFloat("x", opticalX);
      editor.putFloat("y", opticalY);
      editor.putFloat("s", opticalScale);
      editor.putInt("a", opticalAlpha);
      editor.putString("path", opticalPath);
      editor.commit();
    }
    invalidate();
  }

  /**
   * Editing is allowed only once the background bitmap has been decoded.
   */
  public void startOpticalEdit() {
    if (opticalBackground != null) {
      editingOptical = true;
      if (listener != null) {
        listener.reset();
      }
      invalidate();
    }
  }

  /**
   * Saves the edited placement synchronously through commit before leaving edit mode.
   */
  public void finishOpticalEdit() {
    if (editingOptical) {
      final SharedPreferences screenPrefs = getContext().getSharedPreferences("screen.conf",
          Context.MODE_PRIVATE);
      if (screenPrefs != null) {
        final SharedPreferences.Editor editor = screenPrefs.edit();
        editor.putFloat("x", opticalX);
        editor.putFloat("y", opticalY);
        editor.putFloat("s", opticalScale);
        editor.putInt("a", opticalAlpha);
        editor.putString("path", opticalPath);
        editor.commit();
      }
      editingOptical = false;
      invalidate();
    }
  }

  public int getScaledCanvasHeight() {
    return scaledCanvasHeight;
  }

  public int getScaledCanvasWidth() {
    return scaledCanvasWidth;
  }

  /**
   * A redraw is needed only if a block was shown, to erase it from the bitmap.
   */
  public void clearData() {
    dataStride = 0;
    dataHeight = 0;
    dataWidth = 0;
    pixelData = null;
    if (hasData) {
      hasData = false;
      redrawData();
    }
  }

  /**
   * Hands over the committed base transform, not the live drag values, and then drops the floating
   * block.
   */
  public void commitData() {
    if (hasData && pixelData != null) {
      if (listener != null) {
        listener.applyData(pixelData, dataWidth, dataHeight, dataOffset, dataStride, baseX,
            baseY, baseScale,
            baseRotation, flipped);
      }
    }
    clearData();
  }

  /**
   * The bitmap is rendered here only on the first frame or after recycleBitmaps; other frames
   * reuse it, and changes reach it through redrawData.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    if (bitmapDirty) {
      ensureBitmap();
      scaledBitmap.eraseColor(0);
      if (listener != null) {
        listener.renderTo(scaledBitmap, scaledCanvasWidth, scaledCanvasHeight);
      }
      if (hasData) {
        int offsetX;
        int offsetY;
        float scale;

        if (listener != null) {
          scale = listener.getScale();
          offsetX = listener.getOffsetX();
          offsetY = listener.getOffsetY();
        } else {
          scale = 1;
          offsetX = 0;
          offsetY = 0;
        }

        Native.drawByteDateToScreen(pixelData, dataWidth, dataHeight,
            dataOffset, dataStride, 0xffff0000, scaledBitmap, baseRotation, baseScale * scale,
            (int) (baseX * scale + offsetX), (int) (baseY * scale + offsetY), flipped);
      }
    }
    if (listener != null) {
      // The controller's visible area, in bitmap pixels, is scaled to view pixels and filled
      // behind the bitmap.
      if (listener.getVisibleRect(tmpRect, scaledCanvasWidth, scaledCanvasHeight)) {
        canvas.drawRect(tmpRect.left * canvasScale, tmpRect.top * canvasScale,
            tmpRect.right * canvasScale, tmpRect.bottom * canvasScale, fillPaint);
      }
      imageScale = listener.getScale();
      imageOffsetX = listener.getOffsetX();
      imageOffsetY = listener.getOffsetY();
      hasPath = listener.fillPath(selectionPath);
    } else {
      imageScale = 1;
      imageOffsetX = 0;
      imageOffsetY = 0;
      hasPath = false;
    }

    if (opticalBackground != null) {
      // The background is scaled by its own and the controller's scale, placed at the controller
      // offset plus its position times the controller scale, and then enlarged to view pixels.
      matrix.setScale(imageScale * opticalScale, imageScale * opticalScale);
      matrix.postTranslate(imageOffsetX + opticalX *
              imageScale,
          imageOffsetY + opticalY * imageScale);
      matrix.postScale(canvasScale, canvasScale);
      canvas.drawBitmap(opticalBackground, matrix, overlayPaint);
    }

    // Stretched preview: every edge is scaled about the initial focus by current / initial scale
    // and shifted by the focus movement. With scaleFocusX 100, scale 1 to 2 and right edge 200:
    // (200 - 100) * 2 + 100 = 300; focus moved to 120 gives 320, and canvasScale 2 gives 640.
    if (pinching) {
      final String pinchText = Math.round(currentScale * 100) + "%";
      float left =
          ((((float) srcRect.left) - scaleFocusX) * (currentScale / initialScale)) + scaleFocusX;
      float right =
          ((((float) srcRect.right) - scaleFocusX) * (currentScale / initialScale)) + scaleFocusX;
      float top =
          ((((float) srcRect.top) - scaleFocusY) * (currentScale / initialScale)) + scaleFocusY;
      float bottom =
          ((((float) srcRect.bottom) - scaleFocusY) * (currentScale / initialScale)) + scaleFocusY;

      left += focusX - scaleFocusX;
      right += focusX - scaleFocusX;
      top += focusY - scaleFocusY;
      bottom += focusY - scaleFocusY;

      left *= canvasScale;
      right *= canvasScale;
      top *= canvasScale;
      bottom *= canvasScale;
      tmpRect.set((int) left, (int) top, (int) right,
          (int) bottom);
      canvas.drawBitmap(scaledBitmap, srcRect, tmpRect, textPaint);

      // tmpRect is reused for the text bounds once the preview has been drawn.
      textPaint.getTextBounds(pinchText, 0, pinchText.length(), tmpRect);
      float textWidth = tmpRect.width() / 2;
      float textHeight = tmpRect.height();

      fillPaint.setColor(0xffcccccc);
      // Grey box behind the percentage label, padded by 5 pixels and centred horizontally on the
      // view.
      canvas.drawRect(canvas.getWidth() / 2 - textWidth - 5, canvas.getHeight() / 2 - textHeight -
          5, canvas.getWidth() / 2 + textWidth + 5, canvas.getHeight() / 2 + 5, fillPaint);

      fillPaint.setColor(0xffffffff);
      textPaint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(pinchText, canvas.getWidth() / 2, canvas.getHeight() / 2, textPaint);
    } else {
      canvas.drawBitmap(scaledBitmap, srcRect, dstRect, textPaint);

      if (hasPath) {
        // Maps the selection path from image units to view pixels with the same chain as the
        // background: controller scale, controller offset, canvasScale.
        matrix.setScale(imageScale, imageScale);
        matrix.postTranslate(imageOffsetX, imageOffsetY);
        matrix.postScale(canvasScale, canvasScale);
        transformedPath.reset();
        selectionPath.transform(matrix, transformedPath);
        canvas.drawPath(transformedPath, textPaint);
      }
    }

    // The count is taken after drawing, so the label shows the rate measured over the previous
    // full second.
    if (showFps) {
      textPaint.setTextAlign(Paint.Align.RIGHT);
      canvas.drawText(((int) fpsCounter.getFps()) + "fps", viewWidth, canvas.getHeight(), textPaint);
      fpsCounter.countFrame();
    }

    if (editingOptical) {
      // setColor also sets the alpha, which is why the icons are drawn opaque and opticalAlpha is
      // restored afterwards.
      overlayPaint.setColor(0xffffffff);
      fillPaint.setColor(0xcc000000);
      canvas.drawRect(viewWidth - toolSize, 0, viewWidth, toolSize, fillPaint);
      fillPaint.setColor(0xffffffff);
      canvas.drawLine(viewWidth - toolSize * 0.7f, toolSize * 0.5f,
          viewWidth - toolSize * 0.65f, toolSize * 0.7f, overlayPaint);
      canvas.drawLine(viewWidth - toolSize * 0.65f, toolSize * 0.7f,
          viewWidth - toolSize * 0.3f, toolSize * 0.3f, overlayPaint);
      overlayPaint.setAlpha(opticalAlpha);
    }
    // Outline corners are the block's half extents, scaled and rotated about the live centre, with
    // one extra unit on the negative sides. For width 10, scale 1, no rotation and centre 50, the
    // left edge is at 44 and the right at 55.
    if (hasData) {
      final double cosVal = Math.cos(prevRotation);
      final double sinVal = Math.sin(prevRotation);

      double x1 = -(dataWidth * 0.5f + 1) * (prevScale);
      double y1 = -(dataHeight * 0.5f + 1) * (prevScale);
      double xx = (x1 * cosVal - y1 * sinVal) + tmpBaseX;
      double yy = (x1 * sinVal + y1 * cosVal) + tmpBaseY;
      x1 = dataWidth * 0.5f * prevScale;
      y1 = -(dataHeight * 0.5f + 1) * prevScale;
      double x2 = (x1 * cosVal - y1 * sinVal) + tmpBaseX;
      double y2 = (x1 * sinVal + y1 * cosVal) + tmpBaseY;
      x1 = dataWidth * 0.5f * prevScale;
      y1 = dataHeight * 0.5f * prevScale;
      double x3 = (x1 * cosVal - y1 * sinVal) + tmpBaseX;
      double y3 = (x1 * sinVal + y1 * cosVal) + tmpBaseY;
      x1 = -(dataWidth * 0.5f + 1) * (prevScale);
      y1 = dataHeight * 0.5f * prevScale;
      double x4 = (x1 * cosVal - y1 * sinVal) + tmpBaseX;
      double y4 = (x1 * sinVal + y1 * cosVal) + tmpBaseY;

      // The corners then go through the same image-to-view chain as the background and selection
      // path.
      xx *= imageScale;
      x2 *= imageScale;
      x3 *= imageScale;
      x4 *= imageScale;
      yy *= imageScale;
      y2 *= imageScale;
      y3 *= imageScale;
      y4 *= imageScale;
      xx += imageOffsetX;
      x2 += imageOffsetX;
      x3 += imageOffsetX;
      x4 += imageOffsetX;
      yy += imageOffsetY;
      y2 += imageOffsetY;
      y3 += imageOffsetY;
      y4 += imageOffsetY;

      xx *= canvasScale;
      x2 *= canvasScale;
      x3 *= canvasScale;
      x4 *= canvasScale;
      yy *= canvasScale;
      y2 *= canvasScale;
      y3 *= canvasScale;
      y4 *= canvasScale;

      canvas.drawLine((float) xx, (float) yy, (float) x2, (float) y2, textPaint);
      canvas.drawLine((float) x2, (float) y2, (float) x3, (float) y3, textPaint);
      canvas.drawLine((float) x3, (float) y3, (float) x4, (float) y4, textPaint);
      canvas.drawLine((float) x4, (float) y4, (float) xx, (float) yy, textPaint);

      // Tool panel along the right edge, one button per toolSize row
      fillPaint.setColor(0xcc000000);
      // Six rows, matching the six cases of the panel tap switch in onTouchEvent.
      canvas.drawRect(viewWidth - toolSize, 0, viewWidth, toolSize * 6, fillPaint);
      // Highlights row 2 + toolMode, the row whose tap selected the current mode.
      fillPaint.setColor(0xcc888888);
      canvas
          .drawRect(viewWidth - toolSize, toolSize * (2 + toolMode), viewWidth, toolSize * (3 +
              toolMode), fillPaint);
      // Row 5 toggles flipping and stays highlighted while the block is flipped.
      if (flipped) {
        canvas.drawRect(viewWidth - toolSize, toolSize * 5, viewWidth, toolSize * 6, fillPaint);
      }
      fillPaint.setColor(0xffffffff);

      // Icons in row order: row 0 commits, row 1 clears, rows 2 to 4 pick move, scale and rotate,
      // row 5 flips.
      overlayPaint.setColor(0xffffffff);
      canvas.drawLine(viewWidth - toolSize * 0.7f, toolSize * 0.5f,
          viewWidth - toolSize * 0.65f, toolSize * 0.7f, overlayPaint);
      canvas.drawLine(viewWidth - toolSize * 0.65f, toolSize * 0.7f,
          viewWidth - toolSize * 0.3f, toolSize * 0.3f, overlayPaint);

      canvas.drawLine(viewWidth - toolSize * 0.3f, toolSize * 1.3f,
          viewWidth - toolSize * 0.7f, toolSize * 1.7f, overlayPaint);
      canvas.drawLine(viewWidth - toolSize * 0.3f, toolSize * 1.7f,
          viewWidth - toolSize * 0.7f, toolSize * 1.3f, overlayPaint);

      canvas.drawLine(viewWidth - toolSize * 0.3f, toolSize * 5.50f,
          viewWidth - toolSize * 0.7f, toolSize * 5.50f, overlayPaint);
      canvas.drawLine(viewWidth - toolSize * 0.3f, toolSize * 5.50f,
          viewWidth - toolSize * 0.4f, toolSize * 5.70f, overlayPaint);
      canvas.drawLine(viewWidth - toolSize * 0.3f, toolSize * 5.50f,
          viewWidth - toolSize * 0.4f, toolSize * 5.30f, overlayPaint);
      canvas.drawLine(viewWidth - toolSize * 0.7f, toolSize * 5.50f,
          viewWidth - toolSize * 0.6f, toolSize * 5.70f, overlayPaint);
      canvas.drawLine(viewWidth - toolSize * 0.7f, toolSize * 5.50f,
          viewWidth - toolSize * 0.6f, toolSize * 5.30f, overlayPaint);

      canvas.drawLine(viewWidth - toolSize * 0.30f, toolSize * 3.70f,
          viewWidth - toolSize * 0.30f, toolSize * 3.55f, overlayPaint);
      canvas.drawLine(viewWidth - toolSize * 0.30f, toolSize * 3.70f,
          viewWidth - toolSize * 0.50f, toolSize * 3.70f, overlayPaint);
      canvas.drawLine(viewWidth - toolSize * 0.30f, toolSize * 3.70f,
          viewWidth - toolSize * 0.50f, toolSize * 3.55f, overlayPaint);
      canvas.drawLine(viewWidth - toolSize * 0.70f, toolSize * 3.30f,
          viewWidth - toolSize * 0.70f, toolSize * 3.45f, overlayPaint);
      canvas.drawLine(viewWidth - toolSize * 0.70f, toolSize * 3.30f,
          viewWidth - toolSize * 0.50f, toolSize * 3.30f, overlayPaint);
      canvas.drawLine(viewWidth - toolSize * 0.70f, toolSize * 3.30f,
          viewWidth - toolSize * 0.50f, toolSize * 3.45f, overlayPaint);

      arcRect.set(viewWidth - toolSize * 0.7f, toolSize * 4.3f,
          viewWidth - toolSize * 0.3f, toolSize * 4.7f);
      canvas.drawArc(arcRect, 90f, -315f, false, overlayPaint);
      canvas.drawCircle(viewWidth - toolSize * 0.5f, toolSize * 4.5f, toolSize / 24f, overlayPaint);
      canvas.drawLine(viewWidth - toolSize + toolSize * 0.5f, toolSize * 4.7f,
          viewWidth - toolSize + toolSize * 0.7f, toolSize * 4.75f, overlayPaint);

      canvas.drawLine(viewWidth - toolSize * 0.7f, toolSize * 2.50f,
          viewWidth - toolSize * 0.3f, toolSize * 2.50f, overlayPaint);
      canvas.drawLine(viewWidth - toolSize * 0.5f, toolSize * 2.30f,
          viewWidth - toolSize * 0.5f, toolSize * 2.70f, overlayPaint);

      overlayPaint.setAlpha(opticalAlpha);
    }
  }

  /**
   * Before the first draw only viewWidth is recorded, and ensureBitmap does the sizing; afterwards
   * the bitmap is reallocated at the new size and the controller renders into it.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    viewWidth = w;
    if (!bitmapDirty) {
      if (scaledBitmap != null) {
        scaledBitmap.recycle();
        scaledBitmap = null;
      }

      scaledCanvasWidth = (int) Math.ceil(w * canvasInvScale);
      scaledCanvasHeight = (int) Math.ceil(h * canvasInvScale);

      if (scaledCanvasWidth <= 0 || scaledCanvasHeight <= 0) {
        scaledCanvasWidth = 100;
        scaledCanvasHeight = 100;
      }
      scaledBitmap = Bitmap.createBitmap(scaledCanvasWidth, scaledCanvasHeight,
          Bitmap.Config.ARGB_8888);
      dstRect.set(0, 0, (int) (scaledCanvasWidth * canvasScale),
          (int) (scaledCanvasHeight * canvasScale));
      srcRect.set(0, 0, scaledCanvasWidth, scaledCanvasHeight);

      if (listener != null) {
        listener.renderTo(scaledBitmap, scaledCanvasWidth, scaledCanvasHeight);
      }
    }
  }

  /**
   * With a floating block, taps on the panel run its buttons and other touches transform the
   * block; in background edit mode touches pan the background; otherwise they go to the
   * controller.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (hasData) {
      // A second finger cancels the current block drag by restoring the live values to the
      // committed ones, then the pinch zooms the view.
      if (event.getPointerCount() > 1) {
        touchFinished = true;
        tmpBaseX = baseX;
        tmpBaseY = baseY;
        prevScale = baseScale;
        prevRotation = baseRotation;
        try {
          return dataScaleDetector.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
          return false;
        }
      }
      // Taps on the tool panel: the row index selects the button
      if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > viewWidth - toolSize) {
        switch ((int) (event.getY() / toolSize)) {
          case 0:
            commitData();
            invalidate();
            return true;
          case 1:
            clearData();
            invalidate();
            return true;
          case 2:
            toolMode = 0;
            invalidate();
            return true;
          case 3:
            toolMode = 1;
            invalidate();
            return true;
          case 4:
            toolMode = 2;
            invalidate();
            return true;
          case 5:
            flipped ^= true;
            redrawData();
            return true;
        }
      }
      // Converts the event to bitmap pixels before the handlers divide it further by the
      // controller scale.
      matrix.setScale(canvasInvScale, canvasInvScale);
      event.transform(matrix);
      return handleTransform(event);
    } else if (editingOptical) {
      // In edit mode every ACTION_UP is consumed; only one inside the top-right cell ends editing.
      if (event.getAction() == MotionEvent.ACTION_UP) {
        if (event.getX() > viewWidth - toolSize
            && event.getY() < toolSize) {
          finishOpticalEdit();
        }
        return true;
      }
      matrix.setScale(canvasInvScale, canvasInvScale);
      event.transform(matrix);
      return handlePan(event);
    }

    if (event.getPointerCount() > 1) {
      // The controller is reset before the detector sees the pinch.
      if (listener != null) {
        listener.reset();
      }
      try {
        return dataScaleDetector.onTouchEvent(event);
      } catch (IllegalArgumentException e) {
        return false;
      }
    }
    if (listener != null) {
      matrix.setScale(canvasInvScale, canvasInvScale);
      event.transform(matrix);

      // Touches arriving before the first draw are dropped, since no bitmap sized for the view
      // exists yet.
      if (!bitmapDirty) {
        listener.onTouch(event, scaledBitmap, scaledCanvasWidth, scaledCanvasHeight);
      }
    }
    invalidate();
    return true;
  }

  public void setListener(CanvasController listener) {
    this.listener = listener;
  }

  /**
   * Resets the placement to the origin at full scale and opacity and saves it; the image is
   * decoded in ensureBitmap when no background bitmap is held.
   */
  public void setOpticalBackground(String path) {
    opticalPath = path;
    opticalX = 0;
    opticalY = 0;
    opticalScale = 1;
    opticalAlpha = 0xff;
    overlayPaint.setAlpha(opticalAlpha);

    final SharedPreferences screenPrefs = getContext().getSharedPreferences("screen.conf",
        Context.MODE_PRIVATE);
    if (screenPrefs != null) {
      final SharedPreferences.Editor editor = screenPrefs.edit();
      editor.putFloat("x", opticalX);
      editor.putFloat("y", opticalY);
      editor.putFloat("s", opticalScale);
      editor.putInt("a", opticalAlpha);
      editor.putString("path", opticalPath);
      editor.commit();
    }
    invalidate();
  }

  public void setOpticalBackgroundAlpha(int alpha) {
    // Values outside 0..255 are ignored; only the alpha entry is saved.
    if (alpha >= 0 && alpha <= 0xff) {
      opticalAlpha = alpha;
      overlayPaint.setAlpha(opticalAlpha);

      final SharedPreferences screenPrefs = getContext().getSharedPreferences("screen.conf",
          Context.MODE_PRIVATE);
      if (screenPrefs != null) {
        final SharedPreferences.Editor editor = screenPrefs.edit();
        editor.putInt("a", opticalAlpha);
        editor.commit();
      }
      invalidate();
    }
  }

  /**
   * Averages frames per time window: fps is updated once at least 1000 ms have passed, so 45
   * frames over 1500 ms gives 30.
   */
  private static class FrameRateCounter {
    private long lastFrameTime;
    private int frameCount;
    private float fps;

    public FrameRateCounter() {
      lastFrameTime = System.currentTimeMillis();
    }

    public float getFps() {
      return fps;
    }

    public void countFrame() {
      frameCount++;
      long time = System.currentTimeMillis();

      if (time - lastFrameTime >= 1000) {
        fps = (float) (frameCount * 1000) / (time - lastFrameTime);
        lastFrameTime = time;
        frameCount = 0;
      }
    }
  }

  /**
   * Drawing model behind the view: it renders into the bitmap, takes touches in bitmap pixels,
   * owns the view scale and offsets, and receives committed blocks.
   */
  public interface CanvasController {
    void applyData(byte[] pixelData, int dataWidth, int dataHeight, int dataOffset, int dataStride,
                   float baseX, float baseY, float baseScale, float baseRotation, boolean flipped);

    void onTouch(MotionEvent event, Bitmap bitmap, int scaledCanvasWidth, int scaledCanvasHeight);

    void renderTo(Bitmap bitmap, int scaledCanvasWidth, int scaledCanvasHeight);

    boolean getVisibleRect(Rect rect, int scaledCanvasWidth, int scaledCanvasHeight);

    /**
     * Returns the scale actually applied, which the pinch listener shows as the percentage.
     */
    float applyScale(float pinchScale);

    /**
     * Returns false when there is no path to draw.
     */
    boolean fillPath(Path path);

    void reset();

    float getScale();

    int getOffsetX();

    void setOffsetX(int offset);

    int getOffsetY();

    void setOffsetY(int y);
  }
}
