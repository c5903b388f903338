/*
 * Shows the articles of a category in a recycler list fed by cursors, and opens the article
 * straight away when the category query yields exactly one row. Two loaders share onCreateLoader:
 * id 0 queries the category passed under "KY_DATA" and id 1 runs a text search, both wrapped by
 * AppUtils.prepareCursor. Tapping a row calls openArticle, which records "CURRENT_ARTICLE", drops
 * children with neither a description nor children of their own, then opens a web view for zero or
 * one visible child or an ArticleListDialog for several. onAccept first clears a non-blank search
 * query when the search row is shown, otherwise steps up from the recorded level.
 */
package com.velbevik.view.fragment.article;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Article;
import com.velbevik.model.Article2;
import com.velbevik.model.ArticleDescription;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.loader.AsyncCursorLoader;

import java.util.ArrayList;

public class ArticleSearchFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks, BaseMtripFragment.DialogActionListener {

	private StickyListHeadersRecyclerGridView resultsView;
	private View searchLayout;
	private EditText searchEditText;
	private boolean hasSearchBox;
	protected String query;
	/**
	 * The two loader ids choose the query in onCreateLoader; only results from articleLoaderId are
	 * opened automatically when a single row comes back.
	 */
	final private int searchLoaderId = 1;
	final private int articleLoaderId = 0;
	
	/**
	 * Stores the id and title read from the cursor at bind time, so a click opens the article
	 * without touching the cursor again.
	 */
	private final class ArticleSearchItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public int articleId;
		public String title;
		public final TextView titleView;

		public ArticleSearchItemHolder(View itemView) {
			super(itemView); 
			itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
			itemView.setOnClickListener(this);
			itemView.findViewById(R.id.itemIconIV).setVisibility(View.GONE);
			titleView = (TextView)itemView.findViewById(R.id.itemTitleTV);
        }

