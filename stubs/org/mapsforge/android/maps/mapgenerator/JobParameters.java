/* Stand-in for the mapsforge map renderer (no registry here serves this version of it):
 * the parameters of a render job: theme and text scale. */
package org.mapsforge.android.maps.mapgenerator;

public class JobParameters {
    /**
     * Keeps neither theme nor text scale; mapsforge's JobParameters stores both.
     */
    public JobParameters(org.mapsforge.map.rendertheme.XmlRenderTheme renderTheme, float textScale) {
    }
}
