/*
 * Holds a station list that the constructor reads once, plus the result fields that
 * searchMetroRoute resets and refills on each search: path, entryStation, exitStation,
 * changePenalty and nearbyStations. searchMetroRoute also passes its two points to the inherited
 * setEndpoints, so the walking part uses the same ends. collectSteps then turns the stored path
 * into stops and instructions, so it must run after a search and reflects only the latest one.
 * Adjacency is never stored: neighbours derives it on demand from each station's list index and
 * line, and shortestPath runs its cost search over that.
 */
package com.velbevik.itinerary;

import com.velbevik.navigation.RouteInstruction;
import com.velbevik.tools.AppUtils;
import com.velbevik.types.InstructionType;
import com.velbevik.types.TransportMode;

import org.mapsforge.a.a.a_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metro router of RouteCalculator. The stations come from metro_stations.csv in the guide's route
 * folder, one station a line, in line order: "key;line;latitude;longitude" (key: the station-name
 * key of ZSTATIONNAME, line: the key of metro_num_to_line.plist). Neighbours on a line are
 * connected; stations with the same key on several lines are changes. searchMetroRoute picks the
 * stations nearest to both ends (within MAX_STATION_METERS) and the path with the fewest stops,
 * each change counting CHANGE_STOPS stops; collectSteps gives its stops and instructions
 * (enter, take the line towards its last station, change, exit). The walks to and from the
 * stations are built with the WalkRouter part (setEndpoints / setTarget, buildSteps).
 */
public class MetroRouter extends WalkRouter {

    /** The farthest a station may be from an end of the route, in metres. */
    public static final double MAX_STATION_METERS = 1500;

    /** A change of line weighs as much as this many stops. */
    public static final int CHANGE_STOPS = 5;

    /** Cost of a change of line added to the route's cost. */
    public static final double CHANGE_COST = 5.0;

    /**
     * A station on one line. key is shared by every copy of the station on other lines, and index
     * is its position in stations, which neighbours and terminus use to find the stations next to
     * it.
     */
    static final class Station {
        final int key;
        final String line;
        final a_2 position;
        final int index;

        Station(int key, String line, a_2 position, int index) {
            this.key = key;
            this.line = line;
            this.position = position;
            this.index = index;
        }
    }

    /**
     * Kept in file order; two consecutive entries with the same line are adjacent stops, so
     * reordering the list changes the network.
     */
    private final List<Station> stations = new ArrayList<Station>();

    /**
     * The stations of the last route found, from boarding to alighting; empty when the last search
     * found none.
     */
    private List<Station> path = new ArrayList<Station>();

    /** Penalty of the line changes of the last metro route. */
    public double changePenalty;

    /** Station where the metro part starts, null without a metro route. */
    public a_2 entryStation;

    /** Station where the metro part ends, null without a metro route. */
    public a_2 exitStation;

    private boolean nearbyStations;

    public MetroRouter(final String dataPath) {
        super(dataPath);
        // Without a data path no file is read and the router has no stations, so every search ends
        // at once.
        loadStations(dataPath != null ? new File(dataPath, "metro_stations.csv") : null);
    }

