/*
 * Wraps a button declared among its XML children together with a progress view from the
 * waiting_button layout, swapping the two while a WaitingTask runs off the main thread. A click on
 * the button, or startWaiting, calls runTask, which checks the running flag and the task's
 * shouldRun, then starts an AsyncTask: onStart and showProgress first, compute in the background,
 * then isSuccess to decide which view stays visible. The button is found by its XML resource id
 * only once inflation finishes, so clicks and the show methods do nothing before that. release
 * drops the task and both views.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.library.res.attrs.LibraryResources.Styleable;
import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public class WaitingButton extends FrameLayout {
    /**
     * Id of the child button, read from XML; stays 0 when the view is built without attributes.
     */
    private int buttonId;
    private View progressBar;
    private View button;
    /**
     * Set before the AsyncTask starts and cleared in onPostExecute, so a second click during a run
     * returns early.
     */
    private boolean running = false;
    private boolean canceled = false;
    /**
     * When false, a failed result leaves the progress view shown until showButton is called.
     */
    private boolean autoEndLoading = true;
    private WaitingTask task;

    public WaitingButton(Context context) {
        super(context);
        init(null);
    }

    public WaitingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public WaitingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.waiting_button, this, true);
        progressBar = findViewById(R.id.buttonPG);
        progressBar.setVisibility(INVISIBLE);
        if (attrs == null) return;

        TypedArray array = getContext().obtainStyledAttributes(attrs, Styleable.WaitingButton, 0, 0);
        // Index 0 is the first attribute of the WaitingButton styleable; when it is absent the id
        // is 0.
        buttonId = array.getResourceId(0, 0);
        array.recycle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (button != null) button.setEnabled(enabled);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The button can only be found once the XML children have been added, which is why the
        // lookup is here and not in init; a button already found is kept.
        if (button != null) return;

        button = findViewById(buttonId);
        // With no matching view, clicks never start a task and the show methods return early.
        if (button == null) return;

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field at click time, so a task set later, or cleared by release, takes
                // effect.
                if (task != null) runTask(task, false);
            }
        });
    }

    private void runTask(final WaitingTask task, boolean force) {
        // A run in progress wins even over force; force only skips shouldRun.
        if (running) return;
        canceled = false;
        if (!force && !task.shouldRun()) return;
        running = true;

        // The callbacks use the task parameter, which release cannot clear, but read button and
        // progressBar as fields, hence their null checks after release.
        AsyncTask<Void, Void, Object> asyncTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return backgroundResult();
            }

            private Object backgroundResult() {
                try {
                    // A thrown exception is logged and the result becomes null, which then goes to
                    // isSuccess like any other result.
                    if (task != null) return task.compute();
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return null;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected final void onPostExecute(Object result) {
                super.onPostExecute(result);
                running = false;
                try {
                    // On success both views are hidden, leaving the frame blank; otherwise the
                    // button comes back only when autoEndLoading is true.
                    if (task != null && task.isSuccess(result) && button != null && progressBar != null) {
                        button.setVisibility(INVISIBLE);
                        progressBar.setVisibility(INVISIBLE);
                    } else if (autoEndLoading) {
                        if (button != null && progressBar != null) {
                            showButton();
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }

            @Override
            protected final void onPreExecute() {
                super.onPreExecute();

                if (task != null) {
                    // onStart runs before the progress view appears and before compute starts.
                    task.onStart();
                }

                showProgress();
            }


        };

        asyncTask.execute();
    }

    public final void showProgress() {
        if (button == null || progressBar == null) return;

        button.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
    }

    public final void showButton() {
        if (button == null || progressBar == null) return;

        button.setVisibility(VISIBLE);
        progressBar.setVisibility(INVISIBLE);
    }

    public void setAutoEndLoading(boolean autoEndLoading) {
        this.autoEndLoading = autoEndLoading;
    }

    public final void startWaiting(boolean force) {
        if (task != null) runTask(task, force);
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setWaitingTask(WaitingTask task) {
        this.task = task;
    }

    /**
     * The views are not looked up again, so after this, clicks do nothing and a pending
     * onPostExecute skips its view changes.
     */
    public final void release() {
        task = null;
        progressBar = null;
        button = null;
    }

    /**
     * shouldRun and onStart run before compute on the thread that started the run, compute runs on
     * a background thread, and isSuccess gets compute's result, or null after an exception, in
     * onPostExecute.
     */
    public interface WaitingTask<T> {
        boolean shouldRun();

        T compute();

        void onStart();

        boolean isSuccess(T result);
    }
}
