/*
 * Turns one Bundle into an AlertDialog. Builder's setters write title, message, icon, list items,
 * button texts and event args into that Bundle, and create() attaches it as the fragment's
 * arguments. onCreateDialog reads it back through text(), adding a part only when its key is
 * present. Each click resolves the host activity at that moment and reports through Listener with
 * the fragment tag and the event_args Bundle.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Confirmation or list dialog built by {@link Builder}. Its outcome goes to the hosting activity's
 * {@link Listener} under this fragment's tag: pos -1 for the positive button, the item index for a
 * list; the negative button and a cancel report onDialogCancel.
 */
public class ConfirmDialog extends DialogFragment {

	public interface Listener {
		void onDialogResult(String tag, Bundle eventArgs, int pos, boolean longClicked);

		void onDialogCancel(String tag, Bundle eventArgs);
	}

	public static class Builder {
		/**
		 * Held as the fragment arguments, so a dialog rebuilt after activity recreation has the
		 * same content.
		 */
		private final Bundle args = new Bundle();
		private boolean cancelable = true;

		public Builder setTitle(int titleId) {
			args.putInt("title_id", titleId);
			return this;
		}

		public Builder setTitle(String title) {
			args.putString("title", title);
			return this;
		}

		public Builder setMessage(String message) {
			args.putString("message", message);
			return this;
		}

		public Builder setIcon(int iconId) {
			args.putInt("icon", iconId);
			return this;
		}

		public Builder setItems(String[] items) {
			args.putStringArray("items", items);
			return this;
		}

		public Builder setPositiveButton(int textId) {
			args.putInt("positive_id", textId);
			return this;
		}

		public Builder setPositiveButton(String text) {
			args.putString("positive", text);
			return this;
		}

		public Builder setNegativeButton(int textId) {
			args.putInt("negative_id", textId);
			return this;
		}

		public Builder setNegativeButton(String text) {
			args.putString("negative", text);
			return this;
		}

		/**
		 * Kept outside the Bundle and applied straight to the fragment in create().
		 */
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setEventArgs(Bundle eventArgs) {
			args.putBundle("event_args", eventArgs);
			return this;
		}

		public ConfirmDialog create() {
			ConfirmDialog dialog = new ConfirmDialog();
			dialog.setArguments(args);
			dialog.setCancelable(cancelable);
			return dialog;
		}
	}

	/**
	 * The resource overloads write key + "_id" and the String overloads write the bare key, and
	 * the resource wins when both exist. Example: setTitle(R.string.x) then setTitle("y") shows
	 * the string for x. Returns null when neither key was set.
	 */
	private CharSequence text(String key) {
		Bundle args = getArguments();
		if (args.containsKey(key + "_id")) {
			return getString(args.getInt(key + "_id"));
		}
		return args.getString(key);
	}

	/**
	 * Looked up on every click instead of being stored, so after recreation the current activity
	 * receives the result. Null when the host does not implement Listener, and the event is then
	 * dropped.
	 */
	private Listener listener() {
		Activity activity = getActivity();
		return activity instanceof Listener ? (Listener) activity : null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(text("title"));
		builder.setMessage(text("message"));
		if (args.containsKey("icon")) {
			builder.setIcon(args.getInt("icon"));
		}
		String[] items = args.getStringArray("items");
		if (items != null) {
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Listener listener = listener();
					if (listener != null) {
						// which is the tapped item's index; list taps always report longClicked as
						// false.
						listener.onDialogResult(getTag(), getArguments().getBundle("event_args"), which, false);
					}
				}
			});
		}
		// A button is added only when it has text from either a resource or a String.
		if (text("positive") != null) {
			builder.setPositiveButton(text("positive"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Listener listener = listener();
					if (listener != null) {
						// -1 equals DialogInterface.BUTTON_POSITIVE, which keeps it apart from
						// list indices, which start at 0.
						listener.onDialogResult(getTag(), getArguments().getBundle("event_args"), -1, false);
					}
				}
			});
		}
		if (text("negative") != null) {
			builder.setNegativeButton(text("negative"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Sends the negative button through onCancel, so it reports onDialogCancel
					// just as a back press or an outside touch does.
					onCancel(dialog);
				}
			});
		}
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		Listener listener = listener();
		if (listener != null) {
			listener.onDialogCancel(getTag(), getArguments().getBundle("event_args"));
		}
	}
}
