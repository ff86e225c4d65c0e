/* Stand-in for the osmdroid map library (no package serves it under the names the app calls):
 * the broadcast-receiver host that the tile providers take; the app's map screens are it. */
package org.osmdroid.d;

public interface d_2 {
}
