/*
 * Shows the documents of the main voyage in a swipeable pager with tabs and lets the user share
 * the current one. An AsyncTaskLoader reads a JSON list from the voyage's wiki config path into
 * DocumentItem objects, and onLoadFinished hands that list to PhotoPagerAdapter, whose pages come
 * from DocumentDialogFragment.createDocumentFragment. Sharing runs in ShareDocumentTask: it copies
 * the selected document to a temp file and launches an ACTION_SEND intent for it. The nested
 * fragments read their file name, folder and url from arguments set in newInstance. Each one
 * renders a document as an image, as plain text, or with an external app.
 */
package com.velbevik.view.travel.document;

import android.common.view.SlidingTabLayout;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.bumptech.glide.Priority;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.detail.DocumentItem;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.document.DocumentDialogFragment;
import com.velbevik.model.VoyageQueries;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own loader callbacks, with loader id 0 used in onCreate and onDestroy.
 */
public class GuideVoyageDocumentsActivity extends BaseMtripActivity implements LoaderManager.LoaderCallbacks<ArrayList<DocumentItem>> {

    ViewPager pager;

    SlidingTabLayout tabLayout;

    /**
     * Page to open once the tabs are laid out, taken from the "facebook-session" intent extra;
     * reset to -1 after the first layout so it is applied only once.
     */
    int selectedPosition;

    private TextView pageNumberView;

    /**
     * Back leaves this screen for the voyage screen rather than doing the default back behaviour.
     */
    @Override
    public final void handleBackButton() {
        AppNavigator.openVoyage((Context) this);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        // Destroying loader 0 stops further onLoadFinished calls; the pager and tab fields are
        // then nulled, which is why the callbacks check pager for null.
        getSupportLoaderManager().destroyLoader(0);

        if (pager != null) {
            pager = null;
        }
        pageNumberView = null;
        tabLayout = null;

        GuideUtils.runGarbageCollection();
    }

