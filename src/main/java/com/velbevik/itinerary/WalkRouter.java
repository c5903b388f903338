/*
 * Loads the street graph lazily on the first buildSteps and keeps it in streetNodes and
 * streetLinks for the router's life. It routes between the current from and to, which setEndpoints
 * or setTarget must set first. buildSteps checks the ends and the straight-line distance, then
 * tries followStreets, which snaps both ends to their nearest linked nodes, runs Dijkstra over the
 * links and groups the legs into one instruction per street. When that fails, buildSteps writes a
 * straight two-point walk instead. Both paths append to the caller's lists and set travelDistance,
 * and after close every call returns 0.
 */
package com.velbevik.itinerary;

import android.location.Location;

import com.lybianspider.guide.libya.R;
import com.velbevik.navigation.RouteInstruction;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.InstructionType;
import com.velbevik.types.TransportMode;

import org.mapsforge.a.a.a_2;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Walking router of RouteCalculator. The footpaths are the guide's streets in its route folder
 * (route data of a guide download; the bundled guide has none), read as StreetQueries.loadStreetNodes reads them: name_to_nodes_dat.PNG holds, at int k + 1, where
 * street k's node list starts (the lists follow the header; -2 ends a path, -1 the street) and
 * coord_streets_node_dat.PNG the latitude and longitude of node n at byte 16 n. Consecutive nodes
 * of a path are joined, streets meet at shared nodes. buildSteps walks from the start to the node
 * nearest to it, along the shortest path to the node nearest to the end, then to the end; its
 * instructions are head (compass direction, street), continue or turn at each change of street
 * (the street key is ZSTREETNAME.ZKEY), arrive; it answers ROUTE_OK. Without street data, or with
 * no path between the two nodes, the walk goes straight and the answer is
 * R.string.There_is_no_foot_path_between_specified_locations__, the code RoutingMapFragment shows
 * with a found route. Invalid end points, or a walk longer than MAX_WALK_METERS, give 0: no route.
 */
public class WalkRouter {

    /** The longest walk the router proposes, in metres. */
    public static final double MAX_WALK_METERS = 50000;

    /** buildSteps' answer when a route was found on the network. */
    public static final int ROUTE_OK = -1;

    /** Compass words for the heading, by eighths of the circle starting at north. */
    private static final int[] COMPASS_NAMES = {
            R.string.NORTH, R.string.NORTH_EAST, R.string.EAST, R.string.SOUTH_EAST,
            R.string.SOUTH, R.string.SOUTH_WEST, R.string.WEST, R.string.NORTH_WEST};

    /**
     * Folder holding the street files; when it is null, no street data is loaded.
     */
    protected final String dataPath;

    protected a_2 from;

    protected a_2 to;

    /** Length of the last walk built, in metres. */
    public double travelDistance;

    /**
     * Set by close and never cleared; buildSteps returns 0 while it is set.
     */
    protected boolean closed;

    public WalkRouter(final String dataPath) {
        this.dataPath = dataPath;
    }

    public void setEndpoints(final a_2 from, final a_2 to) {
        this.from = from;
        this.to = to;
    }

    /** Walks from the current start to this point instead of the end point. */
    public void setTarget(final a_2 target) {
        this.to = target;
    }

    /**
     * Appends the walk from the start to the end point: its points to nodes and its instructions
     * to directions. Returns 0 when there is no route, else the code to show with it.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public int buildSteps(final List nodes, final List directions) {
        // Reset first, so a failed build reports 0 metres rather than the previous walk's length.
        travelDistance = 0;
        if (closed || !MapUtils.isValidPoint(from) || !MapUtils.isValidPoint(to)) {
            return 0;
        }
        final double distance = distance(from, to);
        // Example: ends 60 km apart exceed MAX_WALK_METERS and give 0, with no points or
        // instructions appended.
        if (distance > MAX_WALK_METERS) {
            return 0;
        }
        if (followStreets(nodes, directions)) {
            return ROUTE_OK;
        }
        // Straight fallback: a two-point line, then a HEAD with the compass word of the bearing
        // and the whole distance, then a STOP of length 0.
        travelDistance = distance;
        nodes.add(new a_2(from.getLatitude(), from.getLongitude()));
        nodes.add(new a_2(to.getLatitude(), to.getLongitude()));

        final RouteInstruction head = new RouteInstruction();
        head.travelMode = TransportMode.WALK;
        head.turnType = InstructionType.HEAD;
        head.position = new a_2(from.getLatitude(), from.getLongitude());
        head.nameId = compassNameId(bearing(from, to));
        head.distance = distance;
        directions.add(head);

        final RouteInstruction arrive = new RouteInstruction();
        arrive.travelMode = TransportMode.WALK;
        arrive.turnType = InstructionType.STOP;
        arrive.position = new a_2(to.getLatitude(), to.getLongitude());
        arrive.distance = 0;
        directions.add(arrive);
        return R.string.There_is_no_foot_path_between_specified_locations__;
    }

    /** The street network's nodes and, per node, its neighbours as {node, street} pairs; null without data. */
    private a_2[] streetNodes;
    private Map<Integer, List<int[]>> streetLinks;

