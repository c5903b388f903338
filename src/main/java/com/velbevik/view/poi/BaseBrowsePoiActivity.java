/*
 * Shows a swipeable pager of POI pages, one fragment per row of a cursor that subclasses supply
 * through createSource, with a header whose colours fade as content scrolls. onCreateContent
 * builds the views and then, in a background task, resolves the subject id, sort order and date
 * range from preferences, runs the query and installs PoiPagerAdapter at the remembered page. The
 * page-change listener writes the selected POI and position back to preferences under keys built
 * from activityClass() and the app name, so each subclass restores its own state. Click, share,
 * map and accommodation callbacks all act on the fragment at the pager's current item.
 */
package com.velbevik.view.poi;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.DataLoader;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.CityQueries;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.settings.GuideSettings;
import com.velbevik.task.ShareIntentTask;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.LabelSource;
import com.velbevik.view.adapter.CursorPagerAdapter;
import com.velbevik.view.component.AsyncTaskBase;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.accommodation.AccoSearchFragment;
import com.velbevik.view.fragment.dialog.ShareOptionsDialog;
import com.velbevik.view.fragment.dialog2.ItineraryShareHelper;
import com.velbevik.view.fragment.guide.poi.PoiFragment;
import com.velbevik.view.fragment.guide.poi.PoiScreen.BasePoiFragment;

import java.util.ArrayList;
import java.util.Date;

