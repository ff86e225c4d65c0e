package ua.prinonex.mark;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import smd.ua.markV2.R;

/**
 * Terminal screen. It shows MainWindowActivity.terminalAdapter, sends typed text through
 * bluetoothService, and exports the list to a dated text file.
 */
public class Data_read extends Activity {
	
	private EditText   mOutEditText;
	
	  //Список, используемый для хранения сообщений, которые были отправлены или получены
	  public static ListView listView;
	    /**
	     * Static. It is refreshed from listView on each export.
	     */
	    public static int itemCount=0; // Размер массива в LitView 
	  

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_read); // Помещаем за ранee созданный окна в корневой макет (data_read=окно чтения данных из терминала)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Установка для окна (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT = Ориентация: Портретная)
        // Static, so it is replaced on every onCreate and keeps pointing at the last created view.
        listView = (ListView) findViewById(R.id.in);  // Передаем список построеный в адаптере
        // The adapter belongs to MainWindowActivity; this screen only displays it.
        listView.setAdapter(MainWindowActivity.terminalAdapter);
        
        MainWindowActivity.dialogMode="term"; // Это чтоб Диалоги различать

    }
    
 //=============================================================
    public void Send__mes_t(View button) // Чтобы в Терминал ответ был
    {
    	Log.d("Data_read", "Отправка сообщения в терминал"); 
    	mOutEditText = (EditText) findViewById(R.id.edit_text_out); //В вьюшке отмеченную кучерой создаем
    	String message = mOutEditText.getText().toString(); // Сохраняем в пеменную текст для отправки, который в момент нажатия был в окне редактирования
    	// An empty field shows a toast and sends nothing. Text made only of spaces is still sent.
    	if (message.isEmpty()){
    		Toast.makeText(this, getResources().getString(R.string.put_mess), Toast.LENGTH_LONG).show(); // Сообщаем что нету сообщения
    	}
    	else                      // Если же текст есть, то отправляем в порт
    	{
            // getBytes uses the platform default charset, which is UTF-8 on Android, so each
            // Cyrillic letter becomes two bytes.
            byte[] send = message.getBytes(); // Преобразование текста в байты
            MainWindowActivity.chatService.write(send); // передаем байты в системный сокет
            // Обнуляем значение редактора ввода текста.
            mOutEditText.setText("");              
    	}
    }
//==================================================================
 // Создаем кнопочку выгрузки данных из списка 
    public void imp (View button)
    {
      // Every tap starts a new task, and all of them write to the same day's file.
      new  ExportTask().execute();   //сохраняем принятые байты
     
    }
//==================================================================    
    
    
    
    //Сохраняем принятые байты из терминала в телефоне во внутреннем хранилище
    class ExportTask extends AsyncTask<Void, Void, String> { // 

        /**
         * Shows a wait dialog while exportToFile writes the list, then closes the dialog.
         */
        public ProgressDialog progressDialog; // Объект Диалог ожидания выполнения запроса
        
          @Override
          protected String doInBackground(Void... arg0) {                // Загрузка в фоновом режиме
              return exportToFile(arg0);

          }

          @Override
          protected void onPostExecute(String result) {                  // Что делаем после загрузки в фоновом режиме окончания загрузки
              dismissProgress(result);
          }

          @Override
          protected void onPreExecute() {                                // Что делаем до загрузки в фоновом режиме начала загрузки

              super.onPreExecute();
              // The last argument makes the dialog cancelable by the user. Cancelling it does not
              // stop the task.
              progressDialog = ProgressDialog.show(Data_read.this, "",      // Создание диалогового окна
                      ""+getResources().getString(R.string.down_data), true, true);
          }

          protected void dismissProgress(String result) {              // Закрытие диалогового окна
        	  
              progressDialog.dismiss();
              // Only a failed export brings a message.
              if (result != null) {
                  Toast.makeText(Data_read.this, result, Toast.LENGTH_LONG).show();
              }
          }

          protected String exportToFile(Void... params) {

              // mkdir creates only txt_term, so the parent "Mark Connect" folder must already
              // exist for this to succeed.
              final File folder = new File(Environment.getExternalStorageDirectory().getPath() 
                      + "/Mark Connect/txt_term");                       // Папка для выгрузки
              
              // тут создаем папку если нет в корне телефона
              if (!folder.exists()) {
                  folder.mkdir();
              }
              
              Date today = new Date();                                    // Узнаем дату
              // The file name is a two-digit day, month and year joined by dashes, so there is one
              // file per day.
              SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy"); // Формат представления даты
              String fileDate = dateFormat.format(today); 

              // тут ищем файл чтоб удалить его перед выгрузкой данных в него
              File f = new File(Environment.getExternalStorageDirectory().getPath() 
                      + "/Mark Connect/txt_term/"+fileDate+".txt");
              // Deleting first means a second export on the same day replaces the earlier content
              // instead of appending to it.
              if (f.exists()) /** File is in SD card, delete file */ 
              { 
                  f = new File(Environment.getExternalStorageDirectory().getPath() 
                          + "/Mark Connect/txt_term/"+fileDate+".txt");
                  f.delete();
              }    

              // переписываем данные в файл 
              PrintWriter out = null;

              int row = 0;
              Log.e("Data_read","1");
              // The count is taken once, so items added during the export are not written.
              itemCount=listView.getCount();
              Log.e("Data_read","c="+itemCount);
                  File file = new File(Environment.getExternalStorageDirectory().getPath() 
                           + "/Mark Connect/txt_term/"+fileDate+".txt");
                  try {
                      // The PrintWriter constructor creates the file. That makes the exists()
                      // check below true, so the print branch is the one that runs.
                      out = new PrintWriter(file.getAbsoluteFile());
                      while (row<itemCount) // Цикл отработает столько раз, сколько строк в списке
                      {
                          // Пишем в файл

                          String str =  listView.getItemAtPosition(row).toString()+ ";";
                          row++;
                          Log.e("Data_read",row +" пакетов из "+ itemCount);
                          if (!file.exists()) { // Если файла по такому пути не существует
                              try {
                                  file.createNewFile(); // Создаем его
                              } catch (IOException e) {
                                  e.printStackTrace();
                              }
                          }
                          else
                              out.print(str);
                      } 
                      } catch (FileNotFoundException e) 
                  {
                      // If the file cannot be opened, nothing is written and the user is told.
                      e.printStackTrace();
                      return getResources().getString(R.string.conver_error);
                  }
                  if (out != null) {
                      out.close();
                  }

              // The result is null on success; an error text otherwise.
              return null;
          }             
      } 
//==================================================================    
}
