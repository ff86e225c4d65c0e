/*
 * Shows a dialog for browsing folders and, after a confirmation, copies a chosen file over the
 * app's database file. The constructor picks the starting folder, fills the shared `files` list
 * with loadFiles, wraps that same list in a FileListAdapter and shows the dialog. Taps reach
 * onItemClick: a folder or ".." changes currentDir and refreshList reloads the list into a new
 * adapter. A file opens a second dialog whose positive button closes the chooser and, only for the
 * "sq3lt" extension, overwrites the database, reporting the outcome through MessageListener.
 */
package ua.prinonex.mark;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import smd.ua.markV2.R;

public class FileChooserDialog implements DialogInterface.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Backing list shared by onItemClick, loadFiles and every FileListAdapter; positions in the
	 * list view index straight into it, so it is rebuilt in place rather than replaced.
	 */
	private List<File> files = new ArrayList<File>();
	
	/**
	 * Rileva un click sulla lista di file
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.v("FileChooserDialog_imp", "[onItemClick] entering with " + currentDir);
		// Guards against positions outside the current list, for example a tap that arrives while
		// the list is being reloaded.
		if (position >= 0 && position < files.size()) {
			final File selectedFile = files.get(position);
			if (selectedFile.isFile()) {
				/*
				 * l'utente ha premuto su un file: devo chiedere conferma per aprirlo
				 */
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getResources().getString(R.string.confirmation_title_imp)); 
				builder.setMessage(context.getResources().getString(R.string.confirmation_message_imp).replace("{FILE}", selectedFile.getName()));
				
				builder.setPositiveButton(
						context.getResources().getString(R.string.action_open_imp),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.d("FileChooserDialog_imp",  "[onItemClick] [onClick] opening file " + selectedFile.getName());
								// Closes the chooser itself, through the outer field rather than
								// the confirmation dialog passed in, before the copy starts.
								FileChooserDialog.this.dialog.cancel();
								
								String filePath = selectedFile.getAbsolutePath();
								String fileName = selectedFile.getName();
								
								
								// Takes the text after the last dot: "backup.sq3lt" gives "sq3lt".
								// A name with no dot gives lastIndexOf -1, so substring(0) returns
								// the whole name, which fails the check below.
								String fileType = fileName.substring(fileName.lastIndexOf(".")+1 );
								try {
									Log.d("FileChooserDialog_imp", "fileType = "+(fileType));
									
									if (fileType.equals("sq3lt")){
										File sd = Environment.getExternalStorageDirectory();
										File data = Environment.getDataDirectory();
										
										// When external storage is not writable, nothing is copied
										// and no message is shown.
										if (sd.canWrite()) {
											String currentDBPath = "/data/smd.ua.markV2/databases/mark_db.prinonex.ua";
											File currentDB = new File(data, currentDBPath);
											File backupDB = new File(filePath);
											
											// The output stream truncates the existing database
											// file. try-with-resources closes both channels even
											// if the transfer throws.
											try (FileChannel src = new FileInputStream(backupDB).getChannel();
												 FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
												// Copies the whole source from position 0, so the
												// target ends up byte-for-byte equal to the chosen
												// file.
												dst.transferFrom(src, 0, src.size());
											}
											listener.showMessage(""+context.getResources().getString(R.string.bd_imp));
										}
									}else {
										listener.showMessage(""+context.getResources().getString(R.string.file_not_corr));
										}
									}
								catch (Exception e){
									Log.e("FileChooserDialog_imp", "e=" + e.toString());
									listener.showMessage(""+context.getResources().getString(R.string.imp_error));
								}
									
								
							};
						}
					);
				
				builder.setNegativeButton(
						context.getResources().getString(R.string.action_cancel_imp),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				builder.create().show();
			} else {
				// The ".." entry is a relative placeholder, so navigation uses currentDir's parent
				// rather than the entry's own path.
				if (selectedFile.getName().equals("..")) {
					currentDir = currentDir.getParentFile();
					refreshList();
				} else {
					// Any other non-file entry becomes the new current folder.
					currentDir = files.get(position);
					refreshList();
				}
			}
			
		}
	}
	
	private AlertDialog dialog;
	private File currentDir;
	private Context context;
	private ListView listView;
	private MessageListener listener;
	
	/**
	 * Inizializza la finestra di dialogo
	 */
	public FileChooserDialog(Context context, MessageListener listener,
			String rootPath) {
		this.context = context;
		this.listener = listener;
		
		/*
		 * Se la cartella di partenza è passata come parametro, allora la uso. 
		 * Altrimenti mi porto subito sulla SDCard
		 */
		if (rootPath == null || rootPath.equals("")) {
			currentDir = Environment.getExternalStorageDirectory();
		} else {
			currentDir = new File(rootPath);
		}
		
		// carico l'elenco dei file di questa cartella
		loadFiles();
		
		FileListAdapter adapter = new FileListAdapter(R.layout.listitem_row_textview);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.choosedir_title_imp));
		builder.setAdapter(adapter, this);
		
		builder.setNegativeButton(this.context.getResources().getString(R.string.action_close_imp), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		
		dialog = builder.create();
		listView = dialog.getListView();
		listView.setOnItemClickListener(this);
		
		dialog.show();
	}
	
	/**
	 * Carica l'elenco dei file
	 */
	private void loadFiles() {
		files.clear();
		// listFiles returns null for an unreadable path or one that is not a folder; the list then
		// holds at most "..".
		File[] children = currentDir.listFiles();
		// ".." is offered only when there is a parent, so at the filesystem root it is absent.
		if (currentDir.getParent() != null) {
			files.add(new File(".."));
		}
		if (children != null) {
			for (File child : children) {
				// Skips names starting with a dot. Because of this, ".." usually sorts first: '.'
				// comes before digits and letters.
				if (!child.getName().startsWith(".")) {
					files.add(child);					
				}
			}
		}
		
		Collections.sort(files, new Comparator<File>() {
			@SuppressLint("DefaultLocale")
			@Override
			public int compare(File o1, File o2) {
				return compareFileNames(o1, o2);
			}

			@SuppressLint("DefaultLocale")
			public int compareFileNames(File file1, File file2) {
				// Lower-casing in the default locale makes the order case-insensitive, so "b.txt"
				// sorts between "A.txt" and "C.txt".
				String name1 = file1.getName().toLowerCase();
				String name2 = file2.getName().toLowerCase();
				return name1.compareTo(name2);
			}
		});
	}
	
	/**
	 * Only logs; it is registered with the builder, but item selection is handled in onItemClick.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Log.v("FileChooserDialog_imp", "[onClick] entering with which[" + which + "]");

	}
	
	/**
	 * Rinfresca l'elenco dei file corrente
	 */
	private void refreshList() {
		loadFiles();
		FileListAdapter adapter = new FileListAdapter(R.layout.listitem_row_textview);
		// A new adapter over the same refilled list makes the view redraw every row.
		listView.setAdapter(adapter);
	}

	/**
	 * Un adapter che viene utilizzato per disegnare ciascuna linea dell'elenco
	 */
	public class FileListAdapter extends ArrayAdapter<File> {

		public FileListAdapter(int layoutId) {
			// Passes the outer `files` list itself, so loadFiles changes the adapter's data
			// directly.
			super(context, layoutId, files);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// The cast holds only if the row layout's root is a TextView, which ArrayAdapter with
			// a single resource id also requires.
			TextView tw = (TextView) v;
			// The parent entry gets its own icon and fixed text; unlike other rows, it gets no
			// drawable padding.
			if (files.get(position) == null || files.get(position).getName().equals("..")) {
				tw.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_parent_dir),null, null, null);
				tw.setText("..");
			} else {
				File file = files.get(position);
				tw.setText(file.getName());
				
				if (file.isDirectory()) {
					tw.setCompoundDrawablePadding(6);
					tw.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_directory), null, null, null);
				} else if (file.isFile()) {
					tw.setCompoundDrawablePadding(6);
					tw.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_file), null, null, null);
				} else {
					// Entries that are neither a folder nor a file, for example one deleted since
					// listing, keep their name but get no icon.
					Log.w("FileChooserDialog_imp", "[getView] file not recognized [" + file + "]");
				}
			}
			return tw;
		}
	}
	
	/**
	 * Callback through which the dialog reports import results to its owner.
	 */
	public interface MessageListener {
		public void showMessage(String message);
	}
}
