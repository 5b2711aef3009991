/*
 * Picks a layer colour. newInstance stores the title, the layer's current colour and its index.
 * onCreateDialog preselects the matching COLORS entry, a tap only records the row in checked, and
 * OK sends COLORS[checked] with the index and tag to MainActivity.onColorSelected.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.gr.java_conf.syou.tinysketch2.MainActivity;
import jp.gr.java_conf.syou.tinysketch2.R;

/**
 * Chooses a layer colour from a fixed list; OK hands it to MainActivity.onColorSelected.
 */
public class LayerColorDialog extends DialogFragment {

	/** The colours of R.array.array_layer_color, in its order. */
	private static final int[] COLORS = { 0x000000, 0xff0000, 0x00a000, 0x0000ff, 0xff8000, 0x808080 };

	private int checked;

	public static LayerColorDialog newInstance(String title, int color, int index) {
		LayerColorDialog dialog = new LayerColorDialog();
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putInt("color", color);
		arguments.putInt("index", index);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		// -1 leaves no row checked when the colour is not in the list; OK then sends nothing
		// unless a row has been tapped.
		checked = -1;
		for (int i = 0; i < COLORS.length; i++) {
			// Masks off alpha before comparing: 0xffff0000 becomes 0xff0000 and matches index 1.
			if (COLORS[i] == (args.getInt("color") & 0xffffff)) {
				checked = i;
			}
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("title"))
				.setSingleChoiceItems(R.array.array_layer_color, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A tap only records the choice; the dialog stays open until OK or cancel.
						checked = which;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The colour goes out without alpha, for example 0x00a000 for index 2.
						if (checked >= 0 && getActivity() instanceof MainActivity) {
							((MainActivity) getActivity()).onColorSelected(getTag(), args.getInt("index"), COLORS[checked]);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
