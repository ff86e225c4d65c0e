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

	private EditText   mHDEditText;
    private DatePicker datePicker4;
    private DatePicker datePicker5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theft_piker);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mHDEditText = (EditText)findViewById(R.id.editText);
      	mHDEditText.setText(MainWindowActivity.deviceId);
      	datePicker4 = (DatePicker) findViewById(R.id.datePicker4);
      	datePicker5 = (DatePicker) findViewById(R.id.datePicker5);
    }

    public void theft_map_show(View button)
    {
        Intent Theft_Map = new Intent(this, Theft_Map.class);
        Theft_Map.putExtra("id_dev", mHDEditText.getText().toString());
        Theft_Map.putExtra("day_ot", Integer.toString(datePicker4.getDayOfMonth()));
        Theft_Map.putExtra("month_ot", Integer.toString((datePicker4.getMonth()+1)));
        Theft_Map.putExtra("year_ot", Integer.toString(datePicker4.getYear()));
        Theft_Map.putExtra("day_d_o", Integer.toString(datePicker5.getDayOfMonth()));
        Theft_Map.putExtra("month_d_o", Integer.toString((datePicker5.getMonth()+1)));
        Theft_Map.putExtra("year_d_o", Integer.toString(datePicker5.getYear()));
        startActivity(Theft_Map);
    }
}
