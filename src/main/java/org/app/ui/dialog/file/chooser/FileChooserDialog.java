/*
 * Dialog fragment that lets the user browse directories and type or pick a file name, then hands
 * the combined path to the hosting MainActivity. All navigation state (root, current directory,
 * file name, labels) is kept in the fragment's arguments Bundle, which loadArguments fills with
 * defaults and the handlers read and write. onCreateDialog must build mAdapter, mPathView and
 * nameEdit before reloadEntries and updateFileColor use them. Adapter row 0 is the "previous" item
 * and row n maps to mEntries index n−1, so both lists are rebuilt together and share the same
 * sorted order. Pressing OK joins "directory" and "file" and calls MainActivity.onFileSelected
 * with the fragment's tag.
 */
package org.app.ui.dialog.file.chooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.InputFilters;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.gr.java_conf.syou.tinysketch2.MainActivity;

/**
 * An interactive dialog fragment for choosing a file path.
 */
/*
 * @note 使い方
 * FileChooserDialog fChooserDialog = new FileChooserDialog();
 * Bundle args = new Bundle();
 * args.putString("initialDirectory", Environment.getExternalStorageDirectory().getAbsolutePath());
 * args.putString("rootDirectory", Environment.getExternalStorageDirectory().getAbsolutePath());
 * fChooserDialog.setArguments(args);
 * fChooserDialog.show(ft, "dialog");
 */
