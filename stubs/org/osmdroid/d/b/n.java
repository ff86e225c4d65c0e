/* Stand-in for the osmdroid map library (no package serves it under the names the app calls):
 * the base of a tile-provider module: a() loads a tile through the loader that c() makes. */
package org.osmdroid.d.b;

import android.graphics.drawable.Drawable;

import org.osmdroid.d.f;
import org.osmdroid.d.k;

public abstract class n {
    protected abstract String b();

    protected abstract Runnable c();

    public abstract boolean a();

    public abstract int d();

    public abstract int e();

    public abstract void a(org.osmdroid.d.c.d tileSource);

    public Drawable a(f tile) {
        b loader = (b) c();
        loader.request = new k(tile);
        loader.run();
        return loader.result;
    }

    /** Loads the tile of its request when run. */
    public abstract class b implements Runnable {
        k request;
        Drawable result;

        public abstract Drawable a(k state);

        public void run() { result = a(request); }
    }
}