		@Override
		public void onClick(View v) {
			openArticle(articleId, title);
		}
	}
	private final class ArticleSearchAdapter extends CursorRecyclerAdapter {

		private ArticleSearchAdapter(Cursor cursor) {
			super(cursor);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new ArticleSearchItemHolder(inflater.inflate(R.layout.more_panel_list_item, parent, false));
		}

		@Override
		public void bindView(RecyclerView.ViewHolder viewHolder, Cursor c, int viewType) {
			ArticleSearchItemHolder holder = (ArticleSearchItemHolder) viewHolder;
			// Column 0 holds the article id and column 1 its title; onLoadFinished reads the same
			// positions, so both queries must return columns in that order.
			holder.title = c.getString(1);
			holder.articleId = c.getInt(0);
			holder.titleView.setText(holder.title);
		}
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object result) {
		Cursor c = (Cursor) result;
		if(resultsView == null || isActivityUnavailable()){
			return;
		}
		// A category with exactly one row skips the list and opens that row; moveToFirst positions
		// the cursor before reading. Search results always go to the list, even with one row.
		if(loader.getId() == articleLoaderId && c.getCount() == 1 && c.moveToFirst()){
			openArticle(c.getInt(0), c.getString(1));
		}else{
			resultsView.setAdapter(new ArticleSearchAdapter(c));
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroying the loader stops delivery of further cursors to this fragment.
		getLoaderManager().destroyLoader(articleLoaderId);
		if(resultsView != null){
			resultsView.detachAdapter();
		}
		resultsView = null;
		query = null;
		searchLayout = null;
		searchEditText = null;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_search_article_fragment, container, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		resultsView = (StickyListHeadersRecyclerGridView)view.findViewById(R.id.recyclerViewList);
		UtilsRecyclerView.applySpeedyLayout(resultsView, getActivity().getApplicationContext(), false, 1);
		searchLayout = view.findViewById(R.id.searchEdit);
		// With hasSearchBox false the search row is hidden below and no text watcher is attached.
		hasSearchBox = false;
		
		if(!hasSearchBox){
			searchLayout.setVisibility(View.GONE);
		}
		final View cleanView = view.findViewById(R.id.cleanITV);
		cleanView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the text fires afterTextChanged when the watcher is attached, which
				// reloads the root category.
				searchEditText.setText("");
			}
		});
		
		searchEditText = ((EditText)view.findViewById(R.id.searchEditText));
		if(hasSearchBox){
			searchEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The clear button appears only once the text is at least three characters
					// long.
					if (s != null && s.length() > 2) {
						cleanView.setVisibility(View.VISIBLE);
					} else {
						cleanView.setVisibility(View.INVISIBLE);
					}
					if(s != null){
						query = s.toString();
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// empty query: reload the root articles
					Bundle args = new Bundle();
					// Blank text clears the stored level and reloads the original category;
					// otherwise the search loader runs with the latest query. restartLoader
					// discards the previous loader, so each edit runs a fresh query.
					if (CommonUtils.isBlank(s.toString())) {
						activityHelper.removeKey("CURRENT_ARTICLE");
						args.putString("KY_DATA", getArguments().getString("KY_DATA"));
						getLoaderManager().restartLoader(articleLoaderId, args, ArticleSearchFragment.this);
					} else {
						args.putString("KY_DATA", query);
						getLoaderManager().restartLoader(searchLoaderId, args, ArticleSearchFragment.this);
					}
				}
			});
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = new Bundle();
		args.putString("KY_DATA", getArguments().getString("KY_DATA"));
		// initLoader reuses an existing loader with this id instead of querying again.
		getLoaderManager().initLoader(articleLoaderId, args, this);
	}
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		return new AsyncCursorLoader(getActivity()) {

			@Override
			public Cursor loadInBackground() {
				// The captured id decides which query runs, so both loaders can share this one
				// anonymous loader class.
				if(id == searchLoaderId ){
					return AppUtils.prepareCursor(Article.searchArticles(args.getString("KY_DATA"), getDatabase()));
				}else{
					return AppUtils.prepareCursor(Article2.queryArticles(args.getString("KY_DATA"), getDatabase()));
				}
			};
		};
	}
	private void openArticle(int id, String title) {
		
		// Recorded before deciding what to show, so onAccept steps up from this article even when
		// a web view opens.
		activityHelper.setInt("CURRENT_ARTICLE", id);
		String articleId = String.valueOf(id);
		ArrayList<Article2> articles;
		boolean isSearchByCity = getArguments().getBoolean("KEY_FILTER_BY_CITY");
		articles = Article.queryArticlesDefault(articleId, getDatabase());
		// remove empty articles
		ArrayList<Article2> emptyArticles = new ArrayList<Article2>();
		MtripDao dao = getDatabase();
		// Applies the same rule as removeHidden: a child stays if it has a description or children
		// of its own.
		for(Article2 a: articles){
			boolean hasDescription = ArticleDescription.hasDescription(a.pk, dao);
			boolean hasChildren = Article2.hasArticlesIn(""+a.pk, dao);
			if(!hasDescription && !hasChildren){
				emptyArticles.add(a);
			}
		}
		// Removal happens after the scan because removing inside the for-each loop would throw
		// ConcurrentModificationException.
		for(Article2 a: emptyArticles){
			articles.remove(a);
		}
		
		String articleDescription = null;
		// With no visible children the tapped article's own description is opened, its subject
		// replacing the row title when found.
		if (articles == null || articles.isEmpty()) {
			ArticleDescription description = findCategory(id);
			if (description != null) {
				articleDescription = description.textHtml;
			}
			if (description != null) {
				title = description.subject;
			}
			AppNavigator.openFileWebView(getActivity(),
					articleDescription, title,
					"file://" + StoragePaths.getInstance(getActivity().getApplicationContext()).getGraphicsDir(),-1);
			
		} else if (articles.size() == 1) {
			// A single visible child opens directly; its subject, when found, becomes the page
			// title.
			Article2 singleArticle = articles.get(0);
			ArticleDescription description = findCategory(singleArticle.pk);
			if (description != null) {
				articleDescription = description.textHtml;
			}
			if (description != null) {
				singleArticle.title = description.subject;
			}
			
			AppNavigator.openFileWebView(getActivity(),
					articleDescription, singleArticle.title,
					"file://" + StoragePaths.getInstance(getActivity().getApplicationContext()).getGraphicsDir(),-1);
			
		} else if(articles.size() > 0){
			// Several children open a list dialog that uses this article's id as its category key;
			// MODE_KEY falls back to -1 when absent.
			AppNavigator.showArticleListDialog(getChildFragmentManager(), title, String.valueOf(id), getActivity().getIntent(),getArguments().getInt("MODE_KEY", -1));
		}
	}

	/**
	 * Looks up the description stored for the given id.
	 */
	private ArticleDescription findCategory(int id) {
		ArticleDescription description = ArticleDescription.findDescription(id, getDatabase());
		return description;
	}
	@Override
	public void onLoaderReset(Loader loader) {
		if(resultsView == null || isActivityUnavailable()){
			return;
		}
		resultsView.setAdapter(null);
	}
	// steps back one level; returns true when the back action was handled here
	@Override
	public boolean onAccept() {
		// A non-blank query in a visible search row is cleared first; clearing the text also
		// triggers the reload in afterTextChanged.
		if(hasSearchBox && searchLayout != null && searchLayout.getVisibility() == View.VISIBLE && !CommonUtils.isBlank(query)){
			searchEditText.setText(null);
			return true;
		}else{
			int currentId = activityHelper.getInt("CURRENT_ARTICLE");
			if(currentId > 0){
				// Same parent lookup as in ArticleListFragment: a positive value means there is a
				// level above.
				int parentId = Article.countArticlesInCategory(currentId, getDatabase());
				if(parentId > 0){
					Cursor c = Article.hasArticlesInLanguage(String.valueOf(parentId), getDatabase());
					// A missing or empty cursor hands back control to the host; a non-null one is
					// closed here because no adapter will take it.
					if(c == null || c.getCount() <= 0){
						if(c != null) c.close();
						return false;
					}
					if(c.moveToFirst()){
						// The stored level becomes the value countArticlesInCategory gives for the
						// first row's id, so the next back press continues from there.
						int parentOfParent = Article.countArticlesInCategory(c.getInt(0), getDatabase());
						activityHelper.setInt("CURRENT_ARTICLE", parentOfParent);
					}
					// The adapter keeps the cursor open, so it is not closed here.
					resultsView.setAdapter(new ArticleSearchAdapter(c));
					return true;
				}else{
					// The top was reached: the level is cleared, then either the search text is
					// reset or the original category is reloaded.
					activityHelper.removeKey("CURRENT_ARTICLE");
					if(searchLayout != null && !CommonUtils.isBlank(query)){
						if(searchLayout.getVisibility() == View.VISIBLE){
							searchEditText.setText(null);
						}else{
							searchEditText.setText(query);
						}
					}else{
						Bundle args = new Bundle();
						args.putString("KY_DATA", getArguments().getString("KY_DATA"));
						getLoaderManager().restartLoader(articleLoaderId, args, ArticleSearchFragment.this);
					}
					// Handled only when a search row exists to show; otherwise the host acts on
					// the back press.
					if(searchLayout != null && hasSearchBox){
						searchLayout.setVisibility(View.VISIBLE);
						return true;
					}else{
						return false;
					}
				}
			}else{
				return false;
			}
		}
	}
	@Override
	public boolean onReject() {
		// Rejection is never handled here and is always left to the host.
		return false;
	}
}