    private void loadStreets() throws IOException {
        final File index = new File(dataPath, "name_to_nodes_dat.PNG");
        final File coords = new File(dataPath, "coord_streets_node_dat.PNG");
        // Loads only once: after a success streetLinks is non-null and later calls return here.
        // Missing files leave it null, so the check repeats on every build.
        if (streetLinks != null || dataPath == null || !index.isFile() || !coords.isFile()) {
            return;
        }
        // 16 bytes per node, read by DataInputStream as two big-endian doubles, latitude then
        // longitude; a trailing partial record is ignored.
        final a_2[] points = new a_2[(int) (coords.length() / 16)];
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(coords)))) {
            for (int n = 0; n < points.length; n++) {
                points[n] = new a_2(in.readDouble(), in.readDouble());
            }
        }
        // The index is read whole as big-endian ints; trailing bytes short of four are ignored.
        final int[] entries = new int[(int) (index.length() / 4)];
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(index)))) {
            for (int i = 0; i < entries.length; i++) {
                entries[i] = in.readInt();
            }
        }
        final Map<Integer, List<int[]>> links = new HashMap<>();
        // Street k's list starts at entries[k + 1]; the first list starts right after the header.
        for (int street = 0; entries.length > 1 && street < entries[1] - 1; street++) {
            for (int i = entries[street + 1]; entries[i] != -1; i++) {
                // Only pairs of real node numbers are joined, so a -2 between them breaks the path
                // and separate paths of one street stay unconnected. Each pair is linked both ways
                // and tagged with the street number.
                if (entries[i] >= 0 && entries[i + 1] >= 0) {
                    link(links, entries[i], entries[i + 1], street);
                    link(links, entries[i + 1], entries[i], street);
                }
            }
        }
        // Both fields are assigned only after both files were read, so a failure midway leaves the
        // graph unloaded.
        streetNodes = points;
        streetLinks = links;
    }

    private static void link(final Map<Integer, List<int[]>> links, final int a, final int b, final int street) {
        // Creates the node's list on first use; a pair seen twice gets two entries.
        if (!links.containsKey(a)) {
            links.put(a, new ArrayList<int[]>());
        }
        links.get(a).add(new int[] {b, street});
    }

    private int nearestNode(final a_2 point) {
        int best = -1;
        // Only linked nodes are candidates, so an isolated node is never chosen; the scan
        // recomputes both distances at each comparison.
        for (Integer n : streetLinks.keySet()) {
            if (best < 0 || distance(point, streetNodes[n]) < distance(point, streetNodes[best])) {
                best = n;
            }
        }
        return best;
    }

    /**
     * The walk along the streets (Dijkstra's shortest path between the nodes nearest to the start
     * and the end); false when there is no street data or no path.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private boolean followStreets(final List nodes, final List directions) {
        try {
            loadStreets();
        } catch (IOException e) {
            // A read failure is logged and treated like missing data, which leads to the straight
            // walk.
            AppUtils.logException(e, false);
        }
        if (streetLinks == null || streetLinks.isEmpty()) {
            return false;
        }
        final int start = nearestNode(from);
        final int end = nearestNode(to);
        final Map<Integer, Double> cost = new HashMap<>();
        final Map<Integer, int[]> previous = new HashMap<>();
        // Entries are {cost, node}. Outdated entries stay in the queue and are skipped when polled
        // instead of being removed.
        final PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        cost.put(start, 0d);
        queue.add(new double[] {0, start});
        while (!queue.isEmpty()) {
            final double[] head = queue.poll();
            final int node = (int) head[1];
            // Stops as soon as the end node is polled, since its cost can no longer fall.
            if (node == end) {
                break;
            }
            // An entry dearer than the node's best known cost is outdated.
            if (head[0] > cost.get(node)) {
                continue;
            }
            for (int[] next : streetLinks.get(node)) {
                final double c = head[0] + distance(streetNodes[node], streetNodes[next[0]]);
                if (!cost.containsKey(next[0]) || c < cost.get(next[0])) {
                    cost.put(next[0], c);
                    // For each node, previous keeps the node it was reached from and the street of
                    // that link.
                    previous.put(next[0], new int[] {node, next[1]});
                    queue.add(new double[] {c, next[0]});
                }
            }
        }
        // When both ends snap to one node there is no street leg, and an end never reached has no
        // previous entry; both cases fall back to the straight walk.
        if (start == end || !previous.containsKey(end)) {
            return false;
        }
        // The nodes from the end back to the start, with the street leading to each.
        final List<int[]> steps = new ArrayList<>();
        for (int node = end; node != start; node = previous.get(node)[0]) {
            // Prepending puts the steps in walking order, from the first node after start to end;
            // start itself is not a step.
            steps.add(0, new int[] {node, previous.get(node)[1]});
        }
        final List<a_2> points = new ArrayList<>();
        final List<Integer> streets = new ArrayList<>();
        points.add(from);
        // The start node is reached from the start point on the street of the first step, and the
        // end point is reached on the street of the last step.
        addLeg(points, streets, streetNodes[start], steps.get(0)[1]);
        for (int[] step : steps) {
            addLeg(points, streets, streetNodes[step[0]], step[1]);
        }
        addLeg(points, streets, to, steps.get(steps.size() - 1)[1]);
        RouteInstruction current = null;
        int currentStreet = -1;
        // streets holds one entry per segment, from points[i] to points[i + 1], because addLeg
        // adds a point and its street together after the initial from.
        for (int i = 0; i < streets.size(); i++) {
            final int street = streets.get(i);
            final double length = distance(points.get(i), points.get(i + 1));
            // A new instruction opens only when the street changes; consecutive segments of one
            // street add their lengths to it.
            if (street != currentStreet) {
                final RouteInstruction next = new RouteInstruction();
                next.travelMode = TransportMode.WALK;
                next.position = new a_2(points.get(i).getLatitude(), points.get(i).getLongitude());
                final double bearing = bearing(points.get(i), points.get(i + 1));
                if (current == null) {
                    next.turnType = InstructionType.HEAD;
                    // The first instruction carries a compass word in nameId and the street in
                    // directionId; later ones carry the street in nameId.
                    next.nameId = compassNameId(bearing);
                    next.directionId = street;
                } else {
                    // The turn compares the bearing of the previous segment with that of the new
                    // one.
                    next.turnType = turnOf(bearing(points.get(i - 1), points.get(i)), bearing);
                    next.nameId = street;
                }
                directions.add(next);
                current = next;
                currentStreet = street;
            }
            current.distance += length;
            travelDistance += length;
            // Each segment's start point goes to nodes; the final point is appended once, after
            // the loop.
            nodes.add(new a_2(points.get(i).getLatitude(), points.get(i).getLongitude()));
        }
        nodes.add(new a_2(to.getLatitude(), to.getLongitude()));
        final RouteInstruction arrive = new RouteInstruction();
        arrive.travelMode = TransportMode.WALK;
        arrive.turnType = InstructionType.STOP;
        arrive.position = new a_2(to.getLatitude(), to.getLongitude());
        directions.add(arrive);
        return true;
    }

    /** Adds the walk's next point and the street leading to it, unless it is where the walk already is. */
    private static void addLeg(final List<a_2> points, final List<Integer> streets, final a_2 point, final int street) {
        // Points within 0.5 m of the last one are dropped along with their street, so a start
        // lying on a node adds no zero-length segment.
        if (distance(points.get(points.size() - 1), point) > 0.5) {
            points.add(point);
            streets.add(street);
        }
    }

    /** The turn from one heading to the next: straight on within 20 degrees, slight within 60. */
    static InstructionType turnOf(final double bearingIn, final double bearingOut) {
        // Normalises the difference to between -180 and 180, even for negative inputs. For
        // example, 350 to 10 gives 20, a SLIGHT_RIGHT, and 90 to 0 gives -90, a LEFT.
        final double turn = ((bearingOut - bearingIn) % 360 + 540) % 360 - 180;
        if (Math.abs(turn) < 20) {
            return InstructionType.CONTINUE;
        }
        if (Math.abs(turn) < 60) {
            return turn > 0 ? InstructionType.SLIGHT_RIGHT : InstructionType.SLIGHT_LEFT;
        }
        return turn > 0 ? InstructionType.RIGHT : InstructionType.LEFT;
    }

    /** The compass bearing from a to b in degrees (0 = north, clockwise). */
    static double bearing(final a_2 a, final a_2 b) {
        final float[] result = new float[2];
        // result[1] receives the initial bearing, which needs an array of at least two slots.
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
        return result[1];
    }

    /** The string id of the compass direction of a bearing in degrees (0 = north, clockwise). */
    public static int compassNameId(final double bearing) {
        // Example: -100 becomes 260, and 260 / 45 rounds to 6, giving WEST. 350 / 45 rounds to 8,
        // which % 8 turns into NORTH.
        double b = bearing % 360;
        if (b < 0) {
            b += 360;
        }
        return COMPASS_NAMES[(int) Math.round(b / 45.0) % 8];
    }

    public static double distance(final a_2 a, final a_2 b) {
        return MapUtils.distanceMeters(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    /** Releases the router; it builds no more routes. */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    static List<a_2> copyOf(final List<a_2> points) {
        // A new list holding the same point objects; changing the copy's order or size leaves the
        // original list alone.
        return new ArrayList<a_2>(points);
    }
}
