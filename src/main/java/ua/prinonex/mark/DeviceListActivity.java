package ua.prinonex.mark;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import smd.ua.markV2.R;

/**
 * Lists paired devices and devices found by a scan. The tapped device's MAC address is returned
 * under EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class DeviceListActivity extends Activity {
	private static final String TAG = "DeviceListActivity"; // Переменная отладки
    /**
     * Turns the debug logging in doDiscovery on or off.
     */
    private static final boolean D = true;

    // Дополнительные строковые константы
/*     Ключ, используемый для передачи адреса MAC в Возвращаемое 
							Намерение */
    public static String EXTRA_DEVICE_ADDRESS = "device_address"; // 

    // Переменные членов параметров
    private BluetoothAdapter bluetoothAdapter;

    // Коробка списка вновь найденных устройств
    private ArrayAdapter<String> newDevicesAdapter;

    //Коробка списка уже сопряженных устройств
    private ArrayAdapter<String> pairedDevicesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // Индикатор поиска в заголовке окна
        setContentView(R.layout.device_list); // Помещаем за ранee созданный окна в корневой макет (device_list=поиск устройств)
        // Set first, so leaving the screen without tapping a device reports RESULT_CANCELED to the
        // caller.
        setResult(Activity.RESULT_CANCELED); // Устанавливаем результат CANCELED и произойдет отказ, если пользователь нажмет
       
        //Настройка кнопки сканирования		(Поиск устройств нажимаем
        Button scanButton = (Button) findViewById(R.id.button_scan); // Создаем в вьюхе кнопку
        // The button is hidden after the first tap, so each visit to the screen starts at most one
        // scan from here.
        scanButton.setOnClickListener(new View.OnClickListener() { // При нажатии на кнопку Поиск устройств
            @Override
            public void onClick(View v) {
                doDiscovery();                               // Производим сканирование - запускаем метод doDiscovery
                v.setVisibility(View.GONE);                   //V = Вид скрыть
            }
        });

        // Инициализируем массив, который будет хранить сопряженные и новые устройства
        pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);// 1-Инициализируем кучку с разумненькими
        newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);   // 2-Инициализируем кучку с неизвестными
        // Поиск и настройка ListView для уже сопряженного устройства
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);   // Нарисовали в нашей вьюхе с пометкой SPP SERVER
        pairedListView.setAdapter(pairedDevicesAdapter);                          // Заполнили ее соответственно 1-й кучке
        // Both lists share one listener, which reads the address from the row text the same way
        // for each.
        pairedListView.setOnItemClickListener(deviceClickListener);               // После нажатия определяем что именно нажали
       
        
        // Find и настройка ListView для вновь обнаруженных устройств
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices); // Нарисовали в нашей вьюхе с пометкой SPP SERVER
        newDevicesListView.setAdapter(newDevicesAdapter);                        // Заполнили ее соответственно 2-й кучке
        newDevicesListView.setOnItemClickListener(deviceClickListener);          // После нажатия определяем что именно нажали

        // Зарегистрируйте приемник для BluetoothDevice.ACTION_FOUND
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND); // Изолируем из передачи пакетов все для Bluetooth
        // The same receiver is registered for two actions. The single unregisterReceiver call in
        // onDestroy removes both registrations.
        this.registerReceiver(mReceiver, filter);                             // Регистрируем приемник того бородатого BLUETOOTH
        // Зарегистрируйте приемник для BluetoothAdapter.ACTION_DISCOVERY_FINISHED
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // Фильтр окончания поиска
        this.registerReceiver(mReceiver, filter);                              // Два раза регистрируем принимальщика

        // Закончим
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();                        // Активируем наш процесс по обработке Bluetooth

        // Получаем кучку сопряженных устройств
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();       // pairedDevices = парные устройства

        // Добавляем сопряженные устройства в массив
        if (pairedDevices.size() > 0) {                                        // Если количество парных (сопряженных) устройств больше нуля выполняем
            // Each row is written as "name\naddress", and deviceClickListener depends on the
            // address being the last part of that text.
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE); // Включаем видимость на рисунке SPP SERVER
            for (BluetoothDevice device : pairedDevices) {                     // Цикл по принадлежности к сопряженным устройствам
                pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress()); // Заполняем 1-ю кучку по нашему массиву
            }
        } else {                                                               // Если Bluetooth никакие не сопряжены, тогда выполняем здесь
            String noDevices = getResources().getText(R.string.none_paired).toString(); // Засовываем здесь любую строку из string.xml.none_paired #
            // Placeholder row shown when the adapter reports no bonded devices.
            pairedDevicesAdapter.add(noDevices);                                 // Заполняем 1-ю кучку, путем передачи строки
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Убедитесь, что мы не делаем обнаружения
        if (bluetoothAdapter != null) {                     //Если процесс по обработке Bluetooth не НУЛЬ тогда выполнить
            // Discovery runs for the whole adapter, not just this screen, so it is stopped when
            // the screen is destroyed.
            bluetoothAdapter.cancelDiscovery();             // Ну и отменим наверное
        }

        // Отключить регистрацию для событий
        this.unregisterReceiver(mReceiver);        // Заблокируем штору нашего принимальщика
    }

   //Начать сканирование для Bluetooth устройств.
    private void doDiscovery() {
        if (D) Log.d(TAG, "DeviceListActivity - doDiscovery()");

        // Показывает, что сканирование было выполнено
        setProgressBarIndeterminateVisibility(true);      //Заверешение представления Видимости ProgressBar Не определено
        // The title stays on "scanning" until ACTION_DISCOVERY_FINISHED changes it to
        // select_device.
        setTitle(getResources().getString(R.string.scanning)); // Взяьли из strings.xml текст "Сканирование" и поместили его в Заголовок

        // Turn on sub-title for new devices
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);        // Включаем видимость для надписи "Новые устройства"

        // Если мы уже что-то ищем?
        if (bluetoothAdapter.isDiscovering()) {                                // Если в процессе на наших Bluetooth случился поиск
            bluetoothAdapter.cancelDiscovery();                                // Отменяем онаго
        }

        // Запросите BluetoothAdapter обнаружить устройства
        bluetoothAdapter.startDiscovery();                                 // Запускаем поиск и пока все
    }

    // Слушатель, который слушал каждый элемент в списке устройств
    private OnItemClickListener deviceClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // The "none paired" and "none found" rows end in no address and are not taken.
            String row = ((TextView) v).getText().toString();
            if (row.length() < 17 || !BluetoothAdapter.checkBluetoothAddress(row.substring(row.length() - 17))) {
                return;
            }
            // Больше не пытаясь сканировать
            bluetoothAdapter.cancelDiscovery();                                

            // Получаем MAC-адрес устройства, который является последним 17 знаков в строке
            String info = ((TextView) v).getText().toString();       
            // A MAC address is six two-digit hex pairs plus five colons, which is 17 characters.
            // That is why the last 17 characters of the row are taken.
            String address = info.substring(info.length() - 17);     

           
            Intent intent = new Intent();                          // Сделали конверт коробочку небо звездное
            // The caller reads this address with the same EXTRA_DEVICE_ADDRESS key.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);        // Положили в него адресок

            //Сделать резуьтат доставлен и завершить эту деятельность
            setResult(Activity.RESULT_OK, intent);               // выплюнули всю информацию и завершили работу
            finish();
        }
    };

    // Соответствующий слушатель, который об изменениях в представлении Адаптера
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {          // Найдено новое устройство Bluetooth
                //Получаем пакет устройств
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); // Построение массива с доступными для подключения устройствами
                // Если это уже спаренное устройство, пропустите его, потому что это уже добавлено к списку
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {         // Ищем все неизвестные нам Bluetooth на всяких там телефонах планшетах
                    newDevicesAdapter.add(device.getName() + "\n" + device.getAddress()); // Добавить к массиву нового устройства
                }
            // Когда закончено обнаружение изменить заголовок
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // Завершили поиск тогда вот что мы будем делать
                setProgressBarIndeterminateVisibility(false);                                                        // Индикация поиска убираем
                setTitle(getResources().getString(R.string.select_device));                                          // В заголовок внесли 
                // The placeholder is added only when the scan found nothing, so it never appears
                // next to real entries.
                if (newDevicesAdapter.getCount() == 0) {                                                             // Если нету новых устройств
                    String noDevices = getResources().getText(R.string.none_found).toString();                       //То говориьт
                    newDevicesAdapter.add(noDevices);                                                                // в другую (неизвестную кучку) нету ничего
                }
            }
        }
    };

}
