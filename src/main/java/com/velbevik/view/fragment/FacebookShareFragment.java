/*
 * Publishes dashboard, journal and itinerary links, photos, and Open Graph review and visit
 * stories through the Facebook SDK. onActivityCreated creates the CallbackManager and ShareDialog,
 * works out the capability flags and registers loginCallback. If that setup throws, Facebook is
 * marked unavailable. shareWithLogin is the main entry. Offline, it saves the post through
 * MtripDao. Logged out, it stores the post mode and starts web login, and loginCallback then
 * resumes shareContent with that mode. Logged in, it shares at once. Each share uses ShareDialog
 * when the matching flag is set, else ShareApi. onActivityResult must be reached for login and
 * dialog results.
 */
package com.velbevik.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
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
import com.velbevik.dao.MtripDao;
import com.velbevik.share.callback.VisitShareCallback;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class FacebookShareFragment extends BaseMtripFragment {
    /**
     * Holds the post mode (303, 311 or 315 for links) of the latest share or pending login. It
     * stays -1 until set, and loginCallback reads it to pick what to share after login.
     */
    public int requestCode = -1;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Both flags are set in onActivityCreated and stay false before then or if setup failed, so
     * shares fall back to ShareApi.
     */
    protected boolean canSharePhoto;
    protected boolean canShareLink;
    /**
     * Success and cancel are ignored. An error shows the generic failure text, followed by the SDK
     * message after a blank line when an exception object is present.
     */
    FacebookCallback<Sharer.Result> shareCallback  =  new FacebookCallback<Sharer.Result>() {

        @Override
        public void onSuccess(Sharer.Result result) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            if (error!=null) {
                AppNavigator.showErrorDialogOnly(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later)+"\n\n"+error.getMessage());
            } else {
                AppNavigator.showErrorDialogOnly(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
            }

        }

    };
    /**
     * Set only when setup in onActivityCreated throws. shareWithLogin then returns at once, and
     * onActivityResult stops forwarding to the null callbackManager.
     */
    private boolean facebookUnavailable = false;
    FacebookCallback<LoginResult> loginCallback  =  new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // Resumes the share that triggered login, using the mode saved in requestCode by
            // shareWithLogin.
            shareContent(requestCode);

        }

        @Override
        public void onCancel() {
            // A cancelled login still shares when an access token already exists.
            if (isLoggedIn()) {
                shareContent(requestCode);
            }
        }

        @Override
        public void onError(FacebookException error) {

            if (error!=null) {
                AppNavigator.showErrorDialogOnly(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later)+"\n\n"+error.getMessage());
            } else {
                AppNavigator.showErrorDialogOnly(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
            }
        }

    };

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The guard keeps results away from a callbackManager that was never created. Forwarding
        // happens before super, which handles the settings request 116.
        if (isFacebookEnabled()) callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isFacebookEnabled() {
        return  !facebookUnavailable;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        callbackManager = null;
        shareDialog = null;
        // Nulling the callbacks means shares started after destroy pass null callbacks, which is
        // why sharePhoto checks for null before registering.
        loginCallback=null;
        shareCallback=null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isFacebookEnabled()) {
            try {
                // The callbackManager must exist before the login and share callbacks are
                // registered against it. Both shareLink and shareReview use it later.
                callbackManager = CallbackManager.Factory.create();

                canSharePhoto = MessageDialog.canShow(SharePhotoContent.class);
                canShareLink = ShareDialog.canShow(ShareLinkContent.class);

                shareDialog = new ShareDialog(this);
                LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
            } catch (Throwable t) {
                facebookUnavailable = true;
            AppNavigator.showInfoDialogOnly((BaseMtripActivity) getActivity(), t.getMessage());
            }
        }

    }

    /**
     * Subclasses may override this. The default posts error 93 through the host and reports false.
     */
    protected boolean handleUnavailable(int post_mode) {
        showError(93);
        return false;
    }

    public final void shareWithLogin(int post_mode) {

        // Does nothing when setup failed. No dialog or queueing happens.
        if (!isFacebookEnabled()) return;

        // Connectivity is checked before login state, so an offline user's post is queued even if
        // they are logged out.
        if (AppUtils.isOnline(getActivity().getApplicationContext())) {
            if (!isLoggedIn()) {
                this.requestCode = post_mode;
                // Login runs in web-only mode with the public_profile, email and user_friends read
                // permissions. The result comes back through onActivityResult to loginCallback.
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));
            } else {
                shareContent(post_mode);
            }
        } else {
            // offline: keep the post to publish later
            queueShare(post_mode);

        }

    }

    /**
     * True exactly when the SDK holds a current access token; see getAccessToken.
     */
    public static boolean isLoggedIn() {
        String access = getAccessToken();
        return access != null;
    }

    protected void shareContent(int post_mode) {
        // Each mode fills the bundle for its own URL. Unknown modes fall through to default and
        // share nothing. shareLink reads only the link key.
        Bundle params = new Bundle();
        Context ctx = getActivity().getApplicationContext();

        switch (post_mode) {

            case 303:
                params.putString("link", "https://" + GuideUtils.getUserUrl(ctx));
                params.putString("caption", "mtrip.me");
                params.putString("message", getString(R.string.Check_out_my_trip_dashboard__));

                share(params, 303);
                break;
            case 311:
                // If building the journal URL throws, the error is logged and share still runs.
                // The bundle then has no link, so the content is built without a URL.
                try {
                    params.putString("link", "https://" + GuideUtils.getJournalUrl(getTripSession(), ctx));
                    params.putString("caption", "mtrip.me");
                    params.putString("description", "");
                    String message = getString(R.string.I_just_published_my_trip_journal_with_pictures__notes_and_visits__);
                    params.putString("message", message);

                }catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                share(params, 311);
                break;

            case 315:
                params.putString("link", "https://" + GuideUtils.getItineraryUrl(MtripDao.getInstance(getActivity().getApplicationContext())));
                params.putString("caption", "mtrip.me");
                params.putString("message", getString(R.string.Check_out_my_itinerary__));

                share(params, 315);
                break;

            default:
                break;
        }
    }

    protected void queueShare(int post_mode) {

        try {
            // Mirrors shareContent, but saves the bundle under link_dashboard, link_journal or
            // link_itinerary and shows a toast. Any exception is logged and no toast appears.
            Bundle params = new Bundle();
            Context ctx = getActivity().getApplicationContext();

            switch (post_mode) {

                case 303:
                    params.putString("link", "https://" + GuideUtils.getUserUrl(ctx));
                    params.putString("caption", "mtrip.me");
                    params.putString("message", getString(R.string.Check_out_my_trip_dashboard__));

                    MtripDao.getInstance(getActivity().getApplicationContext()).savePost("link_dashboard", params);
                    GuideUtils.showShortToastById(getActivity(), R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
                    break;
                case 311:
                    params.putString("link", "https://" + GuideUtils.getJournalUrl(getTripSession(), ctx));
                    params.putString("caption", "mtrip.me");
                    params.putString("description", "");
                    String message = getString(R.string.I_just_published_my_trip_journal_with_pictures__notes_and_visits__);
                    params.putString("message", message);

                    MtripDao.getInstance(getActivity().getApplicationContext()).savePost("link_journal", params);
                    GuideUtils.showShortToastById(getActivity(), R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
                    break;

                case 315:
                    params.putString("link", "https://" + GuideUtils.getItineraryUrl(MtripDao.getInstance(getActivity().getApplicationContext())));
                    params.putString("caption", "mtrip.me");
                    params.putString("message", getString(R.string.Check_out_my_itinerary__));

                    MtripDao.getInstance(getActivity().getApplicationContext()).savePost("link_itinerary", params);
                    GuideUtils.showShortToastById(getActivity(), R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
                    break;

                default:
                    break;
            }
        }catch (Exception e) {
            AppUtils.logError(e, false);

        }
    }

    public static String getAccessToken() {
        // Returns the token string of the current token, or null when there is none.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            return accessToken.getToken();
        }
        return null;
    }

    /**
     * Subclasses can override this to change how a built bundle is published. By default it goes
     * to shareLink with shareCallback.
     */
    public void share(Bundle params, int post_mode) {
        shareLink(params, shareCallback, post_mode);

    }

    public final void shareLink(final Bundle params, final FacebookCallback<Sharer.Result> resultCallback, int post_mode) {
        // A null or blank link yields ShareLinkContent with no URL instead of failing here.
        this.requestCode = post_mode;
        String contentUrl = params.getString("link");
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        if (!CommonUtils.isBlank(contentUrl)) builder.setContentUrl(Uri.parse(contentUrl));
        ShareLinkContent linkContent = builder.build();

        if (canShareLink) {
            // The callback is registered again on every share, so the latest callback passed in is
            // the one that receives results from the shared dialog.
            shareDialog.registerCallback(callbackManager, resultCallback);
            shareDialog.show(linkContent);
        } else {
            ShareApi.share(linkContent, resultCallback);
        }
    }

    public final void sharePhoto(Bitmap image, int post_mode) {

        final FacebookCallback<Sharer.Result> resultCallback = shareCallback;

        // requestCode is updated even when image is null, although a null image shares nothing.
        this.requestCode = post_mode;
        if (image != null) {
            SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
            List<SharePhoto> photos = new ArrayList<SharePhoto>();
            photos.add(photo);

            SharePhotoContent content = new SharePhotoContent.Builder().setPhotos(photos).build();
            if (canSharePhoto) {
                // resultCallback is null after onDestroy. The dialog is then shown without
                // registering a callback.
                if (resultCallback != null) {
                    shareDialog.registerCallback(callbackManager, resultCallback);
                }
                shareDialog.show(content);
            } else {
                ShareApi.share(content, resultCallback);
            }
        }
    }

    public final void shareReview(String name, String contentUrl, String contentImageUrl) {
        try {
            // og:url and og:image are added only when non-blank. The dialog-or-API choice reuses
            // canShareLink. Any build or share exception is logged instead of thrown.
            ShareOpenGraphObject.Builder oogBuilder = new ShareOpenGraphObject.Builder().putString("og:type", ":point_of_interest").putString("og:title", name);

            if (!CommonUtils.isBlank(contentUrl)) {
                oogBuilder.putString("og:url", contentUrl);
            }
            if (!CommonUtils.isBlank(contentImageUrl)) {
                oogBuilder.putString("og:image", contentImageUrl);

            }

            ShareOpenGraphObject object = oogBuilder.build();

            ShareOpenGraphAction action = new ShareOpenGraphAction.Builder().setActionType(":review").putObject("point_of_interest", object).build();

            ShareOpenGraphContent content = new ShareOpenGraphContent.Builder().setPreviewPropertyName("point_of_interest").setAction(action).build();

            if (canShareLink) {
                shareDialog.registerCallback(callbackManager, shareCallback);
                shareDialog.show(content);
            } else {
                ShareApi.share(content, shareCallback);
            }
        }catch (Exception e) {
            AppUtils.logError(e, false);

        }
    }

    public final void closeFragment() {
        // Same back behaviour as doBack: it dismisses a parent DialogFragment, otherwise it lets
        // the host handle back.
        final Fragment parent = getParentFragment();
        if (parent instanceof android.support.v4.app.DialogFragment) {

            ((android.support.v4.app.DialogFragment) parent).dismiss();
        } else {
            ((BaseMtripActivity) getActivity()).handleBackButton();
        }
    }

    public final void shareVisit(final int post_mode, Date visitStart, String contentUrl, String contentImageUrl, String name, VisitShareCallback resultCallback) {
        // Unlike shareReview this has no try/catch, so builder or share exceptions reach the
        // caller. A null visitStart omits the start time.
        this.requestCode = post_mode;

        ShareOpenGraphObject.Builder oogBuilder = new ShareOpenGraphObject.Builder().putString("og:type", ":point_of_interest").putString("og:title", name);

        if (!CommonUtils.isBlank(contentImageUrl)) {
            oogBuilder.putString("og:image", contentImageUrl);
        }

        if (!CommonUtils.isBlank(contentUrl)) {
            oogBuilder.putString("og:url", contentUrl);
        }

        if (visitStart != null) {
            // The pattern uses the device's default time zone and Locale.US, so digits stay ASCII.
            // Z gives an offset such as +0200 with no colon.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            String value = df.format(visitStart);
            oogBuilder.putString("point_of_interest:start_time", value);
        }

        ShareOpenGraphObject object = oogBuilder.build();

        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder().setActionType(":visit").putObject("point_of_interest", object).build();

        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder().setPreviewPropertyName("point_of_interest").setAction(action).build();

        if (canShareLink) {
            shareDialog.registerCallback(callbackManager, resultCallback);

            shareDialog.show(content);
        } else {
            ShareApi.share(content, resultCallback);
        }
    }
}
