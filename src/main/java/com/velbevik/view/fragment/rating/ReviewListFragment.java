/*
 * Shows one point of interest's header, the current user's own rating and review, and a list of
 * all its reviews, with buttons to write or edit a review, share it and open a related item.
 * onViewCreated starts a cursor loader for the list and a LoadReviewTask that reads the point and
 * the user's review off the main thread. That task reports to the UI through numbered progress
 * updates. It also stores serverPoiId and reviewMessage on the fragment, which the share and
 * skip-line actions read later. The review data reloads when request 243 returns OK and whenever a
 * review is saved.
 */
package com.velbevik.view.fragment.rating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.Poi;
import com.velbevik.model.Review;
import com.velbevik.compass.NetworkChecks.FacebookCallback2;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.FacebookShareFragment;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.loader.AsyncCursorLoader;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

public final class ReviewListFragment extends FacebookShareFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		RateReviewFragment.ReviewSavedListener {

	private DateFormat dateFormat;
	/**
	 * Local id from "ID_POI_KEY". It is package-visible so that ReviewWriteClickListener can read
	 * it.
	 */
	int poiId;
	/**
	 * Copied from the loaded Poi's mtripId by LoadReviewTask. It stays 0 until that task has run,
	 * so a share or skip-line action before then uses 0.
	 */
	int serverPoiId;
	private StickyListHeadersRecyclerGridView reviewList;
	private View skipLineView;
	/**
	 * Holds the user's own review text once LoadReviewTask sets it, and is used as the share
	 * message. It is empty until then.
	 */
	private String reviewMessage = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dateFormat = AppUtils.getDateFormat(getActivity().getApplicationContext());
		// When the arguments carry no id, -10 is used.
		poiId = getArguments().getInt("ID_POI_KEY", -10);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_users_review_activity, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		skipLineView = view.findViewById(R.id.skipLineInc);
		// The skip-line block is optional in the layout. It starts hidden and is shown only by
		// progress code 2 when a related item exists.
		if (skipLineView != null) {
			View btnSkipLine = skipLineView.findViewById(R.id.skipLineBtn);

			btnSkipLine.setOnClickListener(new SkipLineClickListener(this));

			skipLineView.setVisibility(View.GONE);
		}

		View shareBtn = view.findViewById(R.id.shareReviewBtn);

		shareBtn.setOnClickListener(new ShareReviewClickListener(this));

		// get the list view
		reviewList = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
		UtilsRecyclerView.applySpeedyLayout(reviewList, getActivity().getApplicationContext(), false, 1);

		// load reviews of the poi
		getLoaderManager().initLoader(0, null, this);

		// load the poi data
		loadReviewData();

		// A single listener serves both the write and edit buttons. Each opens ReviewListDialog
		// with the show-list-on-save flag off.
		ReviewWriteClickListener writeOrEditRate = new ReviewWriteClickListener(this);

