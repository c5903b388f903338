/*
 * Runs background sync jobs one Intent at a time, dispatching on the integer "action" extra to
 * uploads, downloads, expense imports, city syncs and settings-based prompts. Most actions set the
 * static running flag, wrap their work in SyncTask objects with enqueueTask and then drain them
 * with runQueuedTasks, which runs each task and its subtasks in order and maps the outcome to -1,
 * -9 or 0. Progress and results go out as local broadcasts on four reused Intents, and sendStatus,
 * onProgress and broadcastDone send only while running is true. Clearing running through action 4
 * or onDestroy stops the drain loop at its next check and drops queued tasks. Syncer,
 * JournalPublisher and JournalDao are created lazily and released in onDestroy.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.lybianspider.guide.libya.R;
import com.velbevik.api.ExpenseApi;
import com.velbevik.api.ItinerarySync;
import com.velbevik.api.JournalPublisher;
import com.velbevik.api.PushBindings;
import com.velbevik.api.Syncer;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.DataStore;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.services.download.ContentSync;
import com.velbevik.dao.services.download.ExtraDownloadSync;
import com.velbevik.dao.services.download.SyncStarter;
import com.velbevik.dao.services.download.UserDataSync;
import com.velbevik.dao.services.download.VoyageSync;
import com.velbevik.model.CityQueries;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.expense.ExpenseHelper;
import com.velbevik.network.http.ApiResult;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

public class AutoSyncManadgerIntentService extends JobIntentService implements SyncCallback {
    /**
     * Shared by every instance and thread: set true when an action starts work, cleared by action
     * 4 and onDestroy, and read as the keep-going condition by isCancelled, hasPendingTasks and
     * the broadcast helpers.
     */
    private static boolean running;
    @SuppressWarnings("RedundantFieldInitialization")
    private int totalCount = 0, progressCount = 0;
    protected JournalDao dataManager;
    /**
     * Reused by sendStatus and broadcastDone; because the same object is sent each time, extras
     * set by one send stay on it until a later send overwrites them.
     */
    private final Intent progressIntent = new Intent("com.velbevik.dl2");
    /**
     * Carries modes 8 and 88 for expense imports and transfers; broadcasts on it are not gated by
     * running.
     */
    final Intent statusIntent = new Intent("com.velbevik.dl3");
    /**
     * Sent with mode 455 after the account refresh action finishes while still running.
     */
    private final Intent optionIntent = new Intent("com.velbevik.dl4");
    /**
     * Carries progress arrays with mode 124 from onProgress.
     */
    private final Intent resultIntent = new Intent("com.velbevik.dl");
    /**
     * Executed after a transfer has been completed
     */
    final Runnable completeRunnable = new CompleteTask(this);
    /**
     * Posted with a 300 ms delay by the transfer listener in action 8, like completeRunnable, and
     * removed in onDestroy.
     */
    final Runnable errorRunnable = new ErrorTask(this);
    Syncer syncer;
    /**
     * Created with the no-argument constructor when the service is instantiated, so it binds to
     * that thread's Looper and posted runnables run there, not on the work thread.
     */
    final Handler handler = new Handler();
    private JournalPublisher downloader;
    /**
     * FIFO of pending tasks, filled by enqueueTask and emptied by drainQueue; both lock on it.
     */
    private LinkedList<SyncTask> taskQueue = new LinkedList<>();

    /**
     * JobIntentService needs the same job ID every time work is enqueued for this class, so this
     * constant must stay fixed.
     */
    static void enqueue(Context context, Intent intent) {
        enqueueWork(context, AutoSyncManadgerIntentService.class, 2862674, intent);
    }

    /**
     * Returns the negation of running: enqueueTask drops new tasks while this is true, so each
     * action sets running before it enqueues anything.
     */
    public static boolean isRunning() {
        return !running;
    }

    /**
     * Only action 4 is handled here, before the Intent is passed to the superclass; it clears
     * running so any drain loop stops at its next check, and deactivates the syncer. Exceptions
     * are only logged so the superclass call still runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            int action = intent.getIntExtra("action", -1);
            if (action == 4) {
                running = false;
                if (syncer != null)
                    syncer.setActive(false);
                sendStatus(125, 4);
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each lazily created helper is released and nulled so a later getter would rebuild it;
        // then running is cleared and pending transfer callbacks are removed so they can't fire
        // after the service is gone.
        if (dataManager != null) {
            dataManager.close();
            dataManager = null;
        }
        if (downloader != null) {
            downloader.release();
            downloader = null;
        }
        if (syncer != null) {
            syncer.shutdown();
            syncer = null;
        }
        running = false;
        handler.removeCallbacks(completeRunnable);
        handler.removeCallbacks(errorRunnable);
    }

    /**
     * Runs on the JobIntentService work thread, one Intent at a time; each branch either calls a
     * download helper directly or queues SyncTasks and drains them with runQueuedTasks before
     * reporting.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // An Intent without the extra gets -1, which matches no branch, so nothing happens.
            int action = intent.getIntExtra("action", -1);
            final Context context = getApplicationContext();
            if (action == 0) {
                // Full sync starts only when the main journal share exists and credentials are
                // stored; otherwise running is left as it was and nothing is sent.
                if (getDataManager().hasMainJournalShare() && AppSettings.hasUserCredentials(context)) {
                    running = true;
                    SyncStarter.startSync(this, action);
                }
            } else if (action == 11) {
                running = true;
                final ItinerarySync itinerarySync = new ItinerarySync(MtripDao.getInstance(getApplicationContext()));
                // Pictures upload directly on this thread before the queue runs; only the
                // itinerary upload goes through the queue, so only its result decides the status.
                itinerarySync.uploadPictures(this);
                enqueueTask(new SyncTask("") {
                    @Override
                    public void run() {
                        // Success only when uploadItinerary returns exactly 1; any other value
                        // marks the task failed and makes drainQueue return -9.
                        succeeded = itinerarySync.uploadItinerary(getApplicationContext()) == 1;
                    }
                });
                int r = runQueuedTasks();
                if (running) {
                    // Maps the drain result to a status: -1 (all succeeded, still running) gives
                    // 122, 0 (queue empty) gives 125, and -9 gives 121. For example
                    // uploadItinerary returning 1 yields -1 and broadcasts 122.
                    switch (r) {
                        case -1:
                            sendStatus(122, 11);
                            break;
                        case 0:
                            sendStatus(125, 11);
                            break;
                        default:
                            sendStatus(121, 11);
                            break;
                    }

                }
            } else if (action == 5) {
                running = true;
                ContentSync.syncContent(this);
            } else if (action == 6) {
                running = true;
                boolean isTimeForFullPub = false;
                MtripDao dao = MtripDao.getInstance(getApplicationContext());
                // With action2, KEY_PUB_COUNT counts calls until it passes 150. A stored 150
                // becomes 151; on the next call 151 triggers the reset to 0 and the picture check,
                // leaving 1 if no pictures are found, or sending 1321 if they are.
                if (intent.getBooleanExtra("action2", false)) {
                    AppSettings as = AppSettings.getInstance(dao.context);
                    int count = as.getInt("KEY_PUB_COUNT");
                    if (count > 150) {
                        as.setInt("KEY_PUB_COUNT", 0);
                        isTimeForFullPub = GuideDataAccess.hasAdvertisingPictures(dao);
                        if (!isTimeForFullPub) {
                            as.setInt("KEY_PUB_COUNT", as.getInt("KEY_PUB_COUNT") + 1);
                        }
                    } else {
                        as.setInt("KEY_PUB_COUNT", as.getInt("KEY_PUB_COUNT") + 1);
                    }
                }
                if (isTimeForFullPub) {
                    // Returns before the rating check, so at most one of 1321 and 1322 is sent per
                    // call.
                    sendStatus(1321, -1);
                    return;
                }
                if (intent.getBooleanExtra("action3", false)) {
                    Context appContext = dao.context;
                    boolean countLaunch = intent.getBooleanExtra("action6", false);
                    boolean canAskVote = intent.getBooleanExtra("action7", false);
                    if (!AppSession.isKitnews(appContext)) {
                        AppSettings settings = AppSettings.getInstance(appContext);
                        String version = appContext.getString(R.string.andVersion);
                        // A new app version resets the rating prompt state
                        if (!version.equalsIgnoreCase(settings.getString("KY_AND_VERSION", "not_set"))) {
                            settings.removeKeys("REMIND_ME_LATER", "COUNTER", "ALREADY_VOTED", "DONT_ASK_AGAIN");
                            settings.setSecureString2("KY_AND_VERSION", version);
                        }
                        // The counter rises while it stays at or below the limit (80, or 160 after
                        // a vote) and, with REMIND_ME_LATER set, at or below half of it. Past that
                        // it stops rising, so each later call asks again when canAskVote is set
                        // and the device is online, until DONT_ASK_AGAIN is set or the version
                        // changes. Example: limit 80, REMIND_ME_LATER set, counter 41 fails 41 <=
                        // 40 and asks.
                        if (!settings.getBoolean("DONT_ASK_AGAIN", false)) {
                            int counter = settings.getInt("COUNTER", 0);
                            int limit = 80;
                            if (settings.getBoolean("ALREADY_VOTED", false)) {
                                limit = 160;
                            }
                            if (counter <= limit && (!settings.getBoolean("REMIND_ME_LATER", false) || counter <= limit / 2)) {
                                if (countLaunch) {
                                    settings.setInt("COUNTER", counter + 1);
                                }
                            } else if (canAskVote && AppUtils.isOnline(appContext)) {
                                isTimeForFullPub = true;
                            }
                        }
                    }
                }
                // The flag is reused here for the rating prompt; it can only be true at this point
                // through the rating branch, since a true publicity result returned earlier.
                if (isTimeForFullPub) {
                    sendStatus(1322, -1);
                }
            } else if (action == 7) {
                running = true;
                enqueueTask(new SyncTask("") {
                    @Override
                    public void run() {
                        // succeeded is never set, so it keeps its default true and the drain
                        // reports success unless it is stopped.
                        PushBindings.registerBinding(getApplicationContext());
                    }
                });
                runQueuedTasks();
            } else if (action == 8) {
                running = true;
                // Offline, nothing is enqueued or broadcast and running stays true.
                if (AppUtils.isOnline(getApplicationContext())) {
                    enqueueTask(new SyncTask("") {
                        @Override
                        public void run() {
                            try {
                                Context context = getApplicationContext();
                                // Each callback cancels the pending runnable before reposting it,
                                // so a burst of transfer events collapses into one run 300 ms
                                // after the last of them.
                                TransferListener listener = new TransferListener() {
                                    @Override
                                    public void onError(int id, Exception e) {
                                        handler.removeCallbacks(errorRunnable);
                                        handler.postDelayed(errorRunnable, 300);
                                    }

                                    @Override
                                    public void onProgressChanged(int id, long current, long total) {
                                    }

                                    @Override
                                    public void onStateChanged(int id, TransferState state) {
                                        if (state == TransferState.COMPLETED) {
                                            handler.removeCallbacks(completeRunnable);
                                            handler.postDelayed(completeRunnable, 300);
                                        }
                                    }
                                };
                                // the main voyage's expenses: the server's imported, the local ones pushed
                                MtripDao dao = MtripDao.getInstance(context);
                                int voyageId = VoyageQueries.getMainVoyageId(dao);
                                ApiResult response = ExpenseApi.getExpenses(voyageId, context);
                                // A null or failed response skips the import, but the mode 8
                                // broadcast below still goes out.
                                if (response != null && response.isSuccess()) {
                                    ExpenseHelper.importVoyageExpenses(dao, new JSONObject((String) response.body), voyageId,
                                            AppSettings.getInstance(context).getUser(context).id, context, listener);
                                }
                                statusIntent.putExtra("fbMode", 8);
                                sendBroadcast(statusIntent);

                            } catch (Exception ex) {
                                AppUtils.logError(ex, false);
                            }
                            // Set even after an exception, so this task never fails the queue.
                            succeeded = true;
                        }
                    });
                    runQueuedTasks();
                }
            } else if (action == 10) {
                running = true;
                // Stored in the field before the task runs, so action 4 in onStartCommand and
                // onDestroy act on this same syncer.
                syncer = getSyncer();
                enqueueTask(new SyncTask("") {
                    @Override
                    public void run() {
                        try {
                            // Order matters: the syncer is opened and reset before the per-city
                            // loop, and each city syncs its record, details and media in that
                            // order. Errors are only logged and succeeded keeps its default true.
                            syncer.open();
                            MtripDao dao = MtripDao.getInstance(getApplicationContext());
                            AppSession.getInstance(getApplicationContext());
                            ArrayList<String> cities = CityQueries.citySkus(dao, AppSession.getAppName());
                            syncer.reset();
                            for (String city : cities) {
                                syncer.syncCity(city);
                                syncer.syncCityDetails(city);
                                syncer.syncCityMedia(city);
                            }
                        } catch (Exception ex) {
                            AppUtils.logError(ex, false);
                        }
                    }
                });
                runQueuedTasks();
            } else if (action == 455) {
                running = true;
                if (AppUtils.isOnline(getApplicationContext())) {
                    enqueueTask(new SyncTask("") {
                        @Override
                        public void run() {
                            try {
                                Context context = getApplicationContext();
                                // Only fetches the DAO and the current user; success is reported
                                // whether or not these calls throw.
                                MtripDao.getInstance(context);
                                AppSettings.getInstance(context).getUser(context);
                            } catch (Exception ex) {
                                AppUtils.logError(ex, false);
                            }
                            succeeded = true;
                        }
                    });
                    runQueuedTasks();
                    // The option broadcast is skipped if action 4 stopped the run while the task
                    // executed.
                    if (running) {
                        optionIntent.putExtra("fbMode", 455);
                        sendBroadcast(optionIntent);
                    }
                }
            } else if (action == 9) {
                if (AppSettings.hasUserCredentials(context)) {
                    running = true;
                    SyncStarter.startSync(this, action);
                }
            } else if (action == 12) {
                running = true;
                UserDataSync.syncWithMapFlag(this);
            } else if (action == 14) {
                running = true;
                UserDataSync.syncUserData(this);
            } else if (action == 15) {
                running = true;
                ExtraDownloadSync.syncExtraDownload(intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"), this);
            } else if (action == 16) {
                running = true;
                enqueueTask(new SyncTask("") {
                    @Override
                    public void run() {
                        // The service is passed both as the service and as the SyncCallback; the
                        // Intent extras are read when the task runs, during runQueuedTasks on this
                        // same thread.
                        VoyageSync.syncVoyage(AutoSyncManadgerIntentService.this, AutoSyncManadgerIntentService.this, getApplicationContext(),
                                intent.getIntExtra("voy_id", -1), intent.getBooleanExtra("voy_id1", false),
                                intent.getBooleanExtra("FORCE_DL", false), intent.getBooleanExtra("FORCE_DL_ALL_GUIDE", false));
                    }
                });
                runQueuedTasks();
            } else if (action == 3) {
                running = true;
                // Flags are fixed to -1 here and later passed on to GuideInstaller.
                final DownloadRequest request = new DownloadRequest(intent.getStringExtra("KITNEWSK2"), intent.getBooleanExtra("GINGERBREAD", false),
                        intent.getBooleanExtra("KITNEW", false), -1);
                final boolean importAction = intent.getBooleanExtra("action_import", false);
                enqueueTask(new SyncTask("") {
                    @Override
                    public void run() {
                        if (importAction) {
                            // For an import, the sku's index download row is deleted first; single
                            // quotes are doubled to keep the SQL literal intact, a null sku
                            // becomes the text "null", and a failed delete is ignored.
                            DataSession session = DataStore.getSession(context);
                            String sku = request.sku;
                            try {
                                session.execute(" delete from ZDATADOWNLOAD  where  zfile='index'  and zsku = '"
                                        + String.valueOf(sku).replace("'", "''") + "'");
                            } catch (Exception ignored) {
                            }
                            // An offline import counts as success with nothing synced, so
                            // drainQueue returns -1, but the online check below then falls through
                            // to 121.
                            if (!AppUtils.isOnline(context)) {
                                succeeded = true;
                                return;
                            }
                        }
                        succeeded = ContentSync.syncVoyageData(request, context, AutoSyncManadgerIntentService.this,
                                intent.getBooleanExtra("COUNTER", true), importAction);
                    }
                });
                // Outcomes: all tasks succeeded, still running and online imports itineraries,
                // installs the guide and sends 122; stopped sends 125; anything else, including
                // success while offline, sends 121.
                if (runQueuedTasks() == -1 && running) {
                    if (AppUtils.isOnline(context)) {
                        ItinerarySync.importSuggestedItineraries(request.sku, context, this);
                        GuideInstaller.install(context, request.sku, AppSession.isKitnews(context),
                                AppSession.getInstallId(context), importAction, request.flags);
                        sendStatus(122, action);
                        return;
                    }
                } else if (!running) {
                    sendStatus(125, action);
                    return;
                }
                sendStatus(121, action);
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
    }

    /**
     * Sends a Broadcast notification message to notify UI of a status change
     *
     * @param mode       A status mode; this value is sent to the main thread as
     *                   the 'fbMode' field of the Intent
     * @param rqRequestCode The request code to report.
     */
    public final void sendStatus(int mode, int rqRequestCode) {
        // Goes out on progressIntent with an empty info string, and only while running is true.
        sendStatusWithInfo(mode, rqRequestCode, "");
    }

    private void sendStatusWithInfo(int mode, int rqRequestCode, String intentInfo) {
        broadcastIntent(progressIntent, mode, rqRequestCode, intentInfo);
    }

    private void broadcastIntent(Intent intent, int mode, int rqRequestCode, String infoKey) {
        // Nothing is sent once running is false, so statuses issued after a stop are dropped.
        if (intent != null && running) {
            // Put the mode and message in the broadcast
            intent.putExtra("fbMode", mode);
            intent.putExtra("BRODCAST_INFO_INTENT", infoKey);
            intent.putExtra("rq_code", rqRequestCode);
            // Send the broadcast
            sendBroadcast(intent);
        }
    }

    /**
     * @return the running
     */
    @Override
    public final boolean isCancelled() {
        // Used by drainQueue as the keep-going check: true means work continues.
        return running;
    }


    @Override
    public final void onProgress(double[] progress, String ico, DownloadRequest request) {
        // resultIntent is final and never null, so only running gates this; the request argument
        // is not used.
        if (resultIntent != null && running) {
            // Put the mode and message in the broadcast
            resultIntent.putExtra("fbMode", 124);
            resultIntent.putExtra("BRODCAST_INFO_INTENT", progress);
            resultIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", ico);
            // Send the broadcast
            sendBroadcast(resultIntent);
        }
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // Every broadcast from this class goes through here, so it reaches only receivers
        // registered with LocalBroadcastManager in this process.
        LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(AutoSyncManadgerIntentService.this);
        bcm.sendBroadcast(intent);
    }

    /**
     * A unit of queued work: run() does the job and sets succeeded, and drainQueue runs any
     * subtasks right after their parent, stopping at the first failure. skipProgress keeps a task
     * out of the progress count.
     */
    public abstract static class SyncTask implements Runnable {
        public boolean skipProgress;
        /**
         * The success or failure state of the task
         */
        public boolean succeeded = true;
        private final LinkedList<SyncTask> subtasks = new LinkedList<>();
        private final String label;

        public SyncTask(String label) {
            super();
            this.label = label;
        }

        /**
         * Removes and returns the next sub-task from the queue.
         */
        public final SyncTask pollSubtask() {
            // Returns null when empty instead of letting removeFirst throw NoSuchElementException.
            return hasSubtasks() ? subtasks.removeFirst() : null;
        }

        /**
         * Whether the task has any subtasks.
         *
         * @return true if the task has at least one subtask, false if not.
         */
        public final boolean hasSubtasks() {
            return subtasks != null && !subtasks.isEmpty();
        }
    }

    public final Syncer getSyncer() {
        // Created on first use over the shared DAO; shut down and nulled in onDestroy.
        if (syncer == null) {
            syncer = new Syncer(getApplicationContext(), MtripDao.getInstance(getApplicationContext()));
        }
        return syncer;
    }

    public final void enqueueTask(SyncTask s) {
        // Tasks are dropped whenever isRunning() is true, that is while running is false.
        if (isRunning())
            return;
        if (taskQueue == null) {
            taskQueue = new LinkedList<>();
        }
        // Adding, counting and notifying happen under the queue lock, which drainQueue holds for
        // its whole run.
        synchronized (taskQueue) {
            taskQueue.addLast(s);
            totalCount++;
            taskQueue.notify();
        }
    }

    /**
     * Executes tasks on the queue
     *
     * @return the resulting success or failure of the tasks
     */
    public final int runQueuedTasks() {
        return drainQueue(progressIntent);
    }

    public final int drainQueue(Intent progressIntent) {
        // 0 means nothing was queued, a result callers treat apart from success (-1) and failure
        // (-9).
        if (taskQueue == null || taskQueue.isEmpty())
            return 0;
        // The overall success flag and the first-task flag
        boolean allSucceeded = true;
        boolean firstTask = true;
        // The current task
        SyncTask task;
        getClass().getName();
        new EmptyHolder();
        try {
            synchronized (taskQueue) {
                // Runs tasks in FIFO order on the calling thread while running stays true; the
                // lock is held throughout, so enqueueTask from another thread waits until the
                // drain ends.
                while (isCancelled() && taskQueue != null && !taskQueue.isEmpty()) {
                    // Get the next task from the queue
                    task = taskQueue.removeFirst();

                    // The first task announces {totalCount, 0} before it runs, so receivers get
                    // the total up front.
                    if (firstTask) {
                        onProgress(new double[]{totalCount, 0}, task.label, null);
                        firstTask = false;
                    }
                    // Execute the task
                    task.run();
                    String g = task.label;
                    String ll = ": " + task.hasSubtasks();
                    // Update the success/failure status
                    allSucceeded &= task.succeeded;
                    // Check subtasks
                    while (isCancelled() && task.hasSubtasks()) {
                        SyncTask subtask = task.pollSubtask();
                        String g2 = g + "." + subtask.label;
                        // Run the subtask
                        subtask.run();
                        // Update the success/failure status
                        allSucceeded &= subtask.succeeded;
                        // Check for failure
                        if (isCancelled() && !allSucceeded) {
                            // Report the failed subtask and skip the rest of the subtasks
                            broadcastDone(progressIntent, subtask.label);
                            break;
                        }
                        if (isCancelled() && !subtask.skipProgress) {
                            progressCount++;
                            double[] val = new double[]{totalCount, progressCount};
                            onProgress(val, subtask.label, null);
                        }
                    }
                    // A failure of the parent or any subtask reports the task's label and stops
                    // the whole queue; success adds one to progressCount. Example: on a fresh
                    // instance two queued tasks that both succeed produce {2,0}, {2,1} and {2,2}.
                    allSucceeded &= task.succeeded;
                    if (isCancelled() && !allSucceeded) {
                        broadcastDone(progressIntent, task.label);
                        // Stop processing the queue after a failed task
                        break;
                    } else {
                        if (isCancelled() && !task.skipProgress) {
                            progressCount++;
                            double[] val = new double[]{totalCount, progressCount};
                            onProgress(val, task.label, null);
                        }
                    }
                }
                Boolean.valueOf(running);
                // After a stop, leftover tasks are discarded so they don't run with the next
                // action.
                while (!isCancelled() && taskQueue != null && !taskQueue.isEmpty())
                    taskQueue.removeFirst();
                if (!isCancelled() && taskQueue != null)
                    taskQueue.clear();
            }
            // -1 only when every task succeeded and running is still true; a stop or any failure
            // gives -9, as does an exception.
            return allSucceeded ? (isCancelled() ? -1 : -9) : -9;// results
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return -9;
    }

    /**
     * Sends a Broadcast notification message to notify UI that a task
     * has been attempted and failed
     */
    private void broadcastDone(Intent intent, String label) {
        // Silent once running is false, like broadcastIntent; the info extra is cleared with a
        // null Bundle and the failed task's label goes out as the title.
        if (intent != null && running) {
            intent.putExtra("fbMode", 121);
            intent.putExtra("BRODCAST_INFO_INTENT", (Bundle) null);
            intent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", label);
            // Send the broadcast
            sendBroadcast(intent);
        }
    }

    /**
     * Lets helpers send a code on any Intent through the same running gate.
     */
    public final void broadcastIntentCodes(Intent intent, int code, int rqRequestCode) {
        broadcastIntent(intent, code, rqRequestCode, "");
    }

    public final void sendStatusCode(int statusCode) {
        // Sends the status on progressIntent with request code -1.
        sendStatus(statusCode, -1);
    }

    /**
     * True while the service's work is still active (not stopped), the same check ExtraDownloadSync
     * makes with isCancelled() before it reports the queue's result.
     */
    public final boolean hasPendingTasks() {
        return running;
    }

    /** Reports progress of work done outside the queue, as onProgress does. */
    public final void reportProgress(double[] progress, String title, DownloadRequest request) {
        onProgress(progress, title, request);
    }

    public final JournalPublisher getDownloader() {
        // Built on demand over the shared DAO and the data manager from getDataManager, and
        // released in onDestroy.
        if (downloader == null)
            downloader = new JournalPublisher(MtripDao.getInstance(getApplicationContext()), getDataManager());
        return downloader;
    }

    private JournalDao getDataManager() {
        // Closed and nulled in onDestroy; the next call after that creates a new one.
        if (dataManager == null)
            dataManager = new JournalDao(getApplicationContext(), MtripDao.getInstance(getApplicationContext()));
        return dataManager;
    }

    // Broadcasts status mode 8 on the status intent
    static void broadcastTransferCompleted(AutoSyncManadgerIntentService service) {
        // Unlike sendStatus, these two helpers broadcast even when running is false.
        service.statusIntent.putExtra("fbMode", 8);
        service.sendBroadcast(service.statusIntent);
    }

    // Broadcasts status mode 88 on the status intent
    static void broadcastTransferFailed(AutoSyncManadgerIntentService service) {
        service.statusIntent.putExtra("fbMode", 88);
        service.sendBroadcast(service.statusIntent);
    }
}
