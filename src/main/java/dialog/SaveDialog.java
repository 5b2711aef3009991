/*
 * Saves the current sketch off the main thread. onActivityCreated starts loader 0 with the
 * arguments. onCreateLoader fetches the Sketch from the Globals application and builds a
 * SaveLoader, whose loadInBackground runs either exportZip or saveToFiles. onLoadFinished hands
 * the result to MainActivity and closes the dialog. setCancelable(false) keeps the user from
 * leaving before the save ends.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.gr.java_conf.syou.tinysketch2.Globals;
import jp.gr.java_conf.syou.tinysketch2.MainActivity;
import jp.gr.java_conf.syou.tinysketch2.R;
import jp.gr.java_conf.syou.tinysketch2.Sketch;

/**
 * Non-cancelable progress dialog that saves the sketch on loader 0, to a .tsp archive or to the
 * app's files (pause), and reports the result to MainActivity when that is the host.
 */
public class SaveDialog extends DialogFragment implements LoaderManager.LoaderCallbacks {

	private static class SaveLoader extends AsyncTaskLoader {
		private Context context;
		private Sketch sketch;
		private final boolean toArchive;
		private final String path;
		private final boolean overwrite;

		public SaveLoader(Context context, Sketch sketch, boolean toArchive, String path, boolean overwrite) {
			super(context);
			this.context = context;
			this.sketch = sketch;
			this.toArchive = toArchive;
			this.path = path;
			this.overwrite = overwrite;
		}

		@Override
		public Object loadInBackground() {
			// Without a Globals application there is no sketch, and that counts as a failed save.
			if (sketch == null) {
				return Boolean.FALSE;
			}
			// onLoadFinished casts whatever is returned here to Boolean.
			return toArchive ? sketch.exportZip(context, path, overwrite) : sketch.saveToFiles(context);
		}

		@Override
		protected void onStartLoading() {
			// An AsyncTaskLoader does no work until forceLoad, so starting the loader is what
			// begins the save.
			forceLoad();
		}

		@Override
		protected void onReset() {
			super.onReset();
			// Drops the context and sketch references once the loader is reset.
			context = null;
			sketch = null;
		}
	}

	public static SaveDialog newInstance(boolean toArchive, String path, boolean overwrite) {
		SaveDialog dialog = new SaveDialog();
		dialog.setCancelable(false);
		Bundle arguments = new Bundle();
		arguments.putBoolean("to_archive", toArchive);
		arguments.putString("path", path);
		arguments.putBoolean("overwrite", overwrite);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Because the id is fixed at 0, a rebuilt dialog reattaches to a loader that is still
		// running instead of starting a second save.
		getLoaderManager().initLoader(0, getArguments(), this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.dialog_progress, null);
		((TextView) view.findViewById(R.id.textView1)).setText(R.string.mes_wait_for_save);
		return new AlertDialog.Builder(getActivity()).setView(view).create();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// The loader gets the application context, not the activity, so a save in progress does
		// not keep the activity referenced.
		Application application = getActivity().getApplication();
		Sketch sketch = application instanceof Globals ? ((Globals) application).getSketch() : null;
		return new SaveLoader(application.getApplicationContext(), sketch,
				args.getBoolean("to_archive"), args.getString("path"), args.getBoolean("overwrite"));
	}

	@Override
	public void onLoadFinished(Loader loader, Object result) {
		// The result is reported only when the host is MainActivity; the dialog closes either way.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).showSaveResult((Boolean) result);
		}
		onDismiss(getDialog());
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}
}
