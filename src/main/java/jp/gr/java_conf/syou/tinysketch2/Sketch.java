/*
 * Holds a monochrome, multi-layer drawing and everything that edits, draws, saves and restores it.
 * Each Resouce layer keeps one bit per pixel in a byte array. It also keeps a snapshot taken when
 * a stroke starts, plus bounded undo and redo stacks of deflated region copies. Sketch owns the
 * layer list and the current layer, and forwards view touches, mapped through scale and offset, to
 * the selected Tool. It then redraws the changed area through Native. An edit runs start, then
 * drawing into the pixel array, then commit or rollback. selectLayer opens the chosen layer and
 * closes the one it leaves, which drops any uncommitted edit there. Layers persist as sketch.xml
 * plus one deflated image_N.bin per layer, which load reads back.
 */
package jp.gr.java_conf.syou.tinysketch2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Xml;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import util.Native;

/**
 * Owns the layers and the view state; touches, tool choices and layer commands come in from the
 * host view and activity.
 */
public class Sketch {
    /**
     * Callback used to ask the view to redraw after a committed region and to reach the activity;
     * it is set through setHost and may be absent, in which case those calls are skipped.
     */
    interface SketchHost {
        void refresh();
        MainActivity getActivity();
    }

    /**
     * Values read from one Image element of sketch.xml and handed to the loading Resouce
     * constructor. The constructor overwrites the default name even with null; the Resouce
     * constructor then keeps its own default.
     */
    public static class ImageInfo {
        private String name = "Layer";
        private int color;
        private String path;
        private boolean visibility;

        public ImageInfo(String path, String name, int color, boolean visibility) {
            this.name = name;
            this.color = color;
            this.path = path;
            this.visibility = visibility;
        }
    }

    /**
     * One layer: name, colour, visibility, packed pixels and the stroke and history state. Editing
     * goes start, then changes to the array returned by getData, then commit to record an undo
     * step or rollback to discard; close also discards an uncommitted change.
     */
    public static class Resouce {

        // Compressed copy of a byte-aligned region of a layer's 1-bit pixel data.
        private static class UndoRecord {

            final int left, top;
            final int rectWidth, rectHeight;
            final byte[] packedData;
            final int dataLength;
            final boolean valid;

            /**
             * Copies the region of the snapshot given by the bounds, whose x values must already
             * be byte-aligned, as commit ensures through alignRect. An empty or inverted range
             * stores the whole snapshot with its origin at 0,0 instead. Rows are copied one by
             * one: for a 64-pixel-wide document (8 bytes a row), left 16 and top 2, region row 0
             * starts at byte 2*8+16/8 = 18.
             */
            public UndoRecord(byte[] snapshot, int docWidth, int docHeight,
                              int left, int top, int right, int bottom) {
                byte[] content;
                if (left >= right || top >= bottom) {
                    rectWidth = docWidth;
                    rectHeight = docHeight;
                    this.left = 0;
                    this.top = 0;
                    content = new byte[snapshot.length];
                    System.arraycopy(snapshot, 0, content, 0, content.length);
                } else {
                    rectWidth = right - left;
                    rectHeight = bottom - top;
                    this.left = left;
                    this.top = top;
                    content = new byte[(rectWidth / 8) * rectHeight];
                    for (int i = 0; i < rectHeight; i++) {
                        System.arraycopy(snapshot, (((i + top) * (docWidth / 8)) + left / 8),
                                content, i * (rectWidth / 8), (rectWidth / 8));
                    }
                }
                // The unpacked size is kept because restore must allocate a buffer of exactly this
                // size to inflate into.
                dataLength = content.length;
                packedData = FileUtils.deflateBytes(content);
                valid = true;
            }

            /**
             * Inflates the stored bytes and writes each row back at the same byte offsets used
             * when copying, so the target must have the same document width. Returns false only
             * for a record not marked valid.
             */
            public boolean restore(byte[] target, int docWidth, int docHeight) {
                if (!valid) return false;
                byte[] surface = new byte[dataLength];
                FileUtils.inflateInto(surface, packedData);
                for (int i = 0; i < rectHeight; i++) {
                    System.arraycopy(
                            surface, i * (rectWidth / 8),
                            target, (i + top) * (docWidth / 8) + left / 8,
                            (rectWidth / 8));
                }
                return true;
            }
        }

        /**
         * Fixed at construction; the pixel array holds width * height / 8 bytes, so 64 by 10
         * pixels gives 80 bytes.
         */
        public final int width, height;

