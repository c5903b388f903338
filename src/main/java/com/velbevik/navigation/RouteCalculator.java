/*
 * Computes a walking or metro route between two points. A route already stored in a TripDatabase
 * is reused when one is found; otherwise a WalkRouter or MetroRouter runs over route data under a
 * path taken from StoragePaths. Results leave through public fields: routeId names the route, cost
 * adds travel distance over 80 to any metro change penalty, errorCode carries the router's code or
 * a message resource, and routeFound tells whether the steps were saved. The calculator holds one
 * router at a time and closes it after each run and on cancel or dispose.
 */
package com.velbevik.navigation;

import android.content.Context;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.TripDatabase;
import com.velbevik.itinerary.MetroRouter;
import com.velbevik.itinerary.WalkRouter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;

import org.mapsforge.a.a.a_2;

import java.util.ArrayList;
import java.util.UUID;

public final class RouteCalculator {
    /**
     * Set to false only when calculate reuses a stored route.
     */
    public boolean succeeded = true;
    public boolean routeFound = false;
    public double cost = 0.0d;
    private WalkRouter router = null;
    private String dataPath;
    private boolean cancelled;
    /**
     * Starts at -1; router results overwrite it, and notifyListener replaces a 0 with a message
     * resource id.
     */
    public int errorCode;
    /**
     * Volatile, so the null written by cancel or dispose is seen by other threads reading the id.
     */
    public volatile String routeId;
    public a_2 startPoint;
    public a_2 endPoint;