public class FileChooserDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * Holds the "mask" argument, used as a regex fragment for the file extension; null or empty
	 * lists every regular file.
	 */
	private String mask;

	/** List of files. **/
	private List<FileEntry> mEntries = new ArrayList<FileEntry>();

	/** Filename EditText. **/
	private EditText nameEdit;

	/** Listview Adapter. **/
	private ArrayAdapter<String> mAdapter;

	/** File Path TextView. **/
	private TextView mPathView;

	/**
	 * @param regex
	 * @returns An regular expression file/directory filter.
	 */
	private static FilenameFilter regexFilter(final String regex) {
		// The whole file name must match the regex, since String.matches is anchored at both ends.
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.matches(regex);
			}
		};
	}

	/**
	 * ARGUMENT parameters (set bundle) - "initialDirectory" : 初期読み込みディレクトリ -
	 * "rootDirectory" : 表示するルートディレクトリ
	 */
	private void loadArguments() {
		// Defaults are written back into the Bundle so later reads in reloadEntries, onItemClick
		// and the OK handler find them; they chain, so with only a root given, initialDirectory
		// and directory both become that root.
		Bundle bundle = getArguments();

		// ARGUMENTS PARAMS 
		if (bundle.getString("rootDirectory") == null) {
			//java.io.File.separator :   "/"
			String sep = java.io.File.separator;
			// Without a root argument the root falls back to the file-system separator, the top of
			// the file system.
			bundle.putString("rootDirectory", sep);
		}

		if (bundle.getString("initialDirectory") == null) {
			bundle.putString("initialDirectory",
					bundle.getString("rootDirectory"));
		}

		if (bundle.getString("directory") == null) {
			bundle.putString("directory",
					bundle.getString("initialDirectory"));
		}

		if (bundle.getString("previous") == null) {
			bundle.putString("previous", "..");
		}

		if (bundle.getString("file") == null) {
			bundle.putString("file", "");
		}

		if (bundle.getString("TITLE") == null) {
			bundle.putString("TITLE", "");
		}

		mask = bundle.getString("mask");
	}

	/*
	 * Clears, and then re-populates the directory content list.
	 * 
	 * @see #mAdapter
	 */
	private void reloadEntries() { // clear (re-populate)

		// mAdapter clear.
		mAdapter.clear();

		// Rebuilds mEntries and the adapter text from the current "directory" argument.
		File[] directories, files;
		Bundle bundle = getArguments();

		// This row always sits at position 0, which onItemClick treats as the go-up action.
		mAdapter.add(bundle.getString("previous"));

		// bundles
		String directory = bundle.getString("directory");
		// An empty directory string occurs after going up from a first-level folder such as
		// "/sdcard", and is treated as the root separator.
		if (directory == null || directory.equals("")) {
			// nullチェック
			directory = File.separator;
		}

		// directories add
		mEntries.clear();
		directories = (new File(directory)).listFiles(directoryFilter());
		if (directories != null) {
			for (File file : directories)
				mEntries.add(new FileEntry(file));
		}

		// files add
		if (mask != null && !mask.isEmpty()) {
			// With mask "png" the pattern ".+\.png$" accepts "a.png" but not ".png", because at
			// least one character must come before the dot.
			files = (new File(directory)).listFiles(FileChooserDialog
					.regexFilter(".+\\." + mask + "$"));
		} else {
			FileFilter filter = fileOnlyFilter();
			files = (new File(directory)).listFiles(filter);
		}
		if (files != null) {
			for (File file : files)
				mEntries.add(new FileEntry(file));
		}

		// mEntries(adapter) set && sort
		if (!mEntries.isEmpty()) {
			// Sorting puts directories first, then names case-insensitively; adapter rows are
			// added after sorting so row n+1 matches mEntries index n.
			Collections.sort(mEntries); // FileComparator (FileEntry)
			for (FileEntry entry : mEntries) {
				File f = entry.getFile();
				if (f.isDirectory()) {
					// A trailing separator marks directories in the visible list.
					mAdapter.add(f.getName() + File.separator); //add directory
				} else {
					mAdapter.add(f.getName());
				}
			}
		}

		// path text
		mPathView.setText(directory + File.separator);
	}

	/* 入力されたファイルのもとから色を変更 */
	private void updateFileColor() {
		// Colours the name field by whether the typed name already exists among the current
		// directory's entries, directories included.
		boolean isExist = false;
		Bundle bundle = getArguments();

		// file
		final String name = bundle.getString("file");
		// An empty name gets the neutral colour and skips the search.
		if (name == null || name.isEmpty()) {
			nameEdit.setTextColor(Color.WHITE);
			return;
		}

		for (FileEntry f : mEntries) {
			String fName = f.getFile().getName();
			if (name.equals(fName)) {
				isExist = true;
				break;
			}
		}

		// 　isExist => エディットテキストの色を変える
		if (isExist) {
			// 上書きします的な色
			nameEdit.setTextColor(0xFFFFBB33);
		} else {
			// 保存します的な
			nameEdit.setTextColor(0xFFE5E5E5);
		}
	}

	/**
	 * Returns A file/directory filter that accepts only directories.
	 */
	private static FileFilter directoryFilter() {
		return new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		};
	}

	/**
	 * Returns An file filter that accepts only files.
	 */
	private static FileFilter fileOnlyFilter() {
		return new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile();
			}
		};
	}

	/**
	 * Builds the dialog views in code: list, path label and name field stacked vertically.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity act = getActivity();
		Bundle bundle = getArguments();

		// Load arguments.
		loadArguments();

		nameEdit = new EditText(getActivity());

		// Bundle.getBoolean returns false when the key is absent, so the character filter is off
		// unless requested.
		boolean addFilter = bundle.getBoolean("enable_filter");
		if (addFilter) {
			nameEdit.setFilters(new InputFilter[] { (new InputFilters.FileNameCharFilter()) });
		}
		nameEdit.setSingleLine(true);
		nameEdit.setText(bundle.getString("file"));

		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable text) {
				Bundle bundle = getArguments();
				// Each edit is copied into the Bundle so the OK handler always reads the current
				// text.
				bundle.putString("file", text.toString());

				updateFileColor();
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// path TextView
		mPathView = new TextView(act);
		mPathView.setBackgroundColor(0xFF444444);
		mPathView.setTextColor(0xFFFFFFFF);

		// listView
		LinearLayout.LayoutParams lParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		// Height 0 with weight 1 lets the list take all vertical space left over by the path label
		// and name field.
		lParams.weight = 1;
		final ListView listView = new ListView(act);
		listView.setLayoutParams(lParams);

		mAdapter = new ArrayAdapter<String>(
				act, android.R.layout.simple_list_item_1);

		listView.setAdapter(mAdapter);
		// Called only after mAdapter is set and mPathView exists, since reloadEntries writes to
		// both.
		reloadEntries(); // Populate list.
		listView.setOnItemClickListener(this);

		// 内包物セット　MUST
		LinearLayout linearLayout = new LinearLayout(act);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(listView);
		linearLayout.addView(mPathView);
		linearLayout.addView(nameEdit);

		AlertDialog.Builder builder = new AlertDialog.Builder(act)
		.setView(linearLayout)
		.setTitle(bundle.getString("TITLE"))
		.setPositiveButton(
				android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// OK_Button
						Bundle bundle =
								FileChooserDialog.this
								.getArguments();
						String directory =
								bundle.getString("directory");
						String file =
								bundle.getString("file");
						// Example: directory "/sdcard/Pictures" and file "a.png" give
						// "/sdcard/Pictures/a.png"; an empty file name leaves a trailing
						// separator.
						String result =
								directory
								+ java.io.File.separator
								+ file;
						// Listener発行!
						MainActivity activity =
								(MainActivity)getActivity();
						// The host activity must be a MainActivity for this cast; a detached
						// fragment gives null and no callback is made.
						if (activity != null) {
							activity.onFileSelected(FileChooserDialog.this.getTag(),
									result);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		return builder.create();
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Bundle bundle = getArguments();
		String directory = bundle.getString("directory");
		String filename = "";

		// Position 0 is the go-up row; it does nothing once the current directory is no longer
		// longer than the root string.
		if (position == 0) {
			// PREV UPDATE
			if (directory.length() <= bundle.getString("rootDirectory")
					.length())
				return;

			// cd ..
			int index = directory.lastIndexOf(java.io.File.separator);
			// Cuts at the last separator: "/sdcard/Pictures" becomes "/sdcard", and "/sdcard"
			// becomes "", which reloadEntries shows as the root.
			directory = directory.substring(0, index);
			bundle.putString("directory", directory);
			reloadEntries();
		} else {
			// Offset by one because adapter row 0 is the go-up item.
			FileEntry entry = mEntries.get(position - 1);

			// path
			filename = entry.getFile().getName();
			String path = directory + java.io.File.separator + filename;
			File file = new File(path);
			if (!file.isDirectory()) {
				// ファイルならファイル名を設定
				bundle.putString("file", filename);
				// Setting the text also fires the TextWatcher, which stores the same name and
				// refreshes the colour.
				nameEdit.setText(filename);
			} else {
				// directoryならそのまま
				bundle.putString("directory", path);
				reloadEntries();
			}

		}

		// Runs after either branch because the listing or the chosen name may have changed.
		updateFileColor();
	}

}
