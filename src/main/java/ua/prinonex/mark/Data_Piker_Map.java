package ua.prinonex.mark;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import smd.ua.markV2.R;

/**
 * Same flow as Data_Parking_Map, but it opens Map_View or Map_View_google. The pickers are looked
 * up once, in onCreate.
 */
public class Data_Piker_Map extends Activity {

	private EditText   idInput;
    private DatePicker datePicker4;
    private DatePicker datePicker5;
    /**
     * Static, so the dialog shown here can be reached without a reference to this activity.
     */
    public static ProgressDialog progressDialog; // Системное окно что-то загружаем
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_piker_map); // Передаем параметры для вьюхи
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Ориентация экрана - портретная
        idInput = (EditText)findViewById(R.id.editText);  // Вьюха ввода ИД ТС
      	idInput.setText(MainWindowActivity.deviceId);
      	// Both click handlers use these fields directly, so they rely on onCreate having run
      	// first.
      	datePicker4 = (DatePicker) findViewById(R.id.datePicker4);
      	datePicker5 = (DatePicker) findViewById(R.id.datePicker5);

    }
    
    //========================================================
    public void data_map_show(View button)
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
        	 // Shown only on the server branch, before Map_View starts. The last argument makes it
        	 // cancelable, so the user can back out of it.
        	 progressDialog = ProgressDialog.show(Data_Piker_Map.this, "",  ""+getResources().getString(R.string.download), true, true);
        	
        	 String deviceIdText = idInput.getText().toString(); // Берем с вьюхи и преобразовываем в строку

            
        	 Intent intent = new Intent(Data_Piker_Map.this, Map_View.class); // Ссылаемся на класс Map_View
        	 intent.putExtra("id_dev",deviceIdText); // посылаем введеную строку в класс Map_View
        	 intent.putExtra("day_ot", Integer.toString(datePicker4.getDayOfMonth()));       // посылаем день из даты в класс Map_View
        	 // getMonth is zero-based, so the first month is sent as "1".
        	 intent.putExtra("month_ot", Integer.toString((datePicker4.getMonth()+1)));      // посылаем месяц из даты в класс Map_View
        	 intent.putExtra("year_ot", Integer.toString(datePicker4.getYear()));            // посылаем год из даты в класс Map_View
        	 // datePicker5 fills the *_d_o keys. They must match the names Map_View reads.
        	 intent.putExtra("day_d_o", Integer.toString(datePicker5.getDayOfMonth()));      // посылаем день из даты в класс Map_View
        	 intent.putExtra("month_d_o", Integer.toString((datePicker5.getMonth()+1)));     // посылаем месяц из даты в класс Map_View
        	 intent.putExtra("year_d_o", Integer.toString(datePicker5.getYear()));           // посылаем год из даты в класс Map_View
        	 startActivity(intent); // Запускаем класс Map_View

        }

    }
    
    public void data_map_google(View button)
    {
    	// Unlike data_map_show, this handler checks neither serverAddress nor the network, and it
    	// always shows the dialog.
    	progressDialog = ProgressDialog.show(Data_Piker_Map.this, "",  ""+getResources().getString(R.string.download), true, true);
    	
      String deviceIdText = idInput.getText().toString();
      Intent intent = new Intent(this, Map_View_google.class);
      intent.putExtra("id_dev",deviceIdText);
      // Same keys and string encoding as in data_map_show, so Map_View_google reads them the same
      // way.
      intent.putExtra("day_ot", Integer.toString(datePicker4.getDayOfMonth() ));
      intent.putExtra("month_ot", Integer.toString( (datePicker4.getMonth() +1) ));
      intent.putExtra("year_ot", Integer.toString( datePicker4.getYear() ) );
      intent.putExtra("day_d_o", Integer.toString(datePicker5.getDayOfMonth() ));
      intent.putExtra("month_d_o", Integer.toString( (datePicker5.getMonth() +1) ));
      intent.putExtra("year_d_o", Integer.toString( datePicker5.getYear() ));
      startActivity(intent);
    }
}
