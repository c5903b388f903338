/*
 * Keeps one day's Poi visits with a running distance and per-category counts, reorders those
 * visits into a short tour that starts and ends at origin, and splits them into per-category
 * lists. addVisit and removeVisit keep counts in step with visits. optimizeRoute clusters the
 * visits, orders the clusters, orders the points inside each cluster and writes the flattened
 * result back into visits. groupByType then reads visits front to back, so running it after
 * optimizeRoute gives each category a run of stops in route order. nearestDistance and
 * farthestDistance measure a Poi against the current visits and origin.
 */
package com.velbevik.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.PlaceCategory;

/**
 * Holds the visits of one day, orders them into a route and splits them by category.
 */
public final class DayRoute {

	public Integer dayIndex;
	public double totalDistance;
	public Date date;
	/**
	 * Visit order; optimizeRoute rewrites it in place and groupByType walks it front to back.
	 */
	public ArrayList<Poi> visits;
	/**
	 * Filled only by groupByType, which clears it first; when category is not ALL it holds a
	 * single key with every visit.
	 */
	public HashMap<PlaceCategory, ArrayList<Poi>> visitsByType;
	public PlaceCategory category;
	/**
	 * Start and end of the closed tour optimizeRoute builds; when it is null, minDistanceFromPoint
	 * returns its 100000000 sentinel and nearestDistance/farthestDistance leave it out.
	 */
	org.mapsforge.a.a.a_2 origin;

	/**
	 * Visit count per categoryId, kept by addVisit and removeVisit.
	 */
	public CountMap counts;
	

	public DayRoute(org.mapsforge.a.a.a_2 origin, int index, double distance, Date date, PlaceCategory type) {
		this.dayIndex = index;
		this.origin = origin;
		this.totalDistance = distance;
		this.category = type;
		this.date = date;
		this.visits = new ArrayList<Poi>();
		this.visitsByType = new HashMap<PlaceCategory, ArrayList<Poi>>();
		this.counts = new CountMap();
	}

	/**
	 * Only accumulates; optimizeRoute reorders visits without touching totalDistance.
	 */
	public final void addDistance(double dst) {
		totalDistance += dst;
	}

	public final void addVisit(Poi v){
		// The count is raised before appending so counts matches visits; a Poi added twice is
		// counted and stored twice.
		counts.put(v.categoryId, counts.getCount(v.categoryId)+1);
		visits.add(v);
	}

	public final void removeVisit(Poi v){
		// v is expected to be in visits: otherwise indexOf gives -1 and remove(-1) throws.
		// Matching uses equals, so the first equal visit is the one removed.
		counts.put(v.categoryId, counts.getCount(v.categoryId)-1);

		int index = visits.indexOf(v);
		visits.remove(index);
	}
	
