/*
 * Drives a list row's circular download indicator from the row's state and from download broadcast
 * intents. bind stores cities, state and speed. It hides the indicator for states 144 and 145 or
 * when every city is blank, and otherwise picks a progress, waiting or default look from a
 * broadcast state code. handleIntent moves itemType between 10 and 4 according to an intent's
 * fbMode, then calls bind with itemType as that state code, so itemType is the state the two
 * methods share. Clicks go to the subclass's performAction, except that itemType 4 or 2 asks the
 * listener to retry.
 */
package com.velbevik.view.travel.holder;

import android.content.Intent;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.AppConstants;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.adapter.BaseListHolder;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.velbevik.view.travel.pager.TravelItemReader;

/**
 * T is the callback type the subclass passes to the constructor; it is kept in listener and used
 * in this class only for onRetry.
 */
public abstract class DownloadItemHolder<T extends DownloadItemHolder.Callbacks> extends BaseListHolder implements View.OnClickListener {
    /** Fields of one "---###---" entry: sku, name, id and departure IATA (or -1). */
    private static final int ENTRY_FIELD_COUNT = 4;

    
    /**
     * Events a holder reports to its host; of these, only onRetry is invoked in this class.
     */
    public interface Callbacks {
        
        void onDetailClick(View clicked, TravelItemReader.DetailInfo info);

        void onItemClick(View clicked, TravelItemReader.CityItem item, int position);

        void onMapSelected(org.mapsforge.a.a.a_2 info);
  
        void onRetry();
        
    }
    
    /**
     * Raw list read by findValidEntry: entries are joined by "_#_" and the fields inside an entry
     * by "---###---".
     */
    public String entries;
    public String[] cities;
    private int state;
    public int itemType;
    /**
     * Compared with an intent's BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE extra to decide whether a
     * broadcast belongs to this row.
     */
    public int speed;

    protected CircularDownloadProgressView progressView;
    protected T listener;
    
    public DownloadItemHolder(View itemView, T listener) {
        super(itemView);
        // The layout must contain this view; the holder registers itself as its click listener, so
        // onClick can recognise it by id.
        progressView = (CircularDownloadProgressView) itemView.findViewById(R.id.circularDownloadProgressview);
        progressView.setOnClickListener(this);
        this.listener = listener;
    }


    /**
     * Subclasses override this to keep the indicator's space (INVISIBLE) instead of collapsing it
     * (GONE) whenever bind hides it.
     */
    protected boolean isHidden() {
        return false;
    }

    /**
     * A broadcast matches only if its speed extra is positive and equals this row's speed; a null
     * cities array or a null intent never matches, and an absent extra reads as -1.
     */
    private boolean matchesSpeed(final String[] cities, final Intent data) {
        if (cities == null || data == null)
            return false;

        final int intDrmSpeed = data.getIntExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", -1);
        return intDrmSpeed > 0 && speed == intDrmSpeed;
    }

    /**
     * broadcastStateIntent is a state code: 4 allows progress handling for a matching intent, 2
     * shows the waiting look, 10 hides the indicator, and any other value shows the default look.
     */
    public final void bind(String[] cities, int state, int speed, Intent broadcastIntent,
            int broadcastStateIntent) {
        this.speed = speed;
        this.cities = cities;
        this.state = state;
        if (state == 144 || state == 145
                || CommonUtils.allBlank(cities)) {
            progressView.setVisibility(isHidden() ? View.INVISIBLE : View.GONE);
            return;
        } else {
            progressView.setVisibility(View.VISIBLE);
        }

        // With code 10, neither the progress branch nor the waiting branch runs, so the final else
        // hides the indicator a second time.
        boolean statePending = broadcastStateIntent == 10?true:false;
        boolean stateProgress = broadcastStateIntent == 4?true:false;

        if (statePending) {
            progressView.setVisibility(isHidden() ? View.INVISIBLE : View.GONE);
        }

        if (stateProgress && matchesSpeed(cities, broadcastIntent)) {
            
            try {
                if (broadcastIntent == null) {
                    if (progressView != null) {
                        progressView.showDefaultState();
                    }
                    return;
                }

                // fbMode 121, 125, 130 and 131 call handleIntent(null), which skips the itemType
                // update and re-binds with no intent unless the row is pending; 122 and unlisted
                // modes change nothing.
                switch (broadcastIntent.getIntExtra("fbMode",-1)) {
                case 121:
                    handleIntent(null);
                    break;

                case 124:

                    // Fewer than two values makes the indexing below throw, and the catch then
                    // logs it.
                    final double[] dlProgress = broadcastIntent
                            .getDoubleArrayExtra("BRODCAST_INFO_INTENT");
                    if (progressView == null || dlProgress == null) {
                        return;
                    }
                    progressView.setVisibility(View.VISIBLE);

                    final double max = Math.max(dlProgress[1], Math.abs(dlProgress[0] / 100));

                    // Example: for {200, 50}, max is max(50, 2) = 50, and percent is (int)(50 /
                    // 200 * 100) = 25.
                    final int percent = (int)((max / dlProgress[0]) * 100);

                    progressView.setProgressValue(percent);

                    break;
                case 125:

                    handleIntent(null);
                    break;

                case 130:

                    handleIntent(null);
                    break;
                case 131:

                    handleIntent(null);
                    break;

                case 122:
                    break;
                }

            } catch (final Exception ex) {
                // A failure while reading the extras is logged, and the indicator keeps whatever
                // look it had.
                AppUtils.logException(ex, false);
            }

        } else if (broadcastStateIntent == 2) {
            progressView.showWaitingState();
        } else {
            if (statePending) {
                progressView.setVisibility(isHidden() ? View.INVISIBLE : View.GONE);
            } else {
                progressView.showDefaultState();
            }
        }
    }


