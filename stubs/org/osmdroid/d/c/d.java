/* Stand-in for the osmdroid map library (no package serves it under the names the app calls):
 * a tile source: minimum zoom d(), maximum zoom e(), tile size f(). */
package org.osmdroid.d.c;

public interface d {
    int d();

    int e();

    int f();
}
