/*
 * Walks through the Google map screens reached from Data_show, Data_Piker_Map, FileDirList and
 * MainWindowActivity, and checks what each map shows as marker texts. The fixes setup writes a
 * profile and stores three records of one device, which every test reads. Most tests then open a
 * picker, set its range with OfflineMapsTest.range and start the map screen from the intent the
 * picker started. markers idles the main looper so pending map work runs, then reads the marker
 * texts from the map fragment's view. The last test answers the screen's request through Tracker
 * instead of using stored records.
 */
package ua.prinonex.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import smd.ua.markV2.R;

@RunWith(RobolectricTestRunner.class)
public class GoogleMapsTest extends AppTest {

    @Before
    public void fixes() throws Exception {
        Profiles.write("car", "1234", "secret", "127.0.0.1", 8189);
        Robolectric.buildActivity(MainWindowActivity.class).setup();
        MainWindowActivity.storeRecord(Profiles.record("01", "050324", "100000", "50270000", "30312000"));
        MainWindowActivity.storeRecord(Profiles.record("03", "050324", "102000", "50330000", "30360000"));
        MainWindowActivity.storeRecord(Profiles.record("02", "060324", "110000", "50360000", "30390000"));
    }

    /** What the map shows for each marker, once it is ready. */
    static String markers(Activity screen) {
        // Idling the main looper first lets posted map-ready and marker work finish, so the texts
        // read below are complete.
        shadowOf(Looper.getMainLooper()).idle();
        // Every child of the map fragment's view is expected to be a TextView, one per marker; any
        // other child would throw ClassCastException.
        ViewGroup map = (ViewGroup) screen.getFragmentManager().findFragmentById(R.id.map).getView();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Each text is followed by '|', so three markers give "a|b|c|" and splitting on '|'
            // yields 3, the trailing empty piece being dropped.
            shown.append(((TextView) map.getChildAt(i)).getText()).append('|');
        }
        return shown.toString();
    }

    @Test
    public void parkingShowsItsPointsAndTheSatelliteButtonSwitchesTheMap() throws Exception {
        wifiOnly();
        Data_show show = Robolectric.buildActivity(Data_show.class).setup().get();
        show.parking_data(null);
        Data_Parking_Map picker = Robolectric.buildActivity(Data_Parking_Map.class, shadowOf(show).getNextStartedActivity()).setup().get();
        OfflineMapsTest.range(picker);
        picker.data_parking_google(null);
        Parking_Map_google map = Robolectric.buildActivity(Parking_Map_google.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        // Of the three stored records only one appears as a parking marker.
        assertEquals("Date: 06-03-24\nTime: 11:00:00|", markers(map));
        // button37 switches between hybrid and normal, so two clicks come back to normal.
        map.findViewById(R.id.button37).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, Parking_Map_google.googleMap.getMapType());
        map.findViewById(R.id.button37).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, Parking_Map_google.googleMap.getMapType());

        // The phone's own fixes: the second with tracking on centres the map on it, south and east alike.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.865143);
        fix.setLongitude(151.2099);
        map.showMyPosition(fix);
        ((ToggleButton) map.findViewById(R.id.trackGPS)).setChecked(true);
        map.showMyPosition(fix);
        assertEquals(-33.865143, Parking_Map_google.googleMap.camera.target.latitude, 1e-6);
        assertEquals(151.2099, Parking_Map_google.googleMap.camera.target.longitude, 1e-6);
        // Marker count after both fixes, kept to compare once the screen is opened again.
        int shown = markers(map).split("\\|").length;

        // Opened again: a fix before its map is ready marks nothing, and its first fix counts as the first.
        ActivityController<Parking_Map_google> again = Robolectric.buildActivity(Parking_Map_google.class, map.getIntent()).create();
        again.get().showMyPosition(fix);
        again.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        again.get().showMyPosition(fix);
        // button8 staying invisible is how the test sees that the later fix was handled as the
        // first one.
        assertEquals(View.INVISIBLE, again.get().findViewById(R.id.button8).getVisibility());
        // The first screen still shows as many markers as before, so the reopened screen's fixes
        // did not add to it.
        assertEquals(shown, markers(map).split("\\|").length);
    }

    @Test
    public void trackForARangeShowsEachPointAndClosesTheProgress() {
        Data_Piker_Map picker = Robolectric.buildActivity(Data_Piker_Map.class).setup().get();
        OfflineMapsTest.range(picker);
        picker.data_map_google(null);
        Map_View_google map = Robolectric.buildActivity(Map_View_google.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        // Three markers, one per stored record in the range, each text starting with 1234 and
        // ending with the speed.
        assertEquals("1234\nDate: 05-03-24\nTime: 10:00:00\nSpeed: 60 km/h|1234\nDate: 05-03-24\nTime: 10:20:00\nSpeed: 60 km/h|"
                + "1234\nDate: 06-03-24\nTime: 11:00:00\nSpeed: 60 km/h|", markers(map));
        assertTrue(!Data_Piker_Map.progressDialog.isShowing());
        assertEquals(View.GONE, map.findViewById(R.id.button8).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.button37).getVisibility());

        ((DatePicker) picker.findViewById(R.id.datePicker4)).updateDate(2023, 0, 1);
        ((DatePicker) picker.findViewById(R.id.datePicker5)).updateDate(2023, 0, 2);
        // A range with no records still opens the map screen, which then reports it and finishes.
        picker.data_map_google(null);
        Map_View_google empty = Robolectric.buildActivity(Map_View_google.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        // Called only to idle the looper, so the empty result is handled before the toast is read.
        markers(empty);
        assertEquals(empty.getString(R.string.no_date_mapview), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void lastSixteenAndAllDevicesShowTheirFixes() {
        wifiOnly();
        // Stores a fourth record changed in one part; it shows up as a second device, 5678, on the
        // all-devices screen.
        MainWindowActivity.storeRecord(Profiles.record("02", "070324", "120000", "50390000", "30420000").replace("04D2", "162E"));
        Data_show show = Robolectric.buildActivity(Data_show.class).setup().get();
        show.sixteen_last_but(null);
        Sixteen_last_coord_google sixteen = Robolectric.buildActivity(Sixteen_last_coord_google.class,
                shadowOf(show).getNextStartedActivity()).setup().get();
        // Three of the four stored records are shown.
        assertEquals(3, markers(sixteen).split("\\|").length);

        FileDirList list = Robolectric.buildActivity(FileDirList.class).setup().get();
        list.show_all(null);
        Show_all_div_google all = Robolectric.buildActivity(Show_all_div_google.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // One marker per device, each at that device's newest record.
        assertEquals("1234\nDate: 06-03-24\nTime: 11:00:00\nSpeed: 60 km/h|5678\nDate: 07-03-24\nTime: 12:00:00\nSpeed: 60 km/h|", markers(all));
    }

    @Test
    public void lastCoordinatesAskTheTrackerAndShowTheReplyAsAMarker() throws Exception {
        Tracker tracker = Tracker.connect();
        MainWindowActivity main = Robolectric.buildActivity(MainWindowActivity.class).setup().get();
        main.last_coord_google(null);
        Last_Coord_google_map last = Robolectric.buildActivity(Last_Coord_google_map.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen's request arrives at the tracker as 15!.
        assertEquals("15!", tracker.next());
        tracker.reply(Data_From_Server.hexToBytes("7E7E15000004D205032410300050270000113031200" + "03C00000FE6" + "0000000000" + "7BDA"));
        // The test waits for the reply to appear as a marker rather than asserting straight away.
        tracker.waitFor(() -> markers(last).equals("Date: 05-03-24\nTime: 12:30:00|"));
        assertEquals("ver.b-1.2", ((TextView) last.findViewById(R.id.textView28)).getText().toString());

        ((ToggleButton) last.findViewById(R.id.toggleButton4)).setChecked(true);
        // Turning toggleButton4 on sends a new request, and the old marker is cleared while the
        // answer is awaited.
        assertEquals("15!", tracker.next());
        tracker.waitFor(() -> markers(last).isEmpty());
        ((ToggleButton) last.findViewById(R.id.toggleButton4)).setChecked(false);
        // This reply comes after the toggle is turned off, and it is still shown.
        tracker.reply(Data_From_Server.hexToBytes("7E7E15000004D206032410300050270000113031200" + "03C00000FE6" + "0000000000" + "8CDA"));
        tracker.waitFor(() -> ((TextView) last.findViewById(R.id.textView28)).getText().toString().equals("ver.b-1.4"));
        assertEquals("Date: 06-03-24\nTime: 12:30:00|", markers(last));
    }
}
