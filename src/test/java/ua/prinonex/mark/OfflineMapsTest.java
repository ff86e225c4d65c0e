/*
 * Checks the offline map screens, which draw osmdroid markers and polylines on HybridMap.mapView,
 * from stored records and from replies through Tracker. The fixes setup writes a profile given a
 * map by Profiles.withMap and stores four records of one device: two of type 01, one 03 and one
 * 02. Each test opens a picker, sets its range and starts the screen from the intent the picker
 * started. range is also used by GoogleMapsTest. count, bubble and centresOnTheFix all read the
 * static map view, so they only describe the screen set up last.
 */
package ua.prinonex.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import smd.ua.markV2.R;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest extends AppTest {
    /**
     * The profile file written in setup.
     */
    File profile;

    @Before
    public void fixes() throws Exception {
        profile = Profiles.write("car", "1234", "secret", "127.0.0.1", 8189);
        Profiles.withMap(profile);
        Robolectric.buildActivity(MainWindowActivity.class).setup();
        MainWindowActivity.storeRecord(Profiles.record("01", "050324", "100000", "50270000", "30312000"));
        MainWindowActivity.storeRecord(Profiles.record("01", "050324", "101000", "50300000", "30330000"));
        MainWindowActivity.storeRecord(Profiles.record("03", "050324", "102000", "50330000", "30360000"));
        MainWindowActivity.storeRecord(Profiles.record("02", "060324", "110000", "50360000", "30390000"));
    }

    /** Sets both pickers of a range screen to 5 and 6 March 2024. */
    static void range(android.app.Activity picker) {
        ((DatePicker) picker.findViewById(R.id.datePicker4)).updateDate(2024, 2, 5);
        ((DatePicker) picker.findViewById(R.id.datePicker5)).updateDate(2024, 2, 6);
    }

    /** Neither mobile data nor Wi-Fi connected. */
    static void offline() {
        org.robolectric.shadows.ShadowConnectivityManager network =
                shadowOf(MainWindowActivity.context.getSystemService(android.net.ConnectivityManager.class));
        // Both network types are set disconnected; the sixteen button reads this when choosing
        // between the Google and offline screens, as lastSixteenShowsTheDevicesNewestFixes shows.
        for (int type : new int[]{android.net.ConnectivityManager.TYPE_MOBILE, android.net.ConnectivityManager.TYPE_WIFI}) {
            network.setNetworkInfo(type, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
        }
    }

    /**
     * Counts overlays of one class on HybridMap.mapView; for markers the count includes arrows and
     * repeated end points, not just records.
     */
    static int count(Class<?> type) {
        int n = 0;
        for (Object overlay : HybridMap.mapView.getOverlays()) {
            n += type.isInstance(overlay) ? 1 : 0;
        }
        return n;
    }

    /**
     * Lets each screen's own position handler be passed as a method reference, since the screens
     * share no type for it.
     */
    interface Update { void with(Location fix); }

    /** Fixes far south and east: the second, with tracking on, centres the map on them, and so does the locate button. */
    static void centresOnTheFix(android.app.Activity screen, Update update) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.865143);
        fix.setLongitude(151.2099);
        update.with(fix);
        ((ToggleButton) screen.findViewById(R.id.trackGPS)).setChecked(true);
        update.with(fix);
        // With the map centred on the fix, its pixel lands in the middle of the view, give or take
        // one pixel.
        Point centre = HybridMap.mapView.toPixels(new GeoPoint(-33.865143, 151.2099));
        assertEquals(HybridMap.mapView.getWidth() / 2.0, centre.x, 1);
        assertEquals(HybridMap.mapView.getHeight() / 2.0, centre.y, 1);
        // Moving the map away first gives the locate button something to undo.
        HybridMap.centerOn(0, 0);
        // me_on_cart is found by reflection because the screens share only the name; the (View)
        // cast makes null one argument rather than a null argument array.
        screen.getClass().getMethod("me_on_cart", android.view.View.class).invoke(screen, (android.view.View) null);
        // The fix must return to exactly the pixel it had when tracking centred it.
        assertEquals(centre, HybridMap.mapView.toPixels(new GeoPoint(-33.865143, 151.2099)));
    }

    /** The screen is left and come back to: its zoom watcher runs again. */
    static void watchesTheZoomAgainOnReturn(ActivityController<?> screen, Tracker.Condition watching) throws Exception {
        screen.pause().stop();
        // Waits until leaving the screen has turned the watcher condition false.
        Tracker.waitFor(() -> !watching.met());
        screen.restart().resume();
        Tracker.waitFor(watching);
        // Leaves the screen once more so the watcher is stopped before the next test.
        screen.pause().stop();
    }

    static String bubble(int child) {
        // Marker bubbles are children of the map view, each a group whose first two children hold
        // the date and time texts.
        android.view.ViewGroup bubble = (android.view.ViewGroup) HybridMap.mapView.getChildAt(child);
        return ((TextView) bubble.getChildAt(0)).getText() + " " + ((TextView) bubble.getChildAt(1)).getText();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void trackShowsMarkersArrowsBothLinesAndTheDistanceOverTheMapTiles() throws Exception {
        Data_show show = Robolectric.buildActivity(Data_show.class).setup().get();
        show.flash_data(null);
        Data_Piker_Map picker = Robolectric.buildActivity(Data_Piker_Map.class, shadowOf(show).getNextStartedActivity()).setup().get();
        range(picker);
        picker.data_map_show(null);
        Map_View map = Robolectric.buildActivity(Map_View.class, shadowOf(picker).getNextStartedActivity()).setup().get();

        // 4 points, the newest added twice, an arrow for each 01 and 03 point after one of its type, two lines.
        assertEquals(6, count(Marker.class));
        assertEquals(2, count(Polyline.class));
        // Three legs join the four points in order; their haversine lengths summed give the
        // expected total.
        double km = Map_View.haversineKm(50.45, 30.52, 50.5, 30.55) + Map_View.haversineKm(50.5, 30.55, 50.55, 30.6)
                + Map_View.haversineKm(50.55, 30.6, 50.6, 30.65);
        // The total is shown with three decimals between the dist and km strings.
        assertEquals(map.getString(R.string.dist) + String.format("%1$.3f", km) + map.getString(R.string.km),
                ((TextView) map.findViewById(R.id.textView7)).getText().toString());
        assertEquals("Date: 05-03-24 Time: 10:00:00", bubble(0));
        assertTrue(!Data_Piker_Map.progressDialog.isShowing());

        Bitmap screen = Bitmap.createBitmap(HybridMap.mapView.getWidth(), HybridMap.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        HybridMap.mapView.draw(new Canvas(screen));
        // A pixel near the bottom-left corner must be a light colour with more red than blue, as
        // the map tiles give.
        int tile = screen.getPixel(1, screen.getHeight() - 2);
        assertTrue(Integer.toHexString(tile), Color.red(tile) > 0xE0 && Color.blue(tile) > 0xD0 && Color.blue(tile) < Color.red(tile));
        // The pixel six below the centre must be this exact colour, not merely close to it.
        int first = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2 + 6);
        assertEquals(Color.rgb(30, 170, 60), first);

        // A leg due north, along one axis, counts too.
        MainWindowActivity.storeRecord(Profiles.record("01", "241124", "080000", "49498000", "24018000"));
        // The second record of the new day moves along latitude only, so its leg runs due north.
        MainWindowActivity.storeRecord(Profiles.record("01", "241124", "081000", "49500400", "24018000"));
        ((DatePicker) picker.findViewById(R.id.datePicker4)).updateDate(2024, 10, 24);
        ((DatePicker) picker.findViewById(R.id.datePicker5)).updateDate(2024, 10, 24);
        picker.data_map_show(null);
        Map_View north = Robolectric.buildActivity(Map_View.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        // One leg, between the two new records only, since the new range holds just that day.
        assertEquals(map.getString(R.string.dist) + String.format("%1$.3f", Map_View.haversineKm(49.83, 24.03, 49.834, 24.03))
                + map.getString(R.string.km), ((TextView) north.findViewById(R.id.textView7)).getText().toString());
        // The map view now belongs to this screen, so centresOnTheFix checks it through
        // updatePosition.
        centresOnTheFix(north, north::updatePosition);

        // A row that cannot be read, after two that counted: the error shows, the wait ends, no distance is kept.
        ContentValues bad = new ContentValues();
        bad.put("typePack", "01");
        bad.put("idDiv", "1234");
        bad.put("date", "241124");
        // The time has four digits where the stored records have six, so this row cannot be read.
        bad.put("time", "0820");
        bad.put("len", "49.5");
        bad.put("longitude", "24.03");
        // Inserted directly rather than through storeRecord, so the malformed row reaches the
        // table as it is.
        new MarkDatabaseHelper(map).getWritableDatabase().insert("marktable", null, bad);
        picker.data_map_show(null);
        Map_View broken = Robolectric.buildActivity(Map_View.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        assertEquals(map.getString(R.string.error_lc), ShadowToast.getTextOfLatestToast());
        assertTrue(broken.isFinishing());
        assertTrue(!Data_Piker_Map.progressDialog.isShowing());
        // Map_View.totalDistance is static, so this shows that the two rows read before the bad
        // one left nothing behind.
        assertEquals(0, Map_View.totalDistance, 0);
    }

    @Test
    public void parkingShowsEachParkingPoint() throws Exception {
        Data_show show = Robolectric.buildActivity(Data_show.class).setup().get();
        show.parking_data(null);
        Data_Parking_Map picker = Robolectric.buildActivity(Data_Parking_Map.class, shadowOf(show).getNextStartedActivity()).setup().get();
        range(picker);
        picker.data_parking_map(null);
        ActivityController<Parking_Map> screen = Robolectric.buildActivity(Parking_Map.class, shadowOf(picker).getNextStartedActivity()).setup();
        // Only the one parking record in the range gets a marker.
        assertEquals(1, count(Marker.class));
        assertEquals("Date: 06-03-24 Time: 11:00:00", bubble(0));
        centresOnTheFix(screen.get(), screen.get()::updateLocation);
        // The watcher counts as running while Parking_Map.isActive is set and loaderThread is
        // alive.
        watchesTheZoomAgainOnReturn(screen, () -> Parking_Map.isActive && screen.get().loaderThread.isAlive());
    }

    @Test
    public void theftTrackFollowsTheTheftPoints() {
        // A second 03 record on the next day gives the theft track two points.
        MainWindowActivity.storeRecord(Profiles.record("03", "060324", "100000", "50400000", "30420000"));
        Data_show show = Robolectric.buildActivity(Data_show.class).setup().get();
        show.theft_piker_but(null);
        Intent open = shadowOf(show).getNextStartedActivity();
        assertEquals(Theft_Piker.class.getName(), open.getComponent().getClassName());
        Theft_Piker picker = Robolectric.buildActivity(Theft_Piker.class, open).setup().get();
        range(picker);
        picker.theft_map_show(null);
        Robolectric.buildActivity(Theft_Map.class, shadowOf(picker).getNextStartedActivity()).setup();
        // Two points, an arrow between them, the last added again with the end icon.
        assertEquals(4, count(Marker.class));
        assertEquals(1, count(Polyline.class));
        // Bubbles follow the order of the points: the earlier theft point first.
        assertEquals("Date: 05-03-24 Time: 10:20:00", bubble(0));
        assertEquals("Date: 06-03-24 Time: 10:00:00", bubble(1));
    }

    @Test
    public void lastSixteenShowsTheDevicesNewestFixes() throws Exception {
        Data_show show = Robolectric.buildActivity(Data_show.class).setup().get();
        show.sixteen_last_but(null);
        // With the network as the tests start, the same button opens the Google screen.
        assertEquals(Sixteen_last_coord_google.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());
        // After offline() the button opens Sixteen_Last_Coord instead.
        offline();
        show.sixteen_last_but(null);
        ActivityController<Sixteen_Last_Coord> screen = Robolectric.buildActivity(Sixteen_Last_Coord.class, shadowOf(show).getNextStartedActivity()).setup();
        // Newest first: 4 points, the oldest added twice, an arrow for each 01 and 03 point.
        assertEquals(8, count(Marker.class));
        assertEquals(2, count(Polyline.class));
        centresOnTheFix(screen.get(), screen.get()::showLocation);
        watchesTheZoomAgainOnReturn(screen, () -> Sixteen_Last_Coord.mapActive && screen.get().worker.isAlive());
    }

    @Test
    public void noFixesInTheRangeAndNoMapFileEachSaySo() throws Exception {
        Data_Piker_Map picker = Robolectric.buildActivity(Data_Piker_Map.class).setup().get();
        ((DatePicker) picker.findViewById(R.id.datePicker4)).updateDate(2023, 0, 1);
        ((DatePicker) picker.findViewById(R.id.datePicker5)).updateDate(2023, 0, 2);
        // A range before any stored record.
        picker.data_map_show(null);
        Map_View map = Robolectric.buildActivity(Map_View.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        assertEquals(map.getString(R.string.no_date_mapview), ShadowToast.getTextOfLatestToast());
        assertTrue(map.isFinishing());

        // Rewriting the profile without withMap and reloading the settings leaves Parking_Map no
        // map file.
        Profiles.write("car", "1234", "secret", "127.0.0.1", 8189);
        MainWindowActivity.loadSettings();
        Parking_Map parking = Robolectric.buildActivity(Parking_Map.class).setup().get();
        assertEquals(parking.getString(R.string.error_map_path), ShadowToast.getTextOfLatestToast());
        assertTrue(parking.isFinishing());
    }

    @Test
    public void lastCoordinatesAskTheTrackerAndShowItsReply() throws Exception {
        Tracker tracker = Tracker.connect();
        // Setting up the screen sends the request at once; no button is pressed.
        ActivityController<Last_Coord> screen = Robolectric.buildActivity(Last_Coord.class).setup();
        Last_Coord last = screen.get();
        assertEquals("15!", tracker.next());
        tracker.reply(Data_From_Server.hexToBytes("7E7E15000004D205032410300050270000113031200" + "03C00000FE6" + "0000000000" + "7BDA"));
        TextView versionB = (TextView) last.findViewById(R.id.textView28);
        // The test waits until versionB shows the reply's text before reading the other labels.
        tracker.waitFor(() -> versionB.getText().toString().equals("ver.b-1.2"));
        assertEquals("ver.d-1.5", ((TextView) last.findViewById(R.id.textView29)).getText().toString());
        assertEquals(last.getString(R.string.b_s), ((TextView) last.findViewById(R.id.textView38)).getText().toString());
        assertEquals(last.getString(R.string.b_h), ((TextView) last.findViewById(R.id.textView37)).getText().toString());
        // The marker may appear after the labels, so it is waited for separately.
        tracker.waitFor(() -> count(Marker.class) == 1);
        assertEquals("Date: 05-03-24 Time: 12:30:00", bubble(0));
        // Kept so the test can later check that new replies do not start another reader thread.
        Thread watcher = last.readerThread;

        ((ToggleButton) last.findViewById(R.id.toggleButton)).setChecked(true);
        // Turning auto refresh on shows auto_lc_sand_on and sends a request.
        assertEquals(last.getString(R.string.auto_lc_sand_on), ShadowToast.getTextOfLatestToast());
        assertEquals("15!", tracker.next());
        ((ToggleButton) last.findViewById(R.id.toggleButton)).setChecked(false);
        // This reply comes after auto refresh is off and is still displayed.
        tracker.reply(Data_From_Server.hexToBytes("7E7E15000004D206032410300050270000113031200" + "03C00000FE6" + "0000000000" + "8CDA"));
        tracker.waitFor(() -> versionB.getText().toString().equals("ver.b-1.4"));
        assertEquals("Date: 06-03-24 Time: 12:30:00", bubble(0));
        // One zoom watcher however many replies come.
        assertTrue(watcher == last.readerThread);
        centresOnTheFix(last, last::updateLocation);

        // Left with auto refresh on and come back to: the refreshes and the zoom watcher start again.
        ((ToggleButton) last.findViewById(R.id.toggleButton)).setChecked(true);
        // Auto refresh is on again and answered once, before the screen is left with it still on.
        assertEquals("15!", tracker.next());
        tracker.reply(Data_From_Server.hexToBytes("7E7E15000004D207032410300050270000113031200" + "03C00000FE6" + "0000000000" + "A0DA"));
        tracker.waitFor(() -> versionB.getText().toString().equals("ver.b-1.6"));
        screen.pause().stop();
        // Leaving the screen stops readerThread.
        Tracker.waitFor(() -> !last.readerThread.isAlive());
        screen.restart().resume();
        // Coming back with auto refresh on sends a request without any toggle.
        assertEquals("15!", tracker.next());
        ((ToggleButton) last.findViewById(R.id.toggleButton)).setChecked(false);
        tracker.reply(Data_From_Server.hexToBytes("7E7E15000004D208032410300050270000113031200" + "03C00000FE6" + "0000000000" + "B4DA"));
        tracker.waitFor(() -> versionB.getText().toString().equals("ver.b-1.8"));
        // After the return, Last_Coord.running is set and readerThread is alive again.
        assertTrue(Last_Coord.running && last.readerThread.isAlive());
        // Left once more so the reader thread stops before the next test.
        screen.pause().stop();
    }
}
