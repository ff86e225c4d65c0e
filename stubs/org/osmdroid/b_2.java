/* Stand-in for the osmdroid map library (no package serves it under the names the app calls):
 * the resource ids of the tile sources, of which the app names only offline_mode. */
package org.osmdroid;

public class b_2 {
    public enum b { offline_mode }
}
