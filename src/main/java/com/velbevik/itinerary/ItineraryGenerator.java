/*
 * Builds a day-by-day sightseeing plan for the main trip and stores it as visits. The constructor
 * runs generatePlan at once, which reads user settings and splits the plan's time budget among
 * place categories by weight. It then creates one DayRoute per requested day and fills the routes
 * in many greedy passes over candidate pois, mostly checking the day's remaining time, opening
 * hours, distance to the day's other pois, and per-category caps and time quotas. Later passes
 * move pois between days and drop or trim them. RankComparator orders candidates by rating and
 * votes, and ProximityComparator orders them by distance to a route's pois. The static cancelled
 * flag is checked between and inside most passes; once it is set, those passes are skipped and
 * nothing more is written.
 */
package com.velbevik.itinerary;

import android.content.Context;
import android.util.SparseArray;

import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Category;
import com.velbevik.model.CountMap;
import com.velbevik.model.DayRoute;
import com.velbevik.model.Poi;
import com.velbevik.model.ScoreMap;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.types.ComparisonResult;
import com.velbevik.types.PlaceCategory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;

public final class ItineraryGenerator {
	/**
	 * Public and static, so code outside can stop a running plan. The constructor resets it to
	 * false before planning, so a cancel set earlier is cleared.
	 */
	public static boolean cancelled = false;
	
	/**
	 * DAO for every load and write of the run; it is also cast to Database for the vote and
	 * category statistics.
	 */
	private final MtripDao db;
	/**
	 * The main trip, read once in the constructor. Its start day and current day number anchor the
	 * day indices.
	 */
	private final Trip store;
	
	// ====================
	// Inner Classes
	// ====================
	private static final class RankComparator implements Comparator {
		/**
		 * Trade-off rule for a pair where one poi has the higher rating and the other more votes:
		 * "top", "popular" or "alternative". A null or any other value leaves such pairs at
		 * NSOrderedAscending.
		 */
		private final String mode;
		/**
		 * Vote scale for the trade-offs; the generator passes maxPoisPerDay.
		 */
		private final int scale;
		
		private RankComparator(String mode, int scale) {
			super();
			this.mode = mode;
			this.scale = scale;
		}
		
		/**
		 * A null pair is NSOrderedSame. A null p2 against a poi gives NSOrderedDescending, and a
		 * null p1 gives NSOrderedAscending. A p1 at least as good on both rating and votes gets
		 * NSOrderedAscending, and a dominating p2 gets NSOrderedDescending. A rating lead of 2.0
		 * or more then decides on its own. Only strictly mixed pairs with a smaller rating gap
		 * reach the mode rules.
		 */
		@Override
		public final int compare(Object lhs, Object rhs) {
			Poi p1 = (Poi)lhs;
			Poi p2 = (Poi)rhs;
			if(p1 == null && p2 == null) {
				return ComparisonResult.NSOrderedSame.value;
			} else if (p2 == null && p1 != null) {
				return ComparisonResult.NSOrderedDescending.value;
			} else if (p1 == null && p2 != null) {
				return ComparisonResult.NSOrderedAscending.value;
			}
						
			int popularity1 = p1.numberOfVotes;
			double rank1 = p1.rating;
			int popularity2 = p2.numberOfVotes;
			double rank2 = p2.rating;
			
			if(rank1 == rank2 && popularity1 == popularity2) return ComparisonResult.NSOrderedSame.value;
			
			if(rank1 >= rank2 && popularity1 >= popularity2) return ComparisonResult.NSOrderedAscending.value;
			if(rank2 >= rank1 && popularity2 >= popularity1) return ComparisonResult.NSOrderedDescending.value;
			if(rank2 >= rank1 + 2.0) return ComparisonResult.NSOrderedDescending.value;
			if(rank1 >= rank2 + 2.0) return ComparisonResult.NSOrderedAscending.value;
			else if(this.mode != null && (rank1 > rank2 && popularity1 < popularity2)) {
				//Check if mode is top
				if(this.mode.equalsIgnoreCase("top")) {
					// Top mode: the vote deficit p1 may carry grows with its rating lead, 35% of
					// scale for a lead under 1.0 and 40% under 2.0. Example: ratings 4.6 and 4.0,
					// votes 100 and 150, scale 100. The lead is 0.6 and the deficit 50 is not
					// below 35, so the result is NSOrderedDescending.
					double diff = (rank1 - rank2);
					if(diff < 1.0) {
						if((popularity2 - popularity1) < (this.scale * 0.35)) {
							return ComparisonResult.NSOrderedAscending.value;
						} else {
							return ComparisonResult.NSOrderedDescending.value;
						}
					} else if(diff < 2.0) {
						if((popularity2 - popularity1) < (this.scale * 0.4)) {
							return ComparisonResult.NSOrderedAscending.value;
						} else {
							return ComparisonResult.NSOrderedDescending.value;
						}
					} else if(diff < 3.0) {
						if((popularity2 - popularity1) < (this.scale * 0.44999999999999996)) {
							return ComparisonResult.NSOrderedAscending.value;
						} else {
							return ComparisonResult.NSOrderedDescending.value;
						}
					} else if(diff < 4.0) {
						if((popularity2 - popularity1) < (this.scale * 0.5)) {
							return ComparisonResult.NSOrderedAscending.value;
						} else {
							return ComparisonResult.NSOrderedDescending.value;
						}
					} else {
						if((popularity2 - popularity1) < (this.scale * 0.55)) {
							return ComparisonResult.NSOrderedAscending.value;
						} else {
							return ComparisonResult.NSOrderedDescending.value;
						}
					}
				} else if(this.mode.equalsIgnoreCase("popular")) {
					// Popular mode: p1 keeps NSOrderedAscending only when its rating lead exceeds
					// the vote deficit divided by scale. Both operands are ints, so the division
					// truncates: a deficit of 50 with scale 100 gives 0, so any positive lead
					// wins. A scale of 0 makes the division throw ArithmeticException, which the
					// sorting callers catch and report.
					if((rank1 - rank2) > ((popularity2 - popularity1) / this.scale)) return ComparisonResult.NSOrderedAscending.value;
					else return ComparisonResult.NSOrderedDescending.value;
				} else if(this.mode.equalsIgnoreCase("alternative")) {
					// Alternative mode: a rating lead of at most 1.0 against a deficit of 10 or
					// more votes gives NSOrderedDescending, otherwise NSOrderedAscending. Example:
					// 4.3 against 4.0 with 20 fewer votes yields NSOrderedDescending.
					if(!((rank1 - rank2) > 1.0) && (popularity2 - popularity1) >= 10) {
						return ComparisonResult.NSOrderedDescending.value;
					} else {
						return ComparisonResult.NSOrderedAscending.value;
					}
				}
			} else if(this.mode != null && (rank2 > rank1 && popularity1 > popularity2)) {
				//Check if mode is top
				if (mode.equalsIgnoreCase("top")) {
					// Mirror of the branch above with p2 holding the higher rating. Each outcome
					// swaps, so a deficit within tolerance gives p2 the NSOrderedDescending
					// result.
					double diff = (rank2 - rank1);
					if(diff < 1.0) {
						if((popularity1 - popularity2) < (this.scale * 0.35)) {
							return ComparisonResult.NSOrderedDescending.value;
						} else {
							return ComparisonResult.NSOrderedAscending.value;
						}
					} else if(diff < 2.0) {
						if((popularity1 - popularity2) < (this.scale * 0.4)) {
							return ComparisonResult.NSOrderedDescending.value;
						} else {
							return ComparisonResult.NSOrderedAscending.value;
						}
					} else if(diff < 3.0) {
						if((popularity1 - popularity2) < (this.scale * 0.44999999999999996)) {
							return ComparisonResult.NSOrderedDescending.value;
						} else {
							return ComparisonResult.NSOrderedAscending.value;
						}
					} else if(diff < 4.0) {
						if((popularity1 - popularity2) < (this.scale * 0.5)) {
							return ComparisonResult.NSOrderedDescending.value;
						} else {
							return ComparisonResult.NSOrderedAscending.value;
						}
					} else {
						if((popularity1 - popularity2) < (this.scale * 0.55)) {
							return ComparisonResult.NSOrderedDescending.value;
						} else {
							return ComparisonResult.NSOrderedAscending.value;
						}
					} 
				} else if(this.mode.equalsIgnoreCase("popular")) {
					if((rank2 - rank1) > ((popularity1 - popularity2) / this.scale)) {
						return ComparisonResult.NSOrderedDescending.value;
					} else {
						return ComparisonResult.NSOrderedAscending.value;
					}
				} else if(this.mode.equalsIgnoreCase("alternative")) {
					if(!((rank2 - rank1) > 1.0) && (popularity1 - popularity2) >= 10) {
						return ComparisonResult.NSOrderedAscending.value;
					} else {
						return ComparisonResult.NSOrderedDescending.value;
					}
				}
			}
			
			// Reached by mixed pairs when mode is null or names none of the three rules.
			return ComparisonResult.NSOrderedAscending.value;
		}
	}
	