        private String name = "Layer";
        private int color = 0;
        private boolean visible = true;
        /**
         * opened means the snapshot buffer exists; dirty means a stroke has started and the pixels
         * may differ from the snapshot.
         */
        private boolean opened = false;
        private boolean dirty = false;

        /**
         * Copy of the pixels taken by start; rollback copies it back, and commit stores a region
         * of it as the undo record.
         */
        private byte[] snapshot;
        /**
         * Both hold records oldest first and are used from the tail; commit keeps at most 10 undo
         * records and clears the redo stack.
         */
        private LinkedList<UndoRecord> undoStack = new LinkedList<UndoRecord>();
        private LinkedList<UndoRecord> redoStack = new LinkedList<UndoRecord>();

        // One bit per pixel, rows packed into width / 8 bytes.
        private byte[] pixels;

        /**
         * Loading constructor. With a null context or info, as the Sketch constructor passes, only
         * blank pixels are allocated. Otherwise the layer's file path is resolved, the file is
         * read whole and inflated into the pixel array; a read failure is printed and leaves raw
         * null.
         */
        public Resouce(Context ctx, ImageInfo info,
                       int pixelWidth, int pixelHeight) {
            width = pixelWidth;
            height = pixelHeight;
            pixels = new byte[(pixelWidth * pixelHeight) / 8];

            if (ctx != null && info != null) {
                if (info.name != null) name = info.name;
                color = info.color;
                visible = info.visibility;

                byte[] raw;
                try {
                    String resolved = FileUtils.getFilePath(ctx, info.path);
                    raw = FileUtils.readFileBytes(resolved);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    raw = null;
                }
                FileUtils.inflateInto(pixels, raw);
            }
        }

        /**
         * Blank layer; a null name keeps the default "Layer".
         */
        public Resouce(String name, int color, int width, int height) {
            this.width = width;
            this.height = height;
            pixels = new byte[(this.width * this.height) / 8];

            if (name != null) this.name = name;
            this.color = color;
        }

        /**
         * Used by clone: the pixel bytes are copied into a new array so the two layers draw
         * independently, while undo history and the open state start fresh.
         */
        private Resouce(String name, int color, boolean visibility,
                        byte[] pixels, int width, int height) {
            this.width = width;
            this.height = height;
            this.pixels = new byte[pixels.length];
            System.arraycopy(pixels, 0, this.pixels, 0, pixels.length);

            this.name = name;
            this.color = color;
            this.visible = visibility;
        }

        /**
         * Mirror of undo. Any pending stroke is discarded first. The region of the newest redo
         * record is then captured from the current pixels onto the undo stack before the record is
         * written back, so the step can be undone again.
         */
        private boolean redo() {
            rollback();
            if (redoStack.size() < 1) return false;
            UndoRecord record = redoStack.pollLast();
            UndoRecord undo = new UndoRecord(pixels, width, height,
                    record.left, record.top,
                    record.left + record.rectWidth, record.top + record.rectHeight);

            undoStack.add(undo);
            return record.restore(pixels, width, height);
        }

        /**
         * A null or empty prefix keeps the name; otherwise prefix "Copy of " and name "Sky" give
         * "Copy of Sky".
         */
        public Resouce clone(String prefix) {
            String title = (prefix == null || prefix.isEmpty())
                    ? name : prefix + name;
            return new Resouce(title, color, visible, pixels, width, height);
        }

        /**
         * Ends editing: uncommitted changes are undone from the snapshot, and the snapshot is
         * released until the next open or start.
         */
        public void close() {
            if (!opened) return;

            if (dirty) rollback();

            snapshot = null;
            dirty = false;
            opened = false;
        }

        /**
         * Records the whole layer; alignRect leaves 0 to width unchanged when width is a multiple
         * of 8.
         */
        public boolean commit() {
            return commit(0, 0, width, height);
        }

        /**
         * Turns the current stroke into an undo step. Nothing is recorded when no stroke is active
         * or the pixels equal the snapshot. The bounds are aligned and clamped, and a region with
         * zero width or height after that is dropped. The record copies from the snapshot, the
         * pixels before the stroke, so undo restores them.
         */
        public boolean commit(int left, int top, int right, int bottom) {
            if (!dirty || Arrays.equals(pixels, snapshot))
                return false;

            int[] region = alignRect(left, top, right, bottom, width, height);
            if (region[0] == region[2] || region[1] == region[3])
                return false;

            UndoRecord record = new UndoRecord(
                    snapshot, width, height,
                    region[0], region[1], region[2], region[3]);

            // The oldest step is dropped first, so at most 10 remain.
            if (undoStack.size() >= 10) {
                undoStack.pollFirst();
            }
            undoStack.addLast(record);
            // Redo steps were captured from states this new edit has replaced, so they are
            // discarded.
            redoStack.clear();
            dirty = false;
            return true;
        }

