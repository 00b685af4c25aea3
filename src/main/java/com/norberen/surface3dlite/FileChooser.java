/*
 * Shows a dialog that lists one directory at a time, starting at external storage: a ".." entry
 * when a parent exists, then subdirectories marked with a trailing slash, then readable files.
 * Tapping a directory or ".." calls refresh to relist from there. Tapping a file reports it to the
 * listener and closes the dialog. refresh sets currentPath, and getChosenFile resolves tapped
 * names against it, so the path and the listed entries stay in step.
 */
package com.norberen.surface3dlite;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FileChooser {
	private static final String PARENT_DIR = "..";
	private final Activity activity;
	private ListView list;
	private Dialog dialog;
	private File currentPath;
	private ListView list2;

	// filter on file extension
	private String extension = null;

	public void setExtension(String extension) {
		// Stored in lowercase because the filter lowercases each file name too, which makes the
		// match case-insensitive: with ".txt", "Notes.TXT" passes.
		this.extension = (extension == null) ? null : extension.toLowerCase();
	}

	// file selection event handling
	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	private FileSelectedListener fileListener;

	public FileChooser(Activity activity) {
		this.activity = activity;
		dialog = new Dialog(activity);
		list = new ListView(activity);
		list.setBackgroundResource(R.drawable.background_view_rounded_single);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int which,
					long id) {
				String fileChosen = (String) list.getItemAtPosition(which);
				File chosenFile = getChosenFile(fileChosen);
				if (chosenFile.isDirectory()) {
					refresh(chosenFile);
				} else {
					if (fileListener != null) {
						fileListener.fileSelected(chosenFile);
					}
					dialog.dismiss();
				}
			}
		});
		dialog.setContentView(list);
		// The list wraps its width and fills the screen height.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		refresh(Environment.getExternalStorageDirectory());
	}

	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public FileChooser setFileListener(FileSelectedListener fileListener) {
		this.fileListener = fileListener;
		return this;
	}

	public void showDialog() {
		dialog.show();
	}

	private void refresh(File path) {
		this.currentPath = path;
		if (path.exists()) {
			File[] dirs = path.listFiles(new FileFilter() {
				public boolean accept(File file) {
					return (file.isDirectory() && file.canRead());
				}
			});
			File[] files = path.listFiles(new FileFilter() {
				public boolean accept(File file) {
					if (!file.isDirectory()) {
						if (!file.canRead()) {
							return false;
						} else if (extension == null) {
							return true;
						} else {
							return file.getName().toLowerCase()
									.endsWith(extension);
						}
					} else {
						return false;
					}
				}
			});
			// A directory that cannot be listed, e.g. without the storage permission, lists as empty.
			if (dirs == null) dirs = new File[0];
			if (files == null) files = new File[0];
			// convert to an array
			String[] fileList;
			int i = 0;
			// A root directory has no parent, so no ".." slot is reserved; otherwise slot 0 holds
			// it. For 2 directories and 3 files below a parent, the array has 6 entries: "..", the
			// two directories, then the three files.
			if (path.getParentFile() == null) {
				fileList = new String[dirs.length + files.length];
			} else {
				fileList = new String[dirs.length + files.length + 1];
				fileList[i++] = PARENT_DIR;
			}
			// Each group is sorted by path order, and directories are listed before files.
			Arrays.sort(dirs);
			Arrays.sort(files);
			for (File dir : dirs) {
				fileList[i++] = dir.getName() + "/";
			}
			for (File file : files) {
				fileList[i++] = file.getName();
			}

			dialog.setTitle(currentPath.getPath());

			// refresh the user interface
			list.setAdapter(new ArrayAdapter(activity,
					android.R.layout.simple_list_item_1, fileList) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {

					@SuppressWarnings("unchecked")
					View view = super.getView(position, convertView, parent);

					TextView textView = (TextView) view;
					textView.setSingleLine(true);
					textView.setTextColor(Color.GRAY);
					textView.setTextSize(18);
					textView.setCompoundDrawablePadding(10);
					textView.setPadding(20, 0, 0, 0);
					
					int img = R.drawable.ic_file2;
					// Names ending in "/" are the directory entries added above and get the folder
					// icon; ".." gets the back arrow, and every other entry gets the file icon.
					char last = textView.getText().charAt(textView.getText().length() - 1);
					if(last == '/'){
						img = R.drawable.ic_folder2;
					} else if(textView.getText().toString().equals("..")){
						img = R.drawable.arrow_back;
					}
					textView.setCompoundDrawablesWithIntrinsicBounds(
							 img,
							0, 0, 0);
					return view;
				}
			});
		}

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) list.getLayoutParams();
		params.setMargins(2, 0, 2, 10);

	}

	private File getChosenFile(String fileChosen) {
		// The ".." entry resolves to the parent; every other entry, including the "name/"
		// directory entries, is looked up as a child of currentPath.
		if (fileChosen.equals(PARENT_DIR)) {
			return currentPath.getParentFile();
		} else {
			return new File(currentPath, fileChosen);
		}
	}
}