	/**
	 * Works on groups of Poi lists and flattens them at the end: cluster nearby points, merge
	 * close clusters, order the clusters, exchange clusters while the tour shrinks, order points
	 * inside each cluster, then swap neighbouring stops while that shortens the path.
	 */
	public final void optimizeRoute() {
		// Also keeps groups.get(0) below from failing on an empty list.
		if(visits.size() == 0) 
			return;
		
		double d;
		ArrayList<ArrayList<Poi>> groups = new ArrayList<>();
		ArrayList<ArrayList<Poi>> route = new ArrayList<>();
		ArrayList<Poi> group;

		new StringBuilder().append(dayIndex).append(" ");
		AppUtils.logDebug();

		// Each visit joins the existing group whose nearest member is closest and within 500
		// distanceTo units; ties go to the later group because of <=. With no group that close,
		// including for the first visit, a new group starts. E.g. A and B 300 apart with C 800
		// from both give {A,B} and {C}.
		for (Poi poi : visits) {
			//find closest group, group if <
			int minGroup = -1;
			// Reset per visit; the 100000000 that minDistanceToGroup returns for a null poi or no
			// match never passes this threshold.
			d = 500;
			int index = 0;
			for (ArrayList<Poi> g : groups) {
				double dd = minDistanceToGroup(poi, g);
				if (dd <= d) {
					d = dd;
					minGroup = index;
				}
				index++;
			}

			if (minGroup == -1) {
				group = new ArrayList<>();
				group.add(poi);
				groups.add(group);
			}
			else {
				group = groups.get(minGroup);
				group.add(poi);
			}
		}

		//group grouped
		boolean grouped = true;
		// One pass can leave two groups within 500 of each other, e.g. when a later point bridges
		// them; merging repeats until no such pair remains.
		while (grouped) {
			grouped = false;
			for (ArrayList<Poi> g : groups) {
				for (ArrayList<Poi> g2 : groups) {
					if (g == g2 || minDistanceBetweenGroups(g, g2) > 500) {
						continue;
					}

					// merge in g
					g.addAll(g2);
					// Removing from groups while iterating it works only because both loops break
					// right after; carrying on would throw ConcurrentModificationException.
					groups.remove(g2);
					grouped = true;
					break;
				}

				if (grouped) {
					break;
				}
			}
		}

		//sort groups
		if (groups.size() <= 4) {
			//build route going from starting point to grouped clusters
			int minGroup = -1;
			// With at most four clusters a nearest-neighbour chain is built: first the cluster
			// closest to origin, then repeatedly the remaining cluster closest to the current
			// tail.
			d = 1000000;
			for (int i = 0; i < groups.size(); i++) {
				double minDistance = minDistanceFromPoint(origin, groups.get(i));
				if (minDistance < d) {
					d = minDistance;
					minGroup = i;
				}
			}

			// Reached only when every distance is at least 1000000, e.g. with origin null the
			// helper gives 100000000; cluster 0 is then taken.
			if (minGroup == -1) {
				minGroup = 0;
			}

			route.clear();
			route.add(groups.get(minGroup));
			groups.remove(minGroup);

			while (groups.size() > 0) {
				minGroup = -1;
				d = 1000000;

				for (int i = 0; i < groups.size(); i++) {
					double minDistance = minDistanceBetweenGroups(route.get(route.size() - 1), groups.get(i));
					if (minDistance < d) {
						d = minDistance;
						minGroup = i;
					}
				}

				if (minGroup == -1) {
					minGroup = 0;
				}

				route.add(groups.get(minGroup));
				groups.remove(minGroup);
			}

			groups.clear();
		}
		else {
			//insert with minimum added distance
			route.clear();
			// More than four clusters: cheapest insertion into the closed tour origin → route →
			// origin. A front insert replaces the origin→first hop, an end insert replaces
			// last→origin, a middle insert replaces one hop. E.g. a hop of 200 replaced by 150 +
			// 120 adds 70.
			route.add(groups.get(0));
			groups.remove(0);
			for (ArrayList<Poi> g : groups) {
				int minIndex = -1;
				double minInc = 1000000;
				for (int i = 0; i <= route.size(); i++) {
					if (i == 0) {
						double added = -minDistanceFromPoint(origin, route.get(0)); // removing distance of root of route
						added += minDistanceFromPoint(origin, g); // adding dist from start to new group
						added += minDistanceBetweenGroups(g, route.get(0)); // adding dist from new group to first part of route

						if (added < minInc) {
							minInc = added;
							minIndex = i;
						}
					}
					else if (i == route.size()) {
						//appending to the end of the route
						double added = -minDistanceFromPoint(origin, route.get(route.size() - 1)); //removing distance from route tail to origin
						added += minDistanceFromPoint(origin, g); //adding distance of new group to origin
						added += minDistanceBetweenGroups(g, route.get(route.size()-1)); //distance from new tail to end of route
						if (added < minInc) {
							minInc = added;
							minIndex = i;
						}
					}
					else {
						double added = -minDistanceBetweenGroups(route.get(i-1), route.get(i)); // removing hop route i
                        added += minDistanceBetweenGroups(route.get(i-1), g); // adding route i-1 -> g
                        added += minDistanceBetweenGroups(g, route.get(i)); // adding g -> route i

                        if (added < minInc) {
							minInc = added;
							minIndex = i;
						}
					}
				}

				if (minIndex == -1) {
					minIndex = 0;
				}
				
				// An index equal to route.size() appends.
				route.add(minIndex, g);
			}

			// The order from the first pass becomes the insertion order of a second, identical
			// pass.
			groups.clear();
			groups.addAll(route);

			route.clear();
			route.add(groups.get(0));
			groups.remove(0);
			for (ArrayList<Poi> g : groups) {
				int minIndex = -1;
				double minInc = 1000000;
				for (int i = 0; i <= route.size(); i++) {
					if (i == 0) {
						double added = -minDistanceFromPoint(origin, route.get(0)); // removing distance of root of route
						added += minDistanceFromPoint(origin, g); // adding dist from start to new group
						added += minDistanceBetweenGroups(g, route.get(0)); // adding dist from new group to first part of route
						if (added < minInc) {
							minInc = added;
							minIndex = i;
						}
					}
					else if (i == route.size()) {
						double added = -minDistanceFromPoint(origin, route.get(route.size() - 1)); //removing distance from route tail to origin
						added += minDistanceFromPoint(origin, g); //adding distance of new group to origin
						added += minDistanceBetweenGroups(g, route.get(route.size()-1)); //distance from new tail to end of route
						if (added < minInc) {
							minInc = added;
							minIndex = i;
						}
					}
					else {
						double added = -minDistanceBetweenGroups(route.get(i-1), route.get(i)); // removing hop i-1 -> i
                        added += minDistanceBetweenGroups(route.get(i-1), g); // adding i-1 -> g
                        added += minDistanceBetweenGroups(g, route.get(i)); // adding g -> i
                        if (added < minInc) {
							minInc = added;
							minIndex = i;
						}
					}
				}

				if (minIndex == -1) {
					minIndex = 0;
				}
				
				route.add(minIndex, g);
			}

			groups.clear();
		}

		//look at 2-opting of the clusters
		if (route.size() > 2) {
			// Exchanges the clusters at positions i and j (not a segment reversal), keeping
			// position 0 fixed. Each pass tries every pair, undoes it, and applies only the pair
			// that gave the shortest closed tour; passes repeat until no exchange shortens it.
			boolean swapped = true;
			while (swapped) {
				double origDist;
				double swapDist;

				swapped = false;
				int minI = -1;
				int minJ = -1;

				origDist = 0;
				// Tour length counts origin→first, last→origin and every hop between consecutive
				// clusters, each hop being the closest pair of members.
				origDist += minDistanceFromPoint(origin, route.get(0));
				origDist += minDistanceFromPoint(origin, route.get(route.size() - 1));

				for (int i = 0; i < route.size() - 1; i++) {
					origDist += minDistanceBetweenGroups(route.get(i), route.get(i + 1));
				}

				for (int i = 1; i < route.size() - 1; i++) {
					for (int j = i + 1; j < route.size(); j++) {
						swap(route, i, j);
						swapDist = 0;
						swapDist += minDistanceFromPoint(origin, route.get(0));
						swapDist += minDistanceFromPoint(origin, route.get(route.size() - 1));

						for (int k = 0; k < route.size() - 1; k++) {
							swapDist += minDistanceBetweenGroups(route.get(k), route.get(k + 1));
						}

						if (swapDist < origDist) {
							swapped = true;
							origDist = swapDist;
							minI = i;
							minJ = j;
						}

						// Undoes the trial so the next pair is measured against the unchanged
						// route.
						swap(route, i, j);
					}
				}

				if (swapped) {
					swap(route, minI, minJ);
					new StringBuilder().append(minI).append(":").append(minJ);
					AppUtils.logDebug();
				}
			}
		}

		new StringBuilder().append(route.size());
		AppUtils.logDebug();
		new StringBuilder().append(route.size());
		AppUtils.logDebug();
		AppUtils.logDebug();

		//inside group reorg, order by distance to prev group
		for (int g = 0; g < route.size(); g++) {
			AppUtils.logDebug();
			
			// Points inside each cluster are ordered against the route so far: entry point first,
			// exit point last, then local improvements.
			group = route.get(g);

			//move the point closest to the origin or to the previous group first
			if (g == 0) {
				// First cluster: the member nearest origin moves to the front.
				int minI = -1;
				d = 1000000;

				for (int i = 0; i < group.size(); i++) {
					double minDistance = group.get(i).distanceTo(origin);
					if (minDistance < d) {
						d = minDistance;
						minI = i;
					}
				}
				if (minI != -1) {
					Poi p = group.get(minI);
					group.remove(minI);
					group.add(0, p);
				}
			}
			else {
				// Later clusters: the member nearest the last point of the previous cluster,
				// already ordered in an earlier iteration, moves to the front.
				int minI = -1;
				d = 1000000;

				for (int i = 0; i < group.size(); i++) {
					double minDistance = group.get(i).distanceTo(route.get(g-1).get(route.get(g-1).size() - 1));
					if (minDistance < d) {
						d = minDistance;
						minI = i;
					}
				}

				if (minI != -1) {
					Poi p = group.get(minI);
					group.remove(minI);
					group.add(0, p);
				}
			}

			// With three or more members the last slot is also chosen; index 0 is never picked, so
			// the entry point stays first.
			if (group.size() > 2) {
				AppUtils.logDebug();
				
				Poi p;
				int minI = -1;
				d = 1000000;
				// Last cluster: the member farthest from origin goes last. E.g. members at 50, 400
				// and 200 from origin, with the first fixed: the one at 400 moves to the end.
				if (g == route.size() - 1) {
					minI = 0;//the first point stays in place
					d = 0;
					int maxIndex = -1;
					//find furthest away point from origin from the current group
					for (int i = 0; i < group.size(); i++) {
						if (i == minI) {
							continue;
						}
						
						if (group.get(i).distanceTo(origin) > d) {
							maxIndex = i;
							d = group.get(i).distanceTo(origin);
						}
					}
					if (maxIndex != -1) {
						//move it last
						p = group.get(maxIndex);
						group.remove(maxIndex);
						group.add(p);
						new StringBuilder().append(p.poiId);
						AppUtils.logDebug();
					}
				}
				else {
					//for other groups, move the point closest to the next group last
					for (int i = 1; i < group.size(); i++) {
						// Other clusters: among members after the first, the one closest to the
						// next cluster goes last.
						if (minDistanceToGroup(group.get(i), route.get(g+1)) < d) {
							d = minDistanceToGroup(group.get(i), route.get(g+1));
							minI = i;
						}
					}
					
					if (minI != -1) {
						p = group.get(minI);
						group.remove(minI);
						group.add(p);
						new StringBuilder().append(p.poiId);
						AppUtils.logDebug();
					}
				}
			}

			//2-opt check
			if (group.size() > 3) {
				// Same best-pair exchange as for clusters, on the open path inside the cluster; i
				// starts at 1 and j stops before size−1, so the chosen entry and exit points stay
				// put.
				double len;
				double origLen;
				boolean swapped = true;
				while (swapped) {
					swapped = false;
					int minI = -1;
					int minJ = -1;
					origLen = 0;
					for (int i = 0; i < group.size() - 1; i++) {
						origLen += group.get(i).distanceTo(group.get(i + 1));
					}

					for (int i = 1; i < group.size() - 2; i++) {
						for (int j = i + 1; j < group.size() - 1; j++) {
							if (j == i) {
								continue;
							}
							
							swap(group, i, j);

							len = 0;
							for (int k = 0; k < group.size() - 1; k++) {
								len += group.get(k).distanceTo(group.get(k + 1));
							}

							if (len < origLen) {
								minI = i;
								minJ = j;
								origLen = len;
								swapped = true;
							}

							swap(group, i, j);
						}
					}

					if (swapped) {
						swap(group, minI, minJ);
					}
				}
			}

			//move points that backtrack next to a close earlier point
			boolean sorted = true;
			// A point at i ≥ 2 lying closer to an earlier point j than half the hop j→j+1 moves to
			// index j, taking the closest such j; j = 0 is never a target and in the route's
			// second cluster (g == 1) nothing moves. Scans repeat after any move. E.g. a 600 hop
			// and a point 250 from j: 250 < 300, so it moves.
			while (sorted) {
    			sorted = false;
    			// Read once per scan; a move removes and reinserts one point, so the size stays
    			// the same.
    			int mi = group.size();
    			for (int i = 2; i < mi; i++) {
    				int bestMin = 0;
    				int bestMax = 0;
    				double bestDist = 1000000;
    				
    				for (int j = 0; j <= i - 2; j++) {
        				if (g == 1 || j == 0) {
        					continue;
        				}
        				
    					double dist = group.get(i).distanceTo(group.get(j));
    					
    					if (( dist < group.get(j).distanceTo(group.get(j+1)) / 2D) && (dist < bestDist)) {
    						bestDist = dist;
    						bestMin = i;
    						bestMax = j;
    					}    					
    				}

					if (bestDist < 1000000) {
						sorted = true;
						
						Poi p = group.get(bestMin);
						// bestMin is always greater than bestMax, so removing first does not shift
						// the insert position.
						group.remove(bestMin);
						group.add(bestMax, p);
						
						new StringBuilder().append(bestMin).append(" ").append(bestMax).append(" ").append(bestDist).append(" ")
								.append(p.poiId);
						AppUtils.logDebug();
					}
    			}
    		}
		}

		// Flattens the clusters in route order back into visits.
		visits.clear();
		for (ArrayList<Poi> g : route) {
			visits.addAll(g);
		}
		route.clear();
		
		//swap neighbours while that shortens the route
		boolean swapped = true;
		// Swaps stops i and i+1 when prev→i+1→i→next is shorter than prev→i→i+1→next; the hop
		// between the pair is the same either way and is left out, and next is origin when i+1 is
		// the last stop. Index 0 never moves. E.g. 100 + 100 against 60 + 80: 200 > 140, so they
		// swap.
		while (swapped) {
			swapped = false;
			
			for (int i = 1; i < visits.size() - 1; i++) {
				double origDist = 0;
				double modDist = 0;

				if (i != 0) {
					origDist = visits.get(i).distanceTo(visits.get(i - 1));
					modDist = visits.get(i+1).distanceTo(visits.get(i-1));
				}
				else {
					origDist = visits.get(i).distanceTo(origin);
					modDist = visits.get(i+1).distanceTo(origin);
				}

				if (i+1 != visits.size() - 1) {
					origDist += visits.get(i+1).distanceTo(visits.get(i+2));
					modDist += visits.get(i).distanceTo(visits.get(i+2));
				}
				else {
					origDist += visits.get(i+1).distanceTo(origin);
					modDist += visits.get(i).distanceTo(origin);
				}

				if (origDist - modDist > 0) {
					swap(visits,i+1,i);
					swapped = true;
				}
			}
		}
    }

