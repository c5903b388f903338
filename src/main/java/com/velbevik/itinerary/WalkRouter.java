package com.velbevik.itinerary;

import com.lybianspider.guide.libya.R;
import com.velbevik.navigation.RouteInstruction;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.InstructionType;
import com.velbevik.types.TransportMode;

import org.mapsforge.a.a.a_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Walking router of RouteCalculator. The guide ships no footpath network, so a walk goes
 * straight from the start to the end point: buildSteps adds both points and two instructions
 * (head towards the end in a compass direction, arrive) and answers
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

    protected final String dataPath;

    protected a_2 from;

    protected a_2 to;

    /** Length of the last walk built, in metres. */
    public double travelDistance;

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
        travelDistance = 0;
        if (closed || !MapUtils.isValidPoint(from) || !MapUtils.isValidPoint(to)) {
            return 0;
        }
        final double distance = distance(from, to);
        if (distance > MAX_WALK_METERS) {
            return 0;
        }
        travelDistance = distance;
        nodes.add(new a_2(from.getLatitude(), from.getLongitude()));
        nodes.add(new a_2(to.getLatitude(), to.getLongitude()));

        final RouteInstruction head = new RouteInstruction();
        head.travelMode = TransportMode.WALK;
        head.turnType = InstructionType.HEAD;
        head.position = new a_2(from.getLatitude(), from.getLongitude());
        head.directionId = compassNameId(MapUtils.bearingBetween(from, to));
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

    /** The string id of the compass direction of a bearing in degrees (0 = north, clockwise). */
    public static int compassNameId(final double bearing) {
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
        return new ArrayList<a_2>(points);
    }
}