        public int getColor() {
            return color;
        }

        /**
         * Returns the live array, not a copy; tools and Native write into it directly, and only
         * writes made between start and commit reach the history.
         */
        public byte[] getData() {
            return pixels;
        }

        public String getName() {
            return name;
        }

        public int getRedoStackSize() {
            return redoStack.size();
        }

        public int getUndoStackSize() {
            return undoStack.size();
        }

        public boolean isVisibility() {
            return visible;
        }

        /**
         * Allocates the snapshot buffer; a second call does nothing.
         */
        public void open() {
            if (opened) return;
            opened = true;
            snapshot = new byte[pixels.length];
        }

        /**
         * Discards any pending stroke and every undo and redo step of this layer.
         */
        public void purgeHistory() {
            rollback();
            undoStack.clear();
            redoStack.clear();
        }

        /**
         * Copies the snapshot back over the pixels when a stroke is active; returns false when
         * there was nothing to discard.
         */
        public boolean rollback() {
            if (!dirty) return false;
            if (snapshot != null) {
                System.arraycopy(snapshot, 0, pixels, 0, pixels.length);
            }
            dirty = false;
            return true;
        }

        public void setColor(int color) {
            this.color = color;
        }

        /**
         * Null or empty names fall back to "Layer", so this setter cannot store them.
         */
        public void setName(String name) {
            this.name = name;
            if (this.name == null || this.name.isEmpty()) {
                this.name = "Layer";
            }
        }

        public void setVisibility(boolean visibility) {
            visible = visibility;
        }

        /**
         * Begins a stroke: opens the layer if needed, discards an earlier uncommitted change, then
         * copies the pixels into the snapshot. Rolling back first removes that earlier change
         * before the new base is copied; copying first would keep it in the base.
         */
        public boolean start() {
            if (!opened) open();

            rollback();
            dirty = true;
            System.arraycopy(pixels, 0, snapshot, 0, pixels.length);
            return true;
        }

        /**
         * Discards any pending stroke, then takes the newest undo record. It saves the same region
         * of the current pixels as a redo record and writes the recorded pixels back. Returns
         * false with an empty stack.
         */
        public boolean undo() {
            rollback();
            if (undoStack.size() < 1) return false;
            UndoRecord record = undoStack.pollLast();
            UndoRecord redo = new UndoRecord(pixels, width, height,
                    record.left, record.top,
                    record.left + record.rectWidth, record.top + record.rectHeight);
            redoStack.add(redo);
            return record.restore(pixels, width, height);
        }
    }

    /**
     * True means touch events are ignored until the next ACTION_DOWN; it is set at the end of each
     * gesture, by setTool and by rollback.
     */
    private boolean strokeActive;

    /**
     * Unsaved-change flag: set by layer edits, undo, redo and layer list changes, and cleared only
     * by a successful saveToFiles.
     */
    protected boolean modified = true;
    /**
     * width is rounded up to a multiple of 8 so each row fills whole bytes.
     */
    public final  int width, height;

    private int currentIndex;
    /**
     * inverseScale is kept equal to 1 / scale for mapping touches back onto the canvas; setScale
     * updates both.
     */
    private float scale = 1.0f, inverseScale = 1.0f / scale;
    private int offsetX = 0, offsetY = 0;
    private int toolIndex = 0;
    /**
     * currentIndex indexes this list; most per-layer methods go through validIndex, so a bad index
     * falls back to the current layer.
     */
    private ArrayList<Resouce> layers = new ArrayList<Resouce>();
    /**
     * Reused by onTouch to map each event into canvas coordinates.
     */
    private Matrix matrix = new Matrix();
    private SketchHost host;

    /**
     * Indexed by toolIndex; setTool accepts 0 to 7, one per entry. Each tool gets its settings
     * file name and a number, and loadTools reads every tool's settings in the constructor.
     */
    private final Tool[] tools = new Tool[] {
            new SpotTool(this, "pen.conf", 0),
            new SpotTool(this, "pencil.conf", 1),
            new SpotTool(this, "eraser.conf", 2),
            new StrokeTool(this, "1px.conf", 0),
            new FillTool(this, "fill.conf", 0),
            new BucketTool(this, "bucket.conf", 0),
            new ToneTool(this, "tone.conf", 0),
            new CopyTool(this, "copy.conf", 0)
    };

