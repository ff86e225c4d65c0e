/* Stand-in for the mapsforge map renderer (no package serves it under the names the app calls):
 * the debug settings of a render job. */
package org.b.a;

public class a_2 {
    public a_2(boolean drawTileCoordinates, boolean drawTileFrames, boolean highlightWater) {
    }
}