@Deprecated
public abstract class BaseBrowsePoiActivity extends BaseFacebookActivity
        implements AccoSearchFragment.AccoActionListener, ScrollViewParallaxAnim.ScrollListener, View.OnClickListener, ShareOptionsDialog.OptionChosenListener, LabelSource {

	/**
	 * Null until the background query finishes in onPostExecute; poiAt and currentPoi depend on it
	 * being set.
	 */
	PoiPagerAdapter pagerAdapter;
    protected Location location;
    /**
     * Loading indicator, shown while the cursor is built and hidden when it arrives, when the
     * query yields nothing, or when the activity stops.
     */
    private View waitingView;

	/**
	 * RGB channels of the top bar colour, split out in onCreateContent so updateHeaderFade can
	 * recombine them with a scroll-dependent alpha.
	 */
	private int topBarRed;
	private int topBarGreen;
	private int topBarBlue;

	/**
	 * Shadow channels, drawn behind the four header buttons with alpha capped at 127.
	 */
	private int shadowRed;
	private int shadowGreen;
	private int shadowBlue;

	/**
	 * Channels for the button text colour once the header is at least half opaque.
	 */
	private int bottomBarRed;
	private int bottomBarGreen;
	private int bottomBarBlue;
	private int pressedColor;
    private int greyColor;

	private TextView shareButton;
    private TextView postcardButton;
    private TextView backButton;
    private TextView shareFacebookButton;
	private View bannerView;
    /**
     * initialPage is the page restored at load; currentPage follows swipes in onPageScrolled.
     */
    private int initialPage;
	private int currentPage;
    
	/**
	 * -1 means no subject chosen yet; initPoiState then reads it from preferences under
	 * subtitle().
	 */
	protected int poiId = -1;
	/**
	 * Starts true so onItemSelected ignores selections until onPostExecute fills the pager and
	 * sets it false; afterwards it tracks whether a swipe is in progress.
	 */
	boolean isScrolling = true;
	ViewPager pager;

	
	/**
	 * ColorStateList takes the first matching row, so the catch-all empty state must stay last;
	 * every colour array built against it lists the pressed, disabled and default colours in that
	 * order.
	 */
	int colorStates[][] = new int[][] {
            new int[] { android.R.attr.state_pressed},
            new int[] { -android.R.attr.state_enabled},
            new int[0], // default
    };  
    
	/**
	 * {@link android.support.v4.view.ViewPager.OnPageChangeListener} implementation, to store the selected POI and update the header when the page changes.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(final int state) {
        	// Any state other than idle, meaning dragging or settling, counts as scrolling and
        	// blocks onItemSelected.
        	isScrolling = state != ViewPager.SCROLL_STATE_IDLE;
        }
        
		@Override
        public void onPageSelected(final int position) {
			// The fragment may not exist yet for this position, and the buttons are null after
			// onDestroy; either case skips the persistence step.
			final BasePoiFragment poiFragment =  poiAt(position);
			if(poiFragment != null && shareButton != null && shareFacebookButton != null){
	            final Poi poi = poiFragment.getPoi();
	            if(poi != null){
	            	Analytics.logActivityView("POI-SWIPE");
	    			final int poiId = poi.poiId;
	            	// Remembers the POI id and the page index; the page is stored under both
	            	// description() and currentSelectionKey(), and description() is read back as
	            	// the start page on the next load.
	            	preferences.setInt(poiKey(), poiId);
    				preferences.setInt(description(), position);
	                preferences.setInt(currentSelectionKey(), position);
                    // Only POIs with a positive extensionId show the share buttons; the Facebook
                    // button additionally needs facebookEnabled.
                    final boolean poiIsExtension = poi.extensionId > 0;
	    			shareButton.setVisibility(poiIsExtension ? View.VISIBLE : View.GONE);
                    shareFacebookButton.setVisibility(poiIsExtension && facebookEnabled ? View.VISIBLE : View.GONE);
	
			        if(poiIsExtension){
                		// The extension data loads off the UI thread, and failures are only
                		// logged, so a swipe never fails because of it.
                		new AsyncTaskBase<Void,Void>(){
							@Override
							protected Void doInBackground() {
								try {
			    					Poi.loadExtension(MtripDao.getInstance(getApplicationContext()), poiId, 
			    							BaseBrowsePoiActivity.this);
			        			} catch (final Exception e) {
			        				AppUtils.logException(e, false);
								}
		        				return null;
        					}
    					}.start(new Void[0]);
			        }
	            }
			}

        	// Header colours are refreshed using the pager's vertical scrollbar position, clamped
        	// so that a negative value acts as zero.
        	updateHeaderFade(Math.max(0,pager.getVerticalScrollbarPosition()));
        }

		@Override
        public void onPageScrolled(final int position, final float positionOffset,
                final int positionOffsetPixels) {
    		// currentPage becomes the next page once more than 5% of it is in view, otherwise the
    		// page at position; for example, position 2 with offset 0.3 gives 3, and offset 0.02
    		// gives 2.
    		if(position == initialPage){
    			if(positionOffset > 0.05){
    				if(position + 1 != currentPage){
    					currentPage = position + 1;
    				}
    			}else{
    				if(position != currentPage){
    					currentPage = position;
    				}
    			}
    		}else{
    			if(positionOffset > 0.05){
    				if(position + 1 != currentPage){
    					currentPage = position + 1;
    				}
    			}else{
    				if(position != currentPage){
    					currentPage = position;
    				}
    			}
    		}
        }
	};

	@Override
	public void onClick(final View v) {
		// Any exception, including one raised when no current page is available, is logged, and
		// the user is sent to the guide activity instead.
		try{
			if(isFinishing()){
				return;
			}
			
	        switch(v.getId()){
	        // Opens the postcard screen for the current POI, passing the guide type and this
	        // activity's launch intent.
	        case R.id.postcardBtn2:{
	        	final Poi poi = currentPoi().getPoi();
				if(poi != null){
					AppNavigator.openPostCard(poi.poiId, this,
                            GuideSettings.getInstance().guideType, getIntent());
	            }
	        	break;
	        }
	        case R.id.shareFacebookBtn: {
                trackEvent("poi", "share - facebook", currentPoi().getPoi().name);
                startFacebookShare(302);
                break;
            }
			case R.id.shareBtn2: {
                final Poi poi = currentPoi().getPoi();

                // The background step returns false, so onPostExecute takes the email branch; the
                // options dialog would only appear for true.
                new AsyncTask<Void,Void,Boolean>(){
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return false;
                    }

                    @Override
                    protected void onPostExecute(final Boolean showOption) {
						super.onPostExecute(showOption);
						// The POI is captured before the task runs; the check is done here because
						// the activity may finish in the meantime.
						if(isFinishing() || poi == null)
							return;
						if(showOption){
							ShareOptionsDialog.showOptions(getSupportFragmentManager(), poi.poiId);
						}else{
							trackEvent("poi", "share - email", poi.name);
							// ShareIntentTask receives, in this order: the extension id, "city |
							// address", the description (a single space when null), the name and
							// the picture.
							new ShareIntentTask(BaseBrowsePoiActivity.this).execute(new Object[] {
                                    poi.extensionId,
                                    CityQueries.poiCityName(
                                            MtripDao.getInstance(getApplicationContext()), poi.poiId) + " | " + poi.address,
                                    poi.description == null? " " : poi.description,poi.name,poi.picture
									});
						}
                    }

                }.execute();

				break;
			}
			}
			
		} catch (final Exception e){
			AppUtils.logException(e, false);
			AppNavigator.startGuideActivity(this);
		}
	}

	/**
	 * Return currently displayed {@link BasePoiFragment}.
	 * 
	 * @return Currently displayed {@link BasePoiFragment}.
	 */
	synchronized final BasePoiFragment currentPoi(){
		// Requires the adapter installed by onPostExecute, since pagerAdapter is null until
		// loading finishes.
		return poiAt(pager.getCurrentItem());
	}
	
	/**
	 * Return {@link BasePoiFragment} at i position.
	 * 
	 * @return {@link BasePoiFragment} at i position. May be null in some cases.
	 */
	public synchronized final BasePoiFragment poiAt(int i){
		// Null when the adapter has not created a fragment for that position.
		return (BasePoiFragment) pagerAdapter.getFragmentAt(i);
	}
	
	/**
	 * Runs inside the background task of onCreateContent, before the query. It fills location from
	 * LocationCache only when unset, and poiId from the subtitle() preference only when it is -1.
	 * If there is still no subject, all saved browse state for this activity class is cleared and
	 * the guide activity is opened. Exceptions are logged and swallowed.
	 */
	protected final void initPoiState() {
		try {
            if(location == null){
                location = LocationCache.getInstance().getFreshLocation();
            }
            if(poiId == -1) {
                poiId = preferences.getInt(subtitle());
            }

            if (poiId == -1) {
                // Clear POI context and reset
                preferences.removeKeys(new String[] {subtitle(),
                                "is_search_open_" + activityClass().getName() + "_" + AppSession.getInstance(getApplicationContext()).getAppName(),
                                messageKey(), subtitle(), description(), poiKey(), currentSelectionKey()});

                AppNavigator.startGuideActivity(this);
            }
        } catch (final Exception e) {
            AppUtils.logException(e, false);
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Hides the loading indicator whenever the activity leaves the screen.
		if(waitingView != null) {
			waitingView.setVisibility(View.GONE);
		}
	}

    @Override
    public final void onPoiResult(final Integer dayId, final Integer poiId, final String siteCode) {
        // PoiResultTask runs on the UI thread, whatever thread delivers the result.
        runOnUiThread(new PoiResultTask(this, dayId, poiId, siteCode));
    }

    /*
     * (non-Javadoc)
     * @see com.velbevik.view.fragment.accommodation.AccoSearchFragment.AccoActionListener#onAccoAdded()
     */
    @Override
    public final void onAccoAdded() {
        AppNavigator.openTripOrMap(this, true);
    }
	
    /*
     * (non-Javadoc)
     * @see com.velbevik.view.fragment.accommodation.AccoSearchFragment.AccoActionListener#onAccoUpdated()
     */
    @Override
    public final void onAccoUpdated() {
    	// Updates go through onPostLoad, which does nothing here and is overridden by subclasses.
    	onPostLoad();
    }

    /**
     * The accommodation shown was deleted: the pages are reloaded, as after an update.
     */
    @Override
    public final void onAccoDeleted() {
    	onPostLoad();
    }

	@Override
	public final void onOptionChosen(final int chosen) {
		final BasePoiFragment currentPoi = currentPoi();
		if(currentPoi == null) return;
		final Poi poi = currentPoi.getPoi();
		if(poi == null) return;
		// Does nothing when no page or POI is shown; otherwise the chosen option index goes to
		// ItineraryShareHelper, with null as the second argument.
		ItineraryShareHelper.shareItinerary(this, null, poi, chosen);
	}
	
	@Override
	public final void forwardPoiAction(final int actionId) {
		// Delegates the action to the visible fragment; requires the pager to be loaded.
		currentPoi().performAction(actionId);
	}

	@Override
	public final void onItemAction(final int actionId,
			final String actionTag, final Object actionParam) {
		switch(actionId){
		case R.string.Do_you_want_to_show_this_location_in_the_Maps_application__:{
			final BasePoiFragment poiFragment = currentPoi();
			if(poiFragment == null) return;
			final Poi poi = poiFragment.getPoi();
			// Stops here if checkConnection fails, because the map opens in the browser; the
			// string id is passed for it to report.
			if(!checkConnection(R.string.You_are_not_connected_to_the_Internet)){
				return;
			}
			
			if(poi != null){
				// Any comma in the coordinate text becomes a dot, because the query separates
				// latitude and longitude with a comma.
				AppNavigator.openUrlInBrowser(String.format("https://maps.google.com/maps?q=%s,%s", String.valueOf(poi.getLatitude()).replace(',', '.'), String.valueOf(poi.getLongitude()).replace(',', '.')), this);
			}
			
			break;
		}
		default: {
			super.onItemAction(actionId, actionTag, actionParam);
			break;
		}
		}
	}
	
	@Override
	public final void onFacebookReady() {
		super.onFacebookReady();
		// DataLoader.load starts only after the superclass has handled Facebook readiness.
		DataLoader.load(this);
	}

	@Override
	protected final void onItemSelected(final int position){
		// Ignored during a swipe and before the pager is loaded, since isScrolling starts true, so
		// a selection only reaches a settled page.
		if(isFinishing() || isScrolling){
			return;
		}
		final BasePoiFragment fragment = currentPoi();
        if(fragment != null) {
			fragment.selectItem(position);
		}
	}
    
    @Override
	public void onDestroy() {
    	super.onDestroy();
    	// Releases the adapter and whatever adapter the pager still holds, then drops view and
    	// listener references so they do not outlive the activity.
    	if (pagerAdapter != null) {
			pagerAdapter.release();
			pagerAdapter = null;
		}
    	if (pager != null) {
    		final PoiPagerAdapter pagerAdapter = (PoiPagerAdapter) pager.getAdapter();
    		if (pagerAdapter != null) {
    			pagerAdapter.release();
    		}
		}
    	pager = null;
    	pageChangeListener = null;
    	location = null;
		waitingView = null;
		shareButton = null;
		backButton = null;
		shareFacebookButton = null;
		postcardButton = null;
		bannerView = null;
		colorStates= null;
    }

    @Override
    public final String subtitle() {
        // Preference key of the current subject id. Like the other keys below, it combines a
        // prefix, activityClass() and the app name, which keeps state apart between subclasses and
        // apps.
        return "KY_CURRENT_SUBJECT_" + activityClass().getName() + "_" + AppSession.getInstance(getApplicationContext()).getAppName();
    }

	@Override
	public final String shortTitle() {
		return null;
	}
	
	@Override
	public final boolean isBannerEnabled() {
		return true;
	}
	
	public abstract CursorProvider createSource();
	
	public String poiKey(){
		return "id_poi_key_of_br_" + activityClass().getName() + "_" + AppSession.getInstance(getApplicationContext()).getAppName();
	}
	
	public final String messageKey(){
		return "mess_" + activityClass().getName() + "_" + AppSession.getInstance(getApplicationContext()).getAppName();
	}
	public final String startDateKey(){
		// The date and sort keys also include poiId, so each subject keeps its own sort order and
		// date range; they must be built after poiId is resolved.
		return "optComp_new_startdate_" + activityClass().getName() + "_" + poiId + "_" + AppSession.getInstance(getApplicationContext()).getAppName();
	}
	
	public final String endDateKey(){
		return "optComp_new_enddate_" + activityClass().getName() + "_" + poiId + "_" + AppSession.getInstance(getApplicationContext()).getAppName();
	}
	
	public final String sortOrderKey(){
		return "optComp_new_" + activityClass().getName() + "_" + poiId + "_" + AppSession.getInstance(getApplicationContext()).getAppName();
	}
	
	public final String currentSelectionKey(){
		return "current_selection_" + activityClass().getName() + "_" + AppSession.getInstance(getApplicationContext()).getAppName();
	}
	
	public final String tagKey(){
		return "KY_KEY_TAG_" + activityClass().getName() + "_" + AppSession.getInstance(getApplicationContext()).getAppName();
	}

	@Override
	public final String description() {
		return "CURRENT_POSITION_POI_" + activityClass().getName() + "_" + AppSession.getInstance(getApplicationContext()).getAppName();
	}

	@Override
	public final String title() {
		// Includes poiId, like the date and sort keys, so the stored value is per subject.
		return "current_municipality_key_" + activityClass().getName() + "_" + poiId + "_" + AppSession.getInstance(getApplicationContext()).getAppName();
	}
	
	@Override
	public final void onPostLoadNoop() {
		//Nothing to do here
	}
	
	/**
	 * Subclasses return their own class here; it names every preference key.
	 */
	protected abstract Class<?> activityClass();
	
	/**
	 * Hook called after accommodation updates or deletions; subclasses may override it.
	 */
	@Override
    public void onPostLoad() {
		//Nothing to do here
	}
	
	@Override
    public final void onScroll(final int scrollY) {
    	updateHeaderFade(scrollY);
	}
    
    /**
     * Maps a scroll offset to header colours over a range of four button heights. alphaHeader
     * grows linearly from 0 to 255 over that range, while the text and shadow alpha fall from 255
     * to 0 over the first half, measured from at least 60 px. Example: a button height of 60 gives
     * length 240; scrollY 0 then gives header alpha 0, minBound 120, text alpha 255 - (60/120*255)
     * = 128 and shadow alpha 127.
     */
    private void updateHeaderFade(final int scrollY){
    	if(isFinishing()){
    		return;
    	}
		// Views are null before onCreateContent wires them and after onDestroy, so nothing is
		// drawn then.
		if(shareButton == null || postcardButton == null || backButton == null
				|| colorStates == null || bannerView == null 
				|| shareFacebookButton == null){
			return;
		}
    	
    	// If the button has not been laid out, its height is 0; the float divisions then yield
    	// NaN, which casts to 0, giving a transparent header, text alpha 255 and shadow alpha 127.
    	int length = postcardButton.getHeight() *4;
    	final int alphaHeader = Math.max(0, Math.min(255, (int)(((float) Math.min(scrollY, length) / ((float) length))*255)));

    	final int maxScrollY = Math.max(scrollY, 60);
    	final int minBound = length / 2;
    	final int alphaTextField = maxScrollY > minBound ? 255 - (int)(((float) minBound / ((float) length/2))*255) : 255 - (int)(((float) maxScrollY / ((float) length/2))*255);
    	final int alphaShadow = Math.max(0, Math.min(127, alphaTextField));
    	final int alphaText = Math.max(0, Math.min(255, alphaTextField));
    	
    	bannerView.setBackgroundColor(Color.argb(alphaHeader, topBarRed, topBarGreen, topBarBlue));

		// Below half opacity, the header text is white with alpha at least 35; from half opacity
		// on, it switches to the bottom bar colour.
		if(alphaHeader < 127){
			final ColorStateList textStatesToUse = new ColorStateList(colorStates, new int[] {
					pressedColor,
					greyColor, 
					Color.argb(Math.max(35, alphaText),255,255,255)
			});
	    	
	    	shareFacebookButton.setTextColor(textStatesToUse);
	    	shareButton.setTextColor(textStatesToUse);
	    	postcardButton.setTextColor(textStatesToUse);
	    	backButton.setTextColor(textStatesToUse);
		}else{
			// Bottom bar text fades in as scrollY nears length. When length - scrollY is at least
			// minBound, the inner term is 255 and alpha is 0, which is then floored to 30. For
			// example, length 240 and scrollY 200 give min(max(40,60),120) = 60, then 60/120*255 =
			// 127, so alpha is 128.
			final int alphaBottomBar = 255 - Math.max(0, Math.min(255, (int)(((float) Math.min(Math.max(length - scrollY, 60), minBound) / ((float) length/2))*255)));
			final ColorStateList textStatesToUse = new ColorStateList(colorStates, new int[] {
					pressedColor,
					greyColor, Color.argb(Math.max(30, alphaBottomBar),bottomBarRed, bottomBarGreen, bottomBarBlue)});
	    	
			shareFacebookButton.setTextColor(textStatesToUse);
	    	shareButton.setTextColor(textStatesToUse);
	    	postcardButton.setTextColor(textStatesToUse);
	    	backButton.setTextColor(textStatesToUse);
		}

    	// The shadow behind each button uses the same fading alpha, never above 127.
    	shareFacebookButton.setBackgroundColor(Color.argb(alphaShadow, shadowRed, shadowGreen, shadowBlue));
    	shareButton.setBackgroundColor(Color.argb(alphaShadow, shadowRed, shadowGreen, shadowBlue));
    	postcardButton.setBackgroundColor(Color.argb(alphaShadow, shadowRed, shadowGreen, shadowBlue));
    	backButton.setBackgroundColor(Color.argb(alphaShadow, shadowRed, shadowGreen, shadowBlue));
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only a successful result for request code 645 or 923 opens the map, routing to the end
		// POI from the returned start coordinates, with -500 used for a missing latitude or
		// longitude. All other results go to the superclass.
		if(resultCode == RESULT_OK && (requestCode == 645 || requestCode == 923))
		{
			AppNavigator.openMapWithPoi(AppSettings.getEndPoiId(getApplicationContext()), new org.mapsforge.a.a.a_2(data.getDoubleExtra("start_lat", -500),data.getDoubleExtra("start_lon", -500)), NavigationMode.ROUTAGE, this);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
    protected void onCreateContent(final Bundle savedInstanceState){
        super.onCreateContent(savedInstanceState);
        Analytics.logActivityView("POI");
        setContentView(R.layout.guide_html_poi_pager_activity);
        bannerView = findViewById(R.id.bannerPoiViewFL);
        bannerView.setOnTouchListener(OnFreezeTouchListener.INSTANCE);
        bannerView.setBackgroundColor(Color.TRANSPARENT);
        
        int topBfColor = AppUtils.getColor(getApplicationContext(), R.color.TGTopBarBkgColor);
        // Channels are extracted with shifts so that alpha can later be recombined via Color.argb;
        // the resource's own alpha is dropped.
        topBarRed = (topBfColor >> 16) & 0xFF;
        topBarGreen = (topBfColor >> 8) & 0xFF;
        topBarBlue = (topBfColor >> 0) & 0xFF;
        
        int shadowColor = AppUtils.getColor(getApplicationContext(), R.color.darkGreyColor_shadow);
        shadowRed =  (shadowColor >> 16) & 0xFF;
    	shadowGreen = (shadowColor >> 8) & 0xFF;
    	shadowBlue = (shadowColor >> 0) & 0xFF;
    	
    	int colBar = AppUtils.getColor(getApplicationContext(), R.color.bottomBarTextIconColor);
        bottomBarRed = (colBar >> 16) & 0xFF;
        bottomBarGreen = (colBar >> 8) & 0xFF;
        bottomBarBlue = (colBar >> 0) & 0xFF;
        
        pressedColor = AppUtils.getColor(getApplicationContext(), R.color.bottomBarTextIconColor_pressed);
        greyColor = AppUtils.getColor(getApplicationContext(), R.color.ultraLightGreyColor);
        waitingView = findViewById(R.id.waitingV);
        if(waitingView != null) {
			waitingView.setVisibility(View.VISIBLE);
		}
        
        pager = (ViewPager) findViewById(R.id.pager);
        shareFacebookButton = (TextView) findViewById(R.id.shareFacebookBtn);
		// The Facebook button shows only when facebookEnabled; onPageSelected later narrows this
		// to extension POIs.
		shareFacebookButton.setVisibility(facebookEnabled ? View.VISIBLE : View.GONE);
		shareFacebookButton.setOnClickListener(this);

		shareButton = (TextView) findViewById(R.id.shareBtn2);
		shareButton.setOnClickListener(this);

		postcardButton = (TextView) findViewById(R.id.postcardBtn2);
		backButton = (TextView) findViewById(R.id.backBtn);
		backButton.setOnClickListener(new BrowsePoiClickListener(this));
		
		// The initial shadow alpha of 127 matches the cap that updateHeaderFade applies.
		final int alphaShadow = Math.abs(127);
		shareFacebookButton.setBackgroundColor(Color.argb(alphaShadow, shadowRed, shadowGreen, shadowBlue));
    	shareButton.setBackgroundColor(Color.argb(alphaShadow, shadowRed, shadowGreen, shadowBlue));
    	postcardButton.setBackgroundColor(Color.argb(alphaShadow, shadowRed, shadowGreen, shadowBlue));
    	backButton.setBackgroundColor(Color.argb(alphaShadow, shadowRed, shadowGreen, shadowBlue));
    	
    	// Default text is white, the colour used while the header is still transparent.
    	final ColorStateList textStates = new ColorStateList(colorStates, new int[] {
    			pressedColor,
    			greyColor, Color.WHITE});
    	
    	shareFacebookButton.setTextColor(textStates);
    	shareButton.setTextColor(textStates);
    	postcardButton.setTextColor(textStates);
    	backButton.setTextColor(textStates);

		postcardButton.setOnClickListener( this);

        // Loading runs in the background, and the adapter is installed on the UI thread in
        // onPostExecute; initPoiState must run first, since every poiId-based key depends on it.
        new AsyncTaskBase<Void,Cursor>(){
        	
            @Override
            protected void onPreExecute() {
            	if(waitingView != null) {
        			waitingView.setVisibility(View.VISIBLE);
        		}
            }
            
			@Override
			protected Cursor doInBackground() {
				new EmptyHolder();
				new EmptyHolder();
				try {
                    initPoiState();
                    final Trip trip = Trip.getMainTrip(MtripDao.getInstance(getApplicationContext()));
        			// Each isFinishing check ends the work early if the activity closed in the
        			// meantime.
        			if(isFinishing()) return null;
                    final String poiOrderType = preferences.getString(sortOrderKey());//Get Sort by string
                    final SubjectInfo activity = CityAreaModel.loadActivity(MtripDao.getInstance(getApplicationContext()), poiId);
                    
                    // An empty saved sort order falls back to GuideUtils.getSortField, which
                    // chooses based on whether the trip has dates and whether the subject is an
                    // event; the fallback is saved so later loads reuse it.
                    final String poiOrderTypeNoEmpty = CommonUtils.isEmpty(poiOrderType)?
                    		GuideUtils.getSortField(trip.hasDates(), activity.isEvent()):poiOrderType;
                    if(CommonUtils.isEmpty(poiOrderType)){
                    	preferences.setSecureString2(sortOrderKey(), poiOrderTypeNoEmpty);
                    }
                    
                    final Date startDate;
                    final Date endDate;
                    // Only the date-based sort orders "trip_dates" and "ac_date" need a range.
                    // Stored timestamps default to -1 when absent, and GuideUtils.getDateRange
                    // resolves them against the trip. All other orders query with null dates.
                    if ("trip_dates".equalsIgnoreCase(poiOrderTypeNoEmpty) || "ac_date".equalsIgnoreCase(poiOrderTypeNoEmpty)) {
                    	final long timestampStart = preferences.getLong(startDateKey(), -1L);
                    	final long timestampEnd = preferences.getLong(endDateKey(), -1L);
                    	final boolean timeFromActivity = activity.isEvent();
                    	
                    	final Date[] outDates = GuideUtils.getDateRange(timestampStart, timestampEnd, trip);

                    	startDate = outDates[0];
                    	endDate = outDates[1];
                    }else{
                    	startDate = null;
                    	endDate = null;
                    }
                    
                    // This is the last exit before the query, which takes its filters from
                    // preferences (the message string, the tag id or -1, and the title() value)
                    // along with the trip's current day number and database id.
                    if(isFinishing()) return null;
                    //Query cursor
                	final Cursor cursor = createSource().query(CommonUtils.toList(preferences.getString(shortTitle(), ""), (ArrayList) null),
                            poiId, poiOrderTypeNoEmpty, startDate, endDate,
                            MtripDao.getInstance(getApplicationContext()), 0,
                            preferences.getString(messageKey(), ""),
                            trip.currentDayNumber, null ,
                            preferences.getInt(tagKey(),-1),
                            preferences.getString(title(),""),
                    		activity, trip.dbId, false);
                    		
                	
                    // AppUtils.checkCursor vets the result. A null cursor, whether from here or
                    // from a logged exception, makes onPostExecute only hide the loader.
                    return (!isFinishing())? AppUtils.checkCursor(cursor) : null;
    			} catch(final Exception e) {
    				AppUtils.logException(e, false);
    				return null;
    			}
			}

            @Override
            protected void onPostExecute(final Cursor cursor) {
            	new EmptyHolder();
            	if(isFinishing()){
        			return;
        		}
            	try{
            		if (cursor == null) {
            			if(waitingView != null) {
            				waitingView.setVisibility(View.GONE);
            			}
            			return;
            		}
            		
                    // The start page comes from description(), which onPageSelected writes; it
                    // defaults to 0 when missing.
                    final int page = preferences.getInt(description(), 0);
            		
	                // The launch intent's takeFirstCurrentDayNumber flag is handed to the adapter.
	                pagerAdapter = new PoiPagerAdapter(
	                		getSupportFragmentManager(), cursor, getIntent().getBooleanExtra("takeFirstCurrentDayNumber", false));
	                pager.setAdapter(pagerAdapter);
	
	                // Jumps to the page without animation; initialPage and currentPage start at
	                // the same page so that onPageScrolled has a reference point.
	                pager.setCurrentItem(page, false);
					initialPage = page;
					currentPage = page;
					if(waitingView != null) {
						waitingView.setVisibility(View.GONE);
					}
					// Clearing isScrolling lets onItemSelected act from now on.
					isScrolling = false;
					onContentLoaded(3992, false);
					// Removing the listener before adding it keeps a single registration if this
					// code runs again.
					pager.removeOnPageChangeListener(pageChangeListener);
					pager.addOnPageChangeListener(pageChangeListener);
            	}catch(final Exception e){
					AppUtils.logException(e, false);
            	}
            }
            
        }.start(new Void[0]);
    }

    /**
     * Creates one PoiFragment per cursor row, taking the POI id from column 0 of the row handed
     * in.
     */
    private static final class PoiPagerAdapter extends CursorPagerAdapter {
        
        private final boolean takeFirstDay;

		public PoiPagerAdapter(FragmentManager fm, Cursor c, final boolean takeFirstDay) {
			super(fm, c);
			this.takeFirstDay = takeFirstDay;
		}

        @Override
		public Fragment createFragment(final Cursor c) {
			final int poiId = c.getInt(0);
			c.getColumnIndex("ZVISIT_ZPERIODTYPE");
			
			return PoiFragment.newInstance(poiId, -1, false);
		}
    }
}
