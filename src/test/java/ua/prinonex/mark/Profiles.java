/*
 * Builds profile files in the app's external-storage profile folder for tests. write lays down an
 * .ini whose device id, server, password, phone numbers and id_r go through
 * Create_New_Profil.encryptAes, with every other field fixed. withMap adds a map file next to that
 * folder and points map_path at it; it must run after write, because it rewrites the empty
 * map_path line that write leaves. record joins the pieces of a tracker frame into one hex string.
 */
package ua.prinonex.mark;

import android.os.Environment;

import java.io.File;
import java.io.PrintWriter;

/** Writes profile files the way Create_New_Profil does, for tests that need one on disk. */
class Profiles {
    /**
     * The result of mkdirs is ignored: it is false when the folder already exists, and every
     * caller gets the same path either way.
     */
    static File dir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Mark Connect/profil");
        dir.mkdirs();
        return dir;
    }

    /** A profile named name with the given device id, password and server. */
    static File write(String name, String deviceId, String password, String server, int port) throws Exception {
        // PrintWriter on a File truncates an existing file, so writing a name twice keeps only the
        // last profile.
        File file = new File(dir(), name + ".ini");
        PrintWriter out = new PrintWriter(file);
        // Every line is "key =value", with a space before the equals sign, in one fixed order.
        // port is the only numeric field taken from the arguments, and map_path stays empty for
        // withMap to fill.
        out.print("id_device =" + Create_New_Profil.encryptAes(deviceId) + "\ntime_shift =EET\nip_servera =" + Create_New_Profil.encryptAes(server)
                + "\nport_servera =" + port + "\nport_servera_div =8389\nnew_coor_fix =15\nnew_coor_write =15\nset_time_stop =1200"
                + "\nset_aks1 =2\nset_aks2 =95\nset_max_time_gps_on =130\nset_level_dvig =12\nset_time_to_server =90\npage_to_sand =0"
                + "\ntrack_time_theft =3600\ndiod_off_on =1\nip_zp =" + Create_New_Profil.encryptAes("") + "\nport_zp =8189\nport_zp_server =8389"
                + "\npass =" + Create_New_Profil.encryptAes(password) + "\nmobile_osn =" + Create_New_Profil.encryptAes("+380501112233")
                + "\nmobile_z1 =" + Create_New_Profil.encryptAes("") + "\nmobile_z2 =" + Create_New_Profil.encryptAes("") + "\napn =internet"
                + "\nmap_path =\nid_r =" + Create_New_Profil.encryptAes("") + "\nsend =1\nclock =0\n");
        out.close();
        return file;
    }

    /** A .map file that opens, named in the profile file. */
    static File withMap(File profile) throws Exception {
        // The map goes in the parent of the profile folder, so it is not one of the files in the
        // profile folder.
        File map = new File(dir().getParentFile(), "city.map");
        // The file holds nothing but MapDatabase.MAGIC followed by " v3", in ASCII.
        java.nio.file.Files.write(map.toPath(), (org.mapsforge.map.reader.MapDatabase.MAGIC + " v3").getBytes("US-ASCII"));
        String text = new String(java.nio.file.Files.readAllBytes(profile.toPath()), "UTF-8");
        // Only an empty map_path line matches, so a profile whose map_path is already set is left
        // unchanged.
        java.nio.file.Files.write(profile.toPath(), text.replace("map_path =\n", "map_path =" + map.getPath() + "\n").getBytes("UTF-8"));
        return map;
    }

    /** A tracker record of device 1234 as a frame: type, date ddMMyy, time, latitude and longitude as degrees and minutes. */
    static String record(String type, String date, String time, String latitude, String longitude) {
        // Example: type 01, date 050324 and time 103000 put "01", "000004D2", "050324" and
        // "103000" after the 7E7E start. Latitude, the fixed 01, longitude and the 3C tail follow.
        return "7E7E" + type + "000004D2" + date + time + latitude + "01" + longitude + "3C0000000000000000000000";
    }
}
