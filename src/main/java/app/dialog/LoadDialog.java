/*
 * Loads a sketch while a progress dialog that cannot be cancelled is shown. The sketch is read
 * either from the app's files directory or from a zip archive that is first unpacked into it.
 * newInstance stores the path and mode, onActivityCreated starts loader 0, and onCreateLoader
 * builds a SketchLoader. In archive mode, load() first checks that the zip holds sketch.xml, then
 * extracts it through unzip before Sketch.load reads from the context. onLoadResult reports to
 * MainActivity, where a null sketch means failure, and then closes the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.gr.java_conf.syou.tinysketch2.FileUtils;
import jp.gr.java_conf.syou.tinysketch2.MainActivity;
import jp.gr.java_conf.syou.tinysketch2.R;
import jp.gr.java_conf.syou.tinysketch2.Sketch;

public class LoadDialog extends DialogFragment implements LoaderManager.LoaderCallbacks {
	
	//加载AsyncTaskLoader
	private static class SketchLoader extends AsyncTaskLoader<Sketch> {
		private Context context;
		private boolean fromArchive;
		private String path;
		
		public SketchLoader(Context context, String path, boolean fromArchive) {
			super(context);
			this.path = path;
			this.context = context;
			this.fromArchive = fromArchive;
		}
		
		public Sketch load() {
			Sketch sketch = null;
			// After onReset has cleared the context, load() returns null.
			if (this.context != null) {
				
				//zip文件是否含有sketch.xml
				if (!this.fromArchive || FileUtils.zipContainsEntry(this.path, "sketch.xml")) {
					
					if (this.fromArchive) {
						try {
							//解压到应用的files目录
							LoadDialog.unzip(this.context, this.path);//解压zip
							this.fromArchive = true;//标识是外部的zip文件
						} catch (IOException e) {
							e.printStackTrace();
							// An extraction error gives null. By then unzip may already have
							// emptied the files directory.
							return null;
						}
					}
					// Reads from the context's storage, so in archive mode it sees the entries
					// unzip has just written.
					sketch = Sketch.load(this.context);//加载sketch
				}
			}			
			return sketch;
		}
		
		public Sketch loadInBackground() {
			return load();
		}
		
		protected void onReset() {
			super.onReset();
			this.path = null;
			this.context = null;
		}
		
		/**
		 * No result is cached, so each start runs load() again.
		 */
		protected void onStartLoading() {
			forceLoad();
			
		}
	}
	
	//弹出加载对话框
	public static LoadDialog newInstance(String path, boolean fromArchive) {
		LoadDialog loadDialog = new LoadDialog();
		loadDialog.setCancelable(false);
		Bundle arguments = new Bundle();
		// Key "path" is read by onCreateLoader, and key "mode" there defaults to true when absent.
		arguments.putString("path", path);
		arguments.putBoolean("mode", fromArchive);
		loadDialog.setArguments(arguments);
		return loadDialog;
	}
	
	//关闭对话框
	private void dismissDialog() {
		onDismiss(getDialog());
	}
	
	//开启加载器
	private void startLoader(Bundle args) {
		getLoaderManager().initLoader(0, args, this);
	}
	
	
	//解压,出现IO错误时打印后抛给调用者
	private static boolean unzip(Context context, String zipFile) throws IOException {
		
		//准备删除当前路径下的所有文件和子路径
		FileUtils.deleteRecursive(context.getFilesDir(), false);
		
		// The file stream and the zip stream are each closed in their own finally block, even when
		// an entry fails part way.
		FileInputStream inputStream = null;
		
		try {
			inputStream = new FileInputStream(zipFile);//创建一个zip文件的输入流
			//输入流ZipInputStream
			ZipInputStream zipInputStream = null;
			try {
				zipInputStream = new ZipInputStream(inputStream);//创建一个zip文件的输入流
				while (true) {
					ZipEntry nextEntry = zipInputStream.getNextEntry();//获取一个入口实例对象
					if (nextEntry == null) {//遍历zip文件里面的文件实例						
						break;
					}
					
					//在files目录下创建一个与文件实体同名的文件
					FileOutputStream fileOutputStream = context.openFileOutput(nextEntry.getName(), Context.MODE_PRIVATE);//作用模式		
					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);//创建一个bufferedOutputStream

					// Copies the entry in chunks of 1024 bytes until read returns -1 at the end of
					// the entry.
					byte[] buffer = new byte[1024];
					try {
						while (true) {
							int read = zipInputStream.read(buffer);//读取字节
							if (read == -1) {
								break;
							}
							//bufferedOutputStream写出去
							bufferedOutputStream.write(buffer, 0, read);
						}
						// Closes the current entry before getNextEntry moves to the next one.
						zipInputStream.closeEntry();
					} finally {
						bufferedOutputStream.close();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Printed and rethrown, so load() turns the failure into a null sketch.
				throw e;
			} finally {
				if (zipInputStream != null) {
					zipInputStream.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		// Returns true once every entry has been extracted; any IO error propagates to the caller.
		return true;
	}
	

	
	//加载完成以后的回调
	public void onLoadResult(Loader<Sketch> loader, Sketch sketch) {
		// The success flag is simply whether a sketch was produced.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).onSketchLoaded(sketch != null, sketch);
		}
		dismissDialog();
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startLoader(getArguments());
	}
	
	public void onCancel(DialogInterface dialog) {
		// Uses the same loader id 0 that startLoader passes to initLoader.
		getLoaderManager().destroyLoader(0);
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).showCancelMessage();
		}
	}
	
	//创建一个加载对话框
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View view = ((LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_progress, null, false);
		((TextView) view.findViewById(R.id.textView1)).setText(R.string.mes_wait_for_load);
		return new AlertDialog.Builder(getActivity()).setView(view).create();
	}
	
	//创建一个加载器
	public Loader<Sketch> onCreateLoader(int id, Bundle args) {
		if (args != null) {
			// The mode defaults to true, that is archive loading, when the key is missing.
			return new SketchLoader(getActivity().getApplicationContext(), args.getString("path"), args.getBoolean("mode", true));
		}
		return null;
	}
	
	/**
	 * obj may be null when loading failed, and onLoadResult reports that as failure.
	 */
	public void onLoadFinished(Loader loader, Object obj) {
		onLoadResult(loader, (Sketch) obj);
	}
	
	public void onLoaderReset(Loader loader) {}
	
}
