/*
 * Shows a PDF document as a pager of page fragments. The arguments built from a DocumentItem give
 * a directory, a file name and a download url. Once the activity exists, a background task reuses
 * a non-empty local file or downloads it, and openRenderer opens a PdfRenderer and measures the
 * first page. The task then returns a PdfPagerAdapter, which is set on the pager on the main
 * thread. Each page is a PdfPageFragment, a child of this fragment, that calls openPage here to
 * render itself. onDestroy and openRenderer both take this fragment's monitor around the renderer.
 */
package com.velbevik.view.fragment.pdf;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.api.NetworkUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.detail.DocumentItem;
import com.velbevik.view.fragment.BaseMtripFragment;

import es.voghdev.pdfviewpager.library.PDFViewPager;
import es.voghdev.pdfviewpager.library.a.d;

import java.io.File;
import java.net.URI;

/**
 * PdfRenderer exists only from API level 21, which this annotation declares.
 */
@TargetApi(21)
public final class PdfViewerFragment extends BaseMtripFragment implements PdfPageFragment.PageProvider {
    private String filePath;
    private String fileName;
    private TextView pageIndicator;
    private String url;

    private PDFViewPager viewPager;
    private PdfRenderer renderer;
    // Set in onDestroy under the fragment lock so a renderer opened later is closed at once.
    private boolean destroyed;
    /**
     * Page bitmaps are the first page's size in points times this scale: a 612 by 792 page at
     * scale 2 becomes 1224 by 1584 pixels.
     */
    protected float renderScale = 2;
    private d pageRenderInfo;