    public RouteCalculator(Context context, MtripDao database) {
        // Route data folder for this database, with a trailing slash so router file names can be
        // appended.
        this.dataPath = StoragePaths.getInstance(context).getRoutePath(database) + "/";
        this.cancelled = false;
        this.errorCode = -1;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * findTrip receives this calculator, and a non-null routeId after the call means a stored
     * route is reused and no router runs. Throughout, the points are passed to the lookup and the
     * routers with end first, then start.
     */
    public final boolean calculate(Context context, a_2 start, a_2 end, TripDatabase locationDB, boolean forceMetro) {
        this.endPoint = end;
        this.startPoint = start;
        this.succeeded = true;
        if (locationDB != null) {
            locationDB.findTrip(end, start, forceMetro, this);
            // a route already stored in the database is reused
            if (this.routeId != null) {
                this.succeeded = false;
                return true;
            }
        }
        if (forceMetro) {
            return calculateMetro(context, start, end, locationDB);
        }
        return calculateWalk(context, start, end, locationDB);
    }

    private boolean calculateMetro(Context context, a_2 start, a_2 end, TripDatabase locationDB) {
        ArrayList nodes = new ArrayList<>();
        ArrayList directions = new ArrayList<>();
        try {
            // A fresh id is taken before any save, so the trip, route points and instructions all
            // share it.
            this.routeId = UUID.randomUUID().toString();
            MetroRouter metroRouter = new MetroRouter(this.dataPath);
            this.router = metroRouter;
            ArrayList<a_2> stops = new ArrayList<>();
            ArrayList<RouteInstruction> stopDirections = new ArrayList<>();
            if (!this.cancelled) {
                getClass().getName();
                new EmptyHolder();
                metroRouter.searchMetroRoute(end, start);
                metroRouter.collectSteps(stops, stopDirections);
            }
            // Cost starts with the metro change penalty, and each walking leg then adds its
            // distance over 80; for example, a penalty of 2 with legs of 160 and 240 gives 2 + 2 +
            // 3 = 7.
            this.cost = metroRouter.changePenalty;
            // With no metro stops the route falls back to walking only, and any error code stays
            // unless no station is nearby and the walk was found.
            if (stops.isEmpty()) {
                stops.clear();
                stopDirections.clear();
                if (!this.cancelled) {
                    this.errorCode = metroRouter.buildSteps(nodes, directions);
                }
                this.cost += metroRouter.travelDistance / 80.0d;
                if (this.errorCode != 0 && !metroRouter.hasNearbyStations()) {
                    this.errorCode = R.string.No_public_transport_near_POI;
                }
                notifyListener(locationDB, nodes, directions, false, end, start);
            } else {
                // walking leg, metro stops, then the second walking leg
                this.router.setEndpoints(end, start);
                // The first walking leg runs from end to the entry station.
                metroRouter.setTarget(metroRouter.entryStation);
                if (!this.cancelled) {
                    this.errorCode = metroRouter.buildSteps(nodes, directions);
                }
                this.cost += metroRouter.travelDistance / 80.0d;
                nodes.addAll(stops);
                directions.addAll(stopDirections);
                metroRouter.setEndpoints(metroRouter.exitStation, start);
                if (!this.cancelled) {
                    // The second leg's code overwrites the first's, so only the last leg's code
                    // reaches notifyListener.
                    this.errorCode = metroRouter.buildSteps(nodes, directions);
                }
                this.cost += metroRouter.travelDistance / 80.0d;
                notifyListener(locationDB, nodes, directions, true, end, start);
            }
            AppSettings.setCurrentDirection(-1, context);
        } catch (Exception e) {
            // cancelled is cleared only in the constructor, so after an exception later metro runs
            // on this instance skip the search and step building; walking runs do not check it.
            this.cancelled = true;
            AppUtils.logException(e, false);
            return false;
        } finally {
            // The lists have already been handed to notifyListener by this point, and the router
            // is closed on every path, including after an exception.
            nodes.clear();
            directions.clear();
            releaseRouter();
        }
        return true;
    }

    private boolean calculateWalk(Context context, a_2 start, a_2 end, TripDatabase locationDB) {
        ArrayList<a_2> nodes = new ArrayList<>();
        ArrayList<RouteInstruction> directions = new ArrayList<>();
        try {
            this.routeId = UUID.randomUUID().toString();
            // Closes any router left from an earlier run before a new one is opened.
            releaseRouter();
            getClass().getName();
            new EmptyHolder();
            this.router = new WalkRouter(this.dataPath);
            this.router.setEndpoints(end, start);
            this.errorCode = this.router.buildSteps(nodes, directions);
            this.cost = this.router.travelDistance / 80.0d;
            notifyListener(locationDB, nodes, directions, false, end, start);
            AppSettings.setCurrentDirection(-1, context);
        } catch (Exception e) {
            this.cancelled = true;
            AppUtils.logException(e, false);
            return false;
        } finally {
            nodes.clear();
            directions.clear();
            releaseRouter();
        }
        return true;
    }

    private void notifyListener(TripDatabase locationDB, ArrayList<a_2> route, ArrayList<RouteInstruction> instructions, boolean isMetro, a_2 end, a_2 start) {
        // A zero code is taken as failure: errorCode becomes the cannot-route message and nothing
        // is saved. Any other code, including a message resource set by the metro path, counts as
        // a found route.
        if (this.errorCode == 0) {
            this.errorCode = R.string.We_cannot_calculate_the_routing_between_the_specified_locations;
            this.routeFound = false;
            return;
        }
        if (locationDB != null) {
            // The trip is saved first, then the points and instructions under the same routeId;
            // each list is cleared once it has been saved.
            locationDB.saveTrip(this, this.routeId, isMetro);
            locationDB.saveRoute(route, this.routeId, start, end);
            route.clear();
            locationDB.saveInstructions(instructions, this.routeId);
            instructions.clear();
        }
        this.routeFound = true;
    }

    private void releaseRouter() {
        // The field is read once and then set to null, so a second call does nothing.
        WalkRouter currentRouter = this.router;
        if (currentRouter != null) {
            currentRouter.close();
            this.router = null;
        }
    }

    public final void cancel() {
        this.cancelled = true;
        this.routeId = null;
        releaseRouter();
    }

    /**
     * Like cancel, but it also drops the data path.
     */
    public final void dispose() {
        this.cancelled = true;
        this.routeId = null;
        releaseRouter();
        this.dataPath = null;
    }
}
