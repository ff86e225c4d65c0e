/*
 * Backs up, converts and wipes the local "marktable" records. clear_bd deletes every row after a
 * yes in a confirmation dialog. exportDB copies the raw database file to a timestamped file under
 * "Mark Connect/backup" on external storage. ConB starts ExportTxtTask, which writes each row as
 * one semicolon-separated line into a timestamped text file under "Mark Connect/txt" on a worker
 * thread and reports the outcome by toast. importDB only hands a toast callback to
 * FileChooserDialog. Each database operation opens its own MarkDatabaseHelper and closes it
 * afterwards, so no handle is kept between calls.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import smd.ua.markV2.R;

public class Config_work_vs_BD extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_work_vs_bd);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //Удаляем все записи из базы после подтверждения
    public void clear_bd(View view) {
        // Nothing is deleted until the positive button is pressed. The negative button's empty
        // listener just lets the dialog close.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.confirm));
        adb.setMessage(getResources().getString(R.string.confirm_text));
        adb.setPositiveButton(getResources().getString(R.string.confirm_yes), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                MarkDatabaseHelper databaseHelper = new MarkDatabaseHelper(Config_work_vs_BD.this);
                // Gets the data repository in write mode
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                // A null where clause with null arguments removes all rows. The count that delete
                // returns only reaches the log.
                int count = db.delete("marktable", null, null);
                Toast.makeText(Config_work_vs_BD.this, getResources().getString(R.string.data_del), Toast.LENGTH_LONG).show();
                databaseHelper.close();
                Log.e("Config_work_vs_bd", "Удалено " + count + " записей.");
            }

        });
        adb.setNegativeButton(getResources().getString(R.string.confirm_no), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {

            }

        });
        adb.show();
    }

    /**
     * Passed to FileChooserDialog so that it can report a message. Each call shows the given
     * notice as a long toast on this activity.
     */
    class ToastImportCallback implements FileChooserDialog.MessageListener {
        @Override
        public void showMessage(String notice) {
            Toast.makeText(Config_work_vs_BD.this, notice, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Runs exportRecords off the main thread and shows the returned string as a toast.
     */
    class ExportTxtTask extends AsyncTask<Void, Void, String> {

        /**
         * Set in onPreExecute and dismissed in showResult. Both run on the UI thread, so the
         * worker never touches the dialog. The context field is used only for string lookups.
         */
        public ProgressDialog progressDialog;
        Context context;

        public ExportTxtTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String message = context.getResources().getString(R.string.conver);
            // The last two arguments make the dialog indeterminate and not cancelable, so it stays
            // up until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(Config_work_vs_BD.this, "", "" + message, true, false);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread. The returned string is the toast text: conver_comp,
            // config_no_data_save or conver_error.
            return exportRecords(params);
        }

        protected void showResult(String notice) {
            progressDialog.dismiss();
            Toast.makeText(Config_work_vs_BD.this, notice, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * Every outcome, including a failure inside the row loop, ends as a returned message
         * rather than a thrown exception, because the outer catch takes any Exception and maps it
         * to conver_error.
         */
        protected String exportRecords(Void... p) {
            String result;
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                //создаем папку для txt файлов
                File txtDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Mark Connect/txt");
                if (!txtDir.exists()) {
                    txtDir.mkdir();
                }

                Date currentDate = new Date();
                // Dashes, not colons, between the time's parts: FAT-style storage takes no colon in
                // a file name.
                String format = "dd-MM-yy HH-mm-ss";
                // For example, 15 March 2024 at 13:45:02 gives "15-03-24 13-45-02", so the file is
                // "15-03-24 13-45-02.txt". HH is the 24-hour clock.
                SimpleDateFormat formatter = new SimpleDateFormat(format);
                String date = formatter.format(currentDate);
                File txtFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Mark Connect/txt/" + date + ".txt");
                // An export started in the same second as an earlier one gets the same name.
                // Deleting that file first makes this export start from an empty file.
                if (txtFile.exists()) {
                    txtFile.delete();
                }

                // Opened here and closed in the finally block, on success and on failure alike.
                database = new MarkDatabaseHelper(Config_work_vs_BD.this).getWritableDatabase();
                // Получаем данные в виде курсора
                cursor = database.query("marktable",
                        null, null, null, null, null, "date DESC, time DESC");
                Log.d("Config_work_vs_bd", "Получено " + cursor.getCount() + " точек");
                // With zero rows nothing is written and no file is created, and the result is
                // config_no_data_save.
                if (cursor.getCount() != 0) {
                    String date_text;
                    String time_text;
                    // определяем номера столбцов по имени в выборке
                    if (cursor.moveToLast()) {
                        // Column indices are looked up once by name before the loop. The null
                        // column list in the query selected every column.
                        int typePackColInd = cursor.getColumnIndex("typePack");
                        int idDivColInd = cursor.getColumnIndex("idDiv");
                        int dateColInd = cursor.getColumnIndex("date");
                        int timeColInd = cursor.getColumnIndex("time");
                        int lenColInd = cursor.getColumnIndex("len");
                        int lonColInd = cursor.getColumnIndex("longitude");
                        int speedColInd = cursor.getColumnIndex("speed");
                        // The query sorts newest first, and the loop starts at the last row and
                        // steps back with moveToPrevious, so the file lists rows oldest first.
                        do {

                            Log.e("Config_work_vs_bd", "3");
                            String typePack_text = "" + cursor.getString(typePackColInd);
                            String date_raw = "" + cursor.getString(dateColInd);
                            {
                                // The six stored characters are reordered as positions 4-5, 2-3,
                                // 0-1 with dots, so "240315" gives "15.03.24". A null date turns
                                // into "null" through the concatenation above. That value, or any
                                // other shorter than six characters, throws an index exception,
                                // which ends the whole export with conver_error.
                                char[] date_chars = date_raw.toCharArray();
                                date_text = "" + date_chars[4] + date_chars[5] + "."
                                        + date_chars[2] + date_chars[3] + "." + date_chars[0] + date_chars[1];
                                Log.e("Config_work_vs_bd", "date_text= " + date_text);

                            }
                            String time_raw = "" + cursor.getString(timeColInd);
                            Log.e("Config_work_vs_bd", "time_text_int= " + time_raw);
                            {
                                // Pairs are split with colons, so "134502" gives "13:45:02". The
                                // same six-character requirement holds.
                                char[] time_chars = time_raw.toCharArray();
                                time_text = "" + time_chars[0] + time_chars[1] + ":"
                                        + time_chars[2] + time_chars[3] + ":" + time_chars[4] + time_chars[5];
                                Log.e("Config_work_vs_bd", "time_text= " + time_text);

                            }
                            String number_text = cursor.getString(idDivColInd);
                            String len_text = cursor.getString(lenColInd);
                            String longitude_text = cursor.getString(lonColInd);
                            String speed_text = cursor.getString(speedColInd);
                            {
                                // Fields are joined with ';' and the line also ends with one. For
                                // example, idDiv 7, len 50.1, longitude 30.5 and speed 12 give
                                // "7;15.03.24;13:45:02;50.1;30.5;12;". A null field appears as
                                // "null".
                                String toFile_raw = number_text + ";" + date_text + ";" + time_text + ";" + len_text + ";" + longitude_text + ";" + speed_text + ";";


                                String dataStringTxt = toFile_raw + "\n";

                                Log.e("Config_work_vs_bd", "3");

                                // Every row goes to the one file named when the export started.
                                if (!txtFile.exists()) {
                                    txtFile.createNewFile();
                                }
                                if (txtFile.exists()) {
                                    // For each row, the whole file is read back line by line into
                                    // offset, with each '\n' restored. The file is then rewritten
                                    // as that text plus the new line, so after n rows it holds n
                                    // lines.
                                    StringBuilder origin = new StringBuilder();
                                    StringBuilder offset = new StringBuilder();
                                    if (txtFile.exists()) {
                                        try {
                                            BufferedReader br = new BufferedReader(new FileReader(txtFile.getAbsoluteFile()));
                                            try {
                                                String line;
                                                while ((line = br.readLine()) != null) {
                                                    offset.append(line); //считываем данные из файла
                                                    offset.append('\n');
                                                }
                                            } finally {
                                                br.close();
                                            }
                                        } catch (IOException e) {
                                            // IOExceptions are rethrown unchecked so that the
                                            // outer catch turns them into conver_error.
                                            throw new RuntimeException(e);
                                        }

                                    }
                                    origin.append(offset.toString()).append(dataStringTxt);

                                    try {
                                        // A PrintWriter on a File truncates it, which is why the
                                        // earlier contents travel in origin.
                                        PrintWriter out = new PrintWriter(txtFile.getAbsoluteFile());
                                        try {
                                            out.print(origin.toString()); //записываем в файл
                                        } finally {
                                            out.close();
                                        }
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                } else {
                                    try {
                                        txtFile.createNewFile();
                                        PrintWriter out = new PrintWriter(txtFile.getAbsoluteFile());
                                        try {
                                            out.print(dataStringTxt);
                                        } finally {
                                            out.close();
                                        }
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);

                                    }
                                }
                            }
                        } while (cursor.moveToPrevious());
                    }
                    // Reached only after every row has been written. A failure on any row skips
                    // this line.
                    result = context.getResources().getString(R.string.conver_comp);
                } else
                    result = context.getResources().getString(R.string.config_no_data_save);

            } catch (Exception e) {
                Log.e("Config_work_vs_bd", "Ошибка " + e.toString());
                result = context.getResources().getString(R.string.conver_error);
            } finally {
                // Runs after success and failure. Either handle may still be null if the failure
                // came before it was opened.
                if (cursor != null) {
                    cursor.close();
                }
                if (database != null) {
                    database.close();
                }
            }
            return result;
        }
    }

    //Конвертируем все точки в текстовый файл
    public void ConB(View view) {
        // The empty Void array matches doInBackground's varargs. Each click starts a new task with
        // its own progress dialog.
        new ExportTxtTask(this).execute(new Void[0]);
    }

    //Импорт файла из директории
    public void importDB(View view) {
        // Only the constructor is called here, and the new instance is not kept.
        new FileChooserDialog(this, new ToastImportCallback(), null);
    }

    public void exportDB(View view) {
        try {
            // Without mounted external storage nothing is copied. A non-cancelable alert appears
            // instead, and its OK button closes this activity.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                File backupDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Mark Connect/backup");
                if (!backupDir.exists()) {
                    backupDir.mkdir();
                }

                // The source is a fixed absolute path to the database file, read directly rather
                // than through MarkDatabaseHelper.
                File databaseFile = new File("/data/data/smd.ua.markV2/databases/mark_db.prinonex.ua");

                FileInputStream fis = new FileInputStream(databaseFile);
                Date currentDate = new Date();
                // Underscores join the date and time, so the name looks like
                // exportDB_15-03-24_01-45-02.sq3lt. Here hh is the 12-hour hour.
                String format = "dd-MM-yy_hh-mm-ss";
                SimpleDateFormat formatter = new SimpleDateFormat(format);
                String date = formatter.format(currentDate);
                String copy_name = Environment.getExternalStorageDirectory().getPath() + "/Mark Connect/backup" + "/exportDB_" + date + ".sq3lt";
                // The toast shows the path relative to the external storage root.
                String copy_name_toast = "/Mark Connect/backup" + "/exportDB_" + date + ".sq3lt";
                OutputStream fos = new FileOutputStream(copy_name);

                // Each read moves up to 1,000,000 bytes. read returns -1 at the end of the stream,
                // which stops the loop.
                byte[] buff = new byte[1000 * 1000];
                int length;
                while ((length = fis.read(buff)) > 0) {
                    fos.write(buff, 0, length);
                }

                fos.flush();
                fos.close();
                fis.close();

                Toast.makeText(this, getResources().getString(R.string.bd_trans) + copy_name_toast, Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.attention))
                        .setMessage(getResources().getString(R.string.flash_not_av))
                        .setCancelable(false)
                        .setNegativeButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Config_work_vs_BD.this.finish();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable source file or an uncreatable target, shows
            // bd_error, and the activity stays open.
            Log.e("Config_work_vs_bd", "Ошибка " + e.toString());
            Toast.makeText(this, getResources().getString(R.string.bd_error), Toast.LENGTH_LONG).show();
        }
    }
}
