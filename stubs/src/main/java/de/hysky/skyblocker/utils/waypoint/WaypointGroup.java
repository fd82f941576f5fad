// Stand-in for Skyblocker's WaypointGroup: a named group of user waypoints on one island.
package de.hysky.skyblocker.utils.waypoint;

import java.util.List;

import de.hysky.skyblocker.utils.Location;

public record WaypointGroup(String name, Location island, List<NamedWaypoint> waypoints) {
}
