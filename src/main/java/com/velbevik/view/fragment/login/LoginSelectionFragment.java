/*
 * Runs a Facebook login as soon as its view exists and reports a successful result to a listener.
 * onCreate reads the mode and session values from the arguments. onViewCreated hides the content
 * and calls shareWithLogin with request code 309. shareContent, when given that code, calls
 * AccountApi.loginWithFacebook on a background thread and hands the result code to
 * handleLoginResult. handleLoginResult shows an alert for a failure, or notifies the parent
 * fragment or activity and closes the fragment on success.
 */
package com.velbevik.view.fragment.login;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.api.AccountApi;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.FacebookShareFragment;

public final class LoginSelectionFragment extends FacebookShareFragment {

	/**
	 * These stay 0 when there is no arguments bundle, and become -1 when the bundle lacks the key.
	 * They are passed unchanged to onSelectionMade on success.
	 */
	private int mode;
	private int facebookSession;

	//**********************************************************************************************
	// Initialization

	@Override
	public final void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final Bundle extras = getArguments();

        if (extras != null) {
            // The key names must match those written by LoginSelectionDialog.show.
            mode = extras.getInt("MODE_KEY", -1);
            facebookSession = extras.getInt("facebook-session", -1);

        }
    }

	//**********************************************************************************************
	// Life cycle


	@Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container,
                                   final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.login_selection_fragment, container, false);
    }

	@Override
	public final void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginSelectionFragment.this.closeFragment();
			}
		});

		TypefaceSpan typefaceSpan = new DarkTypefaceSpan();

        // Only the instruction text is removed from the layout. The back button stays wired so the
        // user can leave during the login.
        view.findViewById(R.id.instruction1TV).setVisibility(View.GONE);
        // The content view is hidden and nothing else is shown; the login is started right away.
        view.findViewById(android.R.id.content).setVisibility(View.INVISIBLE);

        // 309 is the one request code for which shareContent starts the login; any other code
        // skips it.
        shareWithLogin(309);
	}


	//**********************************************************************************************
	// Login with Facebook

	@Override
	protected final void shareContent(int requestCode) {

		// With any other request code, no login runs; showError(93) is called and the base
		// implementation takes over.
		if (requestCode != 309) {
			showError(93);
			super.shareContent(requestCode);
            return;
		}

		// The same id 93 goes to showSnackbar before the login starts and to showError once the
		// result arrives.
		showSnackbar(93);

		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(final Void... params) {
				return performLogin();
			}

			@Override
			protected void onPostExecute(final Integer resultCode) {
				// The result can arrive after the activity is gone. The cast to BaseMtripActivity
				// and the alerts below need it, so the result is ignored in that case.
				if (isActivityUnavailable()) {
					return;
				}

				showError(93);

				// Only 200 and 208 are recorded through the activity's matches call, which are the
				// same two codes handleLoginResult treats as success.
				if (resultCode == 200 || resultCode == 208) {
					((BaseMtripActivity) getActivity()).matches("Account", "Login", "Facebook", true);
				}

				// Runs for every result code, including -1 from a thrown exception. For example,
				// -1 matches no listed code and gets the generic "Authentication failed" alert.
				handleLoginResult(resultCode.intValue());
			}

			// Runs on the background thread. Any exception, including one from a detached
			// activity, is logged and turned into -1.
			private Integer performLogin() {
				try {
					return AccountApi.loginWithFacebook(getActivity().getApplicationContext(),
                                        FacebookShareFragment.getAccessToken(),
                                        getDatabase());
				} catch (final Exception e) {
					AppUtils.logException(e, false);
					return -1;
				}
			}
		}.execute();

		// execute only starts the task, so the base shareContent runs before the login has
		// finished.
		super.shareContent(requestCode);
	}

	/**
	 * Returns 0 on success (200 or 208) and the code itself otherwise. 203 and 205 each get their
	 * own alert, and every other code gets the generic retry alert. Only success notifies the
	 * listener and closes the fragment; a failure leaves the fragment open.
	 */
	protected final int handleLoginResult(final int resultCode) {

		if (resultCode == 200) {
			//fall through
		} else if (resultCode == 203) {
			((BaseMtripActivity) getActivity()).showAlert(
					R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect,
					R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password);

			return resultCode;
		} else if (resultCode == 205) {
			((BaseMtripActivity) getActivity()).showAlert(R.string.An_account_with_the_same_email_address_already_exists,
					R.string.Please_provide_another_email_address);

			return resultCode;
		} else if (resultCode == 208) {
			//fall through
		} else {
			((BaseMtripActivity) getActivity()).showAlert(R.string.Authentication_failed, R.string.Please_retry);

			return resultCode;
		}

		// Same order as the dialog: the parent fragment first, then the activity. When
		// LoginSelectionDialog is the parent, its onSelectionMade relays the result and dismisses
		// itself.
		if (getParentFragment() instanceof OnSelectionListener) {
			((OnSelectionListener) getParentFragment()).onSelectionMade(mode, facebookSession);
		} else if (getActivity() instanceof OnSelectionListener) {
			((OnSelectionListener) getActivity()).onSelectionMade(mode, facebookSession);
		}

		closeFragment();

        return 0;
    }

	//**********************************************************************************************
	// Types

	public interface OnSelectionListener {

		/**
		 * mode and facebookSession are the values the host put into the arguments, returned as
		 * they were.
		 */
		void onSelectionMade(int mode, int facebookSession);
	}

    /**
     * A span that changes only the paint color. It does this for both drawing and measuring, so
     * the text looks the same wherever it is laid out.
     */
    private class DarkTypefaceSpan extends TypefaceSpan {

		public DarkTypefaceSpan() {

			super("");
		}

		/**
		 * Sets only the text color; the typeface stays the default one
		 */
		private void applyTextColor(final Paint paint) {

            // The color is looked up through the activity on every call, so the span needs an
            // attached fragment.
            int darkGrey = AppUtils.getColor(getActivity().getApplicationContext(), R.color.darkGreyColor);
            paint.setColor(darkGrey);
		}

		@Override
		public void updateDrawState(final TextPaint drawState) {
			applyTextColor(drawState);
		}

		@Override
		public void updateMeasureState(final TextPaint paint) {
			applyTextColor(paint);
		}
	}

}
