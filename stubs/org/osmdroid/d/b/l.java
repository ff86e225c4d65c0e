/* Stand-in for the osmdroid map library (no package serves it under the names the app calls):
 * a tile-provider module that loads tiles off the network. */
package org.osmdroid.d.b;

import org.osmdroid.d.d_2;

public abstract class l extends n {
    public l(d_2 receiver, int threads, int pending) {
    }
}