    /**
     * The views must be found before the loader starts, because onLoadFinished uses pager and
     * tabLayout.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.guide_voyage_documents_activity);

        setLocale(AppSettings.getLocale(getApplicationContext()));

        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setPageMargin(10);
        pager.setPageMarginDrawable(R.drawable.bkg_row_items);

        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setDistributeEvenly(true);

        findViewById(R.id.shareBtn).setOnClickListener(new ShareButtonListener(this));

        pageNumberView = (TextView) findViewById(R.id.titleNumberOfPage);
        pageNumberView.setText("");

        final Intent intent = getIntent();
        // Defaults to 0, the first page, when the extra is absent.
        selectedPosition = intent.getIntExtra("facebook-session", 0);

        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * The loader has no cache: onStartLoading always forces a load, so every loader start rereads
     * the JSON file.
     */
    @Override
    public final Loader<ArrayList<DocumentItem>> onCreateLoader(final int id, final Bundle args) {

        return new AsyncTaskLoader<ArrayList<DocumentItem>>(this) {

            @Override
            public final ArrayList<DocumentItem> loadInBackground() {

                return loadDocumentList();
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }

            // Returns a list that is never null. A missing file gives an empty list, and any
            // exception keeps the items built before it, so a bad entry at index 3 leaves items 0
            // to 2.
            private ArrayList<DocumentItem> loadDocumentList() {

                final ArrayList<DocumentItem> documentList = new ArrayList<>();

                try {
                    final StoragePaths storagePaths = StoragePaths.getInstance(getApplicationContext());

                    // the documents stored for the current (main) voyage
                    final int guidId = VoyageQueries.getMainVoyageId(MtripDao.getInstance(getApplicationContext()));
                    final String jsonPath = storagePaths.getWikiConfPath(guidId);
                    final File jsonFileI = new File(jsonPath);
                    // No config file for the voyage is a normal case and yields no pages.
                    if (!jsonFileI.exists()) {
                        return documentList;
                    }

                    final FileInputStream fis = new FileInputStream(jsonFileI);
                    final String jSonString = CommonUtils.readStreamToString(fis);
                    final JSONArray jsonArray = new JSONArray(jSonString);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject object = jsonArray.getJSONObject(i);
                        // Entries without a "url" key are skipped, so page indexes count only
                        // entries that have a url.
                        if (object.has("url")) {
                            final StringBuilder nameBuilder = new StringBuilder("");
                            final String ITEM_DOCUMENT_ID = "doc_";
                            // The local file name is "doc_" plus the id, for example id 12 gives
                            // "doc_12"; an entry without an id gets "doc_0".
                            nameBuilder.append(ITEM_DOCUMENT_ID).append(object.optInt("id"));
                            final String name = nameBuilder.toString();
                            // The type comes only from the url suffix, for example ".../map.jpg"
                            // gives 1, ".../notes.txt" gives 4 and ".../guide.png" falls through
                            // to 5.
                            final String downloadUrl = object.optString("url");
                            // 1 = photo, 4 = text, 3 = pdf, 5 = any other document
                            final int type = downloadUrl.endsWith("jpg") ? 1 :
                                    downloadUrl.endsWith("txt") ? 4 :
                                            downloadUrl.endsWith("pdf") ? 3 : 5;
                            final DocumentItem item = new DocumentItem();
                            item.title = object.optString("name");
                            item.type = type;
                            item.fileName = name;
                            item.url = downloadUrl;
                            // Every item shares the graphics folder, so the file path is always
                            // that folder plus "/doc_<id>".
                            item.path = StoragePaths.getInstance(getApplicationContext()).getGraphicsPath();
                            documentList.add(item);
                        }
                    }
                } catch (final Exception e) {
                    // ignore error
                }

                return documentList;
            }
        };
    }

    /**
     * Runs only while the pager still exists and the activity is not finishing. The adapter is set
     * even for an empty or null list, so the pager shows no pages instead of stale ones.
     */
    @Override
    public final void onLoadFinished(final Loader<ArrayList<DocumentItem>> loader, final ArrayList<DocumentItem> data) {
        if (pager != null && !isFinishing()) {
            pager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager(), data));
            // With one page or fewer, the tabs are never bound to the pager and the starting page
            // is never applied.
            if (data == null || data.size() <= 1) {
                return;
            }

            // The jump to selectedPosition waits for the first layout of the tab strip, so the
            // pager and tabs already have their pages when setCurrentItem runs.
            tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removing itself on the first call keeps later layout passes from
                            // moving the user back to the starting page.
                            tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // A value of 0 is already the pager's first page, so only positive
                            // positions need a jump, done without animation.
                            if (selectedPosition > 0 && pager != null) {
                                pager.setCurrentItem(selectedPosition, false);
                            }
                            selectedPosition = -1;
                        } // end onGlobalLayout
                    } // end new OnGlobalLayoutListener()
            ); // end OnGlobalLayoutListener();

            // Binding happens after the listener is registered, so the layout it triggers reaches
            // onGlobalLayout.
            tabLayout.setViewPager(pager);
        }
    }

    /**
     * Clearing the adapter drops the pager's reference to the list the loader is releasing.
     */
    @Override
    public final void onLoaderReset(final Loader<ArrayList<DocumentItem>> loader) {
        if (pager != null && !isFinishing()) {
            pager.setAdapter(null);
        }
    }

    // Copies the current document to a temporary file and shares it.
    void shareCurrentDocument() {
        // Nothing is shared when no list has loaded yet or the current index is outside the list.
        final PhotoPagerAdapter adapter = (PhotoPagerAdapter) pager.getAdapter();
        if (adapter == null || adapter.getItems() == null || pager.getCurrentItem() >= adapter.getItems().size()) {
            return;
        }
        final DocumentItem item = adapter.getItems().get(pager.getCurrentItem());
        // This is the downloaded file, named as built in loadDocumentList.
        final String filePath = item.path + "/" + item.fileName;
        final ShareDocumentTask task = new ShareDocumentTask(this);
        // The task reads these by position: 0 is the source file, 1 is the MIME type from the url,
        // 2 is the temp copy path.
        final Object[] args = new Object[3];
        args[0] = filePath;
        args[1] = AppUtils.getMimeType(item.url);
        final String path = item.path;
        final String url = item.url;
        args[2] = path + "/temp" + url.substring(url.lastIndexOf("/"));
        task.execute(args);
    }

    /**
     * The list passed in is kept as-is and read by getItems in shareCurrentDocument, so its
     * indexes must match the pager positions.
     */
    public static final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        private final ArrayList<DocumentItem> items;

        public PhotoPagerAdapter(final FragmentManager fragmentManager, final ArrayList<DocumentItem> items) {
            super(fragmentManager);
            this.items = items;
        }

        @Override
        public final Fragment getItem(final int position) {
            // Builds a new fragment on each call; FragmentStatePagerAdapter saves and restores the
            // state of pages that leave the screen.
            return DocumentDialogFragment.createDocumentFragment(items.get(position));
        }

        public final ArrayList<DocumentItem> getItems() {
            return items;
        }

        @Override
        public final int getCount() {
            // A null list counts as zero pages rather than failing.
            return items != null ? items.size() : 0;
        }

        @Override
        public final CharSequence getPageTitle(final int position) {
            if (items != null && position < items.size()) {
                // A null title shows as an empty tab label.
                return CommonUtils.nullToEmpty(items.get(position).title);
            }
            return "";
        }

        /**
         * Returning POSITION_NONE makes the pager drop and rebuild every page after a data change
         * instead of keeping old fragments.
         */
        @Override
        public final int getItemPosition(final Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

    public static final class ShareDocumentTask extends AsyncTask<Object, Integer, Intent> {

        /**
         * The weak reference lets the activity be collected while the copy runs; each step checks
         * it and stops if it is gone or finishing.
         */
        private final WeakReference<BaseMtripActivity> activityRef;

        public ShareDocumentTask(final BaseMtripActivity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final void onPreExecute() {
            final BaseMtripActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // When ensureNetwork reports no connection, message 93 is not sent.
            if (!activity.ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                return;
            }
            // Message 93 is sent here and posted again in onPostExecute once the task ends.
            activity.sendEmptyMessage(93);
            super.onPreExecute();
        }

        @Override
        protected final Intent doInBackground(final Object... args) {
            return buildShareIntent(args);
        }

        /**
         * Posts message 93 for any non-null activity that is not finishing, even when building the
         * intent failed and shareIntent is null.
         */
        @Override
        protected final void onPostExecute(final Intent shareIntent) {
            final BaseMtripActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (shareIntent != null) {
                // Launch failures are caught and reported with a toast instead of crashing the
                // screen.
                try {
                    activity.startActivity(shareIntent);
                } catch (final Exception e) {
                    GuideUtils.showShortToast(activity, activity.getString(R.string.no_application_found_to_handle));
                }
            }
            activity.postMessage(93);
            super.onPostExecute(shareIntent);
        }

        /**
         * Any exception while copying or building the URI is logged and gives null, so
         * onPostExecute launches nothing.
         */
        private Intent buildShareIntent(final Object... args) {
            try {
                final BaseMtripActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return null;
                }
                if (args != null && args.length > 0) {
                    final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // "text/html" stays only when the MIME type from the url is blank.
                    shareIntent.setType("text/html");
                    if (!CommonUtils.isBlank(args[1].toString())) {
                        shareIntent.setType(args[1].toString());
                    }

                    // The document is copied to the temp path first, and the intent points at the
                    // copy, not at the original file.
                    CommonUtils.saveStreamKeepOpen(new FileInputStream(new File(args[0].toString())), args[2].toString());
                    // The URI comes from AppUtils.getFileUri with the application context.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(activity.getApplicationContext(), new File(args[2].toString())));
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    return shareIntent;
                }
            } catch (final Exception e) {
                AppUtils.logException(e, false);
            }
            return null;
        }

    }

    /**
     * Shows an image document in a zoomable view.
     */
    public static final class PhotoFragment extends BaseMtripFragment {
        @Override
        public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.guide_voyage_documents_photos, container, false);
        }

        @Override
        public final void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // FIT_IF_BIGGER scales down only images larger than the view; smaller ones keep their
            // size.
            final ImageViewTouch pictureView = (ImageViewTouch) view.findViewById(R.id.picturePIV);
            pictureView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
            // A blank file name clears the view instead of starting a load.
            if (!CommonUtils.isBlank(fileName)) {
                ImageLoader.loadImageWithPriority(fileName, url, pictureView, path, Priority.IMMEDIATE);
            } else {
                pictureView.setImageBitmap(null);
            }
        }

        String fileName;
        String path;
        String url;

        /**
         * onAttach runs before onCreateView and onViewCreated, so these fields are set before the
         * image load uses them; with no arguments they become "".
         */
        @Override
        public final void onAttach(final Context activity) {
            super.onAttach(activity);
            final Bundle bundle = getArguments();
            path = bundle != null ? bundle.getString("path") : "";
            fileName = bundle != null ? bundle.getString("imageFileName") : "";
            url = bundle != null ? bundle.getString("url") : "";
        }

        /**
         * The argument keys here must match the ones read in onAttach; "imageFileName" is used for
         * every document type.
         */
        public static PhotoFragment newInstance(final DocumentItem item) {
            final PhotoFragment fragment = new PhotoFragment();

            final Bundle args = new Bundle();
            args.putString("imageFileName", item.fileName);
            args.putString("path", item.path);
            args.putString("url", item.url);
            fragment.setArguments(args);

            return fragment;
        }

    }

    /**
     * Shows a text document by reading the local file off the main thread.
     */
    public static final class TextDocumentFragment extends BaseMtripFragment {
        String fileName;
        String path;
        String url;

        public static TextDocumentFragment newInstance(final DocumentItem item) {
            final TextDocumentFragment fragment = new TextDocumentFragment();

            final Bundle args = new Bundle();
            args.putString("imageFileName", item.fileName);
            args.putString("path", item.path);
            args.putString("url", item.url);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * With no arguments the fields become "", so the file path is just "/".
         */
        @Override
        public final void onAttach(final Context activity) {
            super.onAttach(activity);

            final Bundle bundle = getArguments();
            path = bundle != null ? bundle.getString("path") : "";
            fileName = bundle != null ? bundle.getString("imageFileName") : "";
            url = bundle != null ? bundle.getString("url") : "";
        }

        private TextView descriptionView;

        @Override
        public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.guide_documents_txt_layout, container, false);
            descriptionView = (TextView) view.findViewById(R.id.descriptionTV);
            return view;
        }

        /**
         * The task starts only after onCreateView has assigned descriptionView, which
         * onPostExecute writes to.
         */
        @Override
        public final void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            new LoadTextTask().execute();
        }

        private final class LoadTextTask extends AsyncTask<Void, Void, String> {
            @Override
            protected final String doInBackground(final Void... voids) {
                return readText();
            }

            @Override
            protected final void onPostExecute(final String text) {
                super.onPostExecute(text);
                // A result that arrives after the activity is unavailable or before the view
                // exists is dropped.
                if (isActivityUnavailable() || descriptionView == null) {
                    return;
                }
                try {
                    descriptionView.setText(text);
                } catch (final Exception e) {
                    // ignore error.
                }
            }

            /**
             * Reads from the folder plus "/" plus the file name; any read error gives null, which
             * leaves the text view empty.
             */
            private String readText() {
                try {
                    final String pageFinal = path + "/" + fileName;
                    return CommonUtils.readStreamToString(new FileInputStream(pageFinal));
                } catch (final Exception e) {
                    return null;
                }
            }
        }

    }

    /**
     * Shows the title of a document that has no in-app renderer and offers to open it elsewhere.
     */
    public static final class UnsupportedDocumentFragment extends BaseMtripFragment {
        String path;
        String fileName;
        String url;
        String title;

        public static UnsupportedDocumentFragment newInstance(final DocumentItem item) {
            final UnsupportedDocumentFragment fragment = new UnsupportedDocumentFragment();

            final Bundle args = new Bundle();
            args.putString("imageFileName", item.fileName);
            args.putString("path", item.path);
            args.putString("url", item.url);
            args.putString("title", item.title);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * The title must be read here, because onCreateView sets it on the title text view.
         */
        @Override
        public final void onAttach(final Context activity) {
            super.onAttach(activity);
            final Bundle bundle = getArguments();
            path = bundle != null ? bundle.getString("path") : "";
            fileName = bundle != null ? bundle.getString("imageFileName") : "";
            url = bundle != null ? bundle.getString("url") : "";
            title = bundle != null ? bundle.getString("title") : "";
        }

        @Override
        public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // The button's listener holds this fragment, so openWithSystemApp can use the fields
            // from the arguments.
            final View view = inflater.inflate(R.layout.guide_documents_no_internal_renderer_layout, container, false);
            ((TextView) view.findViewById(R.id.titleTv)).setText(title);
            view.findViewById(R.id.openWithSystemAppBtn).setOnClickListener(new OpenWithSystemAppListener(this));
            return view;
        }

        // Opens the local file with an external app, falling back to the document url.
        void openWithSystemApp() {
            // A blank folder skips the local file and goes straight to the url.
            if (!CommonUtils.isBlank(path)) {
                try {
                    final File file = new File(path + "/" + fileName);
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The MIME type comes from the url, not the local file name, because that name
                    // has no extension (for example "doc_7").
                    intent.setDataAndType(AppUtils.getFileUri(getActivity().getApplicationContext(), file),
                            AppUtils.getMimeType(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    getActivity().startActivity(intent);
                    return;
                } catch (final ActivityNotFoundException e) {
                    // When no installed app handles the file, the document opens by its url in a
                    // browser instead.
                    AppNavigator.openUrlInBrowser(url, (BaseMtripActivity) getActivity());
                    return;
                }
            }
            // Reached only when path is blank.
            AppNavigator.openUrlInBrowser(url, (BaseMtripActivity) getActivity());
        }

    }

}
