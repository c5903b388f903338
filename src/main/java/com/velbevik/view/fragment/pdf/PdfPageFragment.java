/*
 * Renders one page of a PDF into a bitmap and shows it in a zoomable image view. newInstance
 * stores the page index and the bitmap width, height and config name in the arguments, and
 * onCreate reads them back. onViewCreated attaches a PhotoViewAttacher, looks for a PageProvider
 * on the parent fragment or else the activity, and starts a PageRenderTask. The task opens the
 * page through the provider off the main thread, draws it into a new bitmap, and sets the result
 * on the image view on the main thread. onDestroy cancels any running task and releases the view
 * and attacher.
 */
package com.velbevik.view.fragment.pdf;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.fragment.BaseMtripFragment;

import es.voghdev.pdfviewpager.library.a.e;

import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoViewAttacher;

public final class PdfPageFragment extends BaseMtripFragment implements PhotoViewAttacher.OnPhotoTapListener {
    private ImageView imageView;
    private PhotoViewAttacher zoomAttacher;
    private int pageWidth, pageHeight;
    private Bitmap.Config pageConfig;
    private AsyncTask<Void, Void, Bitmap> renderTask;
    private int pageIndex;
    private e viewState = new e();

    public static PdfPageFragment newInstance(int position, es.voghdev.pdfviewpager.library.a.d renderInfo) {
        PdfPageFragment frag = new PdfPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        // Width and height are the pixel size of the bitmap this page is drawn into, taken from
        // the shared render info rather than from this page.
        args.putInt("width", renderInfo.a());
        args.putInt("height", renderInfo.b());
        // The config travels as its enum name and is turned back into a value with
        // Bitmap.Config.valueOf in onCreate.
        args.putString("config", renderInfo.c().name());
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        pageWidth = args.getInt("width");
        pageHeight = args.getInt("height");
        // valueOf throws for a missing or unknown name, so the fragment must be built through
        // newInstance or given equivalent arguments.
        pageConfig = Bitmap.Config.valueOf(args.getString("config"));
        pageIndex = args.getInt("position");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling keeps a late result from reaching the view; a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute.
        if (renderTask != null) {
            renderTask.cancel(true);
            renderTask = null;
        }

        if (imageView != null) {
            imageView.setImageBitmap(null);
            imageView = null;
        }

        if (zoomAttacher != null) {
            zoomAttacher.cleanup();
        }

        // With the view and attacher nulled, onPostExecute's null checks skip any update that
        // still arrives.
        zoomAttacher = null;
        viewState = null;
        pageConfig = null;
        zoomAttacher = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_pdf_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = (ImageView) view.findViewById(R.id.imageView);
        zoomAttacher = new PhotoViewAttacher(imageView);
        zoomAttacher.setScale(viewState.a(), viewState.b(), viewState.c(), false);
        zoomAttacher.setOnPhotoTapListener(this);
        zoomAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public final void onViewTap(View clickedView, float x, float y) {
            }
        });
        new EmptyHolder();
        PageProvider provider;
        // The parent fragment is tried first, so a page inside PdfViewerFragment's child fragment
        // manager gets its pages from the viewer. With no provider, nothing is rendered and the
        // image stays empty.
        if (getParentFragment() instanceof PageProvider) {
            provider = (PageProvider) getParentFragment();
        } else if (getActivity() instanceof PageProvider) {
            provider = (PageProvider) getActivity();
        } else {
            provider = null;
        }
        if (provider == null) { return; }
        // A fragment kept across a view recreation may still hold a task from its previous view;
        // that task is cancelled before a new one starts.
        if (renderTask != null) {
            renderTask.cancel(true);
        }
        renderTask = new PageRenderTask(provider, pageIndex, this);
        renderTask.execute();
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        // A tap on the page does nothing.
    }

    /**
     * Static, and holding only weak references, so a pending render does not keep the fragment or
     * its provider from being collected. If either is gone when the work starts, the task returns
     * null.
     */
    private static final class PageRenderTask extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<PageProvider> pageProviderRef;
        private final WeakReference<PdfPageFragment> fragmentRef;
        private final int pageIndex;
        @SuppressWarnings("unused")
        private final EmptyHolder tracker = new EmptyHolder();

        PageRenderTask(PageProvider pageProvider, int pageIndex, PdfPageFragment pdfPageFragment) {
            pageProviderRef = new WeakReference<>(pageProvider);
            fragmentRef = new WeakReference<>(pdfPageFragment);
            this.pageIndex = pageIndex;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            PageProvider pageProvider = null;
            try {
                pageProvider = pageProviderRef.get();
                PdfPageFragment pdfPageFragment = fragmentRef.get();
                if (pdfPageFragment == null || pageProvider == null) {
                    return null;
                }
                // The provider may return null, as PdfViewerFragment does while its renderer is
                // not open.
                PdfRenderer.Page page = pageProvider.openPage(pageIndex);
                if (page == null) {
                    return null;
                }
                Bitmap bitmap;
                try {
                    // Every page is drawn at the size passed in. With a viewer scale of 2 and a
                    // 612 by 792 point first page, each bitmap is 1224 by 1584 pixels, whatever
                    // this page's own size.
                    bitmap = Bitmap.createBitmap(pdfPageFragment.pageWidth,
                            pdfPageFragment.pageHeight, pdfPageFragment.pageConfig);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } finally {
                    // Closing in finally releases the page even when bitmap creation or rendering
                    // throws, so the renderer can open another page afterwards.
                    page.close();
                }

                return bitmap;
            } catch (Exception e) {
                AppUtils.logException(e, false);
            } catch (OutOfMemoryError e) {
                if (pageProvider != null) {
                    String errorMessage = "Memory issue while loading " + pageProvider.getFileName();
                    Crashlytics.logException(new Throwable("Report: " + errorMessage));
                }
                AppUtils.logException(e, false);
            }
            // Every failure path ends here with null, which onPostExecute then sets as the image,
            // leaving the view empty.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            PdfPageFragment pdfPageFragment = fragmentRef.get();
            if (pdfPageFragment == null) { return; }
            // Skips the update when the activity is unavailable or onDestroy has already released
            // the view or the attacher.
            if (isCancelled() || pdfPageFragment.isActivityUnavailable() ||
                pdfPageFragment.imageView == null || pdfPageFragment.zoomAttacher == null) {
                return;
            }

            pdfPageFragment.imageView.setImageBitmap(bitmap);
            // update makes the attacher recompute its scaling for the newly set bitmap.
            pdfPageFragment.zoomAttacher.update();
        }
    }

    /**
     * openPage may return null. A returned page belongs to the caller, which must close it, as
     * PageRenderTask does.
     */
    public interface PageProvider {
        PdfRenderer.Page openPage(int pageIndex);

        String getFileName();
    }
}
