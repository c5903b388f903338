/*
 * Runs guide data-pack downloads as a background job service. onStartCommand handles stop and
 * status commands, and registers each download request's key in a shared active-id list.
 * onHandleWork then calls downloadSku for one sku, or for every row of a download cursor.
 * downloadSku checks the request built by DataLoader, processItem queues one DownloadTask per part
 * the request does not yet mark as done, and runQueue runs those tasks in order. The static
 * running flag ties these together: stopDownloads clears it, which ends the queue loop, refuses
 * new tasks and cancels HTTP calls. Status and progress reach the UI as local broadcasts told
 * apart by the fbMode extra, while the persisted IS_DOWNLOADING_DATA setting records whether a
 * download is under way.
 */
package com.velbevik.dao.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.lybianspider.guide.libya.R;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.api.ItinerarySync;
import com.velbevik.api.NetworkUtils;
import com.velbevik.cursors.DataLoader;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.services.download.ContentSync;
import com.velbevik.dao.services.download.DownloadTasks;
import com.velbevik.dao.services.download.VoyageSync;
import com.velbevik.model.BaseEntity;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.ShipStops;
import com.velbevik.net.Listable;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.GuideContainerSplashScreenActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DownloadManadgerCTIntentService extends JobIntentService
{
	/**
	 * Shared by every instance and by the inner tasks. It is set true only by enqueueDownload and
	 * cleared by stopDownloads and onDestroy. While it is false, onHandleWork returns at once,
	 * enqueueTask drops tasks, runQueue leaves its loop and onProgress sends nothing.
	 */
	private static boolean running = false;
	/**
	 * progress[0] is the number of tasks queued for the current item and progress[1] the one-based
	 * position of the task now running. resetProgress sets them to 0 and 1 before and after each
	 * item.
	 */
	private final double progress[] = new double[2];
	/**
	 * Holds keys from DownloadTasks.downloadKey for requests that were accepted and are not
	 * finished. onStartCommand ignores a repeat of any key found here. Terminal statuses,
	 * processItem's cleanup and stopDownloads remove keys.
	 */
	private static final List<Integer> activeIds = Collections.synchronizedList(new ArrayList<Integer>());

	/**
	 * Progress and status broadcasts share one action, so receivers tell them apart by the fbMode
	 * extra. Both intents are reused, with each send overwriting the previous extras. onDestroy
	 * nulls them, so calls that arrive later send nothing.
	 */
	private Intent progressIntent = new Intent("com.velbevik.dl");
	private Intent broadcastIntent = new Intent("com.velbevik.dl");
	@Nullable
	private LinkedList<DownloadTask> taskQueue = new LinkedList<DownloadTask>();
	com.google.android.vending.expansion.downloader.impl.b downloader;

	static void enqueueDownload(Context c, Intent i)
	{
		running = true;		
		// Work enqueued without going through this method finds running false and is dropped by
		// onHandleWork, unless another download has already set the flag.
		enqueueWork(c, DownloadManadgerCTIntentService.class, 2674, i);
	}

	/**
	 * Function to find out if a download service has been launched but not yet finished from the client
	 * 
	 * @param context
	 * @return true if download is in progress
	 */
	public static boolean isDownloading(Context context)
	{
		// Reads the setting written by setDownloading, not the static running field.
		return AppSettings.getInstance(context).getBoolean("IS_DOWNLOADING_DATA");	
	}
	/**
	 * Send status to UI
	 */
	final public void sendStatus(int what, String ref, int dbId)
	{
		sendStatusFor(what, "", ref, dbId);
	}

	/**
	 * Send status to UI
	 */
	private void sendStatusFor(int what, String message, String ref, int dbId)
	{
		broadcastStatus(what, message, ref, false, dbId);
	}


	/**
	 * This method does most of the work of downloading and loading data
	 * 
	 * @param ref
	 *            sku of the product
	 */
	private void downloadSku(final String ref, final boolean silence, final int dbId, final boolean offlineOnly, final boolean ignoreCache, final boolean justTrip)
	{
		String tag = getClass().getName();
		new EmptyHolder(0);
		DownloadRequest item = null;
		try
		{
			// A blank ref returns before any state changes, but the finally block still calls
			// downloader.b().
			if (CommonUtils.isBlank(ref))
			{
				return;
			}
			final Context context = getApplicationContext();
			MtripDao.getInstance(context);
			try
			{
				Crashlytics.setString("current", ref);
				String deviceLanguage = AppSettings.getLocale(context).getLanguage();
				Crashlytics.setString("language",deviceLanguage);				
			}
			catch (Exception e)
			{
			}
			// The built request carries per-part done flags that queueDownloads reads. A silent
			// request only records guide status 10 and broadcasts status 126, then returns without
			// downloading anything.
			item = DataLoader.buildRequest(context, ref, silence, dbId, ignoreCache, offlineOnly);
			if (item.isSilent())
			{
				notifyStatus(item.sku, context, 10);
				sendStatus(126, item.sku, dbId);
				return;
			}

			String sku = item.sku;
			StoragePaths.getInstance(context);
			String guidePath = StoragePaths.getInstance(context).getDataPath();
			// Makes sure the data directory exists before any task writes into it.
			if (!new File(guidePath).isDirectory())
			{
				CommonUtils.ensureDirExists(guidePath);
			}
			final Context appContext = getApplicationContext();
			try
			{
				// checkRequest gets the default size from DownloadTasks. A non-empty error string
				// stops every download, not only this one, and is reported with status 130.
				String error = DataLoader.checkRequest(item, appContext, DownloadTasks.loadDefaultSize(appContext));
				if ((error != null) && (error.length() > 0))
				{
					if (running)
					{
						stopDownloads(item.sku, item.userRequested, dbId, false);
					}
					broadcastStatus(130, error, item.sku, item.userRequested, dbId);
					return;
				}
				processItem(item, dbId, justTrip, offlineOnly);
			}
			catch (Exception e)
			{
				// A processing failure is reported according to network state. With no network,
				// status 121121 carries the localized connection message ending in (450).
				// Otherwise status 131 carries C102 and the exception message. In both cases
				// running downloads are stopped first.
				boolean online = AppUtils.isNetworkAvailable(appContext);
				AppUtils.logError(e, online);
				try
				{
					if (running)
					{
						stopDownloads(item.sku, item.userRequested, dbId, false);
					}
					if (!online)
					{
						broadcastStatus(121121, getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@app.example") + " (450)", item.sku, item.userRequested, dbId);
					}
					else
					{
						broadcastStatus(131, "C102 \n" + e.getMessage(), item.sku, item.userRequested, dbId);
					}
				}
				catch (Exception e1)
				{
					AppUtils.logError(e1, true);
				}
			}
		}
		catch (Exception e)
		{
			// Reached when building the request or preparing storage throws. item may still be
			// null, so the broadcast falls back to the sku city_error, and the message ends in
			// (451).
			AppUtils.logError(e, true);
			if (running)
			{
				stopDownloads(ref, silence, dbId, false);
			}
			String error = getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@app.example") + " (451)";
			sendStatusFor(121, error, (item != null) ? item.sku : "city_error", dbId);
		}
		finally
		{
			
			// Runs after every sku, early returns included, so a bulk run calls it once per row.
			if (downloader != null)
			{
				 
				downloader.b();
			}
		}
	}

	/**
	 * Downloads and processes the passed request
	 * 
	 * @param item to download
	 * @param dbId
	 * @param showProgress
	 * @param offlineOnly
	 */
	private void processItem(final DownloadRequest item, final int dbId, final boolean showProgress, final boolean offlineOnly)
	{
		Context context;
		// Computed before the try so that the finally block can remove this request's key even
		// when the work throws.
		final Integer key = DownloadTasks.downloadKey(item.sku, item.userRequested, dbId);
		context = getApplicationContext();
		try
		{
			// The counters must be cleared before tasks are queued, because enqueueTask counts
			// into progress[0].
			setDownloading(true);
			resetProgress();
			if (downloader != null)
			{
				if (item.databaseDone && item.hasExpansionSize())
				{
					downloader.a(item.expansionInfo, item.isCached());
				}
				else
				{
					downloader.a("", true);
				}
			}
			// The guide status and the first broadcast depend on whether the database part is
			// already done: 10 with 128 if it is, 4 with 126126126 if not.
			if (item.databaseDone)
			{
				notifyStatus(item.sku, context, 10);
				sendStatus(128, item.sku, dbId);
			}
			else
			{
				notifyStatus(item.sku, context, 4);
				sendStatus(126126126, item.sku, dbId);
			}
			queueDownloads(item, dbId, showProgress, offlineOnly);
			int result = runQueue();
			
			// An offline-only request counts as complete whatever the queue returned.
			if (item.offlineOnly)
			{
				result = -1;
			}
			
			// Guide status becomes 10 only for result -1 with the service still running, otherwise
			// 1. An empty queue returns 0, giving status 1 and broadcast 125. All tasks succeeding
			// gives -1, status 10 and a feedback broadcast. A failure gives -9, a C103 error
			// broadcast and a stop of all downloads.
			notifyStatus(item.sku, context, ((!running) || result != -1) ? 1 : 10);
			if (result == 0)
			{
				broadcastStatus(125, "", item.sku, item.userRequested, dbId);
			}
			//the download of the voyage failed if we reach this
			else if (result != -1)
			{
				if (running)
				{
					final DownloadRequest cached = DataLoader.buildRequest(context, item.sku, item.userRequested, dbId, item.offlineOnly, offlineOnly);
					// The error text is C103- followed by the text of a freshly built request for
					// the same sku.
					sendStatusFor(121, "C103-" + cached.toString(), cached.sku, dbId);	
					
				}
				if (running)
				{
					stopDownloads(item.sku, item.userRequested, dbId, false);
				}
			}
			else
			{
				VoyageSync.sendFeedbackBroadcast(context);
			}
		}
		catch (Exception e)
		{
			AppUtils.logError(e, true);
		}
		finally
		{
			// Removes only this request's key. key is an Integer, so List.remove(Object) removes
			// the value rather than an index. The counters and the persisted flag are reset even
			// when the work failed.
			if (!((getActiveIds() == null) || getActiveIds().isEmpty()))
			{
				getActiveIds().remove(key);
			}
			resetProgress();
			setDownloading(false);
		}
	}

	/**
	 * Prepare download requests
	 * 
	 * @param item download request with resources
	 * @param dbId
	 */
	private void queueDownloads(final DownloadRequest item, final int dbId, final boolean showProgress, final boolean offlineOnly)
	{
		// Tasks run in the order they are queued here. runQueue stops at the first failure of a
		// request that is not offline-only, so a part runs only after every earlier part has
		// succeeded. showProgress is downloadSku's last argument, true only for action 5, and it
		// alone decides whether the expansion task is queued.
		if (showProgress)
		{
			enqueueTask(new DownloadTask(getString(R.string.Downloading_Poi_Database), item)
			{

				@Override
				public void run()
				{
					try
					{
						DataLoader.downloadExpansion(getApplicationContext(), this);					
						succeeded = true;
					}
					catch (Exception e)
					{
						succeeded = true;
						AppUtils.logError(e, true);
					}
					finally
					{
						Analytics.logDownload("expansion_" +item.sku, succeeded, isCancelled(), getApplicationContext(), null);
					}
				}
			});
		}
		if (!item.documentsDone)
		{
			enqueueTask(new DownloadTask(getString(R.string.Downloading_map_data), item)
			{

				@Override
				public void run()
				{
					succeeded = DownloadTasks.downloadDocuments(item, this, MtripDao.getInstance(getApplicationContext()));
				}
			});
		}

		if (!item.wallpaperDone)
		{
			enqueueTask(new DownloadTask(getString(R.string.Downloading_map_data), item)
			{

				@Override
				public void run()
				{
					succeeded = DownloadTasks.downloadWallpaper(item, (Listable) this, getApplicationContext());
				}
			});
		}
		if (!item.databaseDone)
		{
			enqueueTask(new DownloadTask(getString(R.string.Downloading_Poi_Database), item)
			{

				@Override
				public void run()
				{
					final Context context = getApplicationContext();
					succeeded = DownloadTasks.downloadTripDatabase(item, this, context);
					if (succeeded)
					{
						// Status 128 is sent here only for a request that is not cached. An error
						// while passing the translated guide name to the downloader is logged
						// without failing the task.
						if (!item.isCached())
						{
							sendStatus(128, item.sku, dbId);
						}
						try 
						{
							if (downloader != null)
							{
								downloader.a(GuideDataAccess.getTranslatedGuideName(MtripDao.getInstance(context), item.sku), false);
							}
						}
						catch (Exception e) 
						{
							AppUtils.logError(e, false);
						}
						ItinerarySync.importSuggestedItineraries(item.sku, context,this);	
					}
				}
			});
		}

		if (!item.voyageDone)
		{
			// Clearing pictureSyncDone ensures the picture sync task below is queued whenever
			// voyage data is synced.
			item.pictureSyncDone = false;
			enqueueTask(new DownloadTask("", item)
			{

				@Override
				public void run()
				{
					final Context context = getApplicationContext();
					// syncVoyageData gets the offlineOnly argument of queueDownloads, while the
					// itinerary import checks the request's own offlineOnly flag.
					succeeded = ContentSync.syncVoyageData(item, context, this, true, offlineOnly);	
					if (!item.offlineOnly)
					{
						ItinerarySync.importSuggestedItineraries(item.sku, context,this);	
					}
				}
			});
		}
		// Queued only when the database part was missing and the request is not offline-only.
		// succeeded keeps its default true unless loadProductFiles throws, and the finally block
		// sends status 128 on success.
		if (!item.databaseDone && !item.offlineOnly)
		{
			enqueueTask(new DownloadTask(getString(R.string.Downloading_Poi_Database), item)
			{

				@Override
				public void run()
				{
					try
					{
						DataLoader.loadProductFiles(item.sku, getApplicationContext(), this);
					}
					catch (Exception e)
					{
						succeeded = false;
						AppUtils.logError(e, true);
					}
					finally 
					{
						if (succeeded)
						{
							sendStatus(128, item.sku, dbId);
						}
					}
				}
			});
		}
		if (!item.guideLoaded)
		{
			enqueueTask(new DownloadTask(getString(R.string.Downloading_map_data), item)
			{

				@Override
				public void run()
				{
					try
					{
						final Context context = getApplicationContext();
						InAppConfigLoader.loadGuides(true, item.sku, context);
						// Success is judged by whether a file exists at getLogCamPath after
						// loadGuides, not by loadGuides itself.
						succeeded = (new File(StoragePaths.getInstance(context).getLogCamPath())).exists();
					}
					catch (Exception e)
					{
						succeeded = false;
						AppUtils.logError(e, true);
					}
					finally
					{
						Analytics.logDownload("product_" +item.sku, succeeded, isCancelled(), getApplicationContext(), null);
					}
				}
			});
		}

		if (!item.tilesDone)
		{
			enqueueTask(new DownloadTask(getString(R.string.Downloading_map_data), item)
			{
				@Override
				public void run()
				{

					// Receives dbId as well as the request, and status 128 follows a successful
					// run.
					succeeded = DownloadTasks.downloadMapTiles(item, this, getApplicationContext(), dbId);
					if (succeeded)
					{
						sendStatus(128, item.sku, dbId);
					}
				}
			});
		}
		if (!item.streetViewDone)
		{
			enqueueTask(new DownloadTask(getString(R.string.Downloading_routing_data), item)
			{

				@Override
				public void run()
				{

					succeeded = DownloadTasks.downloadStreetView(item, this, getApplicationContext());
				}
			});
		}

		if (!item.metroDone)
		{
			enqueueTask(new DownloadTask(getString(R.string.Downloading_routing_data), item)
			{

				@Override
				public void run()
				{

					succeeded = DownloadTasks.downloadMetro(item, this, getApplicationContext());
				}
			});
		}		
		if (!item.wikiDone)
		{
			enqueueTask(new DownloadTask(getString(R.string.Downloading_wiki_data), item)
			{

				@Override
				public void run()
				{

					succeeded = DownloadTasks.downloadWikiPages(item, this, getApplicationContext());
				}
			});
		}				
		
		if (!item.weatherDone)
		{
			enqueueTask(new DownloadTask(getString(R.string.Downloading_map_data), item)
			{

				@Override
				public void run()
				{

					// succeeded is set before the call and the weather result is not read, so a
					// false result does not stop the queue.
					succeeded = true;
					DownloadTasks.downloadWeather(item, this, getApplicationContext());
				}
			});
		}
		
		if (!item.picturesDone)
		{
			enqueueTask(new DownloadTask(getString(R.string.Downloading_picture_data), item)
			{

				@Override
				public void run()
				{
					 
					succeeded = DownloadTasks.downloadPictures(item, this, getApplicationContext());
					 
				}
			});
		} 
		if (!item.pictureSyncDone)
		{
			enqueueTask(new DownloadTask(getString(R.string.Downloading_picture_data), item)
			{

				@Override
				public void run()
				{
					succeeded = DataLoader.syncPictures(getApplicationContext(), this, item);
					// Logs the outcome under picture_sync_ plus the sku, passing isCancelled()
					// along.
					Analytics.logDownload("picture_sync_" +item.sku, succeeded, isCancelled(), getApplicationContext(), null);
				}
			});
		}
	}

	/**
	 * Simply runs all tasks from queue one by one
	 * 
	 * @return 0 when nothing was queued, -1 when all tasks succeeded, -9 otherwise
	 */
	private int runQueue()
	{
		// Example: three tasks for a normal request where the second fails. progress[1] goes from
		// 1 to 2 after the first task, the second leaves cached false, and the loop breaks with
		// the third still queued, so -9 is returned.
		if ((taskQueue == null) || taskQueue.isEmpty())
		{
			return 0;
		}
		try
		{
			// Skus of offline-only requests that had a failed task. Their remaining tasks are
			// skipped without running.
			final ArrayList<String> silent = new ArrayList<String>();
			new EmptyHolder();
			boolean firstRun = true;
			boolean cached = true;
			while (running && (taskQueue != null) && !taskQueue.isEmpty())
			{
				final DownloadTask task = taskQueue.removeFirst();
				final DownloadRequest item = task.item;
				if (silent.contains(item.sku))
				{
					continue;
				}
				// Before the first task of a non-cached request, a report with zero sub-progress
				// is sent. With three tasks queued it shows position 1 of 3 under the task's own
				// title.
				if (firstRun && !item.isCached())
				{
					task.onProgress(new double[] { progress[0], 0 }, null, item);
					firstRun = false;
				}
				task.run();
				// cached accumulates: once a task of a request that is not offline-only fails, it
				// stays false for the rest of the loop.
				cached = cached && ((task.succeeded || item.offlineOnly));
				// An offline-only failure is absorbed: the sku is silenced and the loop goes on
				// without advancing progress.
				if (running && item.offlineOnly && !task.succeeded)
				{
					silent.add(item.sku);
					continue;
				}
				if (running && !cached)
				{
					break;
				}
				if (running)
				{
					// The step counter advances before the report, so progress[1] names the next
					// task while the title is that of the task just finished.
					progress[1]++;
					task.onProgress(progress, task.getTitle(), item);
				}
			}
			// After a stop mid-run, the remaining tasks are discarded so that a later call cannot
			// run them.
			if (!running && (taskQueue != null))
			{
				taskQueue.clear();
			}
			return cached && running ? -1 : -9;
		}
		catch (Exception e)
		{
			AppUtils.logError(e, true);
		}
		return -9;
	}

	/**
	 * Add task to queue
	 * 
	 * @param task
	 */
	private void enqueueTask(final DownloadTask task)
	{
		// Tasks are dropped once the service is stopped, and each accepted task raises the total
		// in progress[0].
		if (isStopped())
		{
			return;
		}
		if (taskQueue == null)
		{
			taskQueue = new LinkedList<DownloadTask>();
		}
		taskQueue.addLast(task);
		progress[0]++;
	}

	/**
	 * @return true if we've canceled the whole download
	 */
	public boolean isStopped()
	{
		return !running;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Context c = getApplicationContext();
		// Clears the persisted flag so that a value left by an earlier instance does not remain.
		// It then builds the downloader and gives it a pending intent that reopens
		// GuideContainerSplashScreenActivity with NEW_TASK and CLEAR_TOP.
		setDownloading(false);		
		downloader=new com.google.android.vending.expansion.downloader.impl.b(c);
		Intent goBack = new Intent(c, GuideContainerSplashScreenActivity.class);
		goBack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		downloader.a(PendingIntent.getActivity(c, 0, goBack,
				PendingIntent.FLAG_UPDATE_CURRENT));
	 

	}

	/**
	 * Stores whether a download is in progress.
	 * 
	 * @param value
	 *            true or false
	 */
	private void setDownloading(boolean value)
	{
		// Persists the flag that the static isDownloading reads, so callers can query it without a
		// reference to the service.
		AppSettings.getInstance(getApplicationContext()).setBoolean("IS_DOWNLOADING_DATA", value);
	}

	/**
	 * Handles stop and status commands and registers downloads before their work runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			if (intent == null)
			{
				return super.onStartCommand(null, flags, startId);
			}
			// action selects the command. BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE carries the database
			// id, BCD_DL_HACK_FOR_CHINESE_CARACTER the sku, and BCD_DL_NCP a flag (default true)
			// that also forms part of the key.
			int action = intent.getIntExtra("action", -1);
			int dbId = intent.getIntExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", -1);
			boolean ncp = intent.getBooleanExtra("BCD_DL_NCP", true);
			String ref = intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER");
			// A download command whose key is already active is ignored: super receives null
			// instead of the intent, so its extras never reach onHandleWork. Stop (3) and status
			// (128) commands skip this check.
			if ((ref != null) && (action != 3) && (action != 128) && getActiveIds().contains(DownloadTasks.downloadKey(ref, ncp, dbId)))
			{
				return super.onStartCommand(null, flags, startId);
			}
			if (action == 3)
			{
				// The intent is still passed on, but onHandleWork will find the service stopped
				// and return.
				stopDownloads(ref, ncp, dbId, true);
				return super.onStartCommand(intent, flags, startId);
			}
			else if (action == 128)
			{
				if (broadcastIntent == null)
				{
					return super.onStartCommand(null, flags, startId);
				}
				// Rebroadcasts the shared intent with the given sku and id, keeping the fbMode and
				// message left by the last broadcastStatus call.
				broadcastIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", ref);
				broadcastIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", dbId);
				sendBroadcast(broadcastIntent);
				return super.onStartCommand(null, flags, startId);
			}
			else if (action == 232)
			{
				// startForeground takes the int id and the Notification supplied by the downloader
				// class. ShipStops is reset before onHandleWork reads its download cursor.
				startForeground(com.google.android.vending.expansion.downloader.impl.b.a, downloader.c());
				// fixed key so that only one bulk download is registered at a time
				Integer key = "wfrgqtbfvqtbggter_test".hashCode();
				if (getActiveIds().contains(key))
				{
					return super.onStartCommand(null, flags, startId);
				}
				getActiveIds().add(key);
				MtripDao dao = MtripDao.getInstance(getApplicationContext());
				ShipStops.reset(); 
				VoyageSync.sendFeedbackBroadcast(getApplicationContext());	
				return super.onStartCommand(intent, flags, startId);
			}
			// Guide status 2 is recorded and the key registered before the work runs, so a repeat
			// of this command is ignored until the key is removed.
			notifyStatus(ref, getApplicationContext(), 2);
			getActiveIds().add(DownloadTasks.downloadKey(ref, ncp, dbId));
			VoyageSync.sendFeedbackBroadcast(getApplicationContext());
		}
		catch (Exception e)
		{
			AppUtils.logError(e, true);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static synchronized List<Integer> getActiveIds()
	{
		return activeIds;
	}

	@Override
	public void sendBroadcast(Intent intent)
	{
		// Every broadcast from the service, including status queries and progress reports, goes
		// through LocalBroadcastManager, so only receivers registered with it in this process get
		// them.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Cancel downloading and cleanup
	 * 
	 * @param ref sku
	 * @param ncp
	 * @param dbId
	 * @param sendBroadcast to follow with status to UI manual cancellation
	 */
	private void stopDownloads(String ref, boolean ncp, int dbId, boolean sendBroadcast)
	{
		// running is cleared first so that the queue loop, enqueueTask and the tasks see the stop
		// at once. Every active key is cleared, not just this request's, and the guide download
		// statuses are reset in the database.
		running = false;
		if (downloader != null)
		{
			downloader.b();
		}
		clearActiveIds();
		GuideDataAccess.resetDownloadingStatus(MtripDao.getInstance(getApplicationContext()));
		setDownloading(false);
		if (sendBroadcast)
		{
			broadcastStatus(125, "", ref, ncp, dbId);
		}
		// Cancels all queued and running calls on the dispatcher of the HTTP client from
		// NetworkUtils, then stops the service.
		NetworkUtils.getHttpClient().dispatcher().cancelAll();
		VoyageSync.sendFeedbackBroadcast(getApplicationContext());
		stopSelf();
	}

	public static void notifyStatus(String ref, Context context, int status)
	{
		MtripDao database = MtripDao.getInstance(context);
		// Writes the guide's download status code to the database. This class uses the codes 1, 2,
		// 4 and 10.
		GuideDataAccess.setGuideDownloadStatus(status, ref, database);
	}

	private static void clearActiveIds()
	{
		if (getActiveIds() != null)
		{
			getActiveIds().clear();
		}
	}

	/**
	 * Report status to UI
	 * 
	 * @param called
	 */
	private void broadcastStatus(int status, String msg, String sku, boolean called, int dbId)
	{
		// Does nothing after onDestroy. Statuses 121, 130, 131 and 125 end a request, so its key
		// is removed and the same request can be started again. Other statuses, such as 128, leave
		// it registered.
		if (broadcastIntent == null)
		{
			return;
		}
		if ((status == 121) || (status == 130) || (status == 131) || (status == 125))
		{
			getActiveIds().remove(DownloadTasks.downloadKey(sku, called, dbId));
		}

		broadcastIntent.putExtra("fbMode", status);
		broadcastIntent.putExtra("BRODCAST_INFO_INTENT", msg);
		// The message goes under both the info key and the title key.
		broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", msg);
		broadcastIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", sku);
		broadcastIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", dbId);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Tears down shared state: it ends the loop, drops queued tasks, clears every active key
		// and nulls the intents, so late status or progress calls return without sending.
		setDownloading(false);
		running = false;
		taskQueue = null;
		getActiveIds().clear();

		broadcastIntent = null;
		progressIntent = null;
		if (downloader != null)
		{
			downloader.b();
			downloader = null;
		}
	}
	/**
	 * Launch download of datapack
	 * 
	 * @param intent broadcast from UI
	 */
	@Override
	protected void onHandleWork(final Intent intent)
	{
		try
		{
			// Nothing is done once running is false, which covers work still queued after a stop.
			if ((intent == null) || isStopped())
			{
				return;
			}
			int action = intent.getIntExtra("action", -1);
			// Actions 5 and 2 differ only in the last argument, which becomes processItem's
			// showProgress. action_import fills downloadSku's offlineOnly parameter and
			// action_importd2 its ignoreCache parameter.
			if (action == 5)
			{
				downloadSku(intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"), intent.getBooleanExtra("BCD_DL_NCP", true), intent.getIntExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", -1), intent.getBooleanExtra("action_import", false), intent.getBooleanExtra("action_importd2", false), true);
			}
			else if (action == 2)
			{
				downloadSku(intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"), intent.getBooleanExtra("BCD_DL_NCP", true), intent.getIntExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", -1), intent.getBooleanExtra("action_import", false), intent.getBooleanExtra("action_importd2", false), false);
			}
			else if (action == 232)
			{
				// This value is passed in downloadSku's offlineOnly position for every row. Each
				// row is downloaded in turn with silence false and the row's own database id.
				boolean ignoreCache = intent.getBooleanExtra("action_import", false);
				Cursor cursor = null;
				try
				{
					cursor = ShipStops.getDownloadCursor(MtripDao.getInstance(getApplicationContext()));
					if (cursor == null)
					{
						return;
					}
					// ZDS_ZIDM and ZGUIDE_SKU give each row's database id and sku. Rows with a
					// blank sku or -1 are skipped, and a stop ends the loop before the next row.
					final int dbidIndex = cursor.getColumnIndex("ZDS_ZIDM");
					final int refIndex = cursor.getColumnIndex("ZGUIDE_SKU");

					while (cursor.moveToNext())
					{
						if (isStopped())
						{
							break;
						}
						String ref = cursor.getString(refIndex);
						if (CommonUtils.isBlank(ref) || "-1".equalsIgnoreCase(ref))
						{
							continue;
						}
						downloadSku(ref, false, cursor.getInt(dbidIndex), ignoreCache, false, false);
					}
				}
				catch (Exception e)
				{
					AppUtils.logError(e, true);
				}
				finally
				{
					// The cursor is closed even when reading a row throws.
					AppUtils.closeCursor(cursor);
				}
			}
		}
		catch (Exception e)
		{
			AppUtils.logError(e, true);
		}
	}

	private void resetProgress()
	{
		progress[0] = 0;
		// progress[1] starts at 1 so that reports count the running task as the current one, for
		// example 1 of 3 before the first task finishes.
		progress[1] = 1;
	}

	/**
	 * Inner class, so each task reads the service's progress counters, intents, downloader and
	 * running flag. Subclasses set succeeded in run(); it starts true, so a task that never
	 * assigns it counts as successful.
	 */
	public abstract class DownloadTask extends BaseEntity
	{
		private final String title;
		private final DownloadRequest item;
		public boolean succeeded = true;
		public int attempts = 1;

		public DownloadTask(String title, DownloadRequest item)
		{
			this.title = title;
			this.item = item;
		}

		/**
		 * When the progress report is for non-cached item, update the status to UI
		 * for the user to see the progress dialog
		 */
		@Override
		public final void onProgress(double[] progress, @Nullable String title, DownloadRequest request)
		{	
			if ((progressIntent == null) || !running)
			{
				return;
			} 
		    // Reports for cached requests are dropped, and a null request counts as not cached.
		    boolean updateProgress = (request == null || !request.isCached());
			if (!updateProgress)
			{
				return;
			}
			if (downloader != null)
			{
				// The value is the step counter plus the fraction of the current sub-task. With 4
				// tasks queued, progress[1] at 2 and a report of {10, 5}, the UI gets {4, 2.5},
				// while the downloader gets the same numbers cast to long, 4 and 2.
				downloader.a(new DownloadProgressInfo((long) DownloadManadgerCTIntentService.this.progress[0], (long) (DownloadManadgerCTIntentService.this.progress[1] + (progress[1] / progress[0])), 1, -1.0F)) ;				
			}
			progressIntent.putExtra("fbMode", 124);
			progressIntent.putExtra("BRODCAST_INFO_INTENT", new double[] { DownloadManadgerCTIntentService.this.progress[0], DownloadManadgerCTIntentService.this.progress[1] + (progress[1] / progress[0]) });
			progressIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", title != null ? title : this.title);
			// The sku and request id are attached only when a request is given; otherwise the
			// values from the previous report stay on the reused intent.
			if (request != null)
			{
				progressIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", request.sku);
				progressIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", request.requestId);
			}
			sendBroadcast(progressIntent);
		}

		/**
		 * @return true while downloads are still running
		 */
		@Override
		public final boolean isCancelled()
		{
			return running;
		}

		public final String getTitle()
		{
			return title;
		}
	}
}
