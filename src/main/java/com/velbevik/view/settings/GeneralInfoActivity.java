/*
 * Shows a list of information articles read through MtripDao and hides every entry that has
 * neither a description nor child articles. When the filtered tree narrows to a single page, it
 * opens that page directly in a web view. At start an AsyncTask loads the top-level categories off
 * the main thread and returns a tagged Object array; the tag (1–5) tells onPostExecute whether to
 * navigate or fill the list. openArticleAt stores the tapped pk under "CURRENT_ARTICLE" in prefs,
 * and handleBackButton reads that key to climb one level or leave. listView and titleView are
 * cleared in onDestroy, so late callbacks check listView first.
 */
package com.velbevik.view.settings;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;

import java.util.ArrayList;

public class GeneralInfoActivity extends BaseMtripActivity {
    /**
     * Set in startBackgroundServices and nulled in onDestroy; a null value tells the load callback
     * that the activity is gone.
     */
    ListView listView;
    private String sessionId;
    private TextView titleView;

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        Analytics.logActivityView("General info");
        setContentView(R.layout.guide_general_info_panel_list_activity);
        findViewById(R.id.searchEdit).setVisibility(View.GONE);
        this.listView = ((ListView) findViewById(R.id.moreListView));
        this.listView.setItemsCanFocus(false);
        this.listView.setOnItemClickListener(new ItemClickListener(this));
        // The same session id is passed to loadCategoryArticles both here and when
        // handleBackButton rebuilds the top level.
        this.sessionId = getIntent().getStringExtra("facebook-session");
        UiHelper.hideBackButtonFragment(this);
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected final void onPreExecute() {
                super.onPreExecute();
                // Message 95 is sent before the load starts and is posted again in onPostExecute,
                // but only once a usable result has arrived.
                sendEmptyMessage(95);
            }

