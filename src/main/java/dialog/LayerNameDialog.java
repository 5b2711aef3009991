/*
 * Renames a layer. newInstance stores the title, the current name and the layer index.
 * onCreateDialog shows the name in an EditText built in code, and OK passes the edited text, the
 * index and the fragment tag to MainActivity.onLayerRenamed.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import jp.gr.java_conf.syou.tinysketch2.MainActivity;

/**
 * Edits a layer's name; OK hands it to MainActivity.onLayerRenamed.
 */
public class LayerNameDialog extends DialogFragment {

	public static LayerNameDialog newInstance(String title, String name, int index) {
		LayerNameDialog dialog = new LayerNameDialog();
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("name", name);
		arguments.putInt("index", index);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final EditText nameEdit = new EditText(getActivity());
		// Single-line mode keeps the name on one line.
		nameEdit.setSingleLine(true);
		nameEdit.setText(args.getString("name"));
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("title"))
				.setView(nameEdit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text goes out as typed, including when it is empty; nothing happens
						// unless the host is MainActivity.
						if (getActivity() instanceof MainActivity) {
							((MainActivity) getActivity()).onLayerRenamed(getTag(),
									nameEdit.getText().toString(), args.getInt("index"));
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
