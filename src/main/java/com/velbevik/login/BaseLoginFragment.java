/*
 * Sets up a Facebook login callback manager and login button, and routes the button's cancel and
 * error results to an overridable onLoginFailed hook. onCreate creates the manager; if that
 * throws, Facebook support is flagged off, an error dialog is shown, and later steps skip the
 * Facebook work. Activity results must be forwarded to the manager for its callbacks to fire.
 * Subclasses change the view through bindLoginButton, onLoginFailed and onProfileRefresh.
 */
package com.velbevik.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

/**
 * Hosts the Facebook login button and forwards its login callbacks.
 */
public class BaseLoginFragment extends BaseMtripFragment {

    private CallbackManager callbackManager;
    private LoginButton loginButton;
    private boolean facebookUnavailable = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The manager is null when setup failed, so the flag guards the forwarding.
        if (isFacebookEnabled()) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean isFacebookEnabled() {
        return !facebookUnavailable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback() {
                @Override
                public void onSuccess(Object o) {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException exception) {

                }
            });

        } catch (ExceptionInInitializerError error) {
            facebookUnavailable = true;

            // The host activity must be a BaseMtripActivity, or this cast throws.
            AppNavigator.showErrorDialogOnly((BaseMtripActivity) getActivity(), error.getMessage());

        } catch (Throwable ex) {
            facebookUnavailable = true;

            AppNavigator.showErrorDialogOnly((BaseMtripActivity) getActivity(), ex.getMessage());

        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the manager and the button together with the fragment.
        callbackManager = null;
        loginButton = null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.session_login_fragment, container, false);
        bindLoginButton(v);
        return v;
    }

    protected void bindLoginButton(View browseGroup) {
        if (!isFacebookEnabled()) {
            return;
        }

        loginButton = (LoginButton) browseGroup.findViewById(R.id.login_button);
        // Ties the login flow to this fragment, so its result arrives in this fragment's
        // onActivityResult.
        loginButton.setFragment(this);
        loginButton.registerCallback(callbackManager, new FacebookCallback() {

            // Success does nothing here; cancel and error both go to onLoginFailed.
            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onCancel() {
                onLoginFailed();
            }

            @Override
            public void onError(FacebookException exception) {
                onLoginFailed();
            }
        });
    }


    protected void onLoginFailed() {
    }

    protected void onProfileRefresh() {

    }


}
