/*
 * Shows the dialog_progress layout while work runs. newInstance stores a CancelListener and makes
 * the dialog cancelable. onCancel forwards a back press or outside touch to that listener, and
 * dismissProgress lets the caller close the dialog once the work ends.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import jp.gr.java_conf.syou.tinysketch2.R;

/**
 * Cancelable progress dialog for background work; a cancel is handed to the CancelListener.
 */
public class ProgressFragment extends DialogFragment {

	public interface CancelListener {
		void onCancel(DialogInterface dialog);
	}

	/**
	 * Held only in this instance, not in the arguments, so a fragment the system rebuilds starts
	 * with null here and its cancels reach no listener.
	 */
	private CancelListener listener;

	public static ProgressFragment newInstance(CancelListener listener) {
		ProgressFragment fragment = new ProgressFragment();
		fragment.listener = listener;
		fragment.setCancelable(true);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.dialog_progress, null);
		return new AlertDialog.Builder(getActivity()).setView(view).create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.onCancel(dialog);
		}
	}

	public void dismissProgress() {
		// Unlike dismiss(), which throws after the activity has saved its state, this also closes
		// the dialog in that case.
		dismissAllowingStateLoss();
	}
}
