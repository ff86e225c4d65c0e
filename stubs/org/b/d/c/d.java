/* Stand-in for the mapsforge map renderer (no package serves it under the names the app calls):
 * a render theme. */
package org.b.d.c;

public interface d {
}
