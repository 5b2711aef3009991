/*
 * Collects export settings in a dialog. newInstance stores the name, scale, antialias,
 * white-background and overwrite values in the arguments Bundle. onCreateDialog reads them back
 * into the inflated views, and OK passes the views' current values to MainActivity.exportImage.
 * The name field runs FileNameCharFilter on each edit.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import jp.gr.java_conf.syou.tinysketch2.MainActivity;
import jp.gr.java_conf.syou.tinysketch2.R;

/**
 * Export settings dialog (file name, size 1, 1/2, 1/4, 1/8 as scaleId 0..3, antialias, white
 * background); OK hands them to MainActivity.exportImage. It also holds the file name filter.
 */
public class InputFilters extends DialogFragment {

	/**
	 * Drops the characters a file name cannot hold.
	 */
	public static class FileNameCharFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			StringBuilder kept = new StringBuilder();
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				// Keeps a character only if it is at or above 0x20 and is not one of the nine
				// listed reserved characters, so tabs, newlines and other control characters are
				// dropped too. Example: pasting "a/b" keeps "ab"; that is 2 characters against end
				// - start = 3, so "ab" replaces the pasted text.
				if (c >= 0x20 && "\\/:*?\"<>|".indexOf(c) < 0) {
					kept.append(c);
				}
			}
			// null keeps the source as typed when nothing was dropped.
			return kept.length() == end - start ? null : kept.toString();
		}
	}

	/**
	 * The values travel in the Bundle rather than in fields, so the system can rebuild the
	 * fragment with them later.
	 */
	public static InputFilters newInstance(String name, int scaleId, boolean antialias, boolean whiteBackground, boolean overwrite) {
		InputFilters dialog = new InputFilters();
		Bundle arguments = new Bundle();
		arguments.putString("name", name);
		arguments.putInt("scale_id", scaleId);
		arguments.putBoolean("antialias", antialias);
		arguments.putBoolean("white_background", whiteBackground);
		arguments.putBoolean("overwrite", overwrite);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = View.inflate(getActivity(), R.layout.dialog_export, null);
		final EditText nameEdit = (EditText) view.findViewById(R.id.editText1);
		final Spinner scaleSpinner = (Spinner) view.findViewById(R.id.spinner1);
		final CheckBox antialiasBox = (CheckBox) view.findViewById(R.id.checkBox1);
		final CheckBox whiteBox = (CheckBox) view.findViewById(R.id.checkBox2);
		// The filter is installed before setText, so the preset name passes through it too, since
		// TextView applies its input filters to text that is set.
		nameEdit.setFilters(new InputFilter[] { new FileNameCharFilter() });
		nameEdit.setText(args.getString("name"));
		// scale_id is used directly as the spinner position, so it must index one of
		// R.layout.dialog_export's spinner entries.
		scaleSpinner.setSelection(args.getInt("scale_id"));
		antialiasBox.setChecked(args.getBoolean("antialias"));
		whiteBox.setChecked(args.getBoolean("white_background"));
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.action_export)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only a MainActivity host gets the export; under any other host OK just
						// closes the dialog. The spinner position goes out as the scale id.
						if (getActivity() instanceof MainActivity) {
							((MainActivity) getActivity()).exportImage(nameEdit.getText().toString(),
									scaleSpinner.getSelectedItemPosition(), antialiasBox.isChecked(),
									whiteBox.isChecked());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
