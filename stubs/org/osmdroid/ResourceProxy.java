/* Stand-in for the osmdroid map library (no package serves it under the names the app calls):
 * the resource proxy a MapView takes. */
package org.osmdroid;

public interface ResourceProxy {
}
