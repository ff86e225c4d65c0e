/* Stand-in for the mapsforge map renderer (no package serves it under the names the app calls):
 * the parameters of a render job: theme and text scale. */
package org.b.a.a.a;

public class a_2 {
    public a_2(org.b.d.c.d renderTheme, float textScale) {
    }
}
