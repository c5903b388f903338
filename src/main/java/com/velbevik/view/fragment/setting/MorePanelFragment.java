package com.velbevik.view.fragment.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.inapp.billing.Inventory;
import com.velbevik.inapp.billing.Purchase;
import com.velbevik.model.Article;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.LegalDocument;
import com.velbevik.model.Picture;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseInAppActivity;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.syncdialog.ContentSyncFragment;
import com.velbevik.view.fragment.syncdialog.UpdateSyncFragment;
import com.velbevik.view.fragment.weather.WeatherFragment;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.web.WebViewDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the "More" panel entries; an entry's articleId picks both its row layout and its click
 * action.
 */
public class MorePanelFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks,ContentSyncFragment.ContentSyncListener{

	private StickyListHeadersRecyclerGridView listView;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list is filled asynchronously by loader 0 once the activity is created.
		return inflater.inflate(R.layout.recycler_view_layout, container, false);
	}/* End of 'onCreateView' method */

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Get list view
		listView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);

		// Set up the list layout
		UtilsRecyclerView.applySpeedyLayout(listView, getActivity().getApplicationContext(), false, 1);
	}/* End of 'onViewCreated' method */


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Load the list items
		getLoaderManager().initLoader(0, null, this);
	}/* End of 'onActivityCreated' method */

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Destroy loader
		getLoaderManager().destroyLoader(0);

		if(listView!=null){
			// Detaches the adapter so the destroyed fragment's view is no longer held by the list.
			listView.detachAdapter();
		}
		listView=null;
	}/* End of 'onDestroy' method */
	
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	/**
	 * 
	 * Adapter to optimize list view
	 */	
	private final class MoreListAdapter extends RecyclerView.Adapter{
		
		private final ArrayList<Article> items;
		
		private MoreListAdapter(ArrayList<Article> items) {
			this.items = items;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			switch (viewType) {
			// Type 2 is the weather placeholder with id -107; it has no ItemViewHolder, and
			// onBindViewHolder skips it.
			case 2: {
				final View view = LayoutInflater.from(getContext()).inflate(R.layout.more_panel_list_item_weather, parent, false);

				// Insert fragment portlet to display weather
				try {

					// Get transaction
					final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

					// Create and commit the transaction
					fragmentTransaction.replace(R.id.fragment_container_weather, new WeatherFragment());
					// A new WeatherFragment replaces any earlier one each time this view type is created,
					// into the container of the inflated row. Any exception here is swallowed, and the row
					// stays empty.
					fragmentTransaction.commit();

				} catch (Exception e) {
				}

				// A plain holder; nothing is bound to the weather row afterwards.
				return new RecyclerView.ViewHolder(view) {
				};
			}
			case 1:{
				// Type 1, id -106, uses a layout with a subtitle that shows the last update text.
				return new ItemViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.more_panel_list_item_update, parent, false));
			}
			default:{
				return new ItemViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.more_panel_list_item, parent, false));
			}
			}
		}/* End of 'onCreateViewHolder' method */
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			int viewType = getItemViewType(position);

			if (viewType == 2){
				return;
			}

			// Safe only because view type 2 returned above; types 0 and 1 always create
			// ItemViewHolder.
			ItemViewHolder vh = (ItemViewHolder)holder;

			// Get list item
			Article item = getItem(position);
			if(item==null){
				return;
			}

			if (viewType == 1){
				// For id -106 the fourth Article argument carries the last update text, shown here
				// as the subtitle.
				vh.subtitleView.setText(item.textHtml);
			}

			// Get view elements
			final TextView titleView = vh.titleView;

			// Set icon glyph text
			final String summary = item.summary;
			if (!TextUtils.isEmpty(summary)) {
				// The summary holds an icon glyph such as " q "; trim removes the padding spaces
				// added when the entries are built.
				vh.iconView.setText(summary.trim());
			} else {
				vh.iconView.setText("");
			}

			// Set texts
			titleView.setText(item.title);

		}/* End of 'onBindViewHolder' method */
		
		@Override
		public int getItemViewType(int position){
			
			// The view type comes from the article id, not the position: -107 maps to 2, -106 to
			// 1, everything else to 0.
			long id = getItemId(position);
			
			if (id == -107L) {
				return 2;
			}
			if (id == -106L) {
				return 1;
			}
			return 0;
		}
		
		@Override
		public long getItemId(int position) {
			
			final Article item = getItem(position);
			if(item!=null){
				return item.articleId;
			}
			// Out of range positions report -1, which maps to the default view type.
			return -1L;
		}/* End of 'getItemId' method */
		
		@Override
		public int getItemCount() {

			if(items!=null){
				return items.size();
			}else{
				return 0;
			}
		}/* End of 'getItemCount' method */
		
		private Article getItem(int position) {
			
			// Bounds are checked so stale positions, for example during a relayout, give null
			// instead of throwing.
			if(position<0 || items==null || position>=items.size()){
				return null;
			}
			
			return items.get(position);
		}
		
		final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

			public final TextView titleView;
			public TextView subtitleView;
			public final TextView iconView;
			
			ItemViewHolder(View view) {
				super(view);
		
				// Set list item
				view.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
		
				// Find elements
				iconView = (TextView)view.findViewById(R.id.itemIconIV);
				titleView = (TextView)view.findViewById(R.id.itemTitleTV);
				subtitleView = (TextView)view.findViewById(R.id.itemToBeShareTV);
		
				// Case of click on view element
				view.setOnClickListener(this);
			}/* End of 'ItemViewHolder' constructor method */
			
			@Override
			public void onClick(View view) {

				// A click during a layout change can give a position with no item; that is handled
				// by the null check.
				final Article item = getItem(getLayoutPosition());
				if(item==null){
					return;
				}
				
				final int id = item.articleId;

				// These articles just show their content in a web view dialog
				if(id == -1000 || id == -1002){
					// These legal document ids show their stored content in a dialog and skip the
					// chain below.
					WebViewDialog.showWebView(getChildFragmentManager(), id, item.textHtml, true, false);
					return;
				}

				if(id == -1015){
					AppNavigator.openTravelLogin((Context)getActivity(), 44);
				}else if(id == -102){	
					if(((BaseMtripActivity)getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet)){

						new AsyncTask<Void, Void, Integer>(){
							
							@Override
							protected Integer doInBackground(Void... params) {
								return checkPurchase();
							}/* End of 'doInBackground' method */

							@Override
							protected void onPostExecute(Integer status) {
								super.onPostExecute(status);	
								
								// If fragment not unavailabled
								if(!isActivityUnavailable()){
									
									// Runs on every completion, whatever the status, before the
									// result is reported.
									showPermissionPrompt();
									
									// Case of error 
									if(status==null || status==-500){
										((BaseMtripActivity)getActivity()).showErrorMessage(R.string.An_error_has_occured__please_try_later);
									}else if(status==200){
										AppNavigator.startGuideActivity((Activity)getActivity());

									}else{
										final Context ctx = getActivity().getApplicationContext();
										showMessage(AppSession.getInstance(ctx).getInstallId(ctx));
									}
								}
							}/* End of 'onPostExecute' method */
							
							/**
							 * Check if user has purchase premium access
							 */
							private Integer checkPurchase(){
								
								try{
									// Get current inventory
									final Inventory inventory = ((BaseInAppActivity)getActivity()).getInventory();
									final Purchase purchase;
									
									if(inventory!=null){
										// The purchase is looked up by this device's install id,
										// not by a product id.
										purchase=inventory.getPurchase(AppSession.getInstance(getActivity().getApplicationContext()).getInstallId(getActivity().getApplicationContext()));
									}else{
										// No inventory available
										return -500;
									}
									
									// Is current in-app correct ?
									if(purchase!=null){
										
										final int status;
										
										// Case of purchase that allow the player to use app
										if(purchase.getPurchaseState()==0){
											status=200;
										}else{
											// Purchase exists but is not in the purchased state
											status=-504;
										}

										if(status==200){
											// The database is reset on the background thread
											// before returning, so openMainScreen runs after the
											// reset.
											AppSettings.resetDatabase(getActivity().getApplicationContext());
										}
										
										// Return status
										return status;
										
									}else{
										return -505;
									}

								}catch(Exception e){
									return -500;
								}
							}/* End of 'checkPurchase' method */
							
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								
								// Display modal dialog to wait the end of the purchase
								((BaseMtripActivity)getActivity()).sendEmptyMessage(95);
							}/* End of 'onPreExecute' method */
							
						}.execute();
					}
				}else if(id == -1012){
					AppNavigator.openVoyage((Activity)getActivity());
				}else if(id == 1){
					AppNavigator.showArticleDialog(getChildFragmentManager(), getString(R.string.More_info), "1", true, -1, false);
				}else if(id == -100){
					AppSettingsFragment.show(getChildFragmentManager());
				}else if(id == -106 || id == -1067){
					// Both ids open the same update and sync dialog.
					UpdateSyncFragment.showDialog(getChildFragmentManager());
				}else if(id == 409){
					// Case of app already installed
					if(AppUtils.isAppInstalled("com.velbevik.guides", getActivity().getApplicationContext())){

						// Just open the installed app
						AppUtils.launchApp("com.velbevik.guides", getActivity(), false);
					}else{
						// Open its store page
						AppNavigator.openUrlInBrowser("market://details?id=com.velbevik.guides", (BaseMtripActivity)getActivity());
					}
				}else if(id == -2){
					AppNavigator.showTerms(getActivity());
				}else if(id == -3){
					AppNavigator.openTransportMap((Activity)getActivity(), Picture.getMapImageName(getDatabase()));
				}else if(id == -5){
					// Show dialog
					CurrencyConverterFragment.showDialog(getActivity().getSupportFragmentManager());
				} else if (id == 6) {

					new AsyncTask<Void, Void, String>() {

						@Override
						protected String doInBackground(Void... params) {
							return loadAboutText();
						}/* End of 'doInBackground' method */

						@Override
						protected void onPostExecute(String content) {
							super.onPostExecute(content);

							if (CommonUtils.isBlank(content) || isActivityUnavailable()) {
								return;
							}

							String tag = null;
							// Always 6 inside this branch, so the tag is always "Others/About";
							// the 22 and 1 cases cannot be reached here.
							if (item.articleId == 6) {
								tag = "Others/About";
							} else if (item.articleId == 22) {
								tag = "Others/Help";
							} else if (item.articleId == 1) {
								tag = "Others/GeneralInfos";
							}
							if (tag != null) {
								showWarning(tag);
							}

							final Context ctx = getActivity().getApplicationContext();
							final StoragePaths storagePaths = StoragePaths.getInstance(ctx);
							// The base URL points at the local data files folder so relative links
							// in the about HTML resolve there.
							WebViewDialog.showWebViewWithOptions(getChildFragmentManager(), -1, "file://" + storagePaths.getDataPath() + "/files", false, content,
									getString(R.string.About), !(getActivity() instanceof GuideVoyageActivity) && !(getActivity() instanceof GuideLoadVoyageActivity), -1,
									true, false);
						}

						private String loadAboutText() {

							try {
								return ArticleDescription.findDefaultText(getDatabase());
							} catch (Exception e) {
								AppUtils.logException(e, false);
								return null;
							}
						}/* End of 'loadAboutText' method */

					}.execute();
					
				} else if (id == 22) {
					AppNavigator.openHelpList(getActivity());
				}
			}/* End of 'onClick' method */
			
		}/* End of inner 'ItemViewHolder' class */
		
	}/* End of inner 'MoreListAdapter' class */
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@SuppressLint("StaticFieldLeak")
	@Override
	public Loader<ArrayList<Article>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<ArrayList<Article>>(getActivity()) {

			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// forceLoad is called on every start, so the list reloads on each start rather
				// than reusing a cached result.
				forceLoad();
			}/* End of 'onStartLoading' method */

			@Override
			public ArrayList<Article> loadInBackground() {
				return loadItems();
			}/* End of 'loadInBackground' method */

			/**
			 * Load the articles shown in the more panel
			 * 
			 * @return Articles for the more option
			 */
			private ArrayList<Article> loadItems() {

				try {

					final ArrayList<Article> items = new ArrayList<Article>();

					// Insert dummy weather entry to make space for weather view
					items.add(new Article(-107, "", ""));

					// Get context
					final Context context = getActivity();
					
					// Get database
					final MtripDao database = MtripDao.getInstance(context);

					// Case of have map itinerary
					if(GuideUtils.hasItineraryFile(database)){
						items.add(new Article(-3, context.getString(R.string.Metro_Map), " \u00d8 "));
					}
					
					// Display currency converter entry only when the displayed currency differs from the app currency
					final CurrencyInfo appCurrency = CurrencyInfo.getCurrent(database);
					final CurrencyInfo displayedCurrency = CurrencyInfo.fetchCurrent(database, false);
					// Both currencies must exist, or the entry is left out.
					if(appCurrency!=null && displayedCurrency!=null && !displayedCurrency.equals(appCurrency)){
						items.add(new Article(-5, context.getString(R.string.Currency_Converter), " \ue600 "));
					}
					
					BaseMainMtripActivity.ensureInitialized();

					// Add content sync articles
					items.add(new Article(-106, context.getString(R.string.Update_Content___Sync), " N ", GuideUtils.getLastUpdateText((Database) database).toString()));

					// Account login and the user's voyages
					items.add(new Article(-1015, context.getString(R.string.Access_your_trips), " u "));
					items.add(new Article(-1012, context.getString(R.string.My_Trips), " v "));

					// Add preferences
					items.add(new Article(-100, context.getString(R.string.Settings), " 1 "));
					
					// Display help if at least one article exists
					// to show any help content
					final boolean hasHelp =	Article.countArticles(database) > 0;
					if (hasHelp) {
						items.add(new Article(22, context.getString(R.string.Help), " q "));
					}
					// Add about information panel
					items.add(new Article(6, context.getString(R.string.About), " t "));

					// Get legal documents
					final List<LegalDocument> legalDocuments = LegalDocument.loadDocuments(MtripDao.getInstance(getContext()));
					// Legal documents use their type code as the article id, so those codes decide
					// the click action (for example -1000, -1002, -2) in onClick.
					for(final LegalDocument legalDocument : legalDocuments){
						items.add(new Article(legalDocument.getTypeCode(), legalDocument.getTitle(getResources()), legalDocument.getFlag(), legalDocument.link));
					}
					
					BaseMainMtripActivity.ensureInitialized();

					// Return loaded items
					return items;

				} catch (Exception e) {
					AppUtils.logException(e, false);
					// A null result is ignored by onLoadFinished, which leaves the current list as
					// it is.
					return null;
				}
			}/* End of 'loadItems' method */

		};
	}/* End of 'onCreateLoader' method */

	@Override
	public void onLoadFinished(Loader loader, Object data) {

		final ArrayList<Article> items = (ArrayList<Article>) data;

		// An empty list is never shown; the previous adapter stays in place.
		if (listView == null || items == null || items.isEmpty() || isActivityUnavailable()) {
			return;
		}

		listView.setAdapter(new MoreListAdapter(items));
	}/* End of 'onLoadFinished' method */

	@Override
	public void onLoaderReset(Loader loader) {

		if(listView==null || isActivityUnavailable()){
			return;
		}
		
		listView.setAdapter(null);
	}/* End of 'onLoaderReset' method */
	
	@Override
	public final void onSyncComplete(){
		// Rebuilds the entries after a sync so the last update text and the item list are current.
		getLoaderManager().restartLoader(0, null, this);
	}/* End of 'onSyncComplete' method */

}/* End of 'MorePanelFragment' class */
