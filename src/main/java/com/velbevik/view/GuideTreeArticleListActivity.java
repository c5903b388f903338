/*
 * Lists a tree of articles. The root level is the id in the "facebook-session" intent extra, and
 * each level shows only entries that have a description or child articles. Tapping an entry either
 * opens a description in a web dialog or replaces the list with the entry's children, storing that
 * level under the CURRENT_ARTICLE preference. handleBackButton reads the preference to climb a
 * level, return to the root list, or leave. onDestroy removes the preference so a new instance
 * starts with no stored level.
 */
package com.velbevik.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Article;
import com.velbevik.model.Article2;
import com.velbevik.model.ArticleDescription;

import java.util.ArrayList;

public class GuideTreeArticleListActivity extends BaseMtripActivity {
	private ListView listView;
	private Article2 selectedArticle;
	private TextView titleView;
	/**
	 * Root id as a string, compared as text with the stored level.
	 */
	private String parentId;

	@Override
	public void handleBackButton() {

		boolean funnel = true;
		// The stored level is written when a tap opens an entry with several children, or when
		// back climbs to a non-empty level.
		final int currentArticle = prefs.getInt("CURRENT_ARTICLE");

		// Exact match: the root id string equal to the current id means the user is back at
		// the top level.
		if (parentId != null && parentId.equals(String.valueOf(currentArticle))) {
			final int mode = getIntent().getIntExtra("MODE_KEY", -1);
			if (mode != 100) {
				funnel = false;
				finish();
			} else {
				AppNavigator.startGuideActivity(this);
				funnel = false;
			}
		} else if (currentArticle > 0) {

			final MtripDao dao = MtripDao.getInstance(getApplicationContext());
			// The value returned here is used as the id of the level to climb to; only a positive
			// value is used.
			final int currentGrandparent = Article.countArticlesInCategory(currentArticle, dao);

			if (currentGrandparent > 0) {
				final ArrayList<Article2> articles = Article.queryArticlesDefault(String.valueOf(currentGrandparent), dao);
				removeHiddenArticles(articles);
				// A parent level with nothing visible is not shown, and the user goes to the guide
				// activity instead.
				if (articles != null && articles.size() > 0) {
					funnel = false;
					prefs.setInt("CURRENT_ARTICLE", currentGrandparent);
					listView.setAdapter(new ArticleAdapter(articles));
					titleView.setText(getIntent().getStringExtra("title_key"));

				} else {
					AppNavigator.startGuideActivity(this);
					funnel = false;
				}
			} else if (parentId != null && !parentId.equals(String.valueOf(currentArticle))) {
				funnel = false;
				prefs.removeKey("CURRENT_ARTICLE");
				final ArrayList<Article2> articles = Article.queryArticlesDefault(parentId, dao);
				removeHiddenArticles(articles);
				listView.setAdapter(new ArticleAdapter(articles));
			} else {
				finish();
				funnel = false;
			}
		}
		// Reached when no positive level is stored: mode 100 returns to the guide activity, and
		// any other mode closes this screen.
		if (funnel) {
			final int mode = getIntent().getIntExtra("MODE_KEY", -1);
			if (mode != 100) {
				finish();
			} else {
				AppNavigator.startGuideActivity(this);
			}
		}
	}

	private final class ArticleAdapter extends ArrayAdapter<Article2> {

