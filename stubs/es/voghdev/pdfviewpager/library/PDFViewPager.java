/*
 * Stand-in for the pdfviewpager library's pager (es.voghdev.pdfviewpager.library.PDFViewPager):
 * a small working PDF pager. It is a support ViewPager; the app's own adapter supplies one
 * fragment per page, rendered with android.graphics.pdf.PdfRenderer, at the size held in a.d.
 * While a page is zoomed (a multi-touch gesture in progress) the pager may lose track of pointers;
 * those touch errors are swallowed so the zoom keeps working.
 */
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PDFViewPager extends ViewPager {

    public PDFViewPager(Context context) {
        super(context);
    }

    public PDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
