/*
 * Wraps the Facebook SDK for the app's screens. startBackgroundServices starts the SDK inside a
 * catch-all and then runs the screen set-up hooks. Every later share goes through shareWithLogin
 * and finally share, which picks either the share dialog or a direct ShareApi call. One callback
 * manager receives login and dialog results from onActivityResult, and pendingRequestCode carries
 * a request across the login round trip. Many public methods are aliases that forward to
 * BaseMtripActivity under the names the subclasses call, and dialog and import results pass
 * through overridable hooks that by default call the superclass.
 */
package com.velbevik.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.compass.NetworkChecks.FacebookCallback2;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;

import java.util.Arrays;

/**
 * Base of the screens that share on Facebook (saved posts, albums, journal, POI pager).
 * A share request (requestShare, startFacebookShare, requestFacebookShare, startPost,
 * shareWithFacebook) logs in to Facebook when needed and then calls handlePublish; offline it
 * calls handleShare, which queues the post (MtripDao.savePost) for later. Subclasses build their
 * content in handlePublish / onShareReady / submitPost and handleShare / onShareDeferred.
 * The screen's content is set up in onCreateActivity / onCreateContent, once the settings and
 * Facebook are ready. Dialog results come in as onItemAction (first button) and
 * onDialogConfirmed (second button).
 */
public abstract class BaseFacebookActivity extends BaseMtripActivity {

    /** The screen's settings; the same object under the three names the screens use. */
    protected AppSettings settings;
    protected AppSettings preferences;
    protected AppSettings preferenceStore;

    /** True when the Facebook SDK could be started. */
    protected boolean facebookEnabled;
    /** True when a photo can be shared through the Facebook dialogs. */
    protected boolean facebookAvailable;

    /**
     * Set once at start. When it is true, share always uses the dialog, whatever type of content
     * it is given.
     */
    private boolean canShareLink;
    /**
     * Receives the results the SDK starts as activities; onActivityResult forwards to it, and
     * onDestroy drops it.
     */
    private CallbackManager callbackManager;
    /**
     * Null until the SDK starts and again after onDestroy; share refuses to run without it.
     */
    private ShareDialog shareDialog;
    // the share to run once the login has finished
    private int pendingRequestCode = -1;