		public ArticleAdapter(ArrayList<Article2> articles) {
			super(getApplicationContext(), R.layout.more_panel_list_item, articles);
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the article's articleId, not the row position.
			return getItem(position).articleId;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ArticleHolder holder;
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_panel_list_item, parent, false);
				holder = new ArticleHolder(view);
				view.setTag(holder);
			} else {
				holder = (ArticleHolder) view.getTag();
			}
			Article2 article = getItem(position);
			TextView title = holder.titleView;
			title.setBackgroundColor(Color.TRANSPARENT);
			// setup app title for each list item
			if (article != null) {
				// The empty prefix leaves the title alone, and a null title prints as the text
				// "null".
				title.setText(String.format("%s%s", "", article.title));
			} else {
				title.setText("");
			}
			return view;
		}

		private final class ArticleHolder {
			public final TextView titleView;

			public ArticleHolder(View view) {
				final View icon = view.findViewById(R.id.itemIconIV);
				icon.setVisibility(View.GONE);
				titleView = (TextView) view.findViewById(R.id.itemTitleTV);
			}
		}
	}

	@Override
	protected void onDestroy() {
		prefs.removeKey("CURRENT_ARTICLE");
		super.onDestroy();
		listView = null;
		titleView = null;
		selectedArticle = null;
		parentId = null;
	}

	/**
	 * Keeps an entry only if it has a description or at least one child article. Removal runs in a
	 * second loop because removing inside the for-each over the same list would throw
	 * ConcurrentModificationException.
	 */
	protected final void removeHiddenArticles(final ArrayList<Article2> articles) {

		final ArrayList<Article2> itemsToRemove = new ArrayList<Article2>();

		final MtripDao dao = MtripDao.getInstance(getApplicationContext());

		for (final Article2 article : articles) {
			final boolean hasDescription = ArticleDescription.hasDescription(article.pk, dao);
			final boolean hasArticles = Article2.hasArticlesIn("" + article.pk, dao);

			if (!hasDescription && !hasArticles) {
				itemsToRemove.add(article);
			}
		}

		for (final Article2 curr : itemsToRemove) {
			articles.remove(curr);
		}
	}

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {

		super.startBackgroundServices(savedInstanceState);

		setContentView(R.layout.guide_tree_article_list_activity);

		listView = (ListView) findViewById(R.id.moreListView);
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				selectedArticle = (Article2) parent.getAdapter().getItem(position);

				// Only these three ids send a screen view to tracking, each under its named
				// screen.
				if (selectedArticle.articleId == 6) {
					trackScreenView("Others/About", true, false);
				} else if (selectedArticle.articleId == 22) {
					trackScreenView("Others/Help", true, false);
				} else if (selectedArticle.articleId == 1) {
					trackScreenView("Others/GeneralInfos", true, false);
				}

				final ArrayList<Article2> articles = Article.queryArticlesDefault("" + selectedArticle.pk, MtripDao.getInstance(getApplicationContext()));
				removeHiddenArticles(articles);
				// With no visible children, the entry's own description opens with the graphics
				// directory as file base. Without a description, html stays null and the entry
				// keeps its listed title.
				if (articles == null || articles.isEmpty()) {
					// try to load description
					final ArticleDescription description = ArticleDescription.findDescription(selectedArticle.pk, MtripDao.getInstance(getApplicationContext()));
					String html = null;
					if (description != null) {
						html = description.textHtml;
					}
					if (description != null) {
						selectedArticle.title = description.subject;

					}
					AppNavigator.showWebDialogNoCancel(getSupportFragmentManager(), html, selectedArticle.title, "file://"
							+ StoragePaths.getInstance(getApplicationContext()).getGraphicsDir(), -1, true);

				} else if (articles.size() > 0) {
					// With exactly one child, the one-row list is skipped and that child's
					// description opens directly.
					if (articles.size() == 1) {

						final Article2 auxArticle = articles.get(0);

						// try to load description
						final ArticleDescription description = ArticleDescription.findDescription(auxArticle.pk, MtripDao.getInstance(getApplicationContext()));
						String html = null;
						if (description != null) {
							html = description.textHtml;
						}
						if (description != null) {
							auxArticle.title = description.subject;

						}
						int buttonText = -1;

						AppNavigator.showWebDialogNoCancel(getSupportFragmentManager(), html, auxArticle.title, "file://"
								+ StoragePaths.getInstance(getApplicationContext()).getGraphicsDir(), buttonText, true);

					} else {

						// With several children, this entry is stored as the current level so back
						// can find its parent, and then its children are shown.
						prefs.setInt("CURRENT_ARTICLE", selectedArticle.pk);
						titleView.setText(selectedArticle.title);
						listView.setAdapter(new ArticleAdapter(articles));
					}

				}

			}
		});
		parentId = getIntent().getStringExtra("facebook-session");

		final ArrayList<Article2> articles = Article.queryArticlesDefault(parentId, MtripDao.getInstance(getApplicationContext()));
		removeHiddenArticles(articles);
		listView.setAdapter(new ArticleAdapter(articles));
		titleView = (TextView) findViewById(R.id.titleDescription);
		titleView.setText(getIntent().getStringExtra("title_key"));
	}

}
