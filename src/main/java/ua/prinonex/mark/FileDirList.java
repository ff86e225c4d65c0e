package ua.prinonex.mark;

import android.app.Activity;
import android.content.Intent;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import smd.ua.markV2.R;

/**
 * Lists profile names. Tapping one stores it in MainWindowActivity.selectedProfile and closes the
 * screen.
 */
public class FileDirList extends Activity {
	
	private static ArrayList<File> profileFiles;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
    	// Must come before setContentView, otherwise Android throws.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);    
        setContentView(R.layout.filedirlist);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Установка для окна (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT = Ориентация: Портретная)

        // Reset before collectFiles, which only appends; this keeps names from a previous visit
        // out of the list.
        profileFiles = new ArrayList<File>();
    	
    	collectFiles(Environment.getExternalStorageDirectory().getPath()+ "/Mark Connect/profil");
		
		List<String> nameList = new ArrayList<String>();
		
		 for (File f : profileFiles){
				
			    Log.e("FileDirList",f.getName() + "\n");
			    String curProfile = f.getName();
			    
			    // Same trimming as in Delete_Profil: the text from the last dot is cut off, and a
			    // name without a dot is listed whole.
			    if (curProfile.lastIndexOf('.') >= 0) {
			        curProfile = curProfile.substring(0,curProfile.lastIndexOf('.'));
			    }
			    
			    nameList.add(curProfile);
			    
		    }
		
		 
		 String[] fileNames = nameList.toArray(new String[nameList.size()]);
		 
		 ArrayAdapter<String> profileDirListAdapter =
		           new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileNames);

		 Log.e("FileDirList","2");
		        ListView listView = (ListView) this.findViewById(R.id.listView);
		 Log.e("FileDirList","3");

		        listView.setAdapter(profileDirListAdapter);
		        listView.setOnItemClickListener(itemClickListener);
		 
		 Log.e("FileDirList","4");
    	
    	    	
    }
    
    /**
     * Recursive walk that adds every regular file under path. A path that is no readable directory
     * adds nothing.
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
    
    public void show_all (View button)
    {
        // Opens Show_all_div_google without any checks on the profile, the server or the network.
        Intent intent = new Intent(this, Show_all_div_google.class);
        startActivity(intent);
    }
    
    private OnItemClickListener itemClickListener = 
            new OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent, View view, int position, long id) {
                    
                	// Stores the profile name without its extension. It is passed on only through
                	// this static field.
                	MainWindowActivity.selectedProfile = ((TextView) view).getText().toString();
                	
                	// setResult is never called, so a caller that used startActivityForResult
                	// receives RESULT_CANCELED even after a choice is made.
                	finish();
                	
                }
            };

}
