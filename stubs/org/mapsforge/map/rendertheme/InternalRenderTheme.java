/* Stand-in for the mapsforge map renderer (no registry here serves this version of it):
 * the built-in render themes. */
package org.mapsforge.map.rendertheme;

public enum InternalRenderTheme implements XmlRenderTheme {
    OSMARENDER
}
