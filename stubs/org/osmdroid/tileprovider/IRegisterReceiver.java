/* Stand-in for the osmdroid map library (its served jar loads tiles on threads of its own and asks
 * more of a tile module than the app gives, so a plain one stands in under the same names):
 * the broadcast-receiver host that the tile providers take; the app's map screens are it. */
package org.osmdroid.tileprovider;

public interface IRegisterReceiver {
}
