/*
 * Exports the current sketch as an image file on a background loader while a progress dialog that
 * cannot be cancelled is shown. newInstance stores the output settings as fragment arguments.
 * onActivityCreated starts loader 0 with them, and onCreateLoader reads them back, takes the
 * sketch from the Globals application and builds an ExportLoader. Its loadInBackground renders and
 * saves the image. onLoadFinished passes the Boolean outcome to MainActivity and closes the
 * dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import jp.gr.java_conf.syou.tinysketch2.FileUtils;
import jp.gr.java_conf.syou.tinysketch2.Globals;
import jp.gr.java_conf.syou.tinysketch2.MainActivity;
import jp.gr.java_conf.syou.tinysketch2.R;
import jp.gr.java_conf.syou.tinysketch2.Sketch;

public class ExportDialog extends DialogFragment implements LoaderManager.LoaderCallbacks {
	
	private static class ExportLoader extends AsyncTaskLoader {
		
		private Context context;
		private String path;
		private Sketch sketch;
		private boolean antialias;
		private boolean overwrite;
		private int scale;
		private boolean whiteBackground;
		/**
		 * Boxed so that null can mean no result yet; onStartLoading delivers it once set.
		 */
		private Boolean result;
		/**
		 * Set on the first start so that a second start does not begin another run while one is in
		 * progress.
		 */
		private boolean requested;
		
		public ExportLoader(Context context, Sketch sketch, String path, int scale, boolean antialias, boolean whiteBackground, boolean overwrite) {
			super(context);
			this.context = context;
			this.sketch = sketch;
			this.path = path;
			this.scale = scale;
			this.antialias = antialias;
			this.overwrite = overwrite;
			this.whiteBackground = whiteBackground;
		}
		
		public Boolean export() {
			// A missing context, sketch or path, or an empty path, gives false without touching
			// the file system.
			if (this.context != null && this.path != null && !this.path.isEmpty() && this.sketch != null) {
				File file = new File(this.path);
				// With overwrite off, an existing file ends the export with false before any
				// rendering is done.
				if (!this.overwrite && file.exists()) {
					return false;
				}
				// A scale of 1 to 3 renders at a factor of 2^scale, so scale 2 gives 4 times the
				// size; 0, negative values or values above 3 render at native size. The bitmap is
				// recycled once it has been saved.
				Bitmap bitmap = (this.scale <= 0 || this.scale > 3) ? this.sketch.toBitmap(this.whiteBackground) : this.sketch.toScaledBitmap((int) Math.pow(2.0d, this.scale), this.antialias, this.whiteBackground);
				boolean saved = false;
				if (bitmap != null) {
					saved = FileUtils.saveBitmapToGallery(this.context, this.path, bitmap, this.overwrite);
					bitmap.recycle();
				}
				return saved;
			}
			return false;
		}
		
		public Object loadInBackground() {
			this.result = export();
			return this.result;
		}
		
		/**
		 * Drops the context and sketch references once the loader is reset, so it no longer keeps
		 * them reachable.
		 */
		protected void onReset() {
			super.onReset();
			stopLoading();
			this.path = null;
			this.context = null;
			this.sketch = null;
		}
		
		protected void onStartLoading() {
			// The export runs once. A later start, after a stop, delivers its cached result, or
			// waits for the run still going.
			if (this.result != null) {
				deliverResult(this.result);
			} else if (!this.requested) {
				this.requested = true;
				forceLoad();
			}
		}
	}
	
	//创建一个export类型的对话框
	public static ExportDialog newInstance(String outPath, int resolution, boolean antialias, boolean whiteBackground, boolean overwrite) {
		ExportDialog dialog = new ExportDialog();
		dialog.setCancelable(false);
		//传递参数
		Bundle arguments = new Bundle();
		// These keys must match the ones onCreateLoader reads.
		arguments.putString("output_name", outPath);//输出路径
		arguments.putInt("output_scale", resolution);//分辨率
		arguments.putBoolean("output_antialias", antialias);//反锯齿
		arguments.putBoolean("output_overwrite", overwrite);//文件是否覆盖
		arguments.putBoolean("output_white_background", whiteBackground);//输出的背景色是否是白色
		dialog.setArguments(arguments);
		//返回实例化对象
		return dialog;
	}
	
	public void dismissDialog() {
		onDismiss(getDialog());
	}
	public void onExportResult(Loader<Boolean> loader, Boolean converted) {
		//导出以后的回调
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).showSaveResult(converted);
		}
		dismissDialog();
	}
	
	//当前的activity已经被创建后
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 must match the id that onCancel destroys.
		getLoaderManager().initLoader(0, getArguments(), this);
	}
	//取消的回调
	public void onCancel(DialogInterface dialog) {
		//销毁加载器
		getLoaderManager().destroyLoader(0);
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).showCancelMessage();
		}
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = ((LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_progress, null, false);
		((TextView) view.findViewById(R.id.textView1)).setText(R.string.mes_wait_for_export);
		return new AlertDialog.Builder(getActivity()).setView(view).create();
	}
	
	//加载器创捷
	public Loader<Boolean> onCreateLoader(int id, Bundle args)
	{
		Loader<Boolean> loader = null;
		if (args != null) {
			String path = args.getString("output_name");
			boolean overwrite = args.getBoolean("output_overwrite", false);//覆盖
			boolean antialias = args.getBoolean("output_antialias", false);//反锯齿
			// Defaults to 0 when the key is absent, which export() treats as native size.
			int scale = args.getInt("output_scale", 0);//分辨率
			boolean whiteBackground = args.getBoolean("output_white_background", false);//是否白色背景
			Sketch sketch = null;
			Application application = getActivity().getApplication();
			// If the application is not Globals, the sketch stays null and export() returns false.
			if (application instanceof Globals) {
				sketch = ((Globals) application).getSketch();
			}
			loader = new ExportLoader(application.getApplicationContext(), sketch, path, scale, antialias, whiteBackground, overwrite);//创建一个loader
		}
		return loader;
	}
	
	/**
	 * export() returns only boxed booleans, so obj is never null here.
	 */
	public void onLoadFinished(Loader loader, Object obj) {
		onExportResult(loader, (Boolean) obj);
	}
	
	public void onLoaderReset(Loader loader) {}
	
}
