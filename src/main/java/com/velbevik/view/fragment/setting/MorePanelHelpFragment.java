/*
 * Lists help articles from one category, loaded off the main thread by loader 0, which is started
 * in onActivityCreated and destroyed in onDestroy. When exactly one article comes back it opens
 * straight away in a web dialog with no list. With several, ArticleAdapter shows their titles, and
 * a tap loads the full text, tracks a screen path built from a database query and opens the same
 * dialog. When isAutoReplyEnabled is true, newlines in the HTML become <br/> before display.
 * Subclasses can change the source by overriding loadArticles.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.Database;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.Article2;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.ArrayList;

public class MorePanelHelpFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks<ArrayList<Article2>> {

    /**
     * Set in onViewCreated and nulled in onDestroy; the loader callbacks check it for null before
     * touching it.
     */
    private StickyListHeadersRecyclerGridView recyclerView;

    @Override
    public void onLoadFinished(@NonNull Loader<ArrayList<Article2>> loader, ArrayList<Article2> articles) {
        if (recyclerView != null) {
            // A null result (what a failed load returns), an empty list or an unavailable activity
            // leaves the list untouched.
            if (articles!=null && !articles.isEmpty() && !isActivityUnavailable()) {
                if (articles.size() == 1) {
                    Article2 article = articles.get(0);
                    AppNavigator.showWebDialogNoCancel(getChildFragmentManager(),
                            (article!=null && article.textHtml!=null)
                                    ? (isAutoReplyEnabled() ? article.textHtml.replace("\n", "<br/>") : article.textHtml)
                                    : null,
                            article!=null ? article.title : "",
                            "file://" + StoragePaths.getInstance(getActivity().getApplicationContext()).getGraphicsDir(), -1, true);
                }
                else {
                    recyclerView.setAdapter(new ArticleAdapter(articles));
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Article2>> loader) {
        if (recyclerView != null && !isActivityUnavailable()) {
            // Dropping the adapter lets go of the old article list when the loader's data is
            // reset.
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Id 0 matches the one passed to initLoader.
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            recyclerView.detachAdapter();
        }
        recyclerView = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (StickyListHeadersRecyclerGridView)view.findViewById(R.id.recyclerViewList);

        UtilsRecyclerView.applySpeedyLayout(recyclerView, getActivity().getApplicationContext(), false, 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts loader 0, or reconnects to it, with this fragment as the callbacks; results
        // arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<ArrayList<Article2>> onCreateLoader(int id, final Bundle args) {
        return new AsyncTaskLoader<ArrayList<Article2>>(getActivity()) {

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // Calling forceLoad on each start makes the loader query the database again every
                // time instead of waiting for a content change.
                forceLoad();
            }

            @Override
            public final ArrayList<Article2> loadInBackground() {
                return loadArticlesSafely();
            }

            // Any exception is reported without rethrow and the load returns null, which
            // onLoadFinished treats as nothing to show.
            private ArrayList<Article2> loadArticlesSafely() {
                try {
                    return loadArticles();
                } catch (Exception e) {
                    AppUtils.reportException(e, false);
                }
                return null;
            }

        };
    }

    protected ArrayList<Article2> loadArticles() {
        // Loads the articles of category 22 from the fragment's database; a subclass overriding
        // this method changes what is listed.
        return Article2.loadArticlesByCategory(22, null, getDatabase());
    }

    public final boolean isAutoReplyEnabled() {
        Bundle args = getArguments();
        // False when there are no arguments or the auto_repl_bl flag is absent.
        return args!=null && args.getBoolean("auto_repl_bl");
    }

    private final class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {

        private final ArrayList<Article2> articles;

        private ArticleAdapter(ArrayList<Article2> articles) {
            this.articles = articles;
        }

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new ArticleViewHolder(inflater.inflate(R.layout.list_view_v3_item_navigation_no_icon, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ArticleViewHolder infoViewHolder, int position) {
            final Article2 article = getArticle(position);
            if (article != null) {
                infoViewHolder.titleView.setText(article.title);
            }
        }

        @Override
        public long getItemId(int position) {
            final Article2 article = getArticle(position);
            if (article != null) {
                return article.articleId;
            }
            // Positions outside the list give -1 rather than an exception.
            return -1;
        }

        @Override
        public int getItemCount() {
            return articles != null ? articles.size() : 0;
        }

        private Article2 getArticle(int position) {
            // Bounds-checked access: a negative or past-the-end position, or a null list, yields
            // null, and every caller skips null.
            if (position >= 0 && articles != null && position < articles.size()) {
                return articles.get(position);
            }
            return null;
        }

        final class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public final TextView titleView;

            public ArticleViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
                titleView = (TextView) itemView.findViewById(R.id.itemBtn1);
            }

            @Override
            public final void onClick(View v) {
                // getLayoutPosition can be -1 while the layout is changing; getArticle then
                // returns null and the tap is ignored.
                final Article2 article = getArticle(getLayoutPosition());
                if (article == null) {
                    return;
                }
                // The full text comes from ArticleDescription, not from the list item. Its
                // subject, when present, overwrites the article's title in place so the dialog
                // shows it.
                final ArticleDescription articleDescription = ArticleDescription.findArticle(getDatabase(), article.articleId);
                final String textHtml = articleDescription != null ? articleDescription.textHtml : null;
                if (articleDescription != null && articleDescription.subject != null) {
                    article.title = articleDescription.subject;
                }

                //statistics
                final Database database = getDatabase();
                final int articleId = article.articleId;
                final BaseMainMtripActivity mainActivity = (BaseMainMtripActivity) getActivity();
                Cursor c = null;
                try {
                    // The three columns are the name of the first selected guide, the article's
                    // category name and the article title, joined with slashes into the tracked
                    // path. The LEFT JOIN keeps the row when the category is missing, and the
                    // middle part then prints as null.
                    c = database.rawQuery(" SELECT " +
                            "(select zname FROM zguide where zisselected=1 limit 1)," +
                            "ZARTICLECATEGORY.zname," +
                            "zarticle.ztitle" +
                            " FROM zarticle" +
                            " LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY" +
                            " WHERE zarticle.zidmtrip=" + articleId, null);
                    if (c != null && c.moveToFirst()) {
                        mainActivity.trackScreenView(c.getString(0) + "/" + c.getString(1) + "/" + c.getString(2), false, false);
                    }
                } catch (Exception e) {
                    // Tracking failures are reported and swallowed, so the article still opens.
                    AppUtils.reportException(e, false);
                } finally {
                    AppUtils.closeCursor(c);
                }

                // textHtml is passed as null when no description was found; otherwise newlines are
                // converted only when auto reply is enabled.
                AppNavigator.showWebDialogNoCancel(getChildFragmentManager(),
                        (textHtml!=null) ? (isAutoReplyEnabled() ? textHtml.replace("\n", "<br/>") : textHtml) : null,
                        article.title,
                        "file://" + StoragePaths.getInstance(getActivity().getApplicationContext()).getGraphicsDir(), -1, true);
            }

        }

    }

}
