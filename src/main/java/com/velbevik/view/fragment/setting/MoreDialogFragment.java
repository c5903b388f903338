/*
 * Full-screen menu whose rows are built in the background by a loader with id 0: five fixed
 * entries followed by the legal documents stored in the database. Each row carries an article id,
 * and a row click switches on that id to start an import or download, open a web view, the
 * settings dialog, the FAQ or the About text. When a child settings dialog reports a change
 * through refreshSettings, the list is reloaded so its titles use the new language. On dismissal,
 * that change starts a download and is forwarded to the parent fragment or activity. Question
 * results go to the host BaseMtripActivity.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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
import com.velbevik.view.fragment.setting.GeneralSettingsFragment.OnSettingsChangedListener;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.Article2;
import com.velbevik.model.LegalDocument;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.web.WebViewDialog;

import java.util.ArrayList;

public class MoreDialogFragment extends DialogResultHelper implements LoaderManager.LoaderCallbacks
		, DialogResultHelper.ResultListener, GeneralSettingsFragment.OnSettingsChangedListener
{
    private StickyListHeadersRecyclerGridView recyclerView;
    private TextView titleView;
    private TextView logoutButton;
    /**
     * Set by refreshSettings; tells onDismiss to start a download and pass the settings change
     * upward.
     */
    private boolean reloadPending;

    // =============================================================================================
    // Dialog
    // =============================================================================================

    public static void showMoreDialog(FragmentManager fm)
    {
        // Any dialog already shown under this class's tag is dismissed first; the new one is shown
        // full-screen with show_best_app_new and onLanguageChange both false.
        dismissByTag(fm, MoreDialogFragment.class.toString());

        MoreDialogFragment moreDialogFragment = new MoreDialogFragment();
        moreDialogFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_best_app_new", false);
        bundle.putBoolean("onLanguageChange", false);
        moreDialogFragment.setArguments(bundle);
        moreDialogFragment.show(fm, MoreDialogFragment.class.toString());
    }

    // =============================================================================================
    // ResultListener
    // =============================================================================================

    @Override
    public final void onAccepted(int questionId, String questionText, Object returnParam)
    {
        // The log-out question triggers the activity's online check; every other accepted question
        // goes to the activity's own onAccepted.
        if (questionId == R.string.Log_out_from_account)
        	((BaseMtripActivity) getActivity()).runOnlineCheck();
        else
        	((BaseMtripActivity) getActivity()).onAccepted(questionId, questionText, returnParam);
    }

    /**
     * Adapter over the loaded Article2 rows, with a single view type and item ids taken from each
     * row's articleId.
     */
    private final class MoreItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final ArrayList<Article2> items;

        final class MoreItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public final TextView iconView;
            public final TextView titleView;

            public MoreItemViewHolder(View v)
            {
                super(v);
                v.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
                iconView = (TextView) v.findViewById(R.id.itemIconIV);
                titleView = (TextView) v.findViewById(R.id.itemTitleTV);
                v.setOnClickListener(this);
            }

            @Override
            public final void onClick(View v)
            {
                // getLayoutPosition can be RecyclerView.NO_POSITION (-1); getItem turns that, or
                // any index outside the list, into null, and the click is ignored.
                Article2 item = getItem(getLayoutPosition());
                if (item == null)
                    return;
                
                int articleId = item.articleId;
				// Ids -106, -1000 and -1002 are not among the loader's fixed entries, so such rows
				// can only come from legal documents with that type code; -106 starts an import,
				// the other two show the row's textHtml in a web view.
				if (articleId == -106)
					SyncLauncher.startImport(getActivity(), false, true, false, "libya_guide_libyan_spider");
				else if ((articleId == -1000) || (articleId == -1002))
					WebViewDialog.showWebView(getChildFragmentManager(), articleId, item.textHtml, true, false);
                else if (articleId == -10003)
                {
                    // A download is started before CleanDataFragment is shown as a child dialog.
                    DownloadLauncher.startDownload(getActivity().getApplicationContext());
                    CleanDataFragment.showDialog(getChildFragmentManager());
                }
                else if (articleId == 22)
                {
                    FragmentActivity f = getActivity();
                    final String faqText = ArticleDescription.findTextByCategory(getDaoService(), 11);
                    final String faqTitle = getString(R.string.FAQ);
                    final String basePath = "file://" + StoragePaths.getInstance(getActivity().getApplicationContext()).getDataPath() + "/files";
                    // The true default applies only when the argument is missing; dialogs made by
                    // showMoreDialog set it to false.
                    final boolean bestAppNew = getArguments().getBoolean("show_best_app_new", true);
                    AppNavigator.showWebDialogNoCancel(f.getSupportFragmentManager(), faqText, faqTitle, basePath, -1, bestAppNew);
                }
                else if (articleId == -100)
                {
                    // Shown as a child so that SettingsDialogFragment's refreshSettings reaches
                    // this fragment through getParentFragment.
                    SettingsDialogFragment.showSettingsDialog(getChildFragmentManager());
                }
                else if (articleId == -108)
                {
                    // The downloads screen opens only when ensureNetwork returns true; it is given
                    // the string asking for an internet connection.
                    if (((BaseMtripActivity) getActivity()).ensureNetwork(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet))
                        AppNavigator.openDownloads(getActivity(), true);
                }
                else if (articleId == 6)
                {
                    // The default article text is read on a background thread; a failed read is
                    // logged and yields null.
                    new AsyncTask()
                    {
                        @Override
                        protected Object doInBackground(Object[] params)
                        {
                            return loadAboutText();
                        }

                        @Override
                        protected void onPostExecute(Object aboutText)
                        {
                            String about = (String) aboutText;
                            super.onPostExecute(about);

                            // The activity may be gone by the time the text arrives, so nothing is
                            // shown then, nor when the text is null or empty.
                            if (isActivityGone())
                                return;
                            
                            if(CommonUtils.isEmpty(about))
                            {
                            	return;
                            }
                            	

                            AppNavigator.showWebDialogNoCancel(getChildFragmentManager(), about
                                    , getString(R.string.About)
                                    , "file://" + StoragePaths.getInstance(getActivity().getApplicationContext()).getDataPath() + "/files"
                                    , -1
                                    , getArguments().getBoolean("show_best_app_new", false));
                        }

                        private String loadAboutText()
                        {
                            String about = null;
                            try
                            {
                                about = ArticleDescription.findDefaultText(getDaoService());
                            }
                            catch (Exception e)
                            {
                                AppUtils.logException(e, false);
                            }
                            return about;
                        }
                    }.execute();
                }
            }
        }

        private MoreItemsAdapter(ArrayList<Article2> items)
        {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.more_panel_list_item, parent, false);
            return new MoreItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            MoreItemViewHolder v = (MoreItemViewHolder) holder;
            Article2 item = getItem(position);
            if (item == null)
                return;
            final TextView icon = v.iconView;
            final String iconRef = item.summary;
            // Icon text comes from summary with surrounding spaces trimmed, e.g. " t " shows as
            // "t"; a null or empty summary clears it so a recycled holder doesn't keep the
            // previous row's icon.
            if (!TextUtils.isEmpty(iconRef))
                icon.setText(iconRef.trim());
            else
                icon.setText("");

            v.titleView.setText(item.title);
        }

        @Override
        public long getItemId(int position)
        {
            Article2 item = getItem(position);
            // -1 for a position that has no item.
            return item != null ? item.articleId : -1;
        }

        @Override
        public int getItemCount()
        {
            return items != null ? items.size() : 0;
        }

        /**
         * Bounds-checked lookup: null for a negative position, a null list or a position past the
         * end, e.g. position 5 in a five-item list.
         */
        private Article2 getItem(int position)
        {
            if (position >= 0 && items != null && position < items.size())
                return items.get(position);
            return null;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }
    }

    @Override
    public final void onResult2(int questionId, String questionText, Object returnParam)
    {
        ((BaseMtripActivity) getActivity()).onResult2(questionId, questionText, returnParam);
    }

    /**
     * Dismissed questions need no handling in this dialog; nothing is forwarded.
     */
    @Override
    public final void onDismissed(int questionId)
    {
    }


    // =============================================================================================
    // Fragment
    // =============================================================================================

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Loader 0 is destroyed and the adapter detached, and the view fields are cleared so
        // nothing keeps the destroyed views.
        getLoaderManager().destroyLoader(0);

        if (recyclerView != null)
            recyclerView.detachAdapter();
        recyclerView = null;
        titleView = null;
        logoutButton = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.guide_container_panel_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backBtn).setOnClickListener(new MoreBackClickListener(this));

        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applySpeedyLayout(recyclerView, getActivity().getApplicationContext(), false, 1);

        logoutButton = (TextView) view.findViewById(R.id.logoutBtn);
        titleView = (TextView) view.findViewById(R.id.titleTV);

        // The shared panel layout's logout button and title are hidden; this menu shows neither.
        logoutButton.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Only after a settings change while open: a download is started and the change goes to
        // the parent fragment if it listens, otherwise to the activity.
        if (reloadPending)
        {
            DownloadLauncher.startDownload(getActivity().getApplicationContext());

            if (getParentFragment() instanceof OnSettingsChangedListener)
                ((OnSettingsChangedListener)getParentFragment()).refreshSettings();
            else if (getActivity() instanceof OnSettingsChangedListener)
                ((OnSettingsChangedListener)getActivity()).refreshSettings();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Starts loader 0, or reconnects to it, with onCreateLoader supplying the loader the first
        // time.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<ArrayList<Article2>> onCreateLoader(int id, Bundle args)
    {
        // The loader builds rows off the main thread; getString resolves titles in the current
        // language at build time, which is why a language change needs a restart.
        return new AsyncTaskLoader<ArrayList<Article2>>(getActivity())
        {
            @Override
            public final ArrayList<Article2> loadInBackground()
            {
                return buildItems();
            }

            @Override
            protected final void onStartLoading()
            {
                super.onStartLoading();
                // Without forceLoad an AsyncTaskLoader would not start work on its own; calling it
                // on every start rebuilds the list each time.
                forceLoad();
            }

            private ArrayList<Article2> buildItems()
            {
                ArrayList<Article2> res = new ArrayList<Article2>();

                // Any exception while building, including from the database, is logged and the
                // loader delivers null, which onLoadFinished ignores.
                try
                {
                    // Fixed entries in display order: delete guides and maps, restore purchases,
                    // settings, help and about; their ids select the branches in
                    // MoreItemViewHolder.onClick.
                    res.add(new Article2(-10003, getString(R.string.Delete_guides_and_maps), " 3 "));
                    res.add(new Article2(-108, getString(R.string.Restore_purchased), " N "));
                    res.add(new Article2(-100, getString(R.string.Settings), " 1 "));
                    res.add(new Article2(22, getString(R.string.Help), " q "));
                    res.add(new Article2(6, getString(R.string.About), " t "));

                    // Legal documents are appended after the fixed entries, each using its type
                    // code as the row id.
                    for (LegalDocument doc : LegalDocument.loadDocuments(MtripDao.getInstance(getContext())))
                    {
                    	res.add(new Article2(doc.getTypeCode(), doc.getTitle(getResources()), doc.getFlag(), doc.link));
                    }
                }
                catch (Exception e)
                {
                    AppUtils.logException(e, false);
                    return null;
                }
                return res;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object list)
    {
        ArrayList<Article2> items = (ArrayList<Article2>) list;

        // The adapter is replaced only with a non-empty list while the view and activity still
        // exist; a null or empty result keeps the adapter already set.
        if (recyclerView != null && items != null && !items.isEmpty() && !isActivityGone())
            recyclerView.setAdapter(new MoreItemsAdapter(items));
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // A reset loader leaves no data behind, so the list adapter is removed while the view
        // still exists.
        if (recyclerView != null && !isActivityGone())
            recyclerView.setAdapter(null);
    }

    // =============================================================================================
    // OnSettingsChangedListener
    // =============================================================================================

    @Override
    public final void refreshSettings()
    {
        // Marks the onDismiss work as pending and rebuilds the list now, so its titles switch
        // language while the dialog stays open.
        reloadPending = true;
        getLoaderManager().restartLoader(0, null, this);
    }
}
