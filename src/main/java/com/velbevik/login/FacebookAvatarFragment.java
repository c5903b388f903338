/*
 * Shows the user's avatar next to the Facebook login button and refreshes it whenever the current
 * Facebook profile changes. onCreate builds a profile tracker; if that fails, the view becomes a
 * plain TextView with a notice instead of the login layout. Otherwise onViewCreated binds the
 * button and the avatar view and runs one refresh. The refresh may copy Facebook profile data into
 * the app settings before it loads the avatar image from the app's files directory.
 */
package com.velbevik.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.model.UserInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.CircleImageView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.AppNavigator;

public final class FacebookAvatarFragment extends BaseLoginFragment {

    private ProfileTracker profileTracker;
    private CircleImageView avatarView;

    private boolean trackerUnavailable = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            profileTracker = new ProfileTracker() {

                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                    refreshAvatar();
                }
            };

        } catch (ExceptionInInitializerError error) {
            trackerUnavailable = true;

            AppNavigator.showErrorDialogOnly((BaseMtripActivity) getActivity(), error.getMessage());

        } catch (Throwable ex) {

            trackerUnavailable = true;

            AppNavigator.showErrorDialogOnly((BaseMtripActivity) getActivity(), ex.getMessage());

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        avatarView = null;
        if (profileTracker != null) {

            // Stops profile-change callbacks, so refreshAvatar no longer runs after avatarView has
            // been cleared.
            profileTracker.stopTracking();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a tracker, a plain TextView stands in for the layout; onViewCreated relies on
        // this when it casts the view back to TextView.
        if (!isTrackerAvailable()) {
            return new TextView(getActivity().getApplicationContext());
        }

        return inflater.inflate(R.layout.session_login_with_avatar_fragment, container, false);

    }

    @Override
    protected void bindLoginButton(final View browseGroup) {
        // The parent skips the button when Facebook is unavailable, but the avatar view is still
        // looked up.
        super.bindLoginButton(browseGroup);
        avatarView = (CircleImageView) browseGroup.findViewById(R.id.iconContactTV);
        avatarView.setPaddingHack(1f);
    }


    @Override
    protected void onLoginFailed() {
        // Clears both the bitmap and the drawable, so no previous avatar stays visible.
        avatarView.setImageBitmap(null);
        avatarView.setImageDrawable(null);
    }

    @Override
    protected void onProfileRefresh() {
        super.onProfileRefresh();
        refreshAvatar();
    }

    private void refreshAvatar() {
        // When offline or without a tracker, the avatar is cleared instead of loaded.
        boolean connected = isTrackerAvailable() && AppUtils.isOnline(getActivity().getApplicationContext());
        if (!connected) {
            onLoginFailed();
            return;
        }


        Context applicationContext = getActivity().getApplicationContext();
        UserInfo user = AppSettings.getInstance(applicationContext).getUser(applicationContext);
        // fill in the missing user data from the current Facebook profile
        if (isTrackerAvailable() && (CommonUtils.isBlank(user.link) || CommonUtils.isBlank(user.getLanguage(applicationContext)))) {

            // Profile data is copied only when the stored link or language is blank and an access
            // token exists; with no token, nothing is loaded at all.
            boolean loggingIn = (AccessToken.getCurrentAccessToken() != null);
            if (loggingIn) {

                Profile profile = Profile.getCurrentProfile();
                // The profile may not be loaded yet; the refresh then ends without an image, and a
                // later profile change triggers it again through the tracker.
                if (profile == null) {
                    return;
                }

                // Stores the profile's first name, or an empty string when it is null, through
                // setUserEmail.
                AppSettings.setUserEmail(CommonUtils.nullToEmpty(profile.getFirstName()), applicationContext);

                if (CommonUtils.isBlank(user.getLanguage(applicationContext))) {
                    // Builds the Graph API picture URL from the profile id and stores it through
                    // setUserFirstName.
                    String imageURL = "https://graph.facebook.com/" + profile.getId() + "/picture?type=large";
                    AppSettings.setUserFirstName(imageURL, applicationContext);
                }


                loadAvatarImage(avatarView, "" + user.id);

            }
        } else {
            loadAvatarImage(avatarView, "" + user.id);
        }
    }


    private boolean isTrackerAvailable() {
        return !trackerUnavailable;
    }

    /**
     * The image name is the user id with spaces removed plus '_cover_img', so user id 42 gives
     * '42_cover_img'; it is looked up with the stored language under the files path.
     */
    private void loadAvatarImage(ImageView userAvatarView, String userId) {

        Context applicationContext = getActivity().getApplicationContext();
        String name = userId.trim().replaceAll(" ", "");
        name += "_cover_img";
        UserInfo user = AppSettings.getInstance(applicationContext).getUser(applicationContext);
        String lng = user.getLanguage(applicationContext);
        StoragePaths paths = StoragePaths.getInstance(applicationContext);
        ImageLoader.loadImageForPath(name, lng, userAvatarView, paths.getFilesPath());

    }

    @Override
    public void onViewCreated(View browseGroup, Bundle savedInstanceState) {
        super.onViewCreated(browseGroup, savedInstanceState);
        if (!isTrackerAvailable()) {
            TextView textView = (TextView) browseGroup;
            textView.setText(" Facebook not configured ");
            return;
        }

        bindLoginButton(browseGroup);
        onProfileRefresh();


    }

}