    private void loadStations(final File file) {
        // A missing file leaves stations empty rather than failing.
        if (file == null || !file.isFile()) {
            return;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String row;
            while ((row = reader.readLine()) != null) {
                final String[] parts = row.trim().split(";");
                // Rows with fewer than four fields are skipped; fields after the fourth are
                // ignored.
                if (parts.length < 4) {
                    continue;
                }
                try {
                    final a_2 position = new a_2(Double.parseDouble(parts[2].trim()), Double.parseDouble(parts[3].trim()));
                    // index is the list size before the add, so it always equals the station's
                    // position in stations.
                    stations.add(new Station(Integer.parseInt(parts[0].trim()), parts[1].trim(), position, stations.size()));
                } catch (NumberFormatException e) {
                    // a header or a broken row
                }
            }
        } catch (Exception e) {
            // Stations read before the failure stay loaded.
            AppUtils.logError(e, false);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (java.io.IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /** Whether stations were found near both ends by the last search. */
    public boolean hasNearbyStations() {
        return nearbyStations;
    }

    public int getStationCount() {
        return stations.size();
    }

    /** Looks for the metro path from one point to the other. */
    public void searchMetroRoute(final a_2 start, final a_2 end) {
        // The end points are set even when no metro route results, so the inherited walk can still
        // be built between them.
        setEndpoints(start, end);
        // Every result field is reset first, so an early return leaves nothing from the previous
        // search.
        path = new ArrayList<Station>();
        entryStation = null;
        exitStation = null;
        changePenalty = 0;
        nearbyStations = false;
        if (start == null || end == null || stations.isEmpty()) {
            return;
        }
        final Station entry = nearest(start);
        final Station exit = nearest(end);
        if (entry == null || exit == null) {
            return;
        }
        // Set before the same-station and unreachable checks, so it can be true while path stays
        // empty.
        nearbyStations = true;
        // Equal keys mean the same station, possibly on two lines.
        if (entry.key == exit.key) {
            // the same station: walking is shorter
            return;
        }
        final List<Station> found = shortestPath(entry, exit);
        // An empty list means no station with the exit key can be reached.
        if (found.size() < 2) {
            return;
        }
        path = found;
        entryStation = found.get(0).position;
        exitStation = found.get(found.size() - 1).position;
        int changes = 0;
        for (int i = 1; i < found.size(); i++) {
            // Two consecutive stops with one key are a change. For example, a path with one change
            // gives changePenalty 1 × CHANGE_COST = 5.0.
            if (found.get(i).key == found.get(i - 1).key) {
                changes++;
            }
        }
        changePenalty = changes * CHANGE_COST;
    }

    private Station nearest(final a_2 point) {
        Station best = null;
        // Starting at MAX_STATION_METERS drops farther stations, so null means none lies within
        // 1500 m. Because the test is <=, a later station at an equal distance replaces an earlier
        // one.
        double bestDistance = MAX_STATION_METERS;
        for (final Station station : stations) {
            final double d = distance(point, station.position);
            if (d <= bestDistance) {
                best = station;
                bestDistance = d;
            }
        }
        return best;
    }

    private List<Station> neighbours(final Station station) {
        final List<Station> result = new ArrayList<Station>();
        // The previous and next list entries count as neighbours only on the same line, so the
        // first and last station of a line get one such neighbour.
        if (station.index > 0) {
            final Station previous = stations.get(station.index - 1);
            if (previous.line.equals(station.line)) {
                result.add(previous);
            }
        }
        if (station.index + 1 < stations.size()) {
            final Station next = stations.get(station.index + 1);
            if (next.line.equals(station.line)) {
                result.add(next);
            }
        }
        // Changes: every other station with the same key on a different line, found by scanning
        // the whole list.
        for (final Station other : stations) {
            if (other != station && other.key == station.key && !other.line.equals(station.line)) {
                result.add(other);
            }
        }
        return result;
    }

    /** Fewest stops, a change weighing CHANGE_STOPS stops (a small Dijkstra over the stations). */
    private List<Station> shortestPath(final Station from, final Station to) {
        final Map<Station, Integer> cost = new HashMap<Station, Integer>();
        final Map<Station, Station> previous = new HashMap<Station, Station>();
        final ArrayDeque<Station> open = new ArrayDeque<Station>();
        // every station with the entry key is a possible start
        for (final Station s : stations) {
            if (s.key == from.key) {
                // All copies of the entry station start at cost 0, so the route boards on
                // whichever line reaches the exit more cheaply.
                cost.put(s, 0);
                open.add(s);
            }
        }
        while (!open.isEmpty()) {
            Station current = null;
            for (final Station s : open) {
                // A linear scan picks the open station with the lowest cost.
                if (current == null || cost.get(s) < cost.get(current)) {
                    current = s;
                }
            }
            open.remove(current);
            for (final Station n : neighbours(current)) {
                // A change costs CHANGE_STOPS and a stop costs 1. For example, three stops and one
                // change cost 3 + 5 = 8.
                final int step = n.key == current.key ? CHANGE_STOPS : 1;
                final int c = cost.get(current) + step;
                final Integer known = cost.get(n);
                // A station whose cost improves is added to open again, so it may appear there
                // more than once and be expanded again.
                if (known == null || c < known) {
                    cost.put(n, c);
                    previous.put(n, current);
                    open.add(n);
                }
            }
        }
        Station best = null;
        for (final Station s : stations) {
            // Among all copies of the exit station, the one reached at the lowest cost ends the
            // path.
            if (s.key == to.key && cost.containsKey(s) && (best == null || cost.get(s) < cost.get(best))) {
                best = s;
            }
        }
        final List<Station> result = new ArrayList<Station>();
        // Follows previous back from best and prepends each station, so the list runs from entry
        // to exit; a null best leaves the list empty.
        for (Station s = best; s != null; s = previous.get(s)) {
            result.add(0, s);
        }
        return result;
    }

    /** The last station of the line in the direction of travel from one station to the next. */
    private Station terminus(final Station from, final Station next) {
        // Direction comes from list order: a higher index means travelling towards the later end
        // of the line's run.
        final int step = next.index > from.index ? 1 : -1;
        Station last = next;
        int i = next.index + step;
        // Stops at either end of the list or at the first station of another line. For example,
        // going from index 4 to 5 on a line spanning indices 2 to 8 returns station 8.
        while (i >= 0 && i < stations.size() && stations.get(i).line.equals(from.line)) {
            last = stations.get(i);
            i += step;
        }
        return last;
    }

    /** Appends the stops and the metro instructions of the last route found. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void collectSteps(final List stops, final List directions) {
        // Without a route from the last search, nothing is appended.
        if (path.size() < 2) {
            return;
        }
        Station legStart = path.get(0);
        // ENTER names the boarding station by its key, and that station's position is the first
        // stop.
        directions.add(instruction(InstructionType.ENTER, legStart, legStart.key, -1, -1));
        stops.add(new a_2(legStart.position.getLatitude(), legStart.position.getLongitude()));
        for (int i = 1; i < path.size(); i++) {
            final Station previousStation = path.get(i - 1);
            final Station station = path.get(i);
            // A change: TRANSIT is added at the new line's copy, which becomes the start of the
            // next leg, and no stop is added for this copy.
            if (station.key == previousStation.key) {
                // a change of line
                directions.add(instruction(InstructionType.TRANSIT, station, station.key, -1, -1));
                legStart = station;
                continue;
            }
            // Only the first hop of each leg gets a TAKEMETRO, with the terminus key as
            // directionId and the parsed line key as nameId.
            if (previousStation == legStart) {
                final Station towards = terminus(previousStation, station);
                int lineKey = -1;
                try {
                    // A line that is not a number gives nameId -1.
                    lineKey = Integer.parseInt(previousStation.line);
                } catch (NumberFormatException e) {
                    lineKey = -1;
                }
                final RouteInstruction take = instruction(InstructionType.TAKEMETRO, previousStation, -1, towards.key, -1);
                take.nameId = lineKey;
                directions.add(take);
            }
            stops.add(new a_2(station.position.getLatitude(), station.position.getLongitude()));
            final boolean last = i == path.size() - 1;
            // A station right before a change gets no STOP, since the TRANSIT on the next step
            // covers it.
            final boolean changeNext = !last && path.get(i + 1).key == station.key;
            if (last) {
                // EXIT carries the alighting station's key as both nameId and exitId.
                directions.add(instruction(InstructionType.EXIT, station, station.key, -1, station.key));
            } else if (!changeNext) {
                directions.add(instruction(InstructionType.STOP, station, station.key, -1, -1));
            }
        }
    }

    private static RouteInstruction instruction(final InstructionType type, final Station at, final int nameId,
            final int directionId, final int exitId) {
        final RouteInstruction instruction = new RouteInstruction();
        instruction.travelMode = TransportMode.METRO;
        instruction.turnType = type;
        instruction.position = new a_2(at.position.getLatitude(), at.position.getLongitude());
        instruction.nameId = nameId;
        instruction.directionId = directionId;
        instruction.exitId = exitId;
        return instruction;
    }
}