	/**
	 * Orders pois by their distance to the nearest poi of a reference list; the fallback passes
	 * use it with a day's current visits.
	 */
	public static final class ProximityComparator implements Comparator {
		private final ArrayList<Poi> places;
		
		private ProximityComparator(ArrayList<Poi> matrix) {
			super();
			this.places = matrix;
		}

		/**
		 * Each poi's distance is the minimum of distanceTo over the reference list, starting from
		 * 100000000.0. With an empty list both stay at that start value and the pair is
		 * NSOrderedSame. A farther p1 gives NSOrderedAscending and a nearer one
		 * NSOrderedDescending. Nulls are handled as in RankComparator.
		 */
		@Override
		public final int compare(Object lhs, Object rhs) {
			Poi p1 = (Poi)lhs;
			Poi p2 = (Poi)rhs;
			if(p1 == null && p2 == null) return ComparisonResult.NSOrderedSame.value;
			else if (p2 == null && p1 != null) return ComparisonResult.NSOrderedDescending.value;
			else if (p1 == null && p2 != null) return ComparisonResult.NSOrderedAscending.value;
					
			double distance1 = 100000000.0;
	        double distance2 = 100000000.0;
	        for(Poi res : this.places) {
	            distance1 = Math.min(p1.distanceTo(res), distance1);
	            distance2 = Math.min(p2.distanceTo(res), distance2);
	        }
	        if(distance1 > distance2) return ComparisonResult.NSOrderedAscending.value;
	        else if(distance1 < distance2) return ComparisonResult.NSOrderedDescending.value;
	        else return ComparisonResult.NSOrderedSame.value;
		}
	}
	
	// ====================
	// Constructors
	// ====================
	public ItineraryGenerator(Context context, MtripDao database, long startDate, long endDate, int mode) {
		super();
		// Clears any earlier cancel and loads the main trip before generatePlan reads it. The
		// whole plan is computed and stored inside this constructor call.
		cancelled = false;
		this.db = database;
		this.store = Trip.getMainTrip(this.db);
		
		// Catches a cancel set while the trip was loading.
		if(!cancelled) this.generatePlan(context, startDate, endDate, mode);
	}
	
