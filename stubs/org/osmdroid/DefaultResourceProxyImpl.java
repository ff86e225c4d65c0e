/* Stand-in for the osmdroid map library (its served jar loads tiles on threads of its own and asks
 * more of a tile module than the app gives, so a plain one stands in under the same names):
 * the default resource proxy. */
package org.osmdroid;

import android.content.Context;

public class DefaultResourceProxyImpl implements ResourceProxy {
    /**
     * Ignores the context the real proxy uses to look up strings and images.
     */
    public DefaultResourceProxyImpl(Context context) {
    }
}
