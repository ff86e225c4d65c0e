/* Stand-in for the mapsforge map renderer (no registry here serves this version of it):
 * a render theme. */
package org.mapsforge.map.rendertheme;

/**
 * Declares none of the methods the real XmlRenderTheme has.
 */
public interface XmlRenderTheme {
}