	// ====================
	// Private Methods
	// ====================
	private void generatePlan(Context context, long startDate, long endDate, int mode) {
		// Inclusive count of requested days, since the +1 counts both ends. It is truncated to int
		// but held as a double for the loop bound of the route creation.
		double REQUESTED_DAYS = (int)CommonUtils.absDaysBetween(startDate, endDate) + 1;
		// 1 replaces the visits already on the requested days and 0 adds to them.
		int REGENERATE = AppSettings.getInt(context, "U_DO_REGENERATE", 1);
		AppSession.getInstance(context);
		// The app name is the suffix of the arrival and departure setting keys below.
		String BASE_KEY = AppSession.getAppName();
		// 0 selects the "popular" recommendation mode and 1 selects "alternative"; other values
		// fall back to "popular".
		int VISIT_TYPE = AppSettings.getInt(context, "U_DO_VISIT_TYPE", 0);
		// Scales the day budget and pacing; the default 1.0 gives a day budget of 300.
		float INTENSITY = AppSettings.getFloat(context, "U_DO_INTENSITY", 1.0F);
		boolean ARRIVE_IN_MORNING = AppSettings.getInstance(context).getBoolean("is_arrival_in_morning_" + BASE_KEY, true);
		// The stored flag is for a morning departure, so DEPART_IN_AFTERNOON is its negation and
		// defaults to true.
		boolean DEPART_IN_AFTERNOON = !AppSettings.getInstance(context).getBoolean("is_departure_in_morning_" + BASE_KEY, false);
		
		// Hard cap on visits per day for the planner loop and step 9. Later passes use
		// POIS_PER_DAY instead.
		final int DEFAULT_NUMBER_OF_POIS_PER_DAY = 12;
		
		// With REGENERATE neither 0 nor 1, both flags are false. No old favorites or spent
		// category time are loaded, and existing visits on the requested days are still deleted as
		// in replace mode.
		boolean REPLACE = REGENERATE == 1;
		boolean ADD = REGENERATE == 0;
			
		Trip trip = this.store;
		
		// Used only to load the bounding area.
		int targetDay = trip.currentDayNumber;
		
		long tStartDate = CommonUtils.startOfDayMillis(trip.getStartDay());
		long requestedStartDate = CommonUtils.startOfDayMillis(startDate);
		long requestedEndDate = CommonUtils.startOfDayMillis(endDate);
		
		// Day indices are zero-based from the trip's first day. A trip starting on the 1st with a
		// request for the 3rd to the 5th gives firstDay 2 and lastDay 4.
		int firstDay = (int)CommonUtils.absDaysBetween(tStartDate, requestedStartDate);
	    int lastDay = (int)CommonUtils.absDaysBetween(requestedStartDate, requestedEndDate) + firstDay;
	    double N_DAYS = lastDay - firstDay + 1;
	    // Plans cover at most 15 days. A 20-day request still gets 20 routes, but lastDay stops at
	    // firstDay + 14, so the passes' range checks skip the later routes.
	    if (N_DAYS > 15.0) {
	    	lastDay = firstDay + 15 - 1;
			N_DAYS = 15.0;
		}
	    
	    int maxPoisPerDay;
	    // maxPoisPerDay stays 0 when cancelled or when the vote totals fail to load.
	    if (!cancelled) {
	    	try {
	    		int[] voteStats = Poi.loadVoteTotals((Database) this.db);
	    		// Element 1 caps the effective days: 25 with INTENSITY 1.0 gives maxDays 2.5, so a
	    		// 4-day plan is cut to ceil(2.5) = 3. Only N_DAYS shrinks; the number of routes
	    		// stays the same.
	    		double maxDays = voteStats[1] / (10.0F * INTENSITY);
			    if(maxDays > 0.0 && maxDays < N_DAYS) {
			    	N_DAYS = (int)Math.ceil(maxDays);
			  	}
				// maxPoisPerDay is the truncated quotient of element 0 over element 2: 450 over
				// 100 gives 4. When element 2 is zero, both values are set to 1, so the quotient
				// is 1. The value later serves as RankComparator scale, as a vote threshold, and
				// as the basis of the query bounds.
				double minVotes = voteStats[0];
				double totalPois = voteStats[2];
				if(totalPois == 0.0) { totalPois = 1.0; minVotes = 1.0; }
				maxPoisPerDay = (int)(minVotes / totalPois);
			} catch (Exception e) {
				AppUtils.reportError(e, false);
				maxPoisPerDay = 0;
			}
	    } else {
	    	maxPoisPerDay = 0;
	    }
	    
		// half days for an afternoon arrival or a morning departure
		if(!ARRIVE_IN_MORNING) N_DAYS -= 0.5;
	    if(!DEPART_IN_AFTERNOON) N_DAYS -= 0.5;
		// Day budget in the same units as poi durations: INTENSITY 1.0 gives 300 and 0.8 gives
		// 100. An INTENSITY of 0.7 or less gives 0 or less, so no poi with a positive duration
		// passes the budget checks.
		double minBudgetLimit = 1000.0F * INTENSITY - 700.0F;
		
		// Total plan time: a 3-day trip with an afternoon arrival is 2.5 effective days, which at
		// 300 gives 750.
		double totalTime = N_DAYS * minBudgetLimit;
		// Time already spent per category, filled only when mode > 0.
		ScoreMap categoryGenesis = new ScoreMap();
		ArrayList<Poi> oldFavorites = new ArrayList<Poi>();
		
		// Category statistics keyed by category id. With none, planning returns here and nothing
		// is deleted or written.
		SparseArray<Category> categories = Poi.loadCategoryStats((Database) this.db);
		if(categories.size() <= 0) return;
		int CATEGORY_COUNT = categories.size();
		
		// 1. LOAD FAVS FROM OLD TRIP
		if (!cancelled && mode > 0) {
			for (int i = 0; i < CATEGORY_COUNT; i++) {
				int key = categories.keyAt(i);	
				Category c = categories.get(key);
				int catId = c.categoryId;
				// Add mode takes the category's longitude field as its spent time, and replace
				// mode takes its latitude field.
				if (ADD) categoryGenesis.put(catId, c.longitude);
				else if (REPLACE) categoryGenesis.put(catId, c.latitude);
			}
			
			// Favorites to reinsert: the plain favorites in add mode, the genius favorites in
			// replace mode.
			if(ADD) oldFavorites = Poi.loadFavorites(this.db);
			else if(REPLACE) oldFavorites = Poi.loadGeniusFavorites(this.db);
		}
		
		// 1. COUNT OF POIS PER CATEGORY
		SparseArray<Double> categoricalPoiTotals = new SparseArray<Double>();
		double denominator = 0.0;
		for (int i = 0; i < CATEGORY_COUNT; i++) {
			int key = categories.keyAt(i);	
			Category c = categories.get(key);
			// A category's factor is zoomScale when positive, else 1.0, times minZoom. Factors 2
			// and 6 give probabilities 0.25 and 0.75 in step 2.
			double weight = c.zoomScale > 0 ? c.zoomScale : 1.0;
			double factor = weight * c.minZoom;
			categoricalPoiTotals.put(c.categoryId, factor);
			denominator += factor;
		}
			
		// 2. PROPORTION OF EACH CATEGORY WITHIN ALL POIS
		ScoreMap categoricalProbabilities = new ScoreMap();
		for (int i = 0; i < categoricalPoiTotals.size(); i++) {
			int key = categoricalPoiTotals.keyAt(i);
			double count = categoricalPoiTotals.valueAt(i);
			categoricalProbabilities.put(key, count / denominator);
		}
				
		// 3. MULTIPLY PROPORTION WITH TOTAL AVAILABLE TIME
		ScoreMap catToTime = new ScoreMap();
		for (Map.Entry<Integer, Double> entry : categoricalProbabilities.entrySet()) {
		    // With those probabilities and totalTime 750, the two categories get 187.5 and 562.5.
		    catToTime.put(entry.getKey(), entry.getValue() * totalTime);
		}
				
		// 4. SUBTRACT FROM CATEGORY TIME
		if(!cancelled && mode > 0) {
			//SUBTRACT
			double remainderTotal = totalTime;
			// A category whose spent time covers its share has its factor zeroed, and its spent
			// time is taken off the remainder. Spent 200 against a share of 187.5 leaves
			// remainderTotal 550.
			for (Map.Entry<Integer, Double> entry : categoryGenesis.entrySet()) {
				Double value = entry.getValue();
				Integer key = entry.getKey();
				if (value - catToTime.getScore(key) >= 0.0) {
					categoricalPoiTotals.put(key, 0.0);
					remainderTotal -= value;
				}
			}
			
			//IF SUBSTRACTION OCCURED, RECALCULATE (NORMALIZE)
			if(totalTime != remainderTotal) {
				//REPEAT 2
				double stillNeededTotal = 0.0;
				// Renormalizes over the factors left: with 0 and 6, the second category gets
				// probability 1.0 and all of the 550.
				for (int i = 0; i < categoricalPoiTotals.size(); i++) {
					double count = categoricalPoiTotals.valueAt(i);
					stillNeededTotal += count;
				}
				
				for (int i = 0; i < categoricalPoiTotals.size(); i++) {
					int key = categoricalPoiTotals.keyAt(i);
					double count = categoricalPoiTotals.valueAt(i);
					categoricalProbabilities.put(key, count / stillNeededTotal);
				}
				
				//REPEAT 3
				for (Map.Entry<Integer, Double> entry : categoricalProbabilities.entrySet()) {
				    catToTime.put(entry.getKey(), entry.getValue() * remainderTotal);
				}
			}
			
			//REPEAT 4
			for (Map.Entry<Integer, Double> entry : catToTime.entrySet()) {
				// Every category then loses its spent time, so saturated ones end at or below zero
				// and fail the positive-time checks later. In the example the first category ends
				// at 0 − 200 = −200.
				Integer key = entry.getKey();
			    // Subtracts the time already spent.
			    catToTime.put(key, entry.getValue().doubleValue() - categoryGenesis.getScore(key));
			}
		}
		
		// 5. ONE ROUTE PER REQUESTED DAY
		ArrayList<DayRoute> dayRoutes = new ArrayList<DayRoute>();
		// Loaded for the trip's current day number, whichever days are requested.
		org.mapsforge.a.a.a_2 area = Poi.loadBoundingArea(targetDay, cancelled, false, this.db);
		if (!cancelled) {
			// GMT calendar at startDate; each new route is dated one calendar day later than the
			// one before.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendar.setTimeInMillis(startDate);
			// Routes are appended in day order from firstDay, so a day's route sits at list
			// position day − firstDay; the lookups of existing visits and favorites rely on this.
			for (int day = firstDay; day <= firstDay + REQUESTED_DAYS - 1.0 && !cancelled; day++) {
				PlaceCategory period = PlaceCategory.ALL;
				double budget;
				// Only two days get half the budget. One is the first day after an afternoon
				// arrival. The other is the last day after a morning departure, and only when
				// lastDay is the last requested day. That half day is marked AFTERNOON on arrival and
				// MORNING otherwise.
				if ((day != firstDay || ARRIVE_IN_MORNING) && (day != lastDay || lastDay != firstDay + REQUESTED_DAYS - 1.0 || DEPART_IN_AFTERNOON)) {
					// With a budget of 300, a 3-day request with an afternoon arrival gets 150,
					// 300 and 300, and its first day is AFTERNOON.
					budget = minBudgetLimit;
				} else {
					budget = minBudgetLimit / 2.0;
					period = day == firstDay && !ARRIVE_IN_MORNING ? PlaceCategory.AFTERNOON : PlaceCategory.MORNING;
				}
				// The area is passed on only when its check succeeds; otherwise the route gets
				// null. The first route is dated startDate, so opening hours are checked on the
				// day itself; the date moves forward after each route.
				DayRoute route = new DayRoute(area != null && area.i() ? area : null, day, budget, calendar.getTime(), period);
				dayRoutes.add(route);
				calendar.add(Calendar.DATE, 1);
			}
		}
		
		// EXISTING VISITS OF THE REQUESTED DAYS
		ArrayList<Visit> existingVisits = new ArrayList<Visit>();
		// Factor applied to category time before dividing by the category timeout. It is
		// reassigned from N_DAYS once the existing visits are handled.
		double DAYS_TO_ROUNDUP = 2.0;
		if (!cancelled) {
			existingVisits = Visit.loadAll(this.db);
			for (Visit visit : existingVisits) {
				int dayNumber = visit.dayNumber;
				int dayIndex = dayNumber - 1;
				// Visit day numbers are one-based, so dayNumber 3 is dayIndex 2.
				if (dayIndex >= firstDay && dayIndex <= lastDay) {
					// In add mode the visit stays and is loaded into its route. Its duration is
					// charged to the day and to its category, so new picks fit around it; the
					// stored copies are rewritten at commit.
					if (ADD) {
						dayRoutes.get(dayIndex - firstDay).addVisit(visit.poi);
						dayRoutes.get(dayIndex - firstDay).addDistance(-visit.poi.duration);
						catToTime.put(visit.poi.categoryId, catToTime.getScore(visit.poi.categoryId) - visit.poi.duration);
						continue;
					}
					// In any other mode the visit is deleted before planning.
					Poi poi = visit.poi;
					if (poi != null) {
						Visit.removeVisit(poi.poiId, dayNumber, visit.period, false, false, cancelled, false, null, this.db);
					}
				}
			}
			// The trip cache is cleared whenever any visit was loaded, even in add mode, where
			// nothing has been deleted yet.
			if (!existingVisits.isEmpty()) {
				Trip.clearCache();
			}
		}
		
		// Effective day spans map to factors: 3.5 gives 2.5, 2.0 or 4.5 gives 3.0, and 6.0 keeps
		// 2.0.
		if (2.0 < N_DAYS && N_DAYS <= 4.0) {
			DAYS_TO_ROUNDUP = 2.5;
		} else if (!(5.0 <= N_DAYS)) {
			DAYS_TO_ROUNDUP = 3.0;
		}
		
		// 6. EXPECTED POI VISITS
		ScoreMap catToPoiExpectations = new ScoreMap();
		// Expected visits per category are its time times DAYS_TO_ROUNDUP over its timeoutSeconds,
		// or over 30 without stats. Only the sign is read before the planner loop overwrites each
		// entry with the category's remaining time.
		for (Map.Entry<Integer, Double> entry : catToTime.entrySet()) {
			Integer key = entry.getKey();
			Category c = categories.get(key);
			double baseFactor = entry.getValue() * DAYS_TO_ROUNDUP;
			double baseValue = c != null ? c.timeoutSeconds : 30.0;
			catToPoiExpectations.put(key, baseFactor / baseValue);
		}
		
		String mRecommendationMode;
		switch (VISIT_TYPE) {
			case 0: mRecommendationMode = "popular"; break;
			case 1: mRecommendationMode = "alternative"; break;
			default: mRecommendationMode = "popular"; break;
		}
		
		// 7. RETRIEVE FAVORITES POIS FROM OLD TRIP
		ArrayList<Poi> availablePois = new ArrayList<Poi>();
		ArrayList<Poi> fallbackPois = new ArrayList<Poi>();
		// Mode 2 replans only the old favorites: they become the candidates. The emptied
		// oldFavorites list is later swapped with what is left of them.
		if (!cancelled && mode == 2) {
			availablePois = (ArrayList<Poi>)oldFavorites.clone();
			oldFavorites.clear();
			
		} else if(!cancelled) {
			// 8. POIS AVAILABLE FOR RECOMMENDATION (category -> poi)
			ArrayList<Integer> validCategoryIds = new ArrayList<Integer>();
			// Only categories with a positive expectation are queried.
			for (Map.Entry<Integer, Double> entry : catToPoiExpectations.entrySet()) {
				if(!cancelled && entry.getValue() > 0) {
					Category c = categories.get(entry.getKey());
					validCategoryIds.add(c.categoryId);
				}
			}
			
			// Alternative mode asks for rated pois with bounds of 25% and 100% of maxPoisPerDay,
			// then appends popular ones with 10%, 25% and 100%; each list is sorted on its own
			// before joining. Popular mode keeps the findByCategories order unsorted.
			if(mRecommendationMode.equalsIgnoreCase("alternative")) 
				availablePois = Poi.loadRatedInCategories(validCategoryIds, maxPoisPerDay * 0.25, maxPoisPerDay, this.db);
			else 
				availablePois = Poi.findByCategories(validCategoryIds, this.db);
				
			if(mRecommendationMode.equalsIgnoreCase("alternative")) {
				ArrayList<Poi> secondaryPois = Poi.loadPopularInCategories(
						validCategoryIds, maxPoisPerDay * 0.1, maxPoisPerDay * 0.25, maxPoisPerDay, this.db);
				
				try {
					Collections.sort(availablePois, new RankComparator(mRecommendationMode, maxPoisPerDay));
					Collections.sort(secondaryPois, new RankComparator(mRecommendationMode, maxPoisPerDay));
				} catch (Exception e) {
					AppUtils.reportError(e, false, "DCC4");
				}
				
				availablePois.addAll(secondaryPois); secondaryPois.clear();
			}
		}
		
		// MAXIMUM NUMBER OF POIS PER CATEGORY AND DAY
		CountMap places = new CountMap();
		// Per-day cap on one category: pageSize + 1 for a category holding over 80% of the weight,
		// pageSize − 1 when INTENSITY is under 0.25, and pageSize otherwise.
		for (Map.Entry<Integer, Double> entry : categoricalProbabilities.entrySet()) {
			Integer key = entry.getKey();
			Category c = categories.get(key);
			if (c != null) {
				if(entry.getValue() > 0.80)
					places.put(key, c.pageSize + 1);
				else if(INTENSITY < 0.25)
					places.put(key, c.pageSize - 1);
				else
					places.put(key, c.pageSize);
			}
		}
		
		// Stays 12 unless step 10 runs, which needs mode > 0.
		double POIS_PER_DAY = DEFAULT_NUMBER_OF_POIS_PER_DAY;
		
		// 8. PLANNER LOOP
		if (!cancelled) {
			// From here catToPoiExpectations holds each category's remaining time, and each
			// placement subtracts the poi's duration.
			for (Map.Entry<Integer, Double> entry : catToPoiExpectations.entrySet()) {
				Integer key = entry.getKey();
				entry.setValue(catToTime.getScore(key));
			}
			
			//AS AN OPTIMIZATION, PLANNER WILL MAINTAIN A LIST OF POIS ALREADY VISITED
			ArrayList<Poi> addedAlready = new ArrayList<Poi>();
				
			// Greedy assignment in candidate order; each poi goes to at most one day. Eligible
			// days are in range, have under 12 visits, have room for 70% of the poi's duration,
			// and fall on a date when it is open.
			for (Poi nextPoi : availablePois) {
				if (addedAlready.contains(nextPoi)) continue;
				
				double min = 10000000.0;
				int nearestDayWithoutVisits = -1, nearestDayWithVisits = -1;
				// mDayCounter counts every route passed, so it is a list position. The first
				// eligible empty day is remembered once, and among days with visits the one with
				// the nearest existing poi wins.
				int mDayCounter = 0;
				boolean requireEmptyDay = false;
				for (DayRoute route : dayRoutes) {
					if(route.dayIndex < firstDay) { mDayCounter++; continue; }
					if(route.visits.size() >= DEFAULT_NUMBER_OF_POIS_PER_DAY) { mDayCounter++; continue; }
					if(route.dayIndex > lastDay) { mDayCounter++; break; }
										
					double distance = 0.0;
					if((route.totalDistance) > (nextPoi.duration * 0.7) && nextPoi.isOpenOn(route.date, this.db)) {
						if(!requireEmptyDay && route.visits.size() == 0) {
							nearestDayWithoutVisits = mDayCounter;
							requireEmptyDay = true;
						} else if(route.visits.size() != 0 && (distance = route.nearestDistance(nextPoi)) < min) {
							min = distance;
				  			nearestDayWithVisits = mDayCounter;
				   		}
					}
					
					mDayCounter++;
				}
				
				if (!requireEmptyDay && nearestDayWithVisits == -1) continue;
				boolean attachToEmpty = true;
				DayRoute nextDay = requireEmptyDay ? dayRoutes.get(nearestDayWithoutVisits) : dayRoutes.get(nearestDayWithVisits);
				// An empty day is used only when no visited day has a poi nearer than 500. An
				// empty day plus a visited day at 300 sends the poi to the visited day; at 800 it
				// goes to the empty one.
				if (!requireEmptyDay || min < 500.0) {
	    			attachToEmpty = false;
					nextDay = dayRoutes.get(nearestDayWithVisits);
	    		}
				
				//CHECK IT IS NOT TOO FAR FROM ALL POSSIBLE SOLUTIONS
				boolean passesFilterCheckPoint1 = true;
				// A poi farther than 100000 from the chosen day is always rejected. On a visited
				// day, a poi rated 4 or more may be at most 3500 from the farthest visit, and a
				// lower-rated one must be within 1000 of the nearest and 3000 of the farthest.
				double minDist2 = nextDay.farthestDistance(nextPoi);
				if(minDist2 > 100000.0) {
					passesFilterCheckPoint1 = false;
				} else if(nextPoi.rating >= 4.0F && !attachToEmpty && minDist2 > 3500.0) {
					passesFilterCheckPoint1 = false;
				} else if(nextPoi.rating < 4.0F && !attachToEmpty && (min > 1000.0 || minDist2 > 3000.0)) {
					passesFilterCheckPoint1 = false;
				}
				
				//PASSED FIRST FILTER
				if(passesFilterCheckPoint1) {
					int pCatID = nextPoi.categoryId;
					// The category needs positive time left and the day must be under its cap for
					// that category. The full duration is then charged even if it overshoots, so
					// 40 left minus 90 gives −50.
					Double leftOverBudget = catToPoiExpectations.getScore(pCatID);
					
					//CHECK IT DOES NOT EXCEED CATEGORY TIME QUOTA AND CATEGORY LIMIT OF THE DAY
					if (!(leftOverBudget > 0.0) || nextDay.counts.getCount(pCatID) >= places.getCount(pCatID)) continue;
					catToPoiExpectations.put(pCatID, leftOverBudget - nextPoi.duration);
	
					//PASSED SECOND FILTER
					nextDay.addDistance(-nextPoi.duration);
					nextDay.addVisit(nextPoi);
					addedAlready.add(nextPoi);
		
					//FILL THE SAME DAY WITH NEARBY WELL RATED POIS
					if (N_DAYS >= 3.0 && INTENSITY >= 0.95) {
						Iterator<Poi> iterator = availablePois.iterator();
						int mElementCounter = 0;
						do {
							if (!iterator.hasNext()) break;
							Poi elem2 = iterator.next();
							
							if(!addedAlready.contains(elem2) && ((nextDay.totalDistance) > (elem2.duration * 0.7)) && elem2.isOpenOn(nextDay.date, this.db) &&
								(elem2.rating > 3.5) && elem2.numberOfVotes > maxPoisPerDay && nextDay.nearestDistance(elem2) < 500.0) {
								int privCatId = elem2.categoryId;
								Double updatedBudget = catToPoiExpectations.getScore(privCatId);
								
								boolean ok = (updatedBudget != null) && (updatedBudget > 0) && (nextDay.counts.getCount(privCatId) < places.getCount(privCatId));
								if(ok) {
									catToPoiExpectations.put(privCatId, updatedBudget - elem2.duration);
									nextDay.addDistance(-elem2.duration);
									nextDay.addVisit(elem2);
									addedAlready.add(elem2);
								}
							}
							
							mElementCounter++;
						} while ((N_DAYS != 3.0 || mElementCounter <= availablePois.size() / 2) && !(nextDay.visits.size() >= DEFAULT_NUMBER_OF_POIS_PER_DAY));
					}
				}
			}
			
			GuideUtils.removeAndReleaseItems(availablePois, addedAlready);
			addedAlready.clear();
		}
		
		// 9. FILL IN AVAILABLE SPOTS OF ROUTE
		if(!cancelled) {
			// Step 9 fills each day in range that has budget left and under 12 visits.
			fillRoutes:
			for (DayRoute route : dayRoutes) {
				if (route.dayIndex < firstDay) continue;
				if (route.dayIndex > lastDay) break;
				
				// a single pick within 3 km; when nothing fits, the filling stops for all days
				if(!cancelled && route.totalDistance > 0.0 && route.visits.size() < DEFAULT_NUMBER_OF_POIS_PER_DAY) {
					Poi nextPoi = null;
					double distance = 3000.0;
					// j counts the candidates passed. The break skips its increment, so remove(j)
					// after the loop deletes exactly the chosen poi, outside the iteration.
					int j = 0;
					for (Poi elem2 : availablePois) {
						if(((route.totalDistance) > (elem2.duration * 0.7)) && route.nearestDistance(elem2) <= distance && elem2.isOpenOn(route.date, this.db)) {
							int matchingCategoryID = elem2.categoryId;
							Double remainingBudget = catToPoiExpectations.getScore(matchingCategoryID);
							if(remainingBudget > 0) {
								Category c = categories.get(elem2.categoryId);
	
								// This first pick also needs the category's minZoom to be
								// positive, which the closer-places loop does not check.
								if(c != null && c.minZoom > 0.0 && route.counts.getCount(matchingCategoryID) < places.getCount(matchingCategoryID)) {
									catToPoiExpectations.put(matchingCategoryID, remainingBudget - elem2.duration);
									nextPoi = elem2;	
									break;
								}
							}
						}
						j++;
					}
					
					if(nextPoi == null) break fillRoutes;
					route.addDistance(-nextPoi.duration);
					route.addVisit(nextPoi);
					availablePois.remove(j);
				}
				
				//CHECK/FILL AGAIN WITH CLOSER PLACES
				while(!cancelled && route.totalDistance > 0.0 && route.visits.size() < DEFAULT_NUMBER_OF_POIS_PER_DAY) {
					// Single picks within 1000 repeat until the day has no budget left, reaches 12
					// visits, or nothing fits.
					Poi nextPoi = null;
					double distance = 1000.0;
					int j = 0;
					for (Poi elem2 : availablePois) {
						if(((route.totalDistance) > (elem2.duration * 0.7)) && route.nearestDistance(elem2) <= distance && elem2.isOpenOn(route.date, this.db)) {
							int matchingCategoryID = elem2.categoryId;
							Double remainingBudget = catToPoiExpectations.getScore(matchingCategoryID);
							if(remainingBudget > 0 && route.counts.getCount(matchingCategoryID) < places.getCount(matchingCategoryID)) {
								catToPoiExpectations.put(matchingCategoryID, remainingBudget - elem2.duration);
								nextPoi = elem2;
								break;
							}
						}
						j++;
					}
					
					if(nextPoi == null) break;
					route.addDistance(-nextPoi.duration);
					route.addVisit(nextPoi);
					availablePois.remove(j);
				}
			}
		}
		
		ArrayList<Poi> remainingPois;
		// In mode 2 the candidates were the old favorites, so the unplaced ones go back into
		// oldFavorites for step 10. remainingPois gets the list emptied after the clone.
		if (!cancelled && mode == 2) {
			remainingPois = oldFavorites;
			oldFavorites = availablePois;
		} else {
			remainingPois = availablePois;
		}
		
		// 10. ASSIGN FAVORITES TO THE ROUTE
		if (!cancelled && mode > 0) {
			int currentVisitCount = 0;
			for (DayRoute route : dayRoutes) {
				currentVisitCount += route.visits.size();
			}
			
			// POIS_PER_DAY becomes 12 minus the planned visits and favorites per effective day: 10
			// visits and 5 favorites over 2.5 days give 12 − 6 = 6.
			POIS_PER_DAY = DEFAULT_NUMBER_OF_POIS_PER_DAY - (currentVisitCount + oldFavorites.size()) / N_DAYS;
			
			// Each favorite goes to one open day in range. The nearest day with at most
			// POIS_PER_DAY visits is preferred, and otherwise the overloaded day with the lowest
			// penalised distance is used. Each list keeps only its current best entry as
			// {dayIndex, score}.
			for (Poi elem : oldFavorites) {
				LinkedList<Number[]> overflows = new LinkedList<Number[]>();
				LinkedList<Number[]> underflows = new LinkedList<Number[]>();
				for (DayRoute route : dayRoutes) {
					if(route.dayIndex < firstDay) continue;
					if(route.dayIndex > lastDay) break;
					if(!elem.isOpenOn(route.date, this.db)) continue;
					
					double dst = route.nearestDistance(elem);
					if(route.visits.size() > POIS_PER_DAY) {
						// Distance 800 on a day with 8 visits and POIS_PER_DAY 6 scores 800 + 2 ×
						// 800 / 4 = 1200.
						double penalized = dst + (route.visits.size() - POIS_PER_DAY) * dst / 4.0;
						
						if(overflows.size() == 0 || penalized < overflows.getLast()[1].doubleValue()) {
							if(overflows.size() != 0) overflows.removeLast();
							overflows.add(new Number[] {route.dayIndex, Double.valueOf(penalized)});
						}
					} else {
						if(underflows.size() == 0 || (underflows.getLast()[1].doubleValue() > dst)) {
							if(underflows.size() != 0) underflows.removeLast();
							underflows.add(new Number[] {route.dayIndex, Double.valueOf(dst)});
						}
					}
				}
				
				if(underflows.size() > 0) {
					// A favorite open on no day in range is not placed.
					int index = underflows.getLast()[0].intValue() - firstDay;
					dayRoutes.get(index).addDistance(-elem.duration);
					dayRoutes.get(index).addVisit(elem);
				} else if(overflows.size() > 0) {
					int index = overflows.getLast()[0].intValue() - firstDay;
					dayRoutes.get(index).addDistance(-elem.duration);
					dayRoutes.get(index).addVisit(elem);
				}
				
				overflows.clear();
				underflows.clear();
			}
		}
		
		// 11. PLACE REMAINING POIS CLOSE TO THE ROUTES
		ArrayList<Poi> placedPois = new ArrayList<Poi>();
		// Step 11 places remaining pois within 1000 of days under POIS_PER_DAY with budget left.
		// The visit count is checked once per day, before its scan.
		if (!cancelled && mode < 2) {
			for (DayRoute route : dayRoutes) {
				if (route.dayIndex < firstDay || route.visits.size() >= POIS_PER_DAY) continue;
				if (route.dayIndex > lastDay) break;
				
				if (route.totalDistance > 0.0) {
					for (Poi elem : remainingPois) {
						if (elem.isOpenOn(route.date, this.db) && route.totalDistance > elem.duration * 0.7 && route.nearestDistance(elem) < 1000.0) {
							route.addDistance(-elem.duration);
							route.addVisit(elem);
							placedPois.add(elem);
							int categoryId = elem.categoryId;
							// Category time is charged only while the day's count for that
							// category is under the cap, but the placement itself does not check
							// the cap.
							if (route.counts.getCount(categoryId) < places.getCount(categoryId)) {
								catToPoiExpectations.put(categoryId, catToPoiExpectations.getScore(categoryId) - elem.duration);
							}
						}
					}
					// Placed pois are removed after the scan, since removing from an ArrayList
					// inside its for-each throws ConcurrentModificationException.
					CommonUtils.removeAll(remainingPois, placedPois);
					placedPois.clear();
				}
			}
		}
		
		placedPois.clear();
		if (!cancelled && mode < 2) {
			for (DayRoute route : dayRoutes) {
				if (route.dayIndex < firstDay || route.visits.size() >= POIS_PER_DAY) continue;
				if (route.dayIndex > lastDay) break;
				
				// This pass widens the radius to 2000, but only for days with at least a third of
				// the budget left, such as 100 of 300.
				if (route.totalDistance >= minBudgetLimit / 3.0) {
					for (Poi elem : remainingPois) {
						if (route.totalDistance > elem.duration * 0.7 && elem.isOpenOn(route.date, this.db) && route.nearestDistance(elem) < 2000.0) {
							route.addDistance(-elem.duration);
							route.addVisit(elem);
							placedPois.add(elem);
							int categoryId = elem.categoryId;
							if (route.counts.getCount(categoryId) < places.getCount(categoryId)) {
								catToPoiExpectations.put(categoryId, catToPoiExpectations.getScore(categoryId) - elem.duration);
							}
						}
					}
					CommonUtils.removeAll(remainingPois, placedPois);
					placedPois.clear();
				}
			}
		}
		
		// 12. MOVE POIS FROM OVERLOADED DAYS TO DAYS WHERE THEY ARE CLOSER
		for (DayRoute route : dayRoutes) {
			// Step 12 is guarded neither by mode nor by the cancel flag. For each day under
			// POIS_PER_DAY, every other day with less than 15% of the budget left (45 of 300)
			// gives up pois one at a time while its budget stays that low.
			if (route.dayIndex < firstDay || route.visits.size() >= POIS_PER_DAY) continue;
			if (route.dayIndex > lastDay) break;
			
			for (DayRoute other : dayRoutes) {
				if (other.dayIndex < firstDay) continue;
				if (other.dayIndex > lastDay) break;
				
				double lowBudget = minBudgetLimit * 0.15;
				if (other.totalDistance < lowBudget && other != route) {
					boolean moved = true;
					while (moved && other.totalDistance < lowBudget) {
						moved = false;
						for (Poi poi : other.visits) {
							double distanceHere = route.nearestDistance(poi);
							double distanceThere = other.nearestDistance(poi);
							// A poi moves when this day has room for 70% of it and it is open
							// here. Its distance to this day must also exceed that to its own day
							// by more than 500, or be under 500 and more than 250 smaller: 300
							// here and 600 there moves it.
							if (route.totalDistance >= poi.duration * 0.7 && poi.isOpenOn(route.date, this.db)
									&& (distanceHere > distanceThere + 500.0 || distanceHere < 500.0 && distanceThere - distanceHere > 250.0) && route.totalDistance >= 0.0) {
								other.removeVisit(poi);
								other.addDistance(poi.duration);
								route.addVisit(poi);
								route.addDistance(-poi.duration);
								moved = true;
								// The break restarts the scan, because other.visits has just
								// changed under its for-each.
								break;
							}
						}
					}
				}
			}
		}
		
		if (!cancelled && mode < 2) {
			for (DayRoute route : dayRoutes) {
				if (route.dayIndex < firstDay) continue;
				if (route.dayIndex > lastDay) break;
				
				// a single pick from anywhere; when nothing fits, the day is skipped
				if (!cancelled && route.totalDistance > minBudgetLimit * 0.2) {
					Poi nextPoi = null;
					int j = 0;
					for (Poi elem2 : remainingPois) {
						if (route.totalDistance >= elem2.duration * 0.7 && route.nearestDistance(elem2) <= 100000.0 && elem2.isOpenOn(route.date, this.db)) {
							// These picks check the category cap but not whether the category
							// still has time left.
							int matchingCategoryID = elem2.categoryId;
							if (route.counts.getCount(matchingCategoryID) < places.getCount(matchingCategoryID)) {
								catToPoiExpectations.put(matchingCategoryID, catToPoiExpectations.getScore(matchingCategoryID) - elem2.duration);
								nextPoi = elem2;
								break;
							}
						}
						j++;
					}
					
					if (nextPoi == null) continue;
					route.addDistance(-nextPoi.duration);
					route.addVisit(nextPoi);
					remainingPois.remove(j);
				}
				
				while (!cancelled && route.totalDistance > 0.0 && route.visits.size() < POIS_PER_DAY) {
					Poi nextPoi = null;
					int j = 0;
					for (Poi elem2 : remainingPois) {
						if (route.totalDistance >= elem2.duration * 0.7 && route.nearestDistance(elem2) <= 1000.0 && elem2.isOpenOn(route.date, this.db)) {
							int matchingCategoryID = elem2.categoryId;
							if (route.counts.getCount(matchingCategoryID) < places.getCount(matchingCategoryID)) {
								catToPoiExpectations.put(matchingCategoryID, catToPoiExpectations.getScore(matchingCategoryID) - elem2.duration);
								nextPoi = elem2;
								break;
							}
						}
						j++;
					}
					
					if (nextPoi == null) break;
					route.addDistance(-nextPoi.duration);
					route.addVisit(nextPoi);
					remainingPois.remove(j);
				}
			}
		}
		
		// 13. DROP POIS THAT ARE FAR AWAY OR NOT GOOD ENOUGH FROM FULL DAYS
		if (!cancelled && mode < 2) {
			for (DayRoute route : dayRoutes) {
				// Step 13 looks only at days with at least 2 visits.
				if (route.dayIndex < firstDay || route.visits.size() < 2) continue;
				if (route.dayIndex > lastDay) break;
				
				boolean removed = true;
				while (removed) {
					removed = false;
					for (Poi poi : route.visits) {
						double distance = route.nearestDistance(poi);
						if (!poi.isFavorite && route.totalDistance < minBudgetLimit * 0.15 && !poi.isPinned && distance > 2000.0) {
							// A poi that is not a favorite, not pinned and over 2000 from the day
							// is dropped on a day with under 15% budget left. It goes if it is
							// over 4000 away or below the mode's bar, meaning a rating under 3.6
							// for popular or under 4.0 for alternative, or fewer votes than
							// maxPoisPerDay. In popular mode, one 2500 away with rating 3.4 is
							// dropped.
							boolean dropIt = distance > 4000.0
									|| mRecommendationMode.equalsIgnoreCase("popular") && (poi.rating < 3.6 || poi.numberOfVotes < maxPoisPerDay)
									|| mRecommendationMode.equalsIgnoreCase("alternative") && (poi.rating < 4.0F || poi.numberOfVotes < maxPoisPerDay);
							if (dropIt) {
								// The duration goes back to both the day and the category, and the
								// scan restarts after each removal.
								route.addDistance(poi.duration);
								route.removeVisit(poi);
								int categoryId = poi.categoryId;
								catToPoiExpectations.put(categoryId, catToPoiExpectations.getScore(categoryId) + poi.duration);
								removed = true;
								break;
							}
						}
					}
				}
			}
		}
		
		placedPois.clear();
		// Two more passes place remaining pois within 500, then within 1000, of days still under
		// POIS_PER_DAY with budget left.
		if (!cancelled && mode < 2) {
			for (DayRoute route : dayRoutes) {
				if (route.dayIndex < firstDay || route.visits.size() >= POIS_PER_DAY) continue;
				if (route.dayIndex > lastDay) break;
				
				if (route.totalDistance > 0.0) {
					for (Poi elem : remainingPois) {
						if (elem.isOpenOn(route.date, this.db) && (route.totalDistance > elem.duration * 0.7 && route.nearestDistance(elem) < 500.0)) {
							route.addDistance(-elem.duration);
							route.addVisit(elem);
							placedPois.add(elem);
							int categoryId = elem.categoryId;
							if (route.counts.getCount(categoryId) < places.getCount(categoryId)) {
								catToPoiExpectations.put(categoryId, catToPoiExpectations.getScore(categoryId) - elem.duration);
							}
						}
					}
					CommonUtils.removeAll(remainingPois, placedPois);
					placedPois.clear();
				}
			}
		}
		
		placedPois.clear();
		if (!cancelled && mode < 2) {
			for (DayRoute route : dayRoutes) {
				if (route.dayIndex < firstDay || route.visits.size() >= POIS_PER_DAY) continue;
				if (route.dayIndex > lastDay) break;
				
				if (route.totalDistance > 0.0) {
					for (Poi elem : remainingPois) {
						if (elem.isOpenOn(route.date, this.db) && (route.totalDistance > elem.duration * 0.7 && route.nearestDistance(elem) < 1000.0)) {
							route.addDistance(-elem.duration);
							route.addVisit(elem);
							placedPois.add(elem);
							int categoryId = elem.categoryId;
							if (route.counts.getCount(categoryId) < places.getCount(categoryId)) {
								catToPoiExpectations.put(categoryId, catToPoiExpectations.getScore(categoryId) - elem.duration);
							}
						}
					}
					CommonUtils.removeAll(remainingPois, placedPois);
					placedPois.clear();
				}
			}
		}
		
		// 14. FILL EMPTY DAYS WITH POIS OF CATEGORIES THAT STILL HAVE TIME LEFT
		if (!cancelled && mode < 2) {
			// Fallback candidates are all pois of each category that still has time left.
			for (Map.Entry<Integer, Double> entry : catToPoiExpectations.entrySet()) {
				if (entry.getValue() > 0.0) {
					Category c = categories.get(entry.getKey());
					if (c != null) {
						fallbackPois.addAll(Poi.getPoisByCategory(c.categoryId, this.db));
					}
				}
			}
		}
		
		if (!cancelled && mode < 2) {
			fallbackRoutes:
			for (DayRoute route : dayRoutes) {
				if (route.dayIndex < firstDay) continue;
				if (route.dayIndex > lastDay) break;
				
				double lowBudget = minBudgetLimit * 0.15;
				// An empty day with over 15% of its budget left first gets one fallback poi whose
				// full duration fits, under the category's time and cap. If none fits, the
				// fallback pass ends for all later days. Sorting against the empty visit list
				// leaves every distance at the start value, so the stable Collections.sort keeps
				// the load order.
				if (route.totalDistance > lowBudget && route.visits.size() < POIS_PER_DAY && route.visits.size() == 0) {
					try {
						Collections.sort(fallbackPois, new ProximityComparator(route.visits));
					} catch (Exception e) {
						AppUtils.reportError(e, false, "DCC");
					}
					Poi nextPoi = null;
					int j = 0;
					for (Poi elem2 : fallbackPois) {
						if (route.totalDistance >= elem2.duration && elem2.isOpenOn(route.date, this.db)) {
							int matchingCategoryID = elem2.categoryId;
							if (catToPoiExpectations.getScore(matchingCategoryID) > 0.0 && route.counts.getCount(matchingCategoryID) < places.getCount(matchingCategoryID)) {
								catToPoiExpectations.put(matchingCategoryID, catToPoiExpectations.getScore(matchingCategoryID) - elem2.duration);
								nextPoi = elem2;
								break;
							}
						}
						j++;
					}
					
					if (nextPoi == null) break fallbackRoutes;
					route.addDistance(-nextPoi.duration);
					route.addVisit(nextPoi);
					fallbackPois.remove(j);
				}
				
				// Fallback pois within 1000 are then added while over 15% of the budget remains,
				// re-sorting by distance to the day's visits before each pick.
				while (route.totalDistance > lowBudget && route.visits.size() < POIS_PER_DAY) {
					try {
						Collections.sort(fallbackPois, new ProximityComparator(route.visits));
					} catch (Exception e) {
						AppUtils.reportError(e, false, "DCC2");
					}
					Poi nextPoi = null;
					int j = 0;
					for (Poi elem2 : fallbackPois) {
						if (route.nearestDistance(elem2) <= 1000.0 && route.totalDistance >= elem2.duration * 0.7 && elem2.isOpenOn(route.date, this.db)) {
							int matchingCategoryID = elem2.categoryId;
							if (catToPoiExpectations.getScore(matchingCategoryID) > 0.0 && route.counts.getCount(matchingCategoryID) < places.getCount(matchingCategoryID)) {
								catToPoiExpectations.put(matchingCategoryID, catToPoiExpectations.getScore(matchingCategoryID) - elem2.duration);
								nextPoi = elem2;
								break;
							}
						}
						j++;
					}
					
					if (nextPoi == null) break;
					route.addDistance(-nextPoi.duration);
					route.addVisit(nextPoi);
					fallbackPois.remove(j);
				}
			}
		}
		
		if (!cancelled && mode < 2) {
			for (DayRoute route : dayRoutes) {
				if (route.dayIndex < firstDay) continue;
				if (route.dayIndex > lastDay) break;
				
				// a single pick from anywhere for days with few pois; when nothing fits, the day is skipped
				if (!cancelled && route.totalDistance > minBudgetLimit * 0.2 && route.visits.size() < 4) {
					Poi nextPoi = null;
					int j = 0;
					for (Poi elem2 : remainingPois) {
						if (route.totalDistance >= elem2.duration * 0.7 && route.nearestDistance(elem2) <= 100000.0 && elem2.isOpenOn(route.date, this.db)) {
							int matchingCategoryID = elem2.categoryId;
							if (route.counts.getCount(matchingCategoryID) < places.getCount(matchingCategoryID)) {
								catToPoiExpectations.put(matchingCategoryID, catToPoiExpectations.getScore(matchingCategoryID) - elem2.duration);
								nextPoi = elem2;
								break;
							}
						}
						j++;
					}
					
					if (nextPoi == null) continue;
					route.addDistance(-nextPoi.duration);
					route.addVisit(nextPoi);
					remainingPois.remove(j);
				}
				
				while (!cancelled && route.totalDistance > 0.0 && route.visits.size() < POIS_PER_DAY) {
					Poi nextPoi = null;
					int j = 0;
					for (Poi elem2 : remainingPois) {
						if (route.totalDistance >= elem2.duration * 0.7 && route.nearestDistance(elem2) <= 1000.0 && elem2.isOpenOn(route.date, this.db)) {
							int matchingCategoryID = elem2.categoryId;
							if (route.counts.getCount(matchingCategoryID) < places.getCount(matchingCategoryID)) {
								catToPoiExpectations.put(matchingCategoryID, catToPoiExpectations.getScore(matchingCategoryID) - elem2.duration);
								nextPoi = elem2;
								break;
							}
						}
						j++;
					}
					
					if (nextPoi == null) break;
					route.addDistance(-nextPoi.duration);
					route.addVisit(nextPoi);
					remainingPois.remove(j);
				}
			}
		}
		
		// 15. DROP THE LOWEST RANKED REMOVABLE POIS FROM DAYS OVER BUDGET
		if (!cancelled && mode < 2) {
			// Step 15 trims days more than 15% over budget, meaning remaining below −45 at a
			// budget of 300.
			for (DayRoute route : dayRoutes) {
				if (route.dayIndex < firstDay) continue;
				if (route.dayIndex > lastDay) break;
				
				double overBudget = -minBudgetLimit * 0.15;
				if (route.totalDistance < overBudget) {
					// Removable pois are sorted by RankComparator and dropped from the end while
					// the day stays over budget and more than 2 remain. At −80, dropping a last
					// poi of 60 leaves −20 and ends the loop.
					ArrayList<Poi> kept = new ArrayList<Poi>();
					for (Poi poi : route.visits) {
						if (!poi.isPinned && !poi.isFavorite) {
							kept.add(poi);
						}
					}
					try {
						Collections.sort(kept, new RankComparator(mRecommendationMode, maxPoisPerDay));
					} catch (Exception e) {
						AppUtils.reportError(e, false, "DCC3");
					}
					while (route.totalDistance < overBudget && kept.size() > 2) {
						route.addDistance(kept.get(kept.size() - 1).duration);
						kept.remove(kept.size() - 1);
					}
					for (Poi poi : route.visits) {
						if (poi.isPinned || poi.isFavorite) {
							kept.add(poi);
						}
					}
					// The day now lists removable pois first in rank order, then the pinned and
					// favorite ones.
					route.visits = kept;
				}
			}
		}
		
		// 16. COMMIT TRIP
		if (!cancelled) {
			// Add mode loaded the old visits of the requested days into the routes, so they are
			// deleted now and rewritten with the rest.
			if (ADD) {
				for (Visit visit : existingVisits) {
					int dayNumber = visit.dayNumber;
					int dayIndex = dayNumber - 1;
					if (dayIndex >= firstDay && dayIndex <= lastDay) {
						Visit.removeVisit(visit.poi.poiId, dayNumber, visit.period, true, false, cancelled, false, null, this.db);
					}
				}
				if (!existingVisits.isEmpty()) {
					Trip.clearCache();
				}
			}
			
			for(DayRoute route : dayRoutes) {
				if (route.dayIndex < firstDay) continue;
				if (route.dayIndex > lastDay || cancelled) break;
				
				// Each day in range is optimized twice and grouped by period. Its pois are then
				// appended with the one-based day number and the period id, and the cache is
				// cleared after each day.
				route.optimizeRoute();
				route.optimizeRoute();
				route.groupByType();
				
				for (Map.Entry<PlaceCategory, ArrayList<Poi>> e : route.visitsByType.entrySet()) {
					if(cancelled) break;
					ArrayList<Poi> visits = e.getValue();
					
					for (Poi v : visits) {
						if(cancelled) break;
						Visit.addVisitAtEnd(v.poiId, route.dayIndex + 1, e.getKey().id, cancelled, null, this.db);
					}
				}
				Trip.clearCache();
			}
		}
		
		dayRoutes.clear();
		remainingPois.clear();
		fallbackPois.clear();
		oldFavorites.clear();
	}
}