    /**
     * Creates layerCount blank layers at the aligned width; the null context and info select the
     * loading constructor, which then only allocates. With layerCount 0, as fromLayers uses,
     * selectLayer finds no layer and returns -1, leaving currentIndex at 0.
     */
    public Sketch(Context context, int width, int height, int layerCount) {
        this.width = alignToByte(width);
        this.height = height;

        for (int i = 0; i < layerCount; i++) {
            layers.add(new Resouce(null, null,
                    this.width, this.height));
        }
        selectLayer(0);
        loadTools(context);
    }

    /**
     * Builds an empty sketch, appends the given layers in order and opens the first. With an empty
     * list no layer is selected, and calls on the current layer fail with an index error.
     */
    public static Sketch fromLayers(Context ctx, int w, int h,
                                    ArrayList<Resouce> sourceLayers) {
        Sketch instance = new Sketch(ctx, w, h, 0);
        for (Resouce r : sourceLayers) {
            instance.addLayerObject(r);
        }
        instance.selectLayer(0);
        return instance;
    }

    // Widens the x range to whole bytes (8 pixels) and clamps both ranges to the canvas.
    private static int[] alignRect(int x1, int y1, int x2, int y2,
                                   int maxW, int maxH) {
        // Corner order does not matter. Example: x1 3 and x2 70 with maxW 64 give left 3 rounded
        // down to 0 and right 70 rounded up to 72, then clamped to 64. y values are only clamped,
        // not aligned.
        int left = Math.min(x1, x2);
        int right = Math.max(x1, x2);
        left = (int) Math.floor(left * 1.0f / 8) * 8;
        right = (int) Math.ceil(right * 1.0f / 8) * 8;
        left = left < 0 ? 0 : left > maxW ? maxW : left;
        right = right < 0 ? 0 : right > maxW ? maxW : right;

        int top = Math.min(y1, y2);
        int bottom = Math.max(y1, y2);
        top = top < 0 ? 0 : top > maxH ? maxH : top;
        bottom = bottom < 0 ? 0 : bottom > maxH ? maxH : bottom;
        return new int[] { left, top, right, bottom };
    }

