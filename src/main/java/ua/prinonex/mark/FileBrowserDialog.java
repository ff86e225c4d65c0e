/*
 * Shows a list dialog of one folder's entries, starting at the given path or at external storage,
 * and opens a new list whenever a folder row is clicked. The rows and the files list are filled
 * side by side, so a clicked index names the same File that was shown. Choosing a file passes it
 * to the listener. The constructor shows the first list at once.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import smd.ua.markV2.R;

/**
 * Lists one folder at a time, like FileChooserDialog. A folder opens in place; a file closes the
 * dialog and goes to the listener.
 */
public class FileBrowserDialog implements DialogInterface.OnClickListener {

	public interface FileChooserListener {
		void onFileSelected(File file);
	}

	private final Activity activity;
	private final FileChooserListener listener;
	private File currentDir;
	/**
	 * Runs parallel to the names shown: onClick reads files.get(which), so an entry left out of
	 * the names must also be left out of here, in the same order.
	 */
	private List<File> files = new ArrayList<File>();

	public FileBrowserDialog(Activity activity, FileChooserListener listener, String startDir) {
		this.activity = activity;
		this.listener = listener;
		// A null start path falls back to the external storage root.
		currentDir = startDir == null ? Environment.getExternalStorageDirectory() : new File(startDir);
		show();
	}

	private void show() {
		// Cleared before each listing so indices from an earlier folder cannot point into this
		// one.
		files.clear();
		List<String> names = new ArrayList<String>();
		// The ".." row is the parent folder and is missing only at the filesystem root, where
		// getParentFile is null.
		if (currentDir.getParentFile() != null) {
			files.add(currentDir.getParentFile());
			names.add("..");
		}
		// listFiles gives null for a missing or unreadable folder, and then only ".." is offered.
		File[] children = currentDir.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				// Entries whose names begin with a dot are dropped from both lists.
				if (!child.getName().startsWith(".")) {
					files.add(child);
					names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
				}
			}
		}
		new AlertDialog.Builder(activity)
				.setTitle(currentDir.getPath())
				.setAdapter(new ArrayAdapter<String>(activity, R.layout.listitem_row_textview, names), this)
				.setNegativeButton(activity.getResources().getString(R.string.action_close_imp), null)
				.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		File chosen = files.get(which);
		if (chosen.isDirectory()) {
			currentDir = chosen;
			show();
		} else {
			listener.onFileSelected(chosen);
		}
	}
}
