/*
 * Static helpers for an Android drawing app: angle and range math, dp-to-pixel conversion, safe
 * integer parsing, file and directory handling, PNG export registered with the media store, zip
 * entry lookup, zlib compress and decompress of byte arrays, and downsampled bitmap loading. Each
 * method is independent and keeps no state, so they can be called in any order. Most signal
 * failure by returning false, null or an empty string rather than throwing; readFileBytes is the
 * exception and passes IOException to the caller.
 */
package jp.gr.java_conf.syou.tinysketch2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ファイル管理クラス
 *
 */
public class FileUtils {

    /**
     * 度からラジアンにする
     *
     * @param degree
     * @return ラジアン
     */
    public static double toRadians(int degree) {
        // Multiplies by π before dividing, in double arithmetic, so no integer truncation occurs;
        // 90 gives π/2, about 1.5708.
        return (Math.PI * degree) / 180;
    }

    /**
     * 数値を範囲で制限する
     *
     * @param value
     * @param min   最小値
     * @param max   最大値
     * @return
     */
    public static float clamp(float value, float min, float max) {
        // The max test runs first, so a value above max returns max even when min is larger than
        // max.
        if (value > max) {
            return max;
        } else if (value < min) {
            return min;
        } else {
            return value;
        }
    }

    /**
     * ピクセル単位に変換
     *
     * @param dp
     * @param context
     * @return
     */
    public static float dpToPx(float dp, Context context) {
        // densityDpi is a whole dpi value, and 160 dpi is the baseline where one dp equals one
        // pixel.
        final float scale = context.getResources().getDisplayMetrics().densityDpi;
        // Example: at 480 dpi the factor is 480/160 = 3, so 10 dp becomes 30 px.
        return dp * (scale / 160);
    }

