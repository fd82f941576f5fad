// Stand-in for Skyblocker's Waypoints: the user's waypoint groups by island; a run fills it.
package de.hysky.skyblocker.skyblock.waypoint;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.hysky.skyblocker.utils.Location;
import de.hysky.skyblocker.utils.waypoint.WaypointGroup;

public final class Waypoints {
    public static final Map<Location, List<WaypointGroup>> waypoints = new ConcurrentHashMap<>();

    private Waypoints() {
    }
}
