/* Stand-in for the osmdroid map library (no package serves it under the names the app calls):
 * the tile-provider array: it asks its modules b in turn and keeps what they load. */
package org.osmdroid.d;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.d.b.n;

public class h {
    protected final List<n> b = new ArrayList<n>();
    private final org.osmdroid.d.c.d source;
    private final HashMap<String, Drawable> cache = new HashMap<String, Drawable>();

    public h(org.osmdroid.d.c.d source, d_2 receiver) {
        this.source = source;
    }

    public org.osmdroid.d.c.d d() { return source; }

    public Drawable a(f tile) {
        Drawable d = cache.get(tile.toString());
        for (int i = 0; d == null && i < b.size(); i++) {
            if (tile.a() >= b.get(i).d() && tile.a() <= b.get(i).e()) {
                d = b.get(i).a(tile);
            }
        }
        if (d != null) {
            cache.put(tile.toString(), d);
        }
        return d;
    }
}
