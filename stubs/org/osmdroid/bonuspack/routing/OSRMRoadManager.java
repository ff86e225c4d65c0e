/* Stand-in for the osmdroid bonus pack (no registry here serves it):
 * the routing-server road manager; with no server here it keeps RoadManager's straight lines. */
package org.osmdroid.bonuspack.routing;

public class OSRMRoadManager extends RoadManager {
}