    // Updates the item state from a download broadcast and binds again.
    public void handleIntent(final Intent intent) {
        // Captured before the update, so a row that was pending and stays pending returns without
        // re-binding.
        final boolean wasPending = itemType == 10;
        if (intent != null
                && matchesSpeed(cities, intent)) {
            // fbMode 122 sets itemType to 10 unless it is already 10; 126126126 or 124 sets it to
            // 4; any other mode leaves it unchanged.
            final boolean dlEnded = intent.getIntExtra("fbMode",-1) == 126126126;

            final boolean running = intent.getIntExtra("fbMode",-1) == 122;

            final boolean dlOrProcessing = dlEnded || intent.getIntExtra("fbMode",-1) == 124;

            if (itemType != 10 && running) {
                itemType = 10;
            } else if (dlOrProcessing) {
                itemType = 4;
            }
        }

        if (wasPending && itemType == 10) {
            return;
        }

        // itemType serves as bind's state code: 10 hides the indicator, 4 shows progress for a
        // matching intent, and 2 shows waiting.
        bind(cities, state, speed, intent, itemType);
    }

    // Returns the first entry whose fourth field is set and is not "-1".
    protected final String[] findValidEntry() {
        if (CommonUtils.isBlank(entries)) {
            return null;
        }

        // Because split drops trailing empty strings, an entry whose fourth field is empty yields
        // three fields and is skipped, just like entries of any other length.
        final String[] multiple = entries.split("_#_");

        for (String entry : multiple) {
            final String[] data = entry.split("---###---");
            if (data.length == ENTRY_FIELD_COUNT) {
                final String drmId = data[3];

                if (!CommonUtils.isBlank(drmId) && !"-1".equalsIgnoreCase(drmId)) {
                    return data;
                }
            }
        }

        return null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.circularDownloadProgressview) {
            // States 142, 144 and 14222, or a row with only blank or ghost_city names, always go
            // to performAction. Otherwise itemType 4 or 2 triggers onRetry, which is skipped when
            // there is no listener.
            if (state == 142 || state == 144 || state == 14222 || isGhostOnly()) {
                performAction(v);
            } else if (itemType == 10) {
                performAction(v);
            } else if (itemType == 4 || itemType == 2) {
                if (listener != null) {
                    listener.onRetry();
                }
            } else {
                performAction(v);
            }
        } else {
            performAction(v);
        }

    }
    

    /**
     * True when cities is null or empty, or when every entry is blank or equals "ghost_city"
     * ignoring case; the loop never exits early, but the result is the same.
     */
    public final boolean isGhostOnly() {
        if (cities == null) {
            return true;
        }

        boolean ghostOnly = true;
        for (String city : cities) {
            ghostOnly &= CommonUtils.isBlank(city) || "ghost_city".equalsIgnoreCase(city);
        }

        return ghostOnly;
    }


    protected final boolean isPending() {
        return itemType == 10;
    }
    
    /**
     * Receives every click that does not become a retry, together with the clicked view.
     */
    protected abstract void performAction(View clicked);

}