    /**
     * Used by every share except shareLink. Success and cancel pass silently, and only errors
     * reach the user.
     */
    private final FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            showShareError(error);
        }
    };

    /**
     * Completes the share that started a login. A cancel still publishes when a current token
     * exists anyway.
     */
    private final FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            onSessionStateChanged();
            // pendingRequestCode is not cleared here, so it keeps the last code until another
            // login stores a new one.
            handlePublish(pendingRequestCode);
        }

        @Override
        public void onCancel() {
            onSessionStateChanged();
            if (isLoggedIn()) {
                handlePublish(pendingRequestCode);
            }
        }

        @Override
        public void onError(FacebookException error) {
            onSessionStateChanged();
            showShareError(error);
        }
    };

    // ==========
    // LIFE CYCLE
    // ==========

    @Override
    protected void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        settings = getPrefs();
        preferences = settings;
        preferenceStore = settings;
        // All SDK set-up sits in one try, so a failure at any step leaves facebookEnabled false,
        // and shareWithLogin and share then only show the publishing error.
        try {
            callbackManager = CallbackManager.Factory.create();
            canShareLink = ShareDialog.canShow(ShareLinkContent.class);
            facebookAvailable = MessageDialog.canShow(SharePhotoContent.class);
            shareDialog = new ShareDialog(this);
            // Registering on the same manager lets onActivityResult deliver login results to
            // loginCallback as well as dialog results.
            LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
            // Set last, so it becomes true only when every step above has succeeded.
            facebookEnabled = true;
        } catch (Throwable t) {
            // the SDK could not start (not set up on this device): sharing stays off
            AppUtils.logError(t, false);
            facebookEnabled = false;
            facebookAvailable = false;
        }
        // The three hooks run in this order on every start, after the SDK attempt, so subclasses
        // can already read facebookEnabled and facebookAvailable inside them.
        onCreateActivity(savedInstanceState);
        onCreateContent(savedInstanceState);
        onFacebookReady();
    }

    /** Builds the screen; settings are loaded and Facebook is started. */
    protected void onCreateActivity(Bundle savedInstanceState) {
    }

    /** Builds the screen content, after onCreateActivity. */
    protected void onCreateContent(Bundle savedInstanceState) {
    }

    /** Called once Facebook has been started (or could not be). */
    public void onFacebookReady() {
    }

    /** Called when a Facebook login ends. */
    protected void onSessionStateChanged() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the SDK first, whatever its request code, and then to the
        // superclass.
        if (facebookEnabled && callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only when the SDK started. A failure here is logged and does not stop the
        // destroy.
        if (facebookEnabled && callbackManager != null) {
            try {
                LoginManager.getInstance().unregisterCallback(callbackManager);
            } catch (Throwable t) {
                AppUtils.logError(t, false);
            }
        }
        // Cleared so that a share call after destruction finds no dialog and shows the error
        // message instead of using a dead dialog.
        callbackManager = null;
        shareDialog = null;
    }

    @Override
    public void handleBackButton() {
        // Back goes through onExit, so a subclass changes what leaving does in one place.
        onExit();
    }

    /** Leaves the screen. */
    public void onExit() {
        finish();
    }

    /** Whether the screen shows its own tool bar. */
    public boolean showsToolbar() {
        return false;
    }

    // ==============
    // DIALOG RESULTS
    // ==============

    @Override
    public void onAccepted(int requestCode, String data, Object object) {
        // Both dialog buttons go through overridable hooks whose defaults call the superclass
        // versions, so a subclass that overrides neither keeps the base behaviour.
        onItemAction(requestCode, data, object);
    }

    @Override
    public void onResult2(int requestCode, String data, Object object) {
        onDialogConfirmed(requestCode, data, object);
    }

    /** First button of a dialog. */
    public void onItemAction(int requestCode, String data, Object object) {
        super.onAccepted(requestCode, data, object);
    }

    /** Second button of a dialog. */
    public void onDialogConfirmed(int requestCode, String data, Object object) {
        super.onResult2(requestCode, data, object);
    }

    @Override
    public void onImportResult(Integer mode, Integer result, String idPrefix) {
        // Routed through onPictureResult for the same reason as the dialog results: the default
        // keeps the superclass handling.
        onPictureResult(mode, result, idPrefix);
    }

    /** A picture import has ended (result -110: nothing imported). */
    public void onPictureResult(Integer mode, Integer result, String idPrefix) {
        super.onImportResult(mode, result, idPrefix);
    }

    // =====================================================
    // POI SCREEN HOOKS (overridden by BaseBrowsePoiActivity)
    // =====================================================

    /** A POI was added to a trip day (dayId, poiId, site code). */
    public void onPoiResult(Integer dayId, Integer poiId, String siteCode) {
    }

    /** A toolbar action meant for the POI shown. */
    public void forwardPoiAction(int actionId) {
    }

    /** An item of the screen's list was selected. */
    protected void onItemSelected(int position) {
    }

    /** Whether the screen shows the banner row. */
    public boolean isBannerEnabled() {
        return false;
    }

    /** Called once the screen's data is loaded. */
    public void onPostLoad() {
    }

    public void onPostLoadNoop() {
    }

    // =======
    // HELPERS
    // =======

    public final JournalDao getJournalManager() {
        // Another name for getDataManager.
        return getDataManager();
    }

    public final void showProgress(int messageId) {
        // showProgress and hideProgress map onto sendEmptyMessage and postMessage, passing the
        // message id unchanged.
        sendEmptyMessage(messageId);
    }

    public final void hideProgress(int messageId) {
        postMessage(messageId);
    }

    /** Returns true when online, otherwise offers the network settings with the given message. */
    public final boolean checkConnection(int warnMessageId) {
        // checkConnection and checkConnectivity are the same call under two names.
        return ensureNetwork(warnMessageId);
    }

    public final boolean checkConnectivity(int warnMessageId) {
        return ensureNetwork(warnMessageId);
    }

    /** Sends an analytics event (see isValid). */
    public final boolean trackEvent(String category, String action, String label) {
        return isValid(category, action, label);
    }

    /** The content is shown: a location fix is asked with the given request code. */
    public final void onContentLoaded(int requestCode, boolean force) {
        startLocationService(requestCode, force);
    }

    /**
     * Arguments pass through unchanged, with the negative button text first.
     */
    public final void showAlertDialog(String btnNegativeTxt, String btnPositiveTxt, String msg, int requestCode) {
        showDialog(btnNegativeTxt, btnPositiveTxt, msg, requestCode);
    }

    /** Storage permission: 1140 asked, 1147 granted, 1148 missing (see requestStoragePermission). */
    public final int checkRuntimePermission(int requestCode, Activity activity) {
        return requestStoragePermission(requestCode, activity);
    }

    // ==============
    // SHARE REQUESTS
    // ==============

    public final void requestShare(int requestCode) {
        // All five share entry points behave the same; each one goes straight to shareWithLogin.
        shareWithLogin(requestCode);
    }

    public final void startFacebookShare(int requestCode) {
        shareWithLogin(requestCode);
    }

    public final void requestFacebookShare(int requestCode) {
        shareWithLogin(requestCode);
    }

    public final void startPost(int requestCode) {
        shareWithLogin(requestCode);
    }

    public final void shareWithFacebook(int requestCode) {
        shareWithLogin(requestCode);
    }

    /**
     * Offline the post is queued (handleShare). Online without a Facebook token the request is
     * kept and the login starts; with a token it is published at once (handlePublish).
     */
    private void shareWithLogin(int requestCode) {
        // Checked before connectivity, so with the SDK off even an offline request is refused
        // rather than queued.
        if (!facebookEnabled) {
            showErrorMessage(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later);
            return;
        }
        // Offline requests never reach the SDK; they are queued by handleShare or handed to
        // onShareDeferred.
        if (!AppUtils.isOnline(getApplicationContext())) {
            handleShare(requestCode);
            return;
        }
        if (isLoggedIn()) {
            handlePublish(requestCode);
        } else {
            // The code is kept because the login finishes later, in loginCallback, which then
            // publishes it.
            pendingRequestCode = requestCode;
            // Forces the web login flow; its result returns through onActivityResult to the
            // callback manager.
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        }
    }

    /**
     * Any current token counts; its expiry is not checked here.
     */
    private static boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Publishes the request: 303 (dashboard), 311 (journal) and 315 (itinerary) links are built
     * here; any other request goes to onShareReady.
     */
    protected void handlePublish(int requestCode) {
        // buildLinkParams gives null both for unknown codes and when building a known link throws,
        // so a failed 303, 311 or 315 link also ends in onShareReady.
        Bundle params = buildLinkParams(requestCode);
        if (params != null) {
            publishFeed(params, requestCode);
        } else {
            onShareReady(requestCode);
        }
    }

    /** Publishes a request the base does not know; by default handed to submitPost. */
    protected void onShareReady(int requestCode) {
        submitPost(requestCode);
    }

    /** Publishes a saved post. */
    protected void submitPost(int requestCode) {
    }

    /**
     * Offline: 303, 311 and 315 links are queued here; any other request goes to onShareDeferred.
     */
    protected void handleShare(int requestCode) {
        Bundle params = buildLinkParams(requestCode);
        if (params == null) {
            onShareDeferred(requestCode);
            return;
        }
        // Only 303, 311 and 315 get here with params, so the last branch always means 315.
        String key = requestCode == 303 ? "link_dashboard" : requestCode == 311 ? "link_journal" : "link_itinerary";
        // The same Bundle that publishFeed would have used is queued under the key.
        MtripDao.getInstance(getApplicationContext()).savePost(key, params);
        GuideUtils.showShortToastById(this, R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
    }

    /** Offline request the base does not know. */
    protected void onShareDeferred(int requestCode) {
        GuideUtils.showShortToastById(this, R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
    }

    private Bundle buildLinkParams(int requestCode) {
        try {
            Bundle params = new Bundle();
            switch (requestCode) {
                case 303:
                    params.putString("link", "https://" + GuideUtils.getUserUrl(getApplicationContext()));
                    params.putString("message", getString(R.string.Check_out_my_trip_dashboard__));
                    return params;
                case 311:
                    params.putString("link", "https://" + GuideUtils.getJournalUrl(getDataManager(), getApplicationContext()));
                    // The journal link also carries an empty description; publishFeed reads only
                    // link and message.
                    params.putString("description", "");
                    params.putString("message", getString(R.string.I_just_published_my_trip_journal_with_pictures__notes_and_visits__));
                    return params;
                case 315:
                    params.putString("link", "https://" + GuideUtils.getItineraryUrl(MtripDao.getInstance(getApplicationContext())));
                    params.putString("message", getString(R.string.Check_out_my_itinerary__));
                    return params;
                default:
                    return null;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    // =======
    // SHARING
    // =======

    /** Shares a feed post; its "link" is the shared address, "message" the quote. */
    public final void publishFeed(Bundle params, int requestCode) {
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        String link = params.getString("link");
        // Blank values are left out of the content rather than set as empty strings.
        if (!CommonUtils.isBlank(link)) {
            builder.setContentUrl(Uri.parse(link));
        }
        String message = params.getString("message");
        if (!CommonUtils.isBlank(message)) {
            builder.setQuote(message);
        }
        // Shared with the common callback, so only errors are reported to the user.
        share(builder.build(), shareCallback, requestCode);
    }

    /**
     * Builds link content from link and description, the description becoming the quote, and
     * relays each outcome to the given callback, which may be null.
     */
    public final void shareLink(int requestCode, String title, String link, String picture, String description, final FacebookCallback2 callback) {
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        if (!CommonUtils.isBlank(link)) {
            builder.setContentUrl(Uri.parse(link));
        }
        if (!CommonUtils.isBlank(description)) {
            builder.setQuote(description);
        }
        share(builder.build(), new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        }, requestCode);
    }

    /** Shares a picture given by its address or local path. */
    public final void sharePicture(String pictureLink, int requestCode) {
        if (CommonUtils.isBlank(pictureLink)) {
            return;
        }
        SharePhoto.Builder photo = new SharePhoto.Builder();
        // Text starting with http is shared by address; any other text is read as a file path and
        // decoded into a bitmap.
        if (pictureLink.startsWith("http")) {
            photo.setImageUrl(Uri.parse(pictureLink));
        } else {
            photo.setBitmap(BitmapFactory.decodeFile(pictureLink));
        }
        share(new SharePhotoContent.Builder().addPhoto(photo.build()).build(), shareCallback, requestCode);
    }

    public final void publishPhoto(Bitmap image, int requestCode) {
        // A null bitmap is ignored without any message.
        if (image == null) {
            return;
        }
        SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
        share(new SharePhotoContent.Builder().addPhoto(photo).build(), shareCallback, requestCode);
    }

    public final void sharePostcard(Bitmap postcard, int requestCode) {
        publishPhoto(postcard, requestCode);
    }

    /** Posts a saved item: 304/305 a local picture, anything else a link. */
    public final void postItem(String path, int requestCode) {
        // For example, postItem(path, 304) shares the file at path as a photo, while postItem(url,
        // 303) posts url as a link with no message.
        if (requestCode == 304 || requestCode == 305) {
            sharePicture(path, requestCode);
        } else {
            Bundle params = new Bundle();
            params.putString("link", path);
            publishFeed(params, requestCode);
        }
    }

    /** Shares a review of a place as an Open Graph action. */
    public final void shareReview(String name, String contentUrl, String contentImageUrl) {
        // Any exception while building the Open Graph content is logged; nothing is shared and
        // nothing is shown.
        try {
            ShareOpenGraphObject.Builder object = new ShareOpenGraphObject.Builder()
                    .putString("og:type", ":point_of_interest").putString("og:title", name);
            if (!CommonUtils.isBlank(contentUrl)) {
                object.putString("og:url", contentUrl);
            }
            if (!CommonUtils.isBlank(contentImageUrl)) {
                object.putString("og:image", contentImageUrl);
            }
            ShareOpenGraphAction action = new ShareOpenGraphAction.Builder().setActionType(":review")
                    .putObject("point_of_interest", object.build()).build();
            share(new ShareOpenGraphContent.Builder().setPreviewPropertyName("point_of_interest").setAction(action).build(),
                    shareCallback, -1);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Uses the dialog when it can show link content at all or this content in particular;
     * otherwise it publishes directly through ShareApi with the same callback.
     */
    private void share(ShareContent content, FacebookCallback<Sharer.Result> callback, int requestCode) {
        if (!facebookEnabled || shareDialog == null) {
            showErrorMessage(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later);
            return;
        }
        try {
            if (canShareLink || shareDialog.canShow(content)) {
                // The callback is registered again on every share, so the dialog result goes to
                // the callback of the latest call.
                shareDialog.registerCallback(callbackManager, callback);
                shareDialog.show(content);
            } else {
                ShareApi.share(content, callback);
            }
        } catch (Exception e) {
            // Exceptions here carry no SDK error, so the user sees only the generic message.
            AppUtils.logError(e, false);
            showShareError(null);
        }
    }

    private void showShareError(FacebookException error) {
        // Skipped once the activity is finishing, since a dialog could no longer be shown on it.
        if (isFinishing()) {
            return;
        }
        String message = getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later);
        // For example, an error with the message "X" shows the generic text, a blank line and then
        // "X"; a null or blank message shows the generic text alone.
        if (error != null && !CommonUtils.isBlank(error.getMessage())) {
            message = message + "\n\n" + error.getMessage();
        }
        AppNavigator.showErrorDialogOnly(this, message);
    }
}
