/*
 * Collects a device id and two dates and starts Theft_Map with them as the id_dev, _ot and _d_o
 * extras. The id field starts with the loaded profile's deviceId. The screen stays in portrait.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import smd.ua.markV2.R;

/**
 * Date range and device id for Theft_Map, with the same extras as Data_Piker_Map sends.
 */
public class Theft_Piker extends Activity {

	private EditText   idInput;
    private DatePicker datePicker4;
    private DatePicker datePicker5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theft_piker);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        idInput = (EditText)findViewById(R.id.editText);
      	// Prefilled from the profile that loadSettings read last, and the user can change it.
      	idInput.setText(MainWindowActivity.deviceId);
      	datePicker4 = (DatePicker) findViewById(R.id.datePicker4);
      	datePicker5 = (DatePicker) findViewById(R.id.datePicker5);
    }

    public void theft_map_show(View button)
    {
        Intent intent = new Intent(this, Theft_Map.class);
        intent.putExtra("id_dev", idInput.getText().toString());
        intent.putExtra("day_ot", Integer.toString(datePicker4.getDayOfMonth()));
        // DatePicker months start at 0, hence the + 1. Values go out unpadded; for example, 5
        // March 2024 gives day "5", month "3" and year "2024".
        intent.putExtra("month_ot", Integer.toString((datePicker4.getMonth()+1)));
        intent.putExtra("year_ot", Integer.toString(datePicker4.getYear()));
        // The second picker supplies the end of the range, in the same three parts.
        intent.putExtra("day_d_o", Integer.toString(datePicker5.getDayOfMonth()));
        intent.putExtra("month_d_o", Integer.toString((datePicker5.getMonth()+1)));
        intent.putExtra("year_d_o", Integer.toString(datePicker5.getYear()));
        startActivity(intent);
    }
}