    public static PdfViewerFragment newInstance(DocumentItem documentItem) {
        PdfViewerFragment frag = new PdfViewerFragment();
        Bundle args = new Bundle();
        args.putString("imageFileName", documentItem.fileName );
        args.putString("path", documentItem.path);
        args.putString("url", documentItem.url);
        args.putString("title", documentItem.title );
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            Bundle args = getArguments();
            // Without arguments all three fields become empty strings; with arguments, a missing
            // key gives null.
            filePath = (args != null) ? args.getString("path") : "";
            fileName = (args != null) ? args.getString("imageFileName") : "";
            url = (args != null) ? args.getString("url") : "";
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdf_viewpager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = (PDFViewPager) view.findViewById(R.id.pdfViewPager);
        pageIndicator = (TextView) view.findViewById(R.id.currentPageTV);
        // Starts hidden; updatePageIndicator shows it only once an adapter with two or more pages
        // is set.
        pageIndicator.setVisibility(View.INVISIBLE);

        updatePageIndicator(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based; updatePageIndicator adds one for display.
                updatePageIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public PdfRenderer.Page openPage(int pageIndex) {
        // Returns null while no renderer is open, which covers both before openRenderer succeeds
        // and after onDestroy. The caller must close a returned page.
        if (renderer != null) {
            return renderer.openPage(pageIndex);
        } else {
            return null;
        }
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public final class PdfPagerAdapter extends FragmentStatePagerAdapter {

        public PdfPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets the same render info, so all pages are drawn at the first page's
            // measured size.
            return PdfPageFragment.newInstance(position, pageRenderInfo);
        }

        @Override
        public int getCount() {
            // Reports zero pages until openRenderer has set both the renderer and the render info,
            // so the pager creates no page fragments before then.
            if (renderer != null && pageRenderInfo != null) {
                return renderer.getPageCount();
            } else {
                return 0;
            }
        }
    }

    private void updatePageIndicator(int pageIndex) {
        if (isActivityUnavailable() || pageIndicator == null || viewPager == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) { return; }
        int count = adapter.getCount();
        // A single-page or empty document shows no indicator.
        if (count < 2) {
            pageIndicator.setVisibility(View.INVISIBLE);
            return;
        }

        pageIndicator.setVisibility(View.VISIBLE);
        // Position 0 of a 5-page document fills the format string with 1 and 5.
        pageIndicator.setText(getString(R.string._1_DECIMAL_of__2_DECIMAL, pageIndex + 1, count));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            // The flag is set before the fields are cleared, so a concurrent openRenderer sees it
            // at its check under the same lock.
            destroyed = true;
        }
        fileName = null;
        url = null;
        filePath = null;
        viewPager = null;
        pageIndicator = null;
        pageRenderInfo = null;
        synchronized (this) {
            // Done under the same lock that openRenderer holds while assigning the renderer, so
            // this close and that assignment never interleave.
            if (renderer != null) {
                try {
                    renderer.close();
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }
            renderer = null;
        }
    }

    // Opens the PDF and measures the first page; a file that cannot be opened is deleted.
    private void openRenderer(String path) {
        new EmptyHolder();
        try {
            Context context = getContext();
            final File file = new File(path);
            ParcelFileDescriptor pdfFile = null;
            // An existing file opens read-only. A missing relative path is looked up under the app
            // cache directory. A missing absolute path is opened as a file URI through the content
            // resolver in read-write mode.
            if (file.exists()) {
                pdfFile = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                if (!path.startsWith("/")) {
                    final File cacheDir = context.getCacheDir();
                    pdfFile = ParcelFileDescriptor.open(new File(cacheDir, path), ParcelFileDescriptor.MODE_READ_ONLY);
                } else {
                    final URI uri = URI.create(String.format("file://%s", path));
                    pdfFile = context.getContentResolver().openFileDescriptor(Uri.parse(uri.toString()), "rw");
                }
            }

            // The constructor throws for a file that is not a readable PDF. The catch below then
            // deletes the file at path, so the next load finds nothing there and downloads it
            // again.
            PdfRenderer opened = new PdfRenderer(pdfFile);
            synchronized (this) {
                if (destroyed) {
                    opened.close();
                    return;
                }
                renderer = opened;
                float renderScale = this.renderScale;
                // The pager's offscreen page limit is stored in the render info alongside the
                // scale.
                int offscreenPageLimit = viewPager.getOffscreenPageLimit();

                // Only the first page is measured, and it is closed before the lock is released,
                // so page fragments can open their own pages afterwards.
                PdfRenderer.Page page = openPage(0);
                d pageRenderInfo = new d();
                pageRenderInfo.a(renderScale);
                pageRenderInfo.c(offscreenPageLimit);
                // The cast drops any fraction: with a scale of 1.5, a 595 point width gives 892
                // pixels.
                pageRenderInfo.a((int) (page.getWidth() * renderScale));
                pageRenderInfo.b((int) (page.getHeight() * renderScale));
                page.close();

                // Assigned last, so getCount stays at zero until the page size is known.
                this.pageRenderInfo = pageRenderInfo;
            }
        } catch (Throwable e) {
            // Any failure while opening or measuring deletes the file at the given path.
            new File(path).delete();
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AsyncTask<Void, Void, PagerAdapter> asyncTask = new AsyncTask<Void, Void, PagerAdapter>() {
            @Override
            protected PagerAdapter doInBackground(Void... voids) {
                return loadAdapter(voids);
            }

            private PagerAdapter loadAdapter(Void... voids) {
                try {
                    String path = filePath + "/" + fileName;
                    File file = new File(path);
                    // A zero-length file counts as absent and is fetched again.
                    boolean isExists = (file.exists() && file.length() > 0);
                    // writeFile runs only when no usable file exists, and its result decides
                    // whether the renderer is opened.
                    boolean isDownloaded = isExists || NetworkUtils.writeFile(url, path, getContext());
                    if (isDownloaded) {
                        openRenderer(path);
                        if (voids != null && renderer != null) {
                            // getChildFragmentManager makes the page fragments children of this
                            // one. That is what lets PdfPageFragment find this fragment as its
                            // PageProvider through getParentFragment.
                            return new PdfPagerAdapter(getChildFragmentManager());
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(PagerAdapter adapter) {
                super.onPostExecute(adapter);
                // With no adapter, because the download, open or measurement failed, the pager
                // stays empty.
                if (isActivityUnavailable() || adapter == null) { return; }
                viewPager.setAdapter(adapter);
            }
        };
        asyncTask.execute();
    }
}
