package ua.prinonex.mark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import smd.ua.markV2.R;

/**
 * Lists the profile files under /Mark Connect/profil and deletes the one the user taps, after a
 * yes/no confirmation.
 */
public class Delete_Profil extends Activity {
	
	/**
	 * Static and shared with the static collectFiles. It must be freshly created before each
	 * collectFiles run, because collectFiles only appends.
	 */
	private static ArrayList<File> profileFiles;
	
	public static String selectedProfile="";
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.filedirlist);
        findViewById(R.id.show_all).setVisibility(View.GONE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Установка для окна (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT = Ориентация: Портретная)
        loadProfileList();
    }
    
    /**
     * Walks path recursively and adds every regular file, including files in subfolders. A path that
     * is no readable directory adds nothing.
     */
    public static void collectFiles(String path) {
	   //Create a new file object of the specified path.
	   File root = new File(path);
	   // Get an array of files and sub-directories in the path.
	   File[] list = root.listFiles();
	   if (list == null) {
	       return;
	   }

	     // Iterate through the array of files and sub-directories
	     for (File f : list){

	        // If it's a file add it to the main file list.
	        if (f.isFile()) {
	           
	           profileFiles.add(f);

	        // If it's a directory recurse again.
	        }
	        else if (f.isDirectory()){
	        
	          collectFiles(f.getAbsolutePath());
	        
	        }
	     }
	}
    
    public void loadProfileList(){
    	
    	profileFiles = new ArrayList<File>();
    	
    	collectFiles(Environment.getExternalStorageDirectory().getPath()+ "/Mark Connect/profil");
		
		List<String> nameList = new ArrayList<String>();
		
		 for (File f : profileFiles){
				
			    Log.e("FileDirList",f.getName() + "\n");
			    String curProfile = f.getName();
			    
			    // Drops everything from the last dot, so "a.ini" is listed as "a". A name with no
			    // dot is listed whole.
			    if (curProfile.lastIndexOf('.') >= 0) {
			        curProfile = curProfile.substring(0,curProfile.lastIndexOf('.'));
			    }
			    
			    nameList.add(curProfile);
			    
		    }
		
		 
		 // Names appear in the order the file system returned them; they are not sorted.
		 String[] fileNames = nameList.toArray(new String[nameList.size()]);
		 
		 ArrayAdapter<String> profileDirListAdapter =
		           new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileNames);

		        ListView listView = (ListView) this.findViewById(R.id.listView);

		        listView.setAdapter(profileDirListAdapter);
		        listView.setOnItemClickListener(itemClickListener);
    	
    }
    
    private OnItemClickListener itemClickListener = 
            new OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent, View view, int position, long id) {
                    
                	// The row text is the name without its extension; the delete step takes the
                	// listed file at the same position, wherever it lies and whatever its extension.
                	selectedProfile = ((TextView) view).getText().toString();
                	final File file = profileFiles.get(position);
                	
                	
                	 AlertDialog.Builder alert = new AlertDialog.Builder(Delete_Profil.this);
                	 
                	 alert.setTitle(getResources().getString(R.string.confirm));
                	 alert.setMessage(getResources().getString(R.string.del_profil));
                	 alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                	 @Override
                	 public void onClick(DialogInterface dialog, int whichButton) {
                		 
                		 
                     	   // selectedProfile is read when "yes" is pressed, not when the row was
                     	   // tapped.
                     	   file.delete();
                     	   
                     	   Toast.makeText(Delete_Profil.this, getResources().getString(R.string.profil) + selectedProfile+ getResources().getString(R.string.profil_del), Toast.LENGTH_LONG).show();
               		       
                     	   // Cleared, then the list is rebuilt from disk so the deleted entry
                     	   // disappears.
                     	   selectedProfile = "";
                     	   
                     	   loadProfileList();
                		 
                	  }
                	});

                	alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                	  @Override
                	  public void onClick(DialogInterface dialog, int whichButton) {
                	    // Canceled.
                	  }
                	});

                	alert.show();
                	
                }
            };

}
