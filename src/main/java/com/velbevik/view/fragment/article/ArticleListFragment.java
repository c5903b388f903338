/*
 * Lists the articles of one category and lets the user drill into them inside the hosting dialog.
 * An AsyncTaskLoader queries the category off the main thread, removeHidden drops entries that
 * have neither a description nor children, and onLoadFinished installs the result in the ListView.
 * Clicking an item either opens its HTML description in a web dialog (no visible children, or
 * exactly one) or replaces the list with its children and records that level under the shared
 * "CURRENT_ARTICLE" setting. onAccept reads that setting to step back to the parent level, which
 * is how the dialog's back handling walks up the tree.
 */
package com.velbevik.view.fragment.article;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Article;
import com.velbevik.model.Article2;
import com.velbevik.model.ArticleDescription;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.ArrayList;

public class ArticleListFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks<ArrayList<Article2>>, 
BaseMtripFragment.DialogActionListener {
	
	/**
	 * Built once per freshly inflated row; it hides the row icon and caches the title view so
	 * binding avoids repeated lookups.
	 */
	private final class ArticleListItemHolder {

		public final TextView titleView;

		public ArticleListItemHolder(View itemView) {
			itemView.findViewById(R.id.itemIconIV).setVisibility(View.GONE);
			titleView = (TextView) itemView.findViewById(R.id.itemTitleTV);
		}
	}
	private final class ArticleListAdapter extends ArrayAdapter<Article2> {

		public ArticleListAdapter(ArrayList<Article2> elements) {
			super(getActivity().getApplicationContext(), R.layout.more_panel_list_item, elements);
		}
		@Override
		public long getItemId(int position) {
			// Row ids are article ids, so the id passed to click listeners is the articleId rather
			// than the position.
			return getItem(position).articleId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only newly inflated rows get a holder; recycled rows reuse the one stored in their
			// tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_panel_list_item, parent,
						false);
				ArticleListItemHolder holder = new ArticleListItemHolder(convertView);
				convertView.setTag(holder);
			}
			ArticleListItemHolder holder = (ArticleListItemHolder) convertView.getTag();
			Article2 item = getItem(position);
			TextView descriptionTextView = holder.titleView;
			descriptionTextView.setBackgroundColor(Color.TRANSPARENT);
			if (item != null) {
				// Formatting with an empty prefix yields the title itself, or the text "null" when
				// the title is null.
				descriptionTextView.setText(String.format("%s%s", "", item.title));
			} else {
				descriptionTextView.setText("");
			}
			return convertView;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
	}
	
	private ListView listView;
	private Article2 selectedItem;
	private String categoryKey;

	@Override
	public void onLoadFinished(Loader<ArrayList<Article2>> loader, ArrayList<Article2> result) {
		ArrayList<Article2> resultList = result;
		// A null or empty result keeps whatever adapter is already set; loadArticles returns null
		// when the query throws.
		if (listView != null && resultList != null && !resultList.isEmpty() && !isActivityUnavailable()) {
			listView.setAdapter(new ArticleListAdapter(resultList));
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Clearing the stored level here means the next list starts from its root category.
		AppSettings.getInstance(getActivity().getApplicationContext()).removeKey("CURRENT_ARTICLE");
		listView = null;
		selectedItem = null;
		categoryKey = null;
		getLoaderManager().destroyLoader(0);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_tree_article_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.moreListView);
		listView.setItemsCanFocus(false);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedItem = (Article2) parent.getAdapter().getItem(position);
				// For these three fixed ids a path string is passed to showWarning, and the normal
				// handling below still runs afterwards.
				if (selectedItem.articleId == 6) {
					showWarning("Others/About");
				} else if (selectedItem.articleId == 22) {
					showWarning("Others/Help");
				} else if (selectedItem.articleId == 1) {
					showWarning("Others/GeneralInfos");
				}
				
				ArrayList<Article2> articles = null;
				// Children are fetched and filtered the same way as the loader's list, so the
				// branches below see only visible entries.
				articles = Article.queryArticlesDefault(""+selectedItem.pk, getDatabase());
				removeHidden(articles);
				
				String articleDescription = null;
				// With no visible children the item is a leaf: its own description is shown, and
				// its subject, when found, replaces the row title.
				if (articles == null || articles.isEmpty()) {
					ArticleDescription description = ArticleDescription.findDescription(selectedItem.pk, getDatabase());
					if (description != null) {
						articleDescription = description.textHtml;
					}
					if (description != null) {
						selectedItem.title = description.subject;
					}
					AppNavigator.showWebDialogNoCancel(getChildFragmentManager(),
							articleDescription, selectedItem.title,
							"file://" + StoragePaths.getInstance(getActivity().getApplicationContext()).getGraphicsDir(),-1, true);
					
				} else if (articles.size() == 1) {
					// A single visible child is opened directly instead of showing a one-row list;
					// for example, category 12 whose only visible child is 40 shows the
					// description of 40.
					Article2 singleArticle = articles.get(0);
					ArticleDescription description = ArticleDescription.findDescription(singleArticle.pk, getDatabase());
					if (description != null) {
						articleDescription = description.textHtml;
					}
					if (description != null) {
						singleArticle.title = description.subject;
					}
					
					AppNavigator.showWebDialogNoCancel(getChildFragmentManager(),
							articleDescription, singleArticle.title,
							"file://" + StoragePaths.getInstance(getActivity().getApplicationContext()).getGraphicsDir(),-1, true);
					
				} else if (articles.size() > 0) {
					
					// Records the item whose children are now listed; onAccept uses it to find the
					// level above.
					activityHelper.setInt("CURRENT_ARTICLE", selectedItem.pk);
					listView.setAdapter(new ArticleListAdapter(articles));
				}
			}
		});
		// Read here, before onActivityCreated starts the loader, so the background query already
		// has the key.
		categoryKey = getArguments().getString("facebook-session");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 matches destroyLoader(0) in onDestroy.
		getLoaderManager().initLoader(0, null, this);
	}
	/**
	 * Keeps entries that have a description or at least one child; from [A with description, B
	 * with neither, C with children] only B is removed. Matches are collected first and removed
	 * afterwards, because removing inside the for-each loop would throw
	 * ConcurrentModificationException. The list is changed in place and must not be null.
	 */
	protected final void removeHidden(ArrayList<Article2> articles) {
		ArrayList<Article2> emptyArticles = new ArrayList<Article2>();
		MtripDao dao = getDatabase();
		for(Article2 a: articles){
			boolean hasDescription = ArticleDescription.hasDescription(a.pk, dao);
			boolean hasChildren = Article2.hasArticlesIn(""+a.pk, dao);
			if(!hasDescription && !hasChildren){
				emptyArticles.add(a);
			}
		}
		for(Article2 a: emptyArticles){
			articles.remove(a);
		}
	}
	@Override
	public Loader<ArrayList<Article2>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<ArrayList<Article2>>(getActivity()) {

			@Override
			public ArrayList<Article2> loadInBackground() {
				return loadArticles();
			};
			// Any exception, including one from removeHidden, is logged and turned into null,
			// which onLoadFinished ignores.
			private ArrayList<Article2> loadArticles() {
				ArrayList<Article2> rawArticles = null;
				try{
				rawArticles = Article.queryArticlesDefault(categoryKey, getDatabase());
				removeHidden(rawArticles);
				
				return rawArticles;
				}catch (Exception e) {
					AppUtils.logException(e, false);
				}
				return null;
			}

			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// forceLoad is the only trigger here, so every start of the loader runs the query
				// again.
				forceLoad();
			}
		};
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Article2>> loader) {
		if(listView == null || isActivityUnavailable()){
			return;
		}
		// Drops the adapter so the list no longer shows data from the reset loader.
		listView.setAdapter(null);
	}
	// steps back to the parent category; returns true when the back action was handled here
	@Override
	public boolean onAccept() {
		// A value of zero or less is treated as no recorded level, and the back action is left to
		// the dialog.
		int currentId = activityHelper.getInt("CURRENT_ARTICLE");
		// A recorded id found as a substring of the root category key means the list is already at
		// its top, so the dialog may close.
		if(categoryKey != null && categoryKey.contains(String.valueOf(currentId))){
			return false;
		}
		if(currentId > 0){
			// The returned value is used as the parent of the current level; a positive value
			// means there is a level above to show.
			int parentId = Article.countArticlesInCategory(currentId, getDatabase());
			if(parentId > 0){
				ArrayList<Article2> articles = Article.queryArticlesDefault(String.valueOf(parentId), getDatabase());
				removeHidden(articles);
				if(articles != null && articles.size() > 0){
					activityHelper.setInt("CURRENT_ARTICLE", parentId);
					listView.setAdapter(new ArticleListAdapter(articles));
				}else{
					// The parent has no visible children, so the back action falls through to the
					// dialog.
					return false;
				}
			}else{
				// With no parent, the setting is cleared and the root category is reloaded,
				// returning to the list the loader first showed.
				if(categoryKey != null && !categoryKey.contains(String.valueOf(currentId))){
					activityHelper.removeKey("CURRENT_ARTICLE");
					ArrayList<Article2> articles = Article.queryArticlesDefault(categoryKey, getDatabase());
					removeHidden(articles);					
					listView.setAdapter(new ArticleListAdapter(articles));
				}else{
					return false;
				}
			}
			
			// The list moved up a level, so the dialog must stay open.
			return true;
		}
		return false;
	}
	@Override
	public boolean onReject() {
		// Rejection is never handled here and is always left to the host.
		return false;
	}
}