	/**
	 * Members at exactly poi's coordinates are skipped so a point already in the group does not
	 * match itself at zero; returns 100000000 for a null poi, an empty group or no other member.
	 */
	private static double minDistanceToGroup(Poi poi, ArrayList<Poi> group) {
		double minDist = 100000000;
		
		if (poi == null) {
			return minDist;
		}
		
		for (Poi p : group) {
			if (p != null && p.getLatitude() == poi.getLatitude() && p.getLongitude() == poi.getLongitude()) {
				//self
				continue;
			}

			minDist = Math.min(poi.distanceTo(p), minDist);
		}

		return minDist;
	}

	/**
	 * Checks every pair, so the cost is size(g1) × size(g2); returns 100000000 when either group
	 * is empty.
	 */
	private static double minDistanceBetweenGroups(ArrayList<Poi> g1, ArrayList<Poi> g2) {
		double minDist = 100000000;
		
		for (Poi p1 : g1) {
			for (Poi p2 : g2) {
				minDist = Math.min(p1.distanceTo(p2), minDist);
			}
		}
		
		return minDist;
	}	

	/**
	 * Same sentinel rules as minDistanceToGroup, skipping members equal to point and measuring
	 * with MapUtils.distanceMeters on latitude and longitude.
	 */
	private static double minDistanceFromPoint(org.mapsforge.a.a.a_2 point, ArrayList<Poi> group) {
		double minDist = 100000000;
		
		if (point == null) {
			return minDist;
		}
		
		for (Poi p : group) {
			if (point.equals(p)) {
				continue;
			}

			minDist = Math.min(MapUtils.distanceMeters(point.getLatitude(), point.getLongitude(), p.getLatitude(), p.getLongitude()), minDist);
		}

		return minDist;
	}

