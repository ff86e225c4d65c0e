/* Stand-in for the osmdroid map library (its served jar loads tiles on threads of its own and asks
 * more of a tile module than the app gives, so a plain one stands in under the same names):
 * the resource proxy a MapView takes, and the names of the tile sources, of which the app uses
 * only offline_mode. */
package org.osmdroid;

public interface ResourceProxy {
    enum string { offline_mode }
}
