package com.velbevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.JobIntentService;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.lybianspider.guide.libya.R;
import com.sun.net.httpserver.HttpExchange;
import com.velbevik.gps.LocationCache;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part of a start: resolves the MAIN/LAUNCHER intent, creates the activity, drives
 * the main looper (the app's AsyncTasks run on real background threads) and opens each activity the
 * app starts, as Android would.
 */
public final class StartDriver {

    private StartDriver() {
    }

    /**
     * Starts the replacement server, given the account and voyage keys the app assembles from its
     * resource triples, and points the app at it.
     */
    public static ReplacementServer startAccountServer() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ReplacementServer server = new ReplacementServer(0, new File("stubs/server-data"),
                key(c, R.string.GNVBOAKREWQGTEQO_sk, R.string.GNVBOAKREWQGTEQO_em, R.string.GNVBOAKREWQGTEQO_ss),
                key(c, R.string.PLGRGNNDDAR_sk, R.string.PLGRGNNDDAR_em, R.string.PLGRGNNDDAR_ss)).start();
        System.setProperty("guide.server", server.getAddress());
        return server;
    }

    private static String key(Context c, int sk, int em, int ss) {
        return CommonUtils.buildSecretKey(c.getString(sk), c.getString(em), c.getString(ss));
    }

    /** Relays a request that a test's network in front of the server let through, and its answer. */
    public static void relay(HttpExchange exchange, ReplacementServer server) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getAddress() + exchange.getRequestURI()).openConnection();
        c.setRequestMethod(exchange.getRequestMethod());
        exchange.getRequestHeaders().forEach((name, values) -> c.setRequestProperty(name, values.get(0)));
        byte[] sent = exchange.getRequestBody().readAllBytes();
        if (sent.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(sent);
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        byte[] reply = in == null ? new byte[0] : in.readAllBytes();
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /** The texts of the shown TextViews under a view, each followed by '|'. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            sb.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The shown texts of the activity's window and of its showing dialogs (latest first), each followed by '|'. */
    public static String shownTexts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        for (View root : windows(activity)) {
            sb.append(texts(root));
        }
        return sb.toString();
    }

    /** The root views a user sees on the activity: its showing dialogs, latest first, then its own window. */
    public static List<View> windows(Activity activity) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && c == activity && d.getWindow() != null) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /**
     * The shown view under root whose text is the given one (or the shown view with the id, for an int), depth first;
     * one a user can see (laid out with a size) before one that is 0 px wide or high.
     */
    public static View find(View root, Object textOrId) {
        View found = find(root, textOrId, true);
        return found != null ? found : find(root, textOrId, false);
    }

    private static View find(View root, Object textOrId, boolean sized) {
        if (root.isShown() && (textOrId instanceof Integer ? root.getId() == (Integer) textOrId
                : root instanceof TextView && textOrId.toString().contentEquals(((TextView) root).getText()))
                && (!sized || unseen(root) == null)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), textOrId, sized);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view itself or the ancestor that is laid out 0 px wide or high (so the view can't be seen), or null. */
    private static View unseen(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                return v;
            }
        }
        return null;
    }

    /** The view's class, id name and text, for a failure's message. */
    private static String describe(View view) {
        String id = "";
        try {
            id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            id = " #" + view.getId(); // an id made in code has no name
        }
        return view.getClass().getSimpleName() + id + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "");
    }

    /**
     * The shown view with the text (a String) or id (an int) in the activity's dialogs or window,
     * waiting up to five simulated seconds for it to show and, as a user does, scrolling the shown
     * lists and scroll views down to it; null if it doesn't show.
     */
    public static View find(Activity activity, Object textOrId) throws Exception {
        for (int i = 0; i < 50; i++) {
            for (View root : windows(activity)) {
                View found = find(root, textOrId);
                if (found != null) {
                    return found;
                }
            }
            if (i >= 10) {
                for (View root : windows(activity)) {
                    scrollDown(root);
                }
            }
            step();
        }
        return null;
    }

    private static void scrollDown(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof android.support.v7.widget.RecyclerView || view instanceof android.widget.ScrollView
                || view instanceof android.support.v4.widget.NestedScrollView) {
            view.scrollBy(0, Math.max(view.getHeight() / 2, 200));
        } else if (view instanceof android.widget.AbsListView) {
            ((android.widget.AbsListView) view).scrollListBy(Math.max(view.getHeight() / 2, 200));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scrollDown(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * A user's tap on the shown view with the text (a String) or id (an int): the view, or its
     * nearest clickable ancestor, is clicked; in a ListView/GridView the row is item-clicked.
     * Fails if no such view shows, or if it shows laid out 0 px wide or high (a user can't see it,
     * nor tap it). The looper then runs for 100 ms.
     */
    public static void tap(Activity activity, Object textOrId) throws Exception {
        View view = find(activity, textOrId);
        for (int i = 0; i < 10 && view != null && unseen(view) != null; i++) { // a view just added is laid out on the next frames
            step();
            view = find(activity, textOrId);
        }
        if (view == null) {
            throw new AssertionError("not shown: " + textOrId + " in " + activity.getClass().getSimpleName() + ": " + shownTexts(activity));
        }
        View unseen = unseen(view);
        if (unseen != null) {
            throw new AssertionError("shown but " + unseen.getWidth() + "x" + unseen.getHeight() + " px, so not seen: " + describe(view)
                    + (unseen == view ? "" : " (inside " + describe(unseen) + ")") + " in " + activity.getClass().getSimpleName());
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                step();
                return;
            }
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                step();
                return;
            }
        }
        throw new AssertionError("nothing clickable holds " + textOrId);
    }

    /** Launches the app and follows it to the guide home (past the house ad), its items loaded. */
    public static Activity home() throws Exception {
        Activity home = until(launch(), com.velbevik.view.guide.GuideActivity.class);
        if (!(home instanceof com.velbevik.view.guide.GuideActivity)) {
            throw new AssertionError("no guide home: " + home.getClass().getName());
        }
        idle(2000);
        return home;
    }

    /** Taps the guide home's "More" and returns the More panel, its rows loaded. */
    public static Activity openMorePanel(Activity home) throws Exception {
        tap(home, "More");
        Activity more = until(home, com.velbevik.view.more.MorePanelListActivity.class);
        idle(1000);
        return more;
    }

    /** Taps a row of the More panel (opened from the home) and returns the activity it starts. */
    public static Activity fromMorePanel(Activity home, String row) throws Exception {
        Activity more = openMorePanel(home);
        tap(more, row);
        return next(more);
    }

    /** The user's press on the system Back button; returns the activity it starts (or the same one after a simulated minute). */
    public static Activity back(Activity shown) throws Exception {
        shown.onBackPressed();
        return next(shown);
    }

    /**
     * Signs in from the home as a user does: More, "Access your trips", the landing's login button,
     * the e-mail and password typed, then the sign-in button; returns the screen the login opens
     * (the trip planner's load-itinerary screen, or the trip when the user has one).
     */
    public static Activity signIn(Activity home, String email, String password) throws Exception {
        Activity login = fromMorePanel(home, "Access your trips");
        idle(1000);
        tap(login, R.id.goLoginBtn);
        ((com.velbevik.view.component.EditTextMtrip) find(login, R.id.nameET)).setText(email);
        ((com.velbevik.view.component.EditTextMtrip) find(login, R.id.couponET)).setText(password);
        tap(login, R.id.validateBtn);
        return next(login);
    }

    /**
     * Signing in through the trips' login screen (More, Access your trips): its Sign up opens the
     * e-mail sign-in dialog, which is filled in and its sign-in tapped. Returns the login screen.
     */
    public static Activity signInInTheDialog(Activity home, String email, String password) throws Exception {
        Activity login = fromMorePanel(home, "Access your trips");
        idle(1000);
        tap(login, R.id.goLoginBtn);
        tap(login, "Sign up");
        idle(1000);
        ((com.velbevik.view.component.EditTextMtrip) find(login, R.id.emailET)).setText(email);
        ((com.velbevik.view.component.EditTextMtrip) find(login, R.id.passwordET)).setText(password);
        tap(login, R.id.signInBtn);
        return login;
    }

    /**
     * The demo traveller's voyage screen as a user reaches it from the home: signed in (More,
     * Access your trips); More, My Trips shows no voyage yet, and Back the trip list, which fetches
     * the user's voyages; a tap on voyage 501 makes it the main one and opens its screen, whose
     * queued voyage sync imports it. The tracking prompt that follows is left showing.
     * Needs the {@link Jobs} shadow and a server with the account keys ({@link #startAccountServer}).
     */
    public static FragmentActivity openVoyage(Activity home) throws Exception {
        signIn(home, "demo@libya-guide.example", "demo-traveller");
        Activity list = back(fromMorePanel(home, "My Trips"));
        if (!(list instanceof com.velbevik.view.travel.GuideLoadVoyageActivity)) {
            throw new AssertionError("no trip list: " + list.getClass().getName());
        }
        // A row ignores taps while its list refreshes (the voyages' fetch): the user waits for the end.
        for (int i = 0; i < 300 && refreshing(find(list, "Tripoli and the coast")); i++) {
            idle(100);
        }
        tap(list, "Tripoli and the coast");
        FragmentActivity voyage = (FragmentActivity) next(list);
        Jobs.runAll();
        if (find(voyage, "Leptis Magna") == null) {
            throw new AssertionError("voyage 501 not imported: " + voyage.getClass().getSimpleName() + ": " + shownTexts(voyage));
        }
        return voyage;
    }

    private static boolean refreshing(View row) {
        for (View view = row; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) view).isRefreshing()) {
                return true;
            }
        }
        return false;
    }

    public static Activity launch() throws Exception {
        newProcess();
        stopProviders(); // as a new process: the SDK starts again in this run's application
        startProviders();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, info.activityInfo.name);
        return open(launcher);
    }

    /**
     * As a process start does, the manifest's content providers are created (the Facebook SDK starts
     * in its own); its Graph calls go to a placeholder host, as every backend does.
     */
    public static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FacebookSdk.setFacebookDomain("facebook.example");
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    public static void stopProviders() throws Exception {
        Field initialized = FacebookSdk.class.getDeclaredField("sdkInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
    }

    /**
     * Robolectric keeps the app's classes loaded from one test to the next: each launch starts
     * with the app's singletons and static caches unset (the database handle, the main trip read
     * from the previous test's database, the S3 client bound to its server), a location cache
     * holding no fix, and no queued work or work enqueuer ({@link Jobs#reset}), as a new process would.
     */
    private static void newProcess() throws Exception {
        ReflectionHelpers.setStaticField(LocationCache.class, "instance", ReflectionHelpers.callConstructor(LocationCache.class));
        Jobs.reset();
        for (String name : new String[] {"dao.MtripDao", "dao.DataStore", "cursors.StoragePaths",
                "settings.SelectionHolder", "settings.AppState", "settings.GuideSettings",
                "settings.LocationHolder", "tools.AppSession", "tools.AppSettings", "model.Trip.mainTrip",
                "model.Trip.templateTrip", "tools.S3Uploader.s3Client", "tools.S3Uploader.transferUtility"}) {
            boolean named = Character.isLowerCase(name.charAt(name.lastIndexOf('.') + 1));
            String type = named ? name.substring(0, name.lastIndexOf('.')) : name;
            Field instance = Class.forName("com.velbevik." + type).getDeclaredField(named ? name.substring(type.length() + 1) : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * The host's part for JobIntentService work: Robolectric's JobScheduler keeps no work items, so
     * they are kept here and run in a created service, as the system would. A test class whose jobs
     * need queued work run names it in its shadows.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        public static final List<Object[]> QUEUED = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            QUEUED.add(new Object[] {job, work});
            return JobScheduler.RESULT_SUCCESS;
        }

        /**
         * As in a new process: no work is kept, and JobIntentService keeps no enqueuer from an
         * earlier test (one holds that test's JobScheduler, so work enqueued later went there and
         * never ran).
         */
        public static void reset() throws Exception {
            QUEUED.clear();
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        }

        /** Runs the queued work, and the work it queues, each item in a created service. */
        public static void runAll() throws Exception {
            while (!QUEUED.isEmpty()) {
                Object[] next = QUEUED.remove(0);
                Class<? extends Service> type = Class.forName(((JobInfo) next[0]).getService().getClassName())
                        .asSubclass(Service.class);
                ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
                Method work = type.getDeclaredMethod("onHandleWork", Intent.class);
                work.setAccessible(true);
                work.invoke(controller.get(), ((JobWorkItem) next[1]).getIntent());
                controller.destroy();
                idle(200);
            }
        }
    }

    /** Drives the looper until the app starts another activity (then opened), or gives up after a simulated minute. */
    public static Activity next(Activity shown) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 600; i++) {
            step();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return open(next);
            }
            answerDialog(shown);
        }
        return shown;
    }

    /** Follows the started activities until one of the given class shows. */
    public static Activity until(Activity shown, Class<? extends Activity> wanted) throws Exception {
        for (int i = 0; i < 5 && !wanted.isInstance(shown); i++) {
            shown = next(shown);
        }
        return shown;
    }

    public static void idle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            step();
        }
    }

    /**
     * Lets 100 ms pass on the main looper, then gives the app's AsyncTasks on their real threads up
     * to that much real time to finish what they are doing.
     */
    private static void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 10 && (i == 0 || tasks.getActiveCount() > 0); i++) {
            Thread.sleep(10);
        }
    }

    private static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /**
     * This host has no Google Play services: the security provider can't be installed and the
     * Play services error dialog shows. Its resolution (request 9000) comes back cancelled, as it
     * does where nothing can resolve it; the app's own dialog that follows is answered Continue.
     */
    private static void answerDialog(Activity activity) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
            dialog.dismiss();
            Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            result.setAccessible(true);
            result.invoke(activity, 9000, Activity.RESULT_CANCELED, null);
            System.out.println("Play services: not on this host, resolution cancelled");
            return;
        }
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return;
        }
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null && "Continue".contentEquals(button.getText())) {
                TextView message = dialog.findViewById(android.R.id.message);
                System.out.println("Dialog: " + (message == null ? "" : message.getText()) + " -> Continue");
                button.performClick();
                return;
            }
        }
    }
}
