/* Stand-in for the osmdroid bonus pack (no package serves it under the names the app calls):
 * the routing-server road manager; with no server here it keeps b's straight lines. */
package org.osmdroid.bonuspack.routing;

public class a_2 extends b {
}