            // Result layouts by tag: 1 and 2 are {tag, html, title}; 3 is {tag, children, title,
            // pk}; 4 is {tag, title, pk, html, title}; 5 is {tag, list}. Null means an exception
            // was thrown or the activity was finishing.
            private Object[] loadInBackground() {
                try {
                    ArrayList<Article2> list = Article2.loadCategoryArticles(MtripDao.getInstance(getApplicationContext()), sessionId, false, true);
                    filterItems(list);
                    // Only a lone top-level category is drilled into. With zero or several entries
                    // after filtering, the list is shown as it is under tag 5.
                    if (list.size() == 1) {
                        Article2 article = list.get(0);
                        ArrayList<Article2> subList = Article.queryArticlesDefault(article.pk + "", MtripDao.getInstance(getApplicationContext()));
                        filterItems(subList);
                        // Checked after the two queries so that no result is built for an activity
                        // that is closing; onPostExecute then skips everything because isFinishing
                        // is still true.
                        if (isFinishing()) {
                            return null;
                        }
                        // The single category has no children left after filtering, so its own
                        // description is shown as a page (tag 1). Its subject replaces the title
                        // only when a description exists.
                        if (subList == null || subList.isEmpty()) {
                            ArticleDescription description = getCategory(article.pk);
                            String html = null;
                            if (description != null) {
                                html = description.textHtml;
                            }
                            if (description != null) {
                                article.title = description.subject;
                            }
                            return new Object[]{1, html, article.title};
                        } else if (subList.size() == 1) {
                            Article2 article2 = subList.get(0);
                            ArticleDescription description = getCategory(article2.pk);
                            String html = null;
                            if (description != null) {
                                html = description.textHtml;
                            }
                            if (description != null) {
                                article2.title = description.subject;
                            }
                            return new Object[]{2, html, article2.title};
                        } else if (subList.size() > 0) {
                            // Two or more children: they are listed under the parent category's
                            // title (tag 3).
                            return new Object[]{3, subList, article.title, article.pk};
                        } else if (article instanceof Article) {
                            ArticleDescription description = getCategory(article.pk);
                            String html = null;
                            if (description != null) {
                                html = description.textHtml;
                            }
                            if (!(description == null || description.subject == null)) {
                                trackScreenView("Others/GeneralInfos", true, false);
                                article.title = description.subject;
                                return new Object[]{4, article.title, article.pk, html, article.title};
                            }
                        }

                    }
                    // Reached when the filtered top-level list does not hold exactly one entry,
                    // e.g. three categories give {5, [a, b, c]}.
                    return new Object[]{5, list};
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }

            @Override
            protected final Object[] doInBackground(final Void... params) {
                return loadInBackground();
            }

            @Override
            protected final void onPostExecute(final Object[] result) {
                super.onPostExecute(result);
                // The activity may have been closed or destroyed while loading; touching its views
                // or navigating afterwards is skipped.
                if (!isFinishing() && listView != null) {
                    // A null or short result, for example after an exception in the loader, is
                    // treated like a back press rather than leaving an empty screen.
                    if (result == null || result.length < 2) {
                        handleBackButton();
                        return;
                    }
                    postMessage(95);
                    // The tag is read through toString and parsed, so it works on the boxed
                    // Integer stored at index 0.
                    switch (Integer.valueOf(result[0].toString()).intValue()) {
                        case 1:
                            // Tags 1 and 2 resolve page resources against the graphics directory;
                            // tag 4 uses the data path plus "/files" and takes html from index 3
                            // rather than 1.
                            AppNavigator.openInfoWebView(GeneralInfoActivity.this, result[1] != null ? result[1].toString() : null, result[2] != null ? result[2].toString() : null, "file://" + StoragePaths.getInstance(getApplicationContext()).getGraphicsDir());
                            return;
                        case 2:
                            AppNavigator.openInfoWebView(GeneralInfoActivity.this, result[1] != null ? result[1].toString() : null, result[2] != null ? result[2].toString() : null, "file://" + StoragePaths.getInstance(getApplicationContext()).getGraphicsDir());
                            return;
                        case 3:
                            // Tag 3 shows the parent's title from the result. Tag 5 instead uses
                            // the intent's "title_key" extra.
                            listView.setAdapter(new ArticleAdapter((ArrayList) result[1]));
                            titleView = (TextView) findViewById(R.id.titleDescription);
                            titleView.setText(result[2] != null ? result[2].toString() : "");
                            return;
                        case 4:
                            AppNavigator.openInfoWebView(GeneralInfoActivity.this, result[3] != null ? result[3].toString() : null, result[4] != null ? result[4].toString() : null, "file://" + StoragePaths.getInstance(getApplicationContext()).getDataPath() + "/files");
                            return;
                        case 5:
                            listView.setAdapter(new ArticleAdapter((ArrayList) result[1]));
                            titleView = (TextView) findViewById(R.id.titleDescription);
                            titleView.setText(getIntent().getStringExtra("title_key"));
                            return;
                        default:
                            return;
                    }
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Removes, in place, every entry that has neither a description nor child articles; e.g.
     * [A(description), B(nothing), C(children)] becomes [A, C]. Doomed entries are collected first
     * and removed afterwards, because removing inside the for-each loop would throw
     * ConcurrentModificationException. A null list throws NullPointerException at the loop.
     */
    protected final void filterItems(ArrayList<Article2> list) {
        ArrayList<Article2> arrayList = new ArrayList<>();
        MtripDao dao = MtripDao.getInstance(getApplicationContext());
        for (Article2 article : list) {
            boolean hasDesc = ArticleDescription.hasDescription(article.pk, dao);
            // hasArticlesIn takes the parent pk as a string, so the int pk is converted here.
            boolean hasArticles = Article2.hasArticlesIn(new StringBuilder(new StringBuilder()).append(article.pk).toString(), dao);
            if (!(hasDesc || hasArticles)) {
                arrayList.add(article);
            }
        }
        if (!(list == null || list.isEmpty())) {
            for (Article2 article2 : arrayList) {
                // remove(Object) drops the first element equal to the collected entry.
                list.remove(article2);
            }
        }
    }

    /**
     * Returns the description stored for a pk; callers handle a null result by passing null html
     * and keeping the current title.
     */
    private ArticleDescription getCategory(int articlePk) {
        return ArticleDescription.findDescription(articlePk, MtripDao.getInstance(getApplicationContext()));
    }

    @Override
    public final void handleBackButton() {
        // Decides where the activity goes when it leaves: the guide activity if true, the
        // exploration map otherwise.
        boolean booleanExtra = getIntent().getBooleanExtra("MODE_KEY", false);
        int categoryId = this.prefs.getInt("CURRENT_ARTICLE");
        // A positive stored pk means the user is inside a sub-list; otherwise the activity is left
        // at once.
        if (categoryId > 0) {
            MtripDao dao = MtripDao.getInstance(getApplicationContext());
            int articleCount = Article.countArticlesInCategory(categoryId, dao);
            if (articleCount > 0) {
                // countArticlesInCategory returns the category's parent pk (ZSUPERARTICLE), so the
                // parent's children are listed: one level up.
                ArrayList<Article2> arrayList = Article.queryArticlesDefault(String.valueOf(articleCount), dao);
                filterItems(arrayList);
                if (arrayList != null && arrayList.size() > 0) {
                    // The stored value is the pk of the category now listed (the first row's
                    // parent), so the next back press climbs one more level.
                    this.prefs.setInt("CURRENT_ARTICLE", Article.countArticlesInCategory(arrayList.get(0).pk, dao));
                    this.listView.setAdapter(new ArticleAdapter(arrayList));
                    return;
                }
                // The parent has no displayable children after filtering, so the more panel opens
                // instead of an empty list.
                AppNavigator.openMorePanel(this);
                return;
            }
            // No parent to climb to: the key is cleared and the top-level list rebuilt before
            // navigating away.
            this.prefs.removeKey("CURRENT_ARTICLE");
            ArrayList<Article2> arrayList = Article2.loadCategoryArticles(dao, this.sessionId, false, true);
            filterItems(arrayList);
            this.listView.setAdapter(new ArticleAdapter(arrayList));
            if (booleanExtra) {
                AppNavigator.startGuideActivity(this);
                return;
            } else {
                AppNavigator.openExplorationMap(this);
                return;
            }
        } else if (booleanExtra) {
            AppNavigator.startGuideActivity(this);
            return;
        } else {
            AppNavigator.openExplorationMap(this);
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling listView makes a still-running load skip its UI work in onPostExecute.
        this.listView = null;
        this.titleView = null;
    }

    // Opens the article at the given list position, or its sub-list when it has several children.
    static void openArticleAt(GeneralInfoActivity activity, int position) {
        Article2 item = (Article2) activity.listView.getAdapter().getItem(position);
        // Stored before navigating so that handleBackButton can later climb from this item's
        // level.
        activity.prefs.setInt("CURRENT_ARTICLE", item.pk);
        ArrayList<Article2> list = Article.queryArticlesDefault("" + item.pk, MtripDao.getInstance(activity.getApplicationContext()));
        activity.filterItems(list);
        // Branches: exactly one child opens that child's page in a dialog; several open a nested
        // list activity; none (or a null list) shows the item's own description.
        if (list != null && !list.isEmpty()) {
            if (list.size() == 1) {
                Article2 article = list.get(0);
                ArticleDescription description = activity.getCategory(article.pk);
                String html = description != null ? description.textHtml : null;
                if (description != null) {
                    article.title = description.subject;
                }
                // Page resources resolve against the graphics directory, as in tags 1 and 2 of the
                // initial load.
                AppNavigator.showWebDialogNoCancel(activity.getSupportFragmentManager(), html, article.title, "file://" + StoragePaths.getInstance(activity.getApplicationContext()).getGraphicsDir(), -1, true);
                return;
            }
            if (list.size() > 0) {
                AppNavigator.openTreeArticleList(activity, item.title, "" + item.pk, activity.getIntent());
                return;
            }
            if (item instanceof Article) {
                ArticleDescription description = activity.getCategory(item.pk);
                String html = description != null ? description.textHtml : null;
                if (description != null && description.subject != null) {
                    activity.trackScreenView("Others/GeneralInfos", true, false);
                    item.title = description.subject;
                    AppNavigator.showWebDialogNoCancel(activity.getSupportFragmentManager(), html, item.title, "file://" + StoragePaths.getInstance(activity.getApplicationContext()).getDataPath() + "/files", -1, true);
                }
            }
            return;
        }
        // With no displayable children, the item's own description is shown; its subject replaces
        // the title when a description exists.
        ArticleDescription description = activity.getCategory(item.pk);
        String html = description != null ? description.textHtml : null;
        if (description != null) {
            item.title = description.subject;
        }
        AppNavigator.showWebDialogNoCancel(activity.getSupportFragmentManager(), html, item.title, "file://" + StoragePaths.getInstance(activity.getApplicationContext()).getGraphicsDir(), -1, true);
    }

    /**
     * Renders each article as a single title row and reports articleId as the row id, or -1 when
     * the position has no item.
     */
    private final class ArticleAdapter extends ArrayAdapter<Article2> {
        ArticleAdapter(ArrayList<Article2> articles) {
            super(GeneralInfoActivity.this.getApplicationContext(), R.layout.more_panel_list_item, articles);
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public final long getItemId(int position) {
            Article2 article = getItem(position);
            if (article != null) {
                return article.articleId;
            }
            return -1L;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated once and then recycled; the ViewHolder kept in the view's tag
            // avoids repeating findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_panel_list_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Article2 item = getItem(position);
            TextView textView = viewHolder.titleView;
            // Reset on every bind because a recycled row may carry a previous background.
            textView.setBackgroundColor(Color.TRANSPARENT);
            // Formatting with an empty prefix yields the title itself; a null title prints as
            // "null".
            textView.setText(String.format("%s%s", new Object[]{"", item.title}));
            return convertView;
        }

        private final class ViewHolder {
            public final TextView titleView;

            public ViewHolder(View itemView) {
                // The icon is hidden once at inflation, and recycled rows keep it hidden.
                itemView.findViewById(R.id.itemIconIV).setVisibility(View.GONE);
                this.titleView = ((TextView) itemView.findViewById(R.id.itemTitleTV));
            }
        }
    }
}
