package ua.prinonex.mark;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import smd.ua.markV2.R;

/**
 * Menu screen that opens the stored-data, parking, theft and last-coordinates views.
 */
public class Data_show extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_show); // Помещаем за ранee созданный окна в корневой макет (data_show=окно просмотра данных)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Установка для окна (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT = Ориентация: Портретная)
    }
    
@Override
	protected void onResume() // Отработает кажлый раз когда покажем это Activity
	{
		 	
		super.onResume();
		
		
	}
    
    
    public void flash_data(View button)
    {
        // Opens without any checks; Data_Piker_Map checks the server address itself when the user
        // asks for a map.
        Intent intent = new Intent(this, Data_Piker_Map.class);
        startActivity(intent);
    }
   
    
public void parking_data(View button)
    {
    	
        Intent intent = new Intent(this, Data_Parking_Map.class);
        startActivity(intent);
    
 	}  
    
    
/**
 * With internet, Theft_Piker opens straight away. Without it, Theft_Piker opens only if a server
 * address is set; otherwise the user goes to settings.
 */
public void theft_piker_but(View button)
{
       
   if (isNetworkAvailable()) // Если подключен Internet
       { 	
	
    	Intent intent = new Intent(this, Theft_Piker.class);
    	startActivity(intent);
       }
   else
   {
  if (MainWindowActivity.serverAddress.equalsIgnoreCase("")) // Если в настройках не указан адресс сервера (IP+port)
    {
    	Config_file_ini.scrollAction ="end"; // Отсюда вниз в окне Настройки показать пунктик Подключение
    	Toast.makeText(this, getResources().getString(R.string.conn_or_int), Toast.LENGTH_LONG).show();
    	Intent intent = new Intent(this,Config_file_ini.class);
        startActivity(intent); // Открываем сразу это окно
       
    	
    }
    else
    {
       Intent intent = new Intent(this, Theft_Piker.class);
       startActivity(intent);
       
    }
   }
   
	}  
    
public void sixteen_last_but(View button)
{
	
    // With internet, the Google variant opens. Without it, the server variant Sixteen_Last_Coord
    // is used, and that needs serverAddress.
    if (isNetworkAvailable()) // Если подключен Internet
    { 	
    	Intent intent = new Intent(this, Sixteen_last_coord_google.class);
        startActivity(intent);
    }
    else
     {
    	 if (MainWindowActivity.serverAddress.equalsIgnoreCase("")) // Если в настройках не указан адресс сервера (IP+port)
         {
         	Config_file_ini.scrollAction ="end"; // Отсюда вниз в окне Настройки показать пунктик Подключение
         	Toast.makeText(this, getResources().getString(R.string.conn_or_int), Toast.LENGTH_LONG).show();
         	Intent intent = new Intent(this,Config_file_ini.class);
             startActivity(intent); // Открываем сразу это окно
            
         	
         }
         else
         {
            Intent intent = new Intent(this, Sixteen_Last_Coord.class);
            startActivity(intent);
    
 	}  
    
}
}
    
  //==============================================================
    public Boolean isNetworkAvailable() 
    {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Same test as in Data_Parking_Map: mobile or Wi-Fi must be in the CONNECTED state.
        // A device without a mobile radio has no mobile network info.
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
    }
    
    }