	/**
	 * Out-of-range indices make this a no-op instead of throwing.
	 */
	private static <T> void swap(List<T> list, int i, int b) {
		if (i < 0 || i >= list.size() || b < 0 || b >= list.size()) {
			return;
		}
		
		T j = list.get(i);
		T k = list.get(b);
		list.set(b, j);
		list.set(i, k);
	}

	public final void regroup() {
		groupByType();
	}

	/**
	 * With ALL, grouped categories take visits in turn, each continuing where the previous one
	 * stopped, so visits left once the last category is full stay unassigned.
	 */
	public final void groupByType(){
		visitsByType.clear();
		
		if(category != PlaceCategory.ALL){
			visitsByType.put(category, new ArrayList<Poi>());
			visitsByType.get(category).addAll(visits);
			return;
		}
		
		PlaceCategory[] allPrefs = PlaceCategory.values();
		
		int totalSec = 0;
		for(Poi v : visits){
			totalSec += v.duration;
		}
		
		int groupCatCount = 0;
		for(PlaceCategory prefs : allPrefs){
			if(prefs.grouped){
				groupCatCount++;
			}
		}
		
		int visitLen = visits.size();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// Fair share per grouped category, rounded up. E.g. 10 visits, 3 grouped categories and
		// 3000 s in total give targetTotal = ceil(10/3) = 4 and totalCatSec = 1000.
		int targetTotal = (int) Math.ceil((double)(visitLen)/groupCatCount);
		int totalCatSec = (int) Math.ceil((double)(totalSec)/groupCatCount);
		
		int visitsIndex = 0;
		for(int j = 0; j < allPrefs.length; j++){
			PlaceCategory type = allPrefs[j];
			if(!type.grouped){
				continue;
			}
			
			if(!visitsByType.containsKey(type)){
				visitsByType.put(type, new ArrayList<Poi>());
			}
			
			int catSec = 0;
			while(visitsIndex < visitLen){
				Poi v = visits.get(visitsIndex);
				// A poiId already placed is skipped, so a repeated Poi lands in only one category.
				if(ids.contains(v.poiId)){
					visitsIndex++;
					continue;
				}
				
				// A category stops once it has its share of visits and the next visit would bring
				// its time to the per-category total, e.g. 900 + 200 ≥ 1000; catSec > 0 keeps a
				// zero-time category taking visits. Separately, a non-negative limit caps its
				// count.
				if((visitsByType.get(type).size() >= targetTotal) &&
				   (catSec > 0) &&
				   (catSec+v.duration >= totalCatSec)){
					break;
				}
				else if((type.limit >= 0) && (visitsByType.get(type).size() >= type.limit)){
					break;
				}
				else{
					catSec += v.duration;
					visitsByType.get(type).add(v);
					ids.add(v.poiId);
				}
				visitsIndex++;
				
			}
		}
		
		ids.clear();
	}
	
	/**
	 * Includes the origin when it is set. Visits equal to poi are skipped.
	 */
	public final double nearestDistance(Poi poi){
		double min = 100000000;
		
		for(Poi p : visits){
			if(poi.equals(p)) continue;
			min = Math.min(poi.distanceTo(p), min);
		}
		
		if(origin != null)
			min = Math.min(poi.distanceTo(origin), min);
		
		return min;
	}
	
	/**
	 * Returns 0 when visits hold nothing but poi and origin is null.
	 */
	public final double farthestDistance(Poi poi){
		double max = 0;
		
		for(Poi p : visits){
			if(poi.equals(p)) continue;
			max = Math.max(poi.distanceTo(p), max);
		}
		
		if(origin != null)
			max = Math.max(poi.distanceTo(origin), max);
		
		return max;
	}
}