    /**
     * Returns defaultValue for null or any text Integer.parseInt rejects, such as "12a", "" or a
     * number outside int range.
     */
    public static int parseIntOr(String str, int defaultValue) {
        if (str == null) return defaultValue;
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * ストレージ上のファイル名からパスを取得
     *
     * @param context
     * @param fileName ファイル名
     * @return ファイルパス : fileName
     */
    public static String getFilePath(Context context, String fileName) {
        if ((fileName == null) || fileName.isEmpty()) {
            return null;
        } else {
            // getFileStreamPath resolves the bare name inside the app's private files directory;
            // the file need not exist.
            final File localFile = context.getFileStreamPath(fileName);
            return localFile.getAbsolutePath();
        }
    }

    /**
     * 外部ストレージが接続されているかチェックする
     *
     * @return true : 接続されている / false : 接続されていない
     */
    public static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    /**
     * 画像をギャラリーに保存する
     *
     * @param context
     * @param fileName
     * @param bmp
     * @param overwrite
     * @return true : 保存に成功 / false : 保存に失敗
     */
    public static boolean saveBitmapToGallery(Context context, String fileName, Bitmap bmp, boolean overwrite) {
        // Kept outside the try so the finally block can close whatever stream was opened.
        FileOutputStream out = null;
        boolean result = false;

        if (context == null) { return false; }

        if ((fileName != null) && (!fileName.isEmpty()) ){
            // fileName is used as a full path here, and the same string also becomes the media
            // TITLE below.
            final File file = new File(fileName);

            // Without overwrite an existing file is left alone and the method returns false.
            if ((overwrite || (!file.exists()))) {
                try {
                    out = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument 100 has no effect on the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    // The bytes are flushed before the media store entry is created, which points
                    // at this path through the DATA column.
                    out.flush();

                    ContentValues values = new ContentValues();
                    ContentResolver resolver = context.getContentResolver();

                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    // result becomes true once the insert call returns, without checking the Uri
                    // it gives back.
                    result = true;
                } catch (IOException e) {

                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return result;
    }


    /**
     * ディレクトリが存在するかチェックする
     * <p/>
     * ディレクトリが存在しない場合は、作成する
     * <p/>
     * 引数がnullの場合は、作成せずに false を返す
     *
     * @param path チェック対象のディレクトリパス
     * @return true : ディレクトリは存在する(作成に成功した場合は true) / false : ディレクトリは存在しない
     */
    public static boolean ensureDirectory(File path) {
        // Null returns false without touching the file system.
        if (path == null) {
            return false;
        }
        // mkdirs returns false when the directory already exists, so the isDirectory check is what
        // reports an existing directory as success.
        if (path.mkdirs() || path.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * ディレクトリの中身を再帰的に削除する
     *
     * @param directory         対象とするディレクトリ
     * @param deleteDirectories 対象とするディレクトリ自身も削除するか？
     * @return true : 削除に成功 / false : 削除に失敗(パーミッションなど)
     */
    public static boolean deleteRecursive(File directory, boolean deleteDirectories) {
        // Recursion is depth-first: each child is deleted before its parent, and the first failure
        // stops the walk and returns false, leaving later children in place.
        if (directory.isDirectory()) {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++) {
                // Children are always passed true so they are removed themselves; only the
                // top-level directory honours deleteDirectories.
                if (!deleteRecursive(new File(directory, children[i]), true)) {
                    return false;
                }
            }
        }
        // With deleteDirectories false the top directory is emptied but kept; a plain file passed
        // with false is not deleted and still returns true.
        return (deleteDirectories ? directory.delete() : true);
    }

    /**
     * Zipファイルの中にファイルが含まれているかをチェックする
     *
     * @param zipFilePath zipファイルのファイルパス
     * @param targetFileName チェック対象のファイル名
     * @return true : 含まれている / false : 含まれていない
     */
    public static boolean zipContainsEntry(String zipFilePath, String targetFileName) {
        boolean contain = false;

        // Null or empty arguments give false before any file access.
        if ((zipFilePath == null) || (targetFileName == null) || zipFilePath.isEmpty() || targetFileName.isEmpty()) {
            return false;
        }

        final File file = new File(zipFilePath);

        if (!file.isFile()) {
            return false;
        }

        if (!file.canRead()) {
            return false;
        }

        FileInputStream fis = null;
        ZipInputStream zis = null;

        try {
            fis = new FileInputStream(zipFilePath);
            zis = new ZipInputStream(fis);

            ZipEntry entry = null;
            // Entries are read in stream order until the first exact name match; the name must
            // include any folder prefix stored in the zip, e.g. "data/a.txt".
            while ((entry = zis.getNextEntry()) != null) {
                if (targetFileName.equals(entry.getName())) {
                    contain = true;
                    break;
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zis != null) {
                try {
                    // The zip stream is closed first, then the file stream beneath it; each close
                    // has its own try so one failure does not skip the other.
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return contain;
    }

    /**
     * バイト配列をByte配列で指定された領域に解凍する
     *
     * @param outArray  解凍先
     * @param byteArray 圧縮されたデータ
     * @return 結果
     */
    public static boolean inflateInto(byte[] outArray, byte[] byteArray) {
        // Either array being null returns false without creating an Inflater.
        if ((byteArray == null) || (outArray == null)) {
            return false;
        }

        boolean result = false;
        final Inflater inflater = new Inflater();
        inflater.setInput(byteArray);

        try {
            // A single inflate call fills at most outArray.length bytes; the caller sizes
            // outArray, and the count written is not returned.
            inflater.inflate(outArray);
            result = true;
        } catch (DataFormatException e) {
        }

        // end releases the native zlib memory and runs whether or not inflation succeeded.
        inflater.end();

        return result;
    }

    public static byte[] readFileBytes(String filename) throws IOException {
        // A one-byte buffer makes each read return 1 at end-of-data or -1, so every byte written
        // is valid.
        byte[] buffer = new byte[1];
        FileInputStream in = new FileInputStream(filename);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        while ((in.read(buffer)) > 0) {
            out.write(buffer);
        }

        out.close();
        in.close();

        return out.toByteArray();
    }

    /**
     * Output is zlib-format data that inflateInto can read back.
     */
    public static byte[] deflateBytes(byte[] byteArray) {
        if (byteArray == null) { return null; }

        Deflater deflater = new Deflater();
        deflater.setInput(byteArray);
        // finish is called before the loop so deflate emits the final block and finished()
        // eventually becomes true.
        deflater.finish();

        byte[] outputByte = null;

        final byte[] buffer = new byte[1024];
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Compressed bytes come out in chunks of up to 1024 and are appended until the stream is
        // finished.
        do {
            final int compressedLength = deflater.deflate(buffer);
            outputStream.write(buffer, 0, compressedLength);
        } while (!deflater.finished());
        deflater.end();

        outputByte = outputStream.toByteArray();

        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return outputByte;
    }

    public static Bitmap decodeSampledBitmap(String sourcePath, int maxSize) {
        Bitmap bmp = null;

        // A maxSize below 1 turns off downsampling and decodes at full size.
        if (maxSize < 1) {
            bmp = BitmapFactory.decodeFile(sourcePath); // 最大サイズが1未満の場合
        } else {
            // 画像のサイズを取得
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only reads outWidth and outHeight, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sourcePath, options);

            // 画像を読み込み
            int scale = Math.max((options.outWidth / maxSize) + 1, (options.outHeight / maxSize) + 1);

            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            bmp = BitmapFactory.decodeFile(sourcePath, options);
        }

        return bmp;
    }

    /**
     * Returns the absolute path of the public Downloads folder, or an empty string when external
     * storage is not mounted.
     */
    public static String getDownloadDirectory() {
        final String state = Environment.getExternalStorageState();

        String directory = "";

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }

        return directory;
    }
}
