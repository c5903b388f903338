/*
 * Imports voyage data from server JSON into the local store. syncVoyages rewrites the voyage list
 * and makes the first entry the main voyage. refreshVoyage fetches one voyage since its stored
 * timestamp: a 200 body goes to saveVoyage and any other successful reply goes to
 * saveVoyageDetails. saveVoyage does most of the work: it derives the trip's day list, stores each
 * voyage item as a cruise, flight or destination inside nested transactions, then records
 * airports, documents and the timestamp. Results use 0 or -10 for success, -1 for a finishing
 * activity, -500 for a failed request and -501 for an exception.
 */
package com.velbevik.cursors;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;

import com.velbevik.api.VoyageApi;
import com.velbevik.network.http.ApiResult;
import com.velbevik.dao.DataStore;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.ActiveItemEntity;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.model.AppConstants;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.TagImporter;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.Visit;
import com.velbevik.model.travel.VoyageMenu;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VoyageSyncHelper {

	/**
	 * Both hooks are empty, so calling them has no effect.
	 */
	public static void release() {}
	public static void prepare(){}

	/**
	 * Returns 0 once the voyages array has been processed. Returns -501 when the response has no
	 * voyages array or when any step throws. The server list replaces the local voyage list.
	 */
	public static int syncVoyages(JSONObject response, BaseMtripActivity parentActivity) {
        String className = VoyageSyncHelper.class.getName();
        EmptyHolder emptyHolder = new EmptyHolder();
		try {
			JSONArray jsonArray = response.optJSONArray("voyages");
			MtripDao dao = MtripDao.getInstance(parentActivity.getApplicationContext());
			if (jsonArray != null) {
				AppSettings.initReceivers(parentActivity.getApplicationContext());
				// An empty array of voyages still clears ZGROUPINFO, then the prune below removes
				// every voyage whose id is not in an empty list.
				dao.delete("ZGROUPINFO", (String) null);
				final int length = jsonArray.length();
				JSONObject voyageJson;
				// Day strings are parsed in GMT, so each stored start or end date is midnight UTC
				// whatever the device zone.
				@SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				ContentValues values = new ContentValues();
				dao.beginTransaction();
				ArrayList<Integer> voyageIds = new ArrayList<Integer>();
				int i;
				try {
				for (i = 0; i < length; i++) {
					// Stopping early still commits the rows inserted so far, and the voyages that
					// were not reached are kept (no prune below).
					if (parentActivity.isFinishing())
						break;
					voyageJson = jsonArray.optJSONObject(i);
					// The ContentValues object is reused across voyages. Clearing it here stops a
					// previous voyage's start or end date from leaking into a voyage that lacks
					// one.
					values.clear();
					String endDateStr = voyageJson.optString("end_date");
					if (!CommonUtils.isBlank(endDateStr))
						values.put("zenddate", dateFormat.parse(endDateStr).getTime());
					int voyageId = voyageJson.optInt("id");
					voyageIds.add(voyageId);
					// Every id reached is collected so the prune after the commit can delete
					// voyages that are not in the list.
					values.put("zidmtrip", voyageId);
					values.put("zname", voyageJson.optString("name"));
					values.put("ZGROUPID", VoyageQueries.getGroupId(voyageJson));
					values.put("zfirst_product_sku", voyageJson.optString("first_guide_sku"));
					values.put("ZHEADERURL", voyageJson.optString("travel_header_url"));
					String startDateStr = voyageJson.optString("start_date");
					if (!CommonUtils.isBlank(startDateStr))
						values.put("zstartdate", dateFormat.parse(startDateStr).getTime());
					// Flags each listed voyage for a detail save; saveVoyage sets the flag back to
					// 0 when it finishes.
					values.put("zshouldupdate", "1");
					values.put("ZTRAVELTYPE", voyageJson.optString("voyage_type"));
					values.put("zjson", voyageJson.toString());
					dao.insert("ZVOYAGE", values);
					// Group infos are rebuilt only from this response, because ZGROUPINFO was
					// emptied before the loop.
					GroupInfo.saveFromJson(dao, voyageJson.optJSONArray("group_infos"), -1, false);
				}
					dao.setTransactionSuccessful();
				} finally {
					dao.endTransaction();
				}
				// This prunes voyages that are absent from the server list and runs after the
				// commit, outside the transaction, only when the whole list was walked.
				if (i == length) {
					// The collected ids are joined into a NOT IN clause, so every stored voyage
					// outside the server list is deleted.
					String filter = " zidmtrip not in (" + CommonUtils.joinComma(voyageIds) + ")";
					dao.delete("ZVOYAGE", filter);
				}
				// The guide travel update time is stamped in Unix seconds even when the loop
				// stopped early.
				GuideDataAccess.setGuideTravelUpdate(dao, CommonUtils.unixTimeSeconds());
				if (jsonArray.length() > 0) {
					// The first voyage in server order becomes the main voyage. An empty list
					// leaves the main voyage setting untouched.
					VoyageQueries.setMainVoyage(dao, jsonArray.getJSONObject(0).optInt("id"));
				}
				return 0;
			}
		} catch (Throwable ex) {
			AppUtils.logException(ex, false);
		}
		return -501;
	}
	
	/**
	 * Returns -1 when the activity is null or finishing, -500 when the request fails and -501 on
	 * an exception. Otherwise it returns the save result, with -10 meaning success.
	 */
	public static int refreshVoyage(int voyageId, BaseMtripActivity activity) {
		JSONObject jsonObject = null;
		// isCancelled here reports true while the activity exists and is not finishing. The loops
		// in saveVoyage stop when it returns false, so leaving the screen halts an import part
		// way.
		SyncCallback callback = new SyncCallback() {

			@Override
			public void onProgress(double[] values, String message, DownloadRequest request) {
				
			}

			@Override
			public boolean isCancelled() {
				return activity != null && !activity.isFinishing();
			}
		};
		int result = -501;
		try {
			if (activity == null || activity.isFinishing())
				return -1;
			Context appContext = activity.getApplicationContext();
			MtripDao dao = MtripDao.getInstance(activity.getApplicationContext());
			// -1 asks for the current voyage: rows and files are kept under its own id.
			if (voyageId < 0) voyageId = VoyageQueries.getMainVoyageId(dao);
			// Only the first stored timestamp is sent, so the server answers relative to this
			// voyage's last sync.
			long lastUpdate = VoyageQueries.getTimestamps(dao, voyageId)[0];
			ApiResult apiResult = VoyageApi.getVoyage(appContext, voyageId, lastUpdate);
			if (apiResult != null && apiResult.isSuccess()) {
				// A 200 reply carries the full voyage and goes through saveVoyage. Any other
				// successful status carries only voyage details, which are saved and reported as
				// -10 whatever the detail save returns.
				if (apiResult.statusCode == HttpURLConnection.HTTP_OK) {
					JSONObject voyageJson = new JSONObject((String) apiResult.body);
					result = saveVoyage(dao, voyageJson, voyageId, true, callback);
					// If the activity started finishing during the save, -1 replaces the save
					// result.
					if (activity.isFinishing())
						result = -1;
					else if (result == -10) {
						// The tracking import starts only if a main voyage exists and has not
						// ended; this is checked on the main voyage, which need not be the
						// refreshed one.
						VoyageMenu voyage = VoyageQueries.loadMainVoyage(dao);
						if (voyage != null) {
							if (!voyage.isEnded())
								DownloadLauncher.startImport(appContext, true);
						}
					}
				} else {
					jsonObject = new JSONObject((String) apiResult.body);
					saveVoyageDetails((Database) dao, jsonObject.optJSONObject("voyage"), voyageId, true, callback);
					result = -10;
				}
			} else {
				result = -500;
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
			result = -501;
		}
		return result;
	}

	/**
	 * Returns -10 once the whole voyage is stored and -501 if anything throws. Transactions nest:
	 * an outer one spans the destination reset and all items, each item opens an inner one, and a
	 * last one covers the document step. openTransactions counts them so the failure path ends
	 * exactly those still open.
	 */
	public static int saveVoyage(final MtripDao dao, JSONObject json, int voyageId, boolean update, SyncCallback callback) {
        String className = VoyageSyncHelper.class.getName();
        EmptyHolder emptyHolder = new EmptyHolder();
		Date[] voyageDates = null;
		int openTransactions = 0;
        try {
		    JSONObject voyagejsonObject = json.optJSONObject("voyage");
            Context context = dao.context;
            StoragePaths vpaths = StoragePaths.getInstance(context);
            String className1 = VoyageSyncHelper.class.getName();
            EmptyHolder emptyHolder1 = new EmptyHolder();
		    ContentValues values = new ContentValues();
            if (update)
                VoyageQueries.fillValuesFromJson(dao, voyagejsonObject, voyageId, values);
            AppSettings settings = AppSettings.getInstance(context);
            settings.setBoolean("HAS_TRACKING_ACTIVED", true);
            settings.removeKey("KTTSSL");
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat vsdf = new SimpleDateFormat("yyyy-MM-dd");
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat tripDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat activityDeparturedate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat activityArrivalDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            vsdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            tripDateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Any stored documents file is deleted first. It is written again below only when a
            // non-empty documents array arrives, so a voyage that lost its documents keeps no old
            // file.
            String configurationFileName = vpaths.getWikiConfPath(voyageId);
            File configurationFile = new File(configurationFileName);
            if (configurationFile.exists())
                configurationFile.delete();
            // These defaults stay in force for voyages that are not organized trips or lack either
            // voyage date: -1 voyage bounds, zero destination bounds, first day 1 and no offset.
            long voyageStartDate = -1;
            long voyageEndDate = -1;
            long destinationStartDate = 0;
            long destinationEndDate = 0;
            int firstDay = 1;
            int voyageOffset = 0;
            int destinationTotalDayCount = 0;
            boolean isOrganizedTrip;
            values.clear();
            dao.beginTransaction();
            openTransactions++;
            // Existing destinations for this voyage are cleared inside the outer transaction
            // before anything is imported again.
            AppConstants.clearVoyageDestinations(dao, voyageId);
            AncillaryInfo.importAncillaries(voyagejsonObject.optJSONArray("ancillaries"), VoyageQueries.getGroupId(voyagejsonObject), callback, dao);
            TagImporter.importTags(dao, json.optJSONArray("tags"), values);
            String voyageType = voyagejsonObject.optString("voyage_type");
            // Only these three voyage types, compared case-insensitively, count as organized trips
            // and get the day list below.
            if("organized_trip".equalsIgnoreCase(voyageType) || "organized_trip_2".equalsIgnoreCase(voyageType) || "default_new".equalsIgnoreCase(voyageType))
                isOrganizedTrip = true;
            else
                isOrganizedTrip = false;
            JSONObject mainTripJson = voyagejsonObject.optJSONObject("main_trip");
            if(isOrganizedTrip && mainTripJson != null) {
                JSONObject destinationjsonObject = mainTripJson.optJSONObject("destinations");
                String strVoyageStartDate = voyagejsonObject.optString("start_date");
                String strVoyageEndDate = voyagejsonObject.optString("end_date");
                String strdestinationStartDate = destinationjsonObject.optString("start_date");
                String strdestinationEndDate = destinationjsonObject.optString("end_date");
                ArrayList<Date> voyagedateList = new ArrayList<Date>();
                // Day arithmetic runs only when both voyage dates are present; otherwise
                // voyageDates stays null for every save helper.
                if(!CommonUtils.isBlank(strVoyageStartDate) && !CommonUtils.isBlank(strVoyageEndDate)) {
                    voyageStartDate = vsdf.parse(strVoyageStartDate).getTime();
                    voyageEndDate = vsdf.parse(strVoyageEndDate).getTime();
                    destinationStartDate = tripDateTimeFormat.parse(strdestinationStartDate).getTime();
                    destinationEndDate = tripDateTimeFormat.parse(strdestinationEndDate).getTime();

                    // Counts destination days inclusively, so a span of 4 days gives 5.
                    destinationTotalDayCount = (int) CommonUtils.daysBetween(CommonUtils.startOfDayMillis(destinationStartDate), CommonUtils.startOfDayMillis(destinationEndDate)) + 1;
                    int voyageDaysBeforeTrip = (int) CommonUtils.daysBetween(CommonUtils.startOfDayMillis(voyageStartDate), CommonUtils.startOfDayMillis(destinationStartDate));
                    int voyageDaysAfterTrip = (int) CommonUtils.daysBetween(CommonUtils.startOfDayMillis(voyageEndDate), CommonUtils.startOfDayMillis(destinationEndDate));

                    // A negative gap sets both firstDay and the visit offset to its size; for
                    // example, -2 gives firstDay 2 and voyageOffset 2.
                    if (voyageDaysBeforeTrip < 0) {
                        firstDay = Math.abs(voyageDaysBeforeTrip);
                        voyageOffset = firstDay;
                    }

                    // A positive gap trims the destination day count; for example, 5 days less a
                    // gap of 2 leaves 3.
                    if (voyageDaysAfterTrip > 0) {
                        destinationTotalDayCount = destinationTotalDayCount - voyageDaysAfterTrip;
                    }

                    // The overlap of the voyage and destination ranges sets how many dates follow
                    // the first one.
                    double minDatedays = CommonUtils.absDaysBetween(Math.max(voyageStartDate, destinationStartDate), Math.min(voyageEndDate, destinationEndDate));

                    Calendar calendar = Calendar.getInstance();
                    // The list starts at midnight of the later start day. Both the parse and the
                    // calendar use the device's default zone here, not GMT.
                    calendar.setTimeInMillis(Math.max(new SimpleDateFormat("yyyy-MM-dd").parse(strdestinationStartDate).getTime(), new SimpleDateFormat("yyyy-MM-dd").parse(strVoyageStartDate).getTime()));
                    CommonUtils.clearTimeOfDay(calendar);
                    Date firstdate = calendar.getTime();
                    voyagedateList.add(firstdate);

                    // One date is added per overlap day, so an overlap of 3 gives 4 dates, and
                    // anything under 1 leaves only the first date. The loop also exits once
                    // callback.isCancelled() returns false.
                    for(int s = 0;  minDatedays>=1 && s <minDatedays; s++) {
                        if(callback != null && !callback.isCancelled())
                            break;
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        voyagedateList.add(calendar.getTime());
                    }

                    voyageDates = voyagedateList.toArray(new Date[0]);
                }
            }
		    // -1 marks a voyage without a main trip and is passed unchanged to every save helper.
		    int destinationId = -1;
		    if (voyagejsonObject.has("main_trip") && mainTripJson != null) {
		    	destinationId = mainTripJson.optInt("trip_id");
			}
			JSONArray voyageItemJsonArray = voyagejsonObject.optJSONArray("voyage_items");
            ArrayList<String> languageLabels = GuideDataAccess.getAppLanguageCodes(dao);
			Integer voyageItemsChanged = (voyageItemJsonArray != null) ? voyageItemJsonArray.length() : 0;
            StringBuilder strAirports = new StringBuilder();
            ArrayList<String> airport_keys = new ArrayList<String>();
            long lastFlightTime = -1;
            JSONObject voyageItemJson;
            if (voyageItemJsonArray != null) {
                for (int i = 0; i <voyageItemJsonArray.length(); i++) {
                    if(callback != null && !callback.isCancelled())
                        break;
                    values.clear();
	                voyageItemJson = voyageItemJsonArray.optJSONObject(i);
                    // Each item runs in its own inner transaction, counted so that a throw inside
                    // it can be unwound in the catch.
                    dao.beginTransaction();
                    openTransactions++;
					if (voyageItemJson.has("cruise")) {
                        AppConstants.saveCruise(dao, voyageId, values, tripDateTimeFormat, activityDeparturedate, activityArrivalDate, voyageDates, isOrganizedTrip, destinationId, voyageItemJson, voyageItemJson.optJSONObject("cruise"));
					} else {
						if (voyageItemJson.has("transport_id") && voyageItemJson.optInt("transport_id") > 0) {
							JSONObject transportJsonObject = voyageItemJson.optJSONObject("transports");
							// Link layover flights with the neighbouring voyage items
							if (transportJsonObject.optBoolean("from_layover")) {
								// At the last index the lookup yields null, so no link is written.
								// The remaining time is in milliseconds: a next departure 90
								// minutes after this arrival stores 5400000.
								JSONObject nextVoyageItemJson = voyageItemJsonArray.optJSONObject(i + 1);
								if (nextVoyageItemJson != null) {
									JSONObject nextTransportJsonObject = nextVoyageItemJson.optJSONObject("transports");
									if (nextTransportJsonObject != null) {
										transportJsonObject.put("next_flight_id", nextTransportJsonObject.optInt("id"));
										long nextFlightDepartDate = AppConstants.parseFirstDate(tripDateTimeFormat, nextTransportJsonObject.optString("estimated_departure"), nextTransportJsonObject.optString("departure"));
										long currentFlightArrivalDate = AppConstants.parseFirstDate(tripDateTimeFormat, transportJsonObject.optString("estimated_arrival"), transportJsonObject.optString("arrival"));
										transportJsonObject.put("to_layover_remaining_time", (nextFlightDepartDate - currentFlightArrivalDate));
									}
								}
							}

                            // previousFlightDay stays 1 unless this flight follows a layover in an
                            // organized trip. In that case it is the day number of the previous
                            // flight's estimated departure, or of its scheduled departure when no
                            // estimate is set. At index 0 the i - 1 lookup yields null, so the
                            // first item gets no previous link.
                            int previousFlightDay = 1;
							if (transportJsonObject.optBoolean("to_layover")) {
								JSONObject previousVoyageItemJson = voyageItemJsonArray.optJSONObject(i - 1);
								if (previousVoyageItemJson != null) {
									JSONObject previousTransportJsonObject = previousVoyageItemJson.optJSONObject("transports");
									if (previousTransportJsonObject != null) {
										transportJsonObject.put("previous_flight_id", previousTransportJsonObject.optInt("id"));

                                        String previousFlightDepartureDate = previousTransportJsonObject.optString("departure");
                                        String previousFlightEstimatedDepartureDate = previousTransportJsonObject.optString("estimated_departure");
                                        if(isOrganizedTrip) {
                                            if(!CommonUtils.isBlank(previousFlightEstimatedDepartureDate)) {
                                                previousFlightDay = AppConstants.dayNumberFor(activityDeparturedate.parse(previousFlightEstimatedDepartureDate), voyageDates);
                                            }
                                            else if(!CommonUtils.isBlank(previousFlightDepartureDate)) {
                                                previousFlightDay = AppConstants.dayNumberFor(activityDeparturedate.parse(previousFlightDepartureDate), voyageDates);
                                            } else {
                                                previousFlightDay = 1;
                                            }
                                        }
									}
								}
							}

							// lastFlightTime is passed through every transport save, each call
							// receiving the value the previous call returned.
							lastFlightTime = AppConstants.saveTransport(dao, voyageId, values, tripDateTimeFormat, activityDeparturedate, activityArrivalDate, voyageDates, isOrganizedTrip, destinationId, languageLabels, lastFlightTime, voyageItemJson, callback, transportJsonObject, previousFlightDay);
							JSONObject flightTransportJsonObject = voyageItemJson.optJSONObject("transports");
							if (flightTransportJsonObject != null) {
								// Both airports of each flight are collected for the ZAIRPORT
								// column written after the loop.
								appendAirport(strAirports, airport_keys, flightTransportJsonObject.optJSONObject("transport_departure_airport"));
								appendAirport(strAirports, airport_keys, flightTransportJsonObject.optJSONObject("transport_arrival_airport"));
							}
						} else {
                            AppConstants.saveVoyageDestinations(dao, voyageId, vpaths, values, settings, vsdf, tripDateTimeFormat, activityDeparturedate, voyageDates, isOrganizedTrip, destinationId, voyageItemJson, voyageType, callback);
                            // For a trip that is not organized and has no main_trip, visits are
                            // imported per destination item. The date bounds then come from the
                            // defaults: max(-1, 0) gives 0 and min(-1, 0) gives -1.
                            if (!isOrganizedTrip && !voyagejsonObject.has("main_trip")) {
								JSONObject destinationJson = voyageItemJson.optJSONObject("destinations");
								JSONArray visitJsonArray =  destinationJson != null ? destinationJson.optJSONArray("visits") : null;
								long timestamp = voyageItemJson.optLong("timestamp");
								Visit.importTripFromJson(destinationJson.optInt("id"), callback, dao, voyagejsonObject, Math.max(voyageStartDate, destinationStartDate), Math.min(voyageEndDate, destinationEndDate),
										json.optJSONArray("user_pois"), visitJsonArray, timestamp, voyageOffset, firstDay, destinationTotalDayCount);
							}
						}
					}
                    // Commits and closes this item's inner transaction, bringing the count back to
                    // the outer one.
                    dao.setTransactionSuccessful();
                    dao.endTransaction();
                    openTransactions--;
                }
			}
			values.clear();
			// The airport keys of all flights are written together, replacing the voyage's
			// previous list.
			values.put("ZAIRPORT", strAirports.toString());
			dao.update("ZVOYAGE", "zidmtrip=" + voyageId, values);
			// For an organized trip, the main destination's travel tags are replaced and its
			// visits are imported once for the whole trip, with no callback, no visit array and
			// timestamp -1.
			if(isOrganizedTrip && voyagejsonObject.has("main_trip")) {
				dao.delete("ZMODELTRAVELTAG", "ZDESTINATIONID=" + destinationId);
				Visit.importTripFromJson(destinationId, null, dao, voyagejsonObject, Math.max(voyageStartDate, destinationStartDate), Math.min(voyageEndDate, destinationEndDate), json.optJSONArray("user_pois"), null, -1, voyageOffset, firstDay, destinationTotalDayCount);
			}
            AppConstants.saveDateDestinations(dao, voyageId, voyageDates, isOrganizedTrip, destinationId, voyageType);
            // Closes the outer transaction opened before the destination reset.
            dao.setTransactionSuccessful();
            dao.endTransaction();
            openTransactions--;


			if (voyagejsonObject.has("active_items")) {
				// Active items go to a separate DataStore and are imported outside this dao's
				// transactions.
				ActiveItemEntity.importActiveItems(DataStore.getInstance(context), voyagejsonObject.optJSONArray("active_items"), voyageId);
			}
            boolean voyageDocFlag = false;
            dao.beginTransaction();
            openTransactions++;
            // The doc flag is reset first, so it ends true only when a non-empty documents array
            // has been written to the file.
            AppSettings.setUserDocFlag(context, voyageId, voyageDocFlag);
            if (voyagejsonObject.has("documents")) {
                // The documents step runs when there is no callback or when callback.isCancelled()
                // returns true; with refreshVoyage's callback, that means the activity is still
                // active.
                if(callback == null || callback.isCancelled()) {
					JSONArray docs = voyagejsonObject.optJSONArray("documents");
					if (docs.length() > 0) {
						CommonUtils.writeText(configurationFileName, docs.toString());
						voyageDocFlag = true;
						AppSettings.setUserDocFlag(context, voyageId, voyageDocFlag);
					}
				}
            }
            values.clear();
			// Setting zshouldupdate to 0 marks the voyage as fully saved; syncVoyages sets it back
			// to 1.
			values.put("zshouldupdate", "0");
			if (isOrganizedTrip) {
				if (voyagejsonObject.has("main_trip"))
					values.put("ZMAINTRIP", destinationId);
			}
			values.put("ZTIMESTAMP", voyagejsonObject.optLong("timestamp"));
            dao.update("ZVOYAGE", "zidmtrip=" + voyageId, values);
            // Returning here leaves the last transaction open with a count of 1, and the finally
            // block marks it successful and ends it.
            return -10;
        } catch (Throwable ex) {
           AppUtils.logException(ex, false);
           // On failure, each open transaction is ended without being marked successful. This
           // brings the count to zero, so the finally block does nothing.
           while (dao != null && openTransactions > 0) {
               dao.endTransaction();
               openTransactions--;
           }
        } finally {
            if (dao != null && openTransactions > 0){
                dao.setTransactionSuccessful();
                dao.endTransaction();
            }
        }
        return -501;
	}

    public static void updateTracking(Context context, boolean updateLastTrack) {
		DownloadLauncher.startImport(context, updateLastTrack);
	}

	/**
	 * A transaction is begun only right before the shortcut refresh, and it is committed only
	 * when the refresh succeeds.
	 */
	public static int saveVoyageDetails(Database downloadDb, JSONObject json, int voyageId, boolean update, SyncCallback callback) {
		boolean transactionOpen = false;
		try {
		if(update)
			VoyageQueries.updateVoyage(downloadDb, json, voyageId);

		if (json.has("active_items")) {
			ActiveItemEntity.importActiveItems(DataStore.getInstance(downloadDb.context), json.optJSONArray("active_items"), voyageId);
		}

		AncillaryInfo.importAncillaries(json.optJSONArray("ancillaries"), VoyageQueries.getGroupId(json), callback, downloadDb);
		downloadDb.beginTransaction();
		transactionOpen = true;
		AppConstants.resetDestinationFlags(downloadDb);
		downloadDb.setTransactionSuccessful();
		} catch (Throwable ex) {
			AppUtils.logException(ex, false);
			return -501;
		} finally {
			if (transactionOpen){
				downloadDb.endTransaction();
			}
		}
		return -10;
	}

	/**
	 * Adds each IATA code once, lowercased, with an _airport suffix and comma separators; for
	 * example, CDG, JFK, CDG yields cdg_airport,jfk_airport.
	 */
	private static void appendAirport(StringBuilder strAirports, ArrayList<String> airportKeys, JSONObject airportJsonObject) {
		if (airportJsonObject != null) {
			String airportIATA = airportJsonObject.optString("iata");
			if (!CommonUtils.isBlank(airportIATA) && !airportKeys.contains(airportIATA + "_airport")) {
				if(!strAirports.toString().isEmpty())
					strAirports.append(",");
                airportKeys.add(airportIATA + "_airport");
				strAirports.append(airportIATA.toLowerCase()).append("_airport");
			}
		}
	}
	
	/**
	 * Maps a flight lookup result onto transport JSON keys and returns it, or null if building it
	 * throws. A missing carrier or airport only omits the keys that depend on it.
	 */
	@SuppressLint("SimpleDateFormat")
	public static JSONObject buildFlightTransport(final JSONObject result, final String comment, final String reservation, final JSONArray travelerListing) {
		
		try {
			// Build Flight 
			final JSONObject jTransport = new JSONObject();
			jTransport.put("active_for_every_traveler", false);
			jTransport.put("transport_type", "Plane");
			
			final JSONObject jAirline = result.optJSONObject("carrier");
			if (jAirline != null) {
				jTransport.put("airline_company", jAirline.optString("name"));
				// The carrier's IATA code and the flight number are joined by a space, so XY and
				// 123 give XY 123.
				jTransport.put("transport_number", String.format("%s %s", jAirline.optString("iata"), result.optString("flightNumber")));
			}
			
			final JSONObject jArArrivalAirport = result.optJSONObject("arrivalAirport");
			if (jArArrivalAirport != null) {
				jTransport.put("arrival_city", jArArrivalAirport.optString("city"));
				jTransport.put("arrival_airport", jArArrivalAirport.optString("name"));
				jTransport.put("arrival_airport_iata", jArArrivalAirport.optString("iata"));
				final JSONObject jArrivalLocation = new JSONObject();
				jArrivalLocation.put("latitude", jArArrivalAirport.optDouble("latitude"));
				jArrivalLocation.put("longitude", jArArrivalAirport.optDouble("longitude"));
				jTransport.put("arrival_location", jArrivalLocation);
			}
			
			final JSONObject jDepartureAirport = result.optJSONObject("departureAirport");
			if (jDepartureAirport != null) {
				jTransport.put("departure_city", jDepartureAirport.optString("city"));
				jTransport.put("departure_airport", jDepartureAirport.optString("name"));
				jTransport.put("departure_airport_iata", jDepartureAirport.optString("iata"));
				final JSONObject jDepartureLocation = new JSONObject();
				jDepartureLocation.put("latitude", jDepartureAirport.optDouble("latitude"));
				jDepartureLocation.put("longitude", jDepartureAirport.optDouble("longitude"));
				jTransport.put("departure_location", jDepartureLocation);
			}
			// Format : yyyy-MM-dd'T'HH:mm:ss'Z'
			final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			// Both formats use the same zone, so the wall-clock fields pass through unchanged and
			// only the milliseconds are dropped; the Z is literal text.
			final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			
			if (jDepartureAirport != null) {
				try {
					final String strDepartureTimezone = jDepartureAirport.optString("timeZoneRegionName");
					if (!CommonUtils.isBlank(strDepartureTimezone)) {
						final TimeZone tzDatetime = TimeZone.getTimeZone(strDepartureTimezone);
						sdf1.setTimeZone(tzDatetime);
						sdf2.setTimeZone(tzDatetime);
					}
					final String strDepartureTime = result.optString("departureTime");
					if (!CommonUtils.isBlank(strDepartureTime)) {
						final Date dt = sdf1.parse(strDepartureTime);
						if (dt != null) {
							jTransport.put("departure_date", sdf2.format(dt));
						}
					}
				} catch (Exception ex) {
					AppUtils.logException(ex, false);
				}
			}
			// The arrival block reuses both formats. When the arrival zone name is blank, the
			// departure airport's zone still applies.
			if (jArArrivalAirport != null) {
				try {
					final String strArrivalTimezone = jArArrivalAirport.optString("timeZoneRegionName");
					if (!CommonUtils.isBlank(strArrivalTimezone)) {
						final TimeZone tzDatetime = TimeZone.getTimeZone(strArrivalTimezone);
						sdf1.setTimeZone(tzDatetime);
						sdf2.setTimeZone(tzDatetime);
					}
					final String strArrivalTime = result.optString("arrivalTime");
					if (!CommonUtils.isBlank(strArrivalTime)) {
						final Date dt = sdf1.parse(strArrivalTime);
						if (dt != null) {
							jTransport.put("arrival_date", sdf2.format(dt));
						}
					}
				} catch (Exception ex) {
					AppUtils.logException(ex, false);
				}
			}
			
			if (!CommonUtils.isBlank(comment)) {
				jTransport.put("comments", comment);
			}
			if (!CommonUtils.isBlank(reservation)) {
				jTransport.put("reservation_reference", reservation);
			}
			
			// travelers_details is added only for a non-empty traveler array.
			if (travelerListing.length() > 0)
				jTransport.put("travelers_details", travelerListing);
			
			return jTransport;
		} catch (Exception ex) {
			AppUtils.logException(ex, false);
		}
		return null;
	}
}