		view.findViewById(R.id.writeAReviewBtn).setOnClickListener(writeOrEditRate);
		view.findViewById(R.id.editReviewBtn).setOnClickListener(writeOrEditRate);
	}

	private void loadReviewData() {
		new LoadReviewTask(this).execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 243 with RESULT_OK triggers a reload. Every result still goes to the
		// superclass first.
		if (requestCode == 243 && resultCode == Activity.RESULT_OK) {
			loadReviewData();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (reviewList != null) {
			reviewList.setAdapter(null);
			reviewList = null;
		}

		dateFormat = null;
		reviewMessage = null;
		skipLineView = null;
		// Destroying loader 0 stops further onLoadFinished calls for this fragment.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	protected void shareContent(int id) {
		// Id 300 shares a parameter Bundle with link, caption, description, the review text and a
		// picture URL that ends in serverPoiId. Id 312 builds a URL from serverPoiId, the app
		// locale's language and the selected guide's sku. For serverPoiId 57 and language "en",
		// the path is redirect_to_poi/57/en/ followed by the sku. It then looks up the picture
		// path and calls shareReview.
		switch (id) {
		case 300:
			Bundle params = new Bundle();
			getDatabase();

			params.putString("link", GuideUtils.ensureHttpsUrl(""));
			params.putString("caption", GuideUtils.getUrlScheme(""));
			params.putString("description", GuideUtils.getEmptyText());
			params.putString("message", reviewMessage);
			params.putString("picture", "https://www.travelguide.example/redirect_to_poi_picture/" + serverPoiId);
			share(params, id);
			break;
		case 312:
			String dscp = reviewMessage;
			String url = "https://travelguide.example/redirect_to_poi/" + serverPoiId
					+ "/"
					+ AppSettings.getLocale(getActivity().getApplicationContext()).getLanguage() + "/"
					+ GuideDataAccess.getSelectedGuideSku(getDatabase());
			String picme = Poi.queryPicturePath(getDatabase(), serverPoiId);
			new FacebookCallback2() {

				@Override
				public void onSuccess(Object result) {
					Review.disableFacebookPrompt(getDatabase(), poiId);
				}

				@Override
				public void onError(FacebookException error) {
					Review.enableFacebookPrompt(getDatabase(), poiId);
				}

				@Override
				public void onCancel() {
				}
			};
			shareReview(dscp, url, picme);
			break;
		}
		// The superclass runs after either case and for any other id.
		super.shareContent(id);
	}

	@Override
	protected void queueShare(int id) {
		// For ids 300 and 312 nothing is queued upward. Instead, the Facebook prompt flag for
		// poiId is enabled in the database. Other ids go to the superclass.
		switch (id) {
		case 300:
		case 312:
			Review.enableFacebookPrompt(getDatabase(), poiId);
			break;
		default:
			super.queueShare(id);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader runs Poi.getReviews on a background thread. Any exception goes to
		// AppUtils.handleException, and the loader then returns a null cursor.
		return new AsyncCursorLoader(getActivity()) {

			@Override
			public Cursor loadInBackground() {
				return queryReviews();
			}

			private Cursor queryReviews() {
				try {
					return AppUtils.wrapCursor(Poi.getReviews(ReviewListFragment.this.getDatabase(), poiId));
				} catch (Exception ex) {
					AppUtils.handleException(ex, false);
				}
				return null;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Results that arrive after the activity is gone are dropped.
		if (isActivityUnavailable()) {
			return;
		}

		if (reviewList != null) {
			// Each finished load installs a new ReviewAdapter over the fresh cursor. With a null
			// cursor, the adapter's column indices stay at 0.
			reviewList.setAdapter(new ReviewAdapter(cursor));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (isActivityUnavailable()) {
			return;
		}

		if (reviewList != null) {
			reviewList.setAdapter(null);
		}
	}

	/**
	 * Binds each cursor row to a review row view. Column indices are looked up once in the
	 * constructor, and getColumnIndex gives -1 for any column the cursor lacks.
	 */
	private final class ReviewAdapter extends CursorRecyclerAdapter {
		private int textColumn;
		private int nameColumn;
		private int dateColumn;
		private int sourceTypeColumn;

		private ReviewAdapter(Cursor cu) {
			super(cu);

			if (cu != null) {
				textColumn = cu.getColumnIndex("ZREVIEW_ZTEXT");
				nameColumn = cu.getColumnIndex("ZREVIEW_ZNAME");
				dateColumn = cu.getColumnIndex("ZCREATEDAT");
				sourceTypeColumn = cu.getColumnIndex("ZSOURCETYPE_ZIDMTRIP");
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater infl = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = infl.inflate(R.layout.guide_users_review_row, parent, false);
			return new ReviewViewHolder(rowView);
		}

		@Override
		public void bindView(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
			ReviewViewHolder rvH = ((ReviewViewHolder) holder);

			rvH.commentText.setText(cursor.getString(textColumn));
			rvH.userNameText.setText(cursor.getString(nameColumn));
			rvH.postedDateText.setText("");

			// The source icon shows only for rows whose source type id equals 31. All other values
			// hide it, since recycled rows may still show it from earlier.
			int sort = cursor.getInt(sourceTypeColumn);

			if (sort == 31) {
				rvH.sourceTypeIcon.setVisibility(View.VISIBLE);
			} else {
				rvH.sourceTypeIcon.setVisibility(View.GONE);
			}
		}

		/**
		 * Holds a row's views, found once when the row is created, so binding does not search the
		 * layout again.
		 */
		final class ReviewViewHolder extends RecyclerView.ViewHolder {
			TextView commentText;
			TextView userNameText;
			TextView postedDateText;
			View sourceTypeIcon;

			public ReviewViewHolder(View view) {
				super(view);
				commentText = (TextView) view.findViewById(R.id.commentTV);
				userNameText = (TextView) view.findViewById(R.id.userNameTV);
				postedDateText = (TextView) view.findViewById(R.id.postedDateTV);
				sourceTypeIcon = view.findViewById(R.id.sourceTypeITV);
			}
		}
	}

	@Override
	public void onReviewSaved() {
		loadReviewData();
	}

	/**
	 * Opens a PoiDialogFragment in this fragment's child manager for serverPoiId. The other
	 * arguments are fixed values.
	 */
	static void showSkipLine(ReviewListFragment fragment) {
		PoiDialogFragment.showPoiWithIds(fragment.getChildFragmentManager(), 161000, -1, -1, 0, fragment.serverPoiId, -1);
	}

	/**
	 * Id 300 matches the Bundle branch in both shareContent and queueShare.
	 */
	static void shareReview(ReviewListFragment fragment) {
		fragment.shareWithLogin(300);
	}

	/**
	 * Loads the point of interest and the user's own review off the main thread, holding the
	 * fragment only weakly so a pending task does not keep it alive. Progress goes out in order:
	 * code 1 with the Poi, then code 3 or 4 only when a review row exists, then code 2 with
	 * whether getTopRelatedPoi is positive. A FALSE result closes the host.
	 */
	private static final class LoadReviewTask extends AsyncTask<Void, Object, Boolean> {
		private final WeakReference<ReviewListFragment> fragmentRef;

		LoadReviewTask(ReviewListFragment fragment) {
			fragmentRef = new WeakReference<ReviewListFragment>(fragment);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				ReviewListFragment frg = fragmentRef.get();
				// The fragment may have been collected or detached while the task waited to run.
				// In that case nothing is loaded.
				if (frg == null || frg.isActivityUnavailable()) {
					return Boolean.FALSE;
				}

				Context ctx = frg.getActivity().getApplicationContext();

				MtripDao dao = MtripDao.getInstance(ctx);

				Poi poi = Poi.loadPoi(frg.poiId, dao);

				// A missing POI returns FALSE, which makes onPostExecute close the dialog or go
				// back.
				if (poi == null) {
					return Boolean.FALSE;
				}

				publishProgress(1, poi);

				frg.serverPoiId = poi.mtripId;

				Review review = Review.loadReview(frg.poiId, dao);
				if (review != null) {
					float ratingGiven = review.rating;
					frg.reviewMessage = review.text;

					// A rating above zero or non-blank text counts as an existing review. For
					// example, rating 0 with text "Nice" gives code 3, while rating 0 with blank
					// text gives code 4.
					if (ratingGiven > 0.0f || !CommonUtils.isBlank(review.text)) {
						AppSettings setting = AppSettings.getInstance(ctx);

						// Values for code 3 come in this order: rating, text, the signed-in user's
						// link (shown in the name field), then the creation date.
						publishProgress(3, ratingGiven, review.text, setting.getUser(ctx).link, review.createdAt);
					} else {
						publishProgress(4);
					}
				}

				// A positive related-POI count makes the skip-line block visible through code 2.
				boolean mayHideVote = dao.getTopRelatedPoi(poi.mtripId) > 0;
				publishProgress(2, mayHideVote);

				return Boolean.TRUE;
			} catch (Exception ex) {
				AppUtils.handleException(ex, false);
				return Boolean.FALSE;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// A null or FALSE result closes the host. The parent DialogFragment is dismissed, or,
			// if there is none, the activity handles it like a back press.
			if (result == null || !result.booleanValue()) {
				ReviewListFragment frg = fragmentRef.get();
				if (frg == null || frg.isActivityUnavailable()) {
					return;
				}
				Fragment dialog = frg.getParentFragment();
				if (dialog instanceof DialogFragment) {
					((DialogFragment) dialog).dismiss();
				} else {
					((BaseMtripActivity) frg.getActivity()).handleBackButton();
				}
			}
		}

		// progress codes: 1 poi header, 2 skip-line visibility, 3 the user's own review, 4 no review yet
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);

			try {
				ReviewListFragment frg = fragmentRef.get();
				if (frg == null || frg.isActivityUnavailable()) {
					return;
				}

				if (values == null || values.length <= 0 || values[0] == null) {
					return;
				}

				// The code is parsed from its string form, so an Integer or any value that prints
				// as a number is accepted.
				int what = Integer.valueOf(values[0].toString());
				View view = frg.getView();

				if (view == null) {
					return;
				}

				if (what == 1 && values[1] instanceof Poi) {
					Poi poi = (Poi) values[1];

					TextView text = (TextView) view.findViewById(R.id.titlePoiTV);
					text.setText(poi.name);

					text = (TextView) view.findViewById(R.id.categoryTV);
					// With no category name, the field is hidden rather than left blank.
					if (poi.categoryName != null) {
						text.setText(poi.categoryName);
					} else {
						text.setVisibility(View.GONE);
					}

					text = (TextView) view.findViewById(R.id.numbarRatingTV);
					// For 5 votes this shows "5 " followed by the rating_s_ string. Zero votes
					// leave the text empty.
					text.setText(poi.numberOfVotes > 0 ? "" + poi.numberOfVotes + " " + frg.getString(R.string.rating_s_)
							: "");
					RatingTextView ratingBar = (RatingTextView) view.findViewById(R.id.ratingBarTV);
					if (poi.showRating) {
						ratingBar.setRating(poi.rating);
					} else {
						// INVISIBLE keeps the bar's space in the layout, unlike the GONE used for
						// the category.
						ratingBar.setVisibility(View.INVISIBLE);
					}

				} else if (what == 2) {
					if (frg.skipLineView == null || frg.isActivityUnavailable()) {
						return;
					}

					// Any value other than a Boolean true hides the block.
					boolean mayVote = values[1] != null && values[1] instanceof Boolean
							&& ((Boolean) values[1]).booleanValue();
					frg.skipLineView.setVisibility(mayVote ? View.VISIBLE : View.GONE);
				} else if (what == 3) {
					View lay = view.findViewById(R.id.onUserAlreadyRateOrReviewLL);
					lay.setVisibility(View.VISIBLE);

					TextView tv = (TextView) view.findViewById(R.id.userReviewTV);
					tv.setMovementMethod(new ScrollingMovementMethod());
					tv.setText(values[2] != null ? values[2].toString() : "");

					RatingTextView rtv = (RatingTextView) view.findViewById(R.id.userRatingBarTV);
					// The rating arrives boxed and is read back through its string form, so a
					// Float works.
					rtv.setRating(Float.valueOf(values[1].toString()).floatValue());

					// If the user link or date is null or of another type, the exception clears
					// only the date text. The rest of the code 3 view stays as already set.
					try {
						TextView dtv = (TextView) view.findViewById(R.id.userNameTV);
						dtv.setText(values[3].toString());

						dtv = (TextView) view.findViewById(R.id.postedDateTV);

						Date date = (Date) values[4];
						if (date != null) {
							Context cyx = frg.getActivity().getApplicationContext();
							DateFormat fmt = AppUtils.getDateFormat(cyx);
							dtv.setText(String.format("(%s)", fmt.format(date)));
						}
					} catch (Exception ex2) {
						TextView dtvLoc = (TextView) view.findViewById(R.id.postedDateTV);
						dtvLoc.setText("");
					}

					view.findViewById(R.id.noRateOrReviewLL).setVisibility(View.GONE);
				} else if (what == 4) {
					// Code 4 is the reverse of code 3: the user's review block is hidden and the
					// no-review block is shown.
					View lay = view.findViewById(R.id.onUserAlreadyRateOrReviewLL);
					lay.setVisibility(View.GONE);

					lay = view.findViewById(R.id.noRateOrReviewLL);
					lay.setVisibility(View.VISIBLE);
				}
			} catch (Exception ex) {
				AppUtils.handleException(ex, false);
			}
		}
	}
}