    /**
     * Reads sketch.xml from the app's private files: Header gives the size, and each Image element
     * becomes one layer in document order. Parse or read errors are printed, and elements read
     * before the error are still used. Each layer then reads its own file named by the path
     * attribute.
     */
    public static Sketch load(Context ctx) {
        int sketchW = 0, sketchH = 0;
        FileInputStream descriptor = null;
        LinkedList<ImageInfo> imageList = new LinkedList<ImageInfo>();
        try {
            descriptor = ctx.openFileInput("sketch.xml");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(descriptor, "UTF-8");

            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG &&
                        "Header".equals(parser.getName())) {
                    sketchW = FileUtils.parseIntOr(parser.getAttributeValue(null, "width"), 0);
                    sketchH = FileUtils.parseIntOr(parser.getAttributeValue(null, "height"), 0);
                }
                if (event == XmlPullParser.START_TAG &&
                        "Image".equals(parser.getName())) {
                    String path = parser.getAttributeValue(null, "path");
                    String name = parser.getAttributeValue(null, "name");
                    boolean vis = Boolean.parseBoolean(parser.getAttributeValue(null, "visibility"));
                    int col = FileUtils.parseIntOr(parser.getAttributeValue(null, "color"), 0);
                    imageList.add(new ImageInfo(path, name, col, vis));
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ignore) { }
            }
        }
        // A missing or unreadable descriptor leaves the size at 0, so the result is null; it is
        // also null when width times height is not positive or no Image was found.
        if ((sketchW * sketchH) <= 0 || imageList.size() == 0) return null;
        ArrayList<Resouce> sourceLayers = new ArrayList<Resouce>();
        while (imageList.size() > 0) {
            ImageInfo current = imageList.pollFirst();
            Resouce layer = new Resouce(ctx, current, sketchW, sketchH);
            sourceLayers.add(layer);
        }
        return fromLayers(ctx, sketchW, sketchH, sourceLayers);
    }

    /**
     * Each tool reads its own saved settings; saveTools is the counterpart.
     */
    private void loadTools(Context context) {
        for (Tool t : tools) {
            t.loadState(context);
        }
    }

    /**
     * Layer file name by position, so 3 gives image_3.bin; toXml writes the same name into each
     * Image path, so the files line up with the layer order.
     */
    public static String imageFileName(int layerIndex) {
        return "image_" + layerIndex + ".bin";
    }

    /**
     * Rounds up to whole bytes: 101 becomes 104 and 96 stays 96.
     */
    private static int alignToByte(int value) {
        return (int) Math.ceil(value * 1.0f / 8) * 8;
    }

    /**
     * Out-of-range indices, including -1, fall back to the current layer instead of throwing; with
     * 3 layers, 5 resolves to currentIndex.
     */
    private int validIndex(int proposed) {
        return (proposed >= 0 && proposed < layers.size())
                ? proposed : currentIndex;
    }

    /**
     * Clamps to 0.05 to 30 and keeps the inverse in step; 0.01 becomes 0.05, with inverseScale 20.
     * Returns the value actually applied.
     */
    public float setScale(float newScale) {
        if (newScale < 0.05f) newScale = 0.05f;
        else if (newScale > 30f) newScale = 30f;
        scale = newScale;
        inverseScale = 1.0f / scale;
        return scale;
    }

    /**
     * Lets the active tool fill the container with its option views and passes on what the tool
     * returns.
     */
    public int buildToolPanel(Context ctx, LinearLayout container) {
        return tools[toolIndex].inflateOptions(ctx, container);
    }

    /**
     * Downsamples by an integer ratio; ratios below 2 give the full-size bitmap. An 800 by 600
     * sketch at ratio 4 gives 200 by 150, and a ratio larger than either side gives null. Running
     * out of memory also gives null.
     */
    public Bitmap toScaledBitmap(int ratio, boolean smooth, boolean whiteBase) {
        if (ratio < 2) return toBitmap(whiteBase);
        if (width / ratio < 1 || height / ratio < 1) return null;

        try {
            Bitmap result = Bitmap.createBitmap(
                    width / ratio, height / ratio, Bitmap.Config.ARGB_8888);
            if (whiteBase) result.eraseColor(Color.WHITE);

            Native.convert2ScaledBitmap(layers, width, height, result, ratio, smooth);
            return result;
        } catch (OutOfMemoryError oom) {
            return null;
        }
    }

    /**
     * Full-size composite of the layers drawn by Native, on white or transparent; null when the
     * bitmap cannot be allocated.
     */
    public Bitmap toBitmap(boolean whiteBase) {
        try {
            Bitmap target = Bitmap.createBitmap(
                    width, height, Bitmap.Config.ARGB_8888);
            if (whiteBase) target.eraseColor(Color.WHITE);

            Native.convert2Bitmap(layers, width, height, target);
            return target;
        } catch (OutOfMemoryError oom) {
            return null;
        }
    }

    public MainActivity getActivity() {
        return host == null ? null : host.getActivity();
    }

    public void setLayerColor(int color, int index) {
        layers.get(validIndex(index)).setColor(color);
        modified = true;
    }

    /**
     * Commits the current layer's stroke over the given region, asks the host to redraw and marks
     * the sketch modified even when nothing was recorded.
     */
    public void commitRegion(int x1, int y1, int x2, int y2) {
        layers.get(currentIndex).commit(x1, y1, x2, y2);
        if (host != null) host.refresh();
        modified = true;
    }

    public void saveTools(Context ctx) {
        for (Tool t : tools) {
            t.saveState(ctx);
        }
    }

    /**
     * Clears the bitmap to transparent and redraws the whole view region at the current scale and
     * offset.
     */
    public void drawOn(Bitmap canvas, int regionW, int regionH) {
        canvas.eraseColor(0);
        Native.drawScreen2(layers, width, height, canvas,
                0, 0, regionW, regionH,
                scale, offsetX, offsetY);
    }

    /**
     * Needs a layer below the current one. The new layer starts as a copy of that lower layer, is
     * combined with the current layer's bits by Native.orOpByteArray, and is appended at the end
     * of the list. Does nothing at index 0.
     */
    public void addCopiedLayer(String sourceName) {
        if (currentIndex < 1) return;
        Resouce copy = new Resouce(sourceName, 0, width, height);
        byte[] merged = copy.getData();
        byte[] base = layers.get(currentIndex - 1).getData();
        System.arraycopy(base, 0, merged, 0, merged.length);
        Native.orOpByteArray(merged, layers.get(currentIndex).getData());
        layers.add(copy);
        modified = true;
    }

    public void setHost(SketchHost host) {
        this.host = host;
    }

    public void setLayerVisibility(boolean visibility, int index) {
        layers.get(validIndex(index)).setVisibility(visibility);
        modified = true;
    }

    /**
     * Pastes a 1-bit source image onto the current layer as one undo step. start takes the
     * snapshot, Native writes the transformed source and fills dirty with the touched bounds, and
     * commitRegion records just that area.
     */
    public void drawBytes(byte[] source, int sourceWidth, int sourceHeight, int offset, int stride,
                          float centerX, float centerY, float scale, float rotation, boolean flipped) {
        startLayer();
        int[] dirty = new int[4];
        Resouce target = layers.get(currentIndex);
        Native.drawByteDateToByteDate(source, sourceWidth, sourceHeight, offset, stride,
                target.getData(), target.width, target.height, target.width,
                rotation, scale, (int) centerX, (int) centerY, flipped, dirty);
        commitRegion(dirty[0], dirty[1], dirty[2], dirty[3]);
    }

    /**
     * The layer is removed first, so destinations are indices in the shortened list. -1 moves it
     * one place toward index 0, -2 to index 0, 1 one place toward the end, and 2 to the end; any
     * other value puts it back. With 3 layers and current 2, direction 1 gives min(2, 3) = 2, so
     * the last layer stays last. The same object moves, so it keeps its open state.
     */
    public boolean moveLayer(int direction) {
        Resouce moving = layers.remove(currentIndex);
        int destination = currentIndex;
        switch (direction) {
            case -1: destination = Math.max(0, currentIndex - 1); break;
            case -2: destination = 0; break;
            case  1: destination = Math.min(layers.size(), currentIndex + 1); break;
            case  2: destination = layers.size(); break;
        }
        layers.add(destination, moving);
        currentIndex = destination;
        modified = true;
        return true;
    }

    /**
     * Appends a copy of the chosen layer's pixels and settings at the end; the copy starts with no
     * history.
     */
    public boolean duplicateLayer(int index, String prefix) {
        layers.add(layers.get(validIndex(index)).clone(prefix));
        modified = true;
        return true;
    }

    /**
     * Writes sketch.xml and one deflated image_N.bin per layer into a zip, the same names
     * saveToFiles uses. It refuses an empty path, an existing file unless overwrite is set, and a
     * parent folder that FileUtils.ensureDirectory rejects. Errors are printed and give false.
     */
    public boolean exportZip(Context ctx, String destinationPath, boolean overwrite) {
        if (destinationPath == null || destinationPath.isEmpty()) return false;
        File destination = new File(destinationPath);
        if (destination.exists() && !overwrite) return false;
        if (!FileUtils.ensureDirectory(destination.getParentFile())) return false;

        FileOutputStream stream = null;
        ZipOutputStream zip = null;
        try {
            stream = new FileOutputStream(destination);
            zip = new ZipOutputStream(stream);
            zip.putNextEntry(new ZipEntry("sketch.xml"));
            byte[] xmlBytes = toXml();
            zip.write(xmlBytes, 0, xmlBytes.length);
            zip.closeEntry();

            int layerCount = layers.size();
            for (int i = 0; i < layerCount; i++) {
                zip.putNextEntry(new ZipEntry(imageFileName(i)));
                byte[] deflated = FileUtils.deflateBytes(layers.get(i).getData());
                zip.write(deflated, 0, deflated.length);
                zip.closeEntry();
            }
            zip.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Hands a path to the active tool and returns the tool's result.
     */
    public boolean applyPath(Path path) {
        return tools[toolIndex].buildSelection(path);
    }

    /**
     * Gives the canvas's on-screen rectangle clamped to one pixel beyond the view on each side.
     * offsetX -50, width 100, scale 2 and viewW 80 give left -1 and right min(150, 81) = 81.
     */
    public boolean getDirtyRect(Rect bounds, int viewW, int viewH) {
        if (bounds == null) return false;
        int left  = offsetX < -1 ? -1 : offsetX > (viewW + 1) ? viewW + 1 : offsetX;
        int top   = offsetY < -1 ? -1 : offsetY > (viewH + 1) ? viewH + 1 : offsetY;
        int right = (int) (offsetX + (width  * scale) < -1 ? -1 : offsetX + (width  * scale) > (viewW + 1) ? viewW + 1 : offsetX + (width  * scale));
        int bot   = (int) (offsetY + (height * scale) < -1 ? -1 : offsetY + (height * scale) > (viewH + 1) ? viewH + 1 : offsetY + (height * scale));
        bounds.set(left, top, right, bot);
        return true;
    }

    /**
     * Maps the event from view to canvas coordinates, lets the active tool draw into the current
     * layer's bits and redraws only the area the tool reports changed.
     */
    public boolean onTouch(MotionEvent event, Bitmap canvas, int viewW, int viewH) {
        // Translate, then scale: with offset 10 and scale 2, a touch at view x 30 becomes (30 -
        // 10) * 0.5 = 10 on the canvas. event.transform changes the caller's event in place.
        matrix.setTranslate(-(offsetX), -(offsetY));
        matrix.postScale(inverseScale, inverseScale);
        event.transform(matrix);

        // A new gesture re-enables drawing after a blocked one.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            strokeActive = false;
        // After ACTION_UP, or after setTool or rollback, further events are ignored until the
        // next ACTION_DOWN.
        if (strokeActive) return true;

        // The tool fills changed with left, top, right and bottom in canvas pixels; equal edges
        // mean nothing changed.
        int[] changed = new int[4];
        tools[toolIndex].onTouch(event,
                layers.get(currentIndex).getData(),
                width, height, changed);
        // Both axes must be non-empty. The bounds go back to view pixels, rounded outward, so
        // changed left 3 at scale 2 and offset 10 gives a redraw left of 16.
        if (changed[0] != changed[2] && changed[1] != changed[3]) {
            int redrawLeft   = (int) (Math.floor(changed[0] * scale) + offsetX);
            int redrawTop    = (int) (Math.floor(changed[1] * scale) + offsetY);
            int redrawRight  = (int) (Math.ceil (changed[2] * scale) + offsetX);
            int redrawBottom = (int) (Math.ceil (changed[3] * scale) + offsetY);

            Native.drawScreen2(layers, width, height, canvas,
                    redrawLeft, redrawTop, redrawRight, redrawBottom,
                    scale, offsetX, offsetY);
        }
        // Ends the gesture, so trailing events before the next ACTION_DOWN are ignored.
        if (event.getAction() == MotionEvent.ACTION_UP)
            strokeActive = true;
        return true;
    }

    /**
     * New blank layers go to the end of the list and are not selected.
     */
    public boolean addLayer(String name, int color) {
        layers.add(new Resouce(name, color, width, height));
        modified = true;
        return true;
    }

    public boolean addLayerObject(Resouce layer) {
        if (layer == null) return false;
        layers.add(layer);
        modified = true;
        return true;
    }

    /**
     * Blocks the rest of any gesture in progress even when the index is rejected; indices outside
     * 0 to 7 keep the current tool.
     */
    public void setTool(int index) {
        strokeActive = true;
        if (index >= 0 && 7 >= index)
            toolIndex = index;
    }

    /**
     * ORs every visible layer, the current one included, into a new layer appended at the end;
     * hidden layers are left out.
     */
    public void createMergedLayer(String name) {
        Resouce merged = new Resouce(name, 0, width, height);
        byte[] composite = merged.getData();
        for (Resouce r : layers) {
            if (r.isVisibility())
                Native.orOpByteArray(composite, r.getData());
        }
        layers.add(merged);
        modified = true;
    }

    public void renameLayer(String name, int index) {
        layers.get(validIndex(index)).setName(name);
        modified = true;
    }

    /**
     * Refuses to remove the only layer. Removing the last entry moves the selection to the new
     * last one; otherwise the next layer slides into the same index.
     */
    public boolean removeLayer() {
        if (layers.size() < 2) return false;
        layers.remove(currentIndex);
        currentIndex = currentIndex >= layers.size()
                ? layers.size() - 1 : currentIndex;
        modified = true;
        return true;
    }

    /**
     * Returns false with no context or on a write error. The same stream variable is reused for
     * each file, and the finally block closes whichever was opened last.
     */
    public boolean saveToFiles(Context ctx) {
        if (ctx == null) return false;

        // The files are written to a separate folder first, and replace the previous save only
        // once every file has been written; modified is cleared only then.
        File saving = ctx.getDir("saving", Context.MODE_PRIVATE);
        FileUtils.deleteRecursive(saving, false);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(new File(saving, "sketch.xml"));
            byte[] xmlBytes = toXml();
            stream.write(xmlBytes, 0, xmlBytes.length);
            stream.flush(); stream.close();

            int layerCount = layers.size();
            for (int i = 0; i < layerCount; i++) {
                stream = new FileOutputStream(new File(saving, imageFileName(i)));
                byte[] deflated = FileUtils.deflateBytes(layers.get(i).getData());
                stream.write(deflated, 0, deflated.length);
                stream.flush(); stream.close();
            }
            FileUtils.deleteRecursive(ctx.getFilesDir(), false);
            for (File file : saving.listFiles()) {
                file.renameTo(new File(ctx.getFilesDir(), file.getName()));
            }
            modified = false;
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public int getTool() {
        return toolIndex;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public float getScale() {
        return scale;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /**
     * An out-of-range index keeps the current layer. Leaving a layer closes it, which discards its
     * uncommitted stroke, and the chosen layer is then opened. Returns -1 with no layers,
     * otherwise the selected index.
     */
    public int selectLayer(int index) {
        if (layers.isEmpty()) return -1;
        int previous = currentIndex;
        if (index >= 0 && index < layers.size())
            currentIndex = index;
        if (previous != currentIndex)
            layers.get(previous).close();
        layers.get(currentIndex).open();
        return currentIndex;
    }

    public Resouce getLayer(int index) {
        return layers.get(validIndex(index));
    }

    public void startLayer() {
        layers.get(currentIndex).start();
    }

    public int getLayerColor(int index) {
        return layers.get(validIndex(index)).getColor();
    }

    /**
     * Discards the current stroke and blocks the rest of the gesture, so the tool cannot keep
     * drawing over the restored pixels.
     */
    public boolean rollback() {
        strokeActive = true;
        return layers.get(currentIndex).rollback();
    }

    public String getLayerName(int index) {
        return layers.get(validIndex(index)).getName();
    }

    /**
     * OR of all visible layers into a fresh array of the same packed size, without adding a layer;
     * createMergedLayer does the same into a new layer.
     */
    public byte[] flatten() {
        byte[] composite = new byte[(width * height) / 8];
        for (Resouce r : layers) {
            if (r.isVisibility())
                Native.orOpByteArray(composite, r.getData());
        }
        return composite;
    }

    /**
     * Builds the descriptor that load reads: a Sketch root with a Header carrying width and
     * height, and a LayerList with one Image per layer in list order. It is serialized as indented
     * UTF-8 XML. Returns null if building or serializing fails.
     */
    public byte[] toXml() {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
            Document document = docBuilder.newDocument();
            Element root = document.createElement("Sketch");

            Element header = document.createElement("Header");
            header.setAttribute("version", "1");
            header.setAttribute("height", String.valueOf(height));
            header.setAttribute("width", String.valueOf(width));
            root.appendChild(header);

            Element layersNode = document.createElement("LayerList");
            for (int i = 0; i < layers.size(); i++) {
                Resouce current = layers.get(i);
                Element img = document.createElement("Image");
                img.setAttribute("path", imageFileName(i));
                img.setAttribute("name", current.getName());
                img.setAttribute("visibility", String.valueOf(current.isVisibility()));
                img.setAttribute("color", String.valueOf(current.getColor()));
                layersNode.appendChild(img);
            }
            root.appendChild(layersNode);
            document.appendChild(root);

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            Properties props = new Properties();
            props.setProperty("indent", "yes");
            props.setProperty("method", "xml");
            props.setProperty("omit-xml-declaration", "no");
            props.setProperty("version", "1.0");
            props.setProperty("encoding", "UTF-8");
            transformer.setOutputProperties(props);
            transformer.transform(new DOMSource(document), new StreamResult(result));
            byte[] output = result.toByteArray();
            result.close();
            return output;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getLayerCount() {
        return layers.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Marks the sketch modified even when there is nothing to undo.
     */
    public boolean undo() {
        modified = true;
        return layers.get(currentIndex).undo();
    }

    public boolean redo() {
        modified = true;
        return layers.get(currentIndex).redo();
    }

    /**
     * Drops every layer's pending stroke and history; the layers stay open.
     */
    public void purgeHistory() {
        for (Resouce r : layers) {
            r.purgeHistory();
        }
    }

    public void closeLayers() {
        for (Resouce r : layers) {
            r.close();
        }
    }

    /**
     * purgeHistory rolls back each stroke before closeLayers releases the snapshots, then the list
     * is emptied. Layers must be added again before any call that uses the current layer.
     */
    public void clearAll() {
        purgeHistory();
        closeLayers();
        layers.clear();
        currentIndex = 0;
    }
}
