/* Stand-in for the osmdroid map library (no package serves it under the names the app calls):
 * the default resource proxy. */
package org.osmdroid;

import android.content.Context;

public class DefaultResourceProxyImpl implements ResourceProxy {
    public DefaultResourceProxyImpl(Context context) {
    }
}
