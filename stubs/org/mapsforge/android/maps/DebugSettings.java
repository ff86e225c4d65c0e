/* Stand-in for the mapsforge map renderer (no registry here serves this version of it):
 * the debug settings of a render job. */
package org.mapsforge.android.maps;

public class DebugSettings {
    /**
     * Keeps none of its flags, unlike mapsforge's DebugSettings, which stores them.
     */
    public DebugSettings(boolean drawTileCoordinates, boolean drawTileFrames, boolean highlightWater) {
    }
}
