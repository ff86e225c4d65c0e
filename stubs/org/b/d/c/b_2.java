/* Stand-in for the mapsforge map renderer (no package serves it under the names the app calls):
 * the built-in render themes. */
package org.b.d.c;

public enum b_2 implements d {
    OSMARENDER
}
