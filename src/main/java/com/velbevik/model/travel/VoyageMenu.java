/*
 * Holds the state behind a voyage's menu screen: titles, offline map details, feature flags,
 * header images and the list of menu items. buildMenu turns the server's voyage items into that
 * list, filtering by deep-link availability and by the has* flags, so those flags must be set
 * before it runs. Each call clears the list and rebuilds it. Images come from loadImages, which
 * parses JSON, or from setImages. hasImages tells whether getImages has anything to show. isEnded
 * and isOfflineMapValid check the current time against dates and mapExpiry.
 */
package com.velbevik.model.travel;

import android.content.Context;
import android.util.SparseArray;

import com.velbevik.model.GroupInfo;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.ImageFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VoyageMenu {

    @Deprecated
    public GroupInfo voyage;

    public int voyageId;
    public String voyageTitle;
    public String title;
    public String subtitle;

    public org.mapsforge.a.a.a_2 offlineMap;
    public String mapName;
    public String mapPath;
    /**
     * isOfflineMapValid compares this with CommonUtils.localTimeNow(), so it must use the same
     * time base.
     */
    public long mapExpiry;
    public int mapZoom;

    public boolean offlineMapEnabled;

    // Whether the server marked the voyage for a refresh, has ancillary info, its group (agency) and
    // whether the menu's pager shows only the group logo.
    public boolean shouldUpdate;
    public boolean hasAncillaryInfo;
    public GroupInfo groupInfo;
    public boolean showsGroupLogo;

    /**
     * Keyed by position in the source JSON array, so skipped inactive images leave gaps in the
     * keys.
     */
    private SparseArray<ImageFragment.ImageFragmentArgs> images;

    // Menu actions
    public boolean hasMap;
    public boolean hasSharedItems;
    public boolean hasExplore;
    public boolean hasAddItems;
    /**
     * Reset by each buildMenu call. It turns true once an available item with the settings url is
     * seen, even if a later filter drops that item.
     */
    public boolean hasSettingsItem = false;
    public boolean hasTourLeader;
    public boolean hasJournal;
    public boolean hasBookingOptions;
    public boolean hasGuideDocuments;
    public boolean hasAboutTrip;
    public boolean hasConcurItems;

    // Start and end date of the voyage
    public Date[] dates;

    // Feature flags
    public boolean extraFeatureEnabled = false;
    public boolean extraSectionVisible = false;
    public boolean extraOptionActive = false;

    /**
     * getMenuItems returns this same list, so callers see the contents change when buildMenu runs
     * again.
     */
    private final ArrayList<VoyageMenuItem> menuItems = new ArrayList<>();

    public final boolean hasImages() {
        return images != null && images.size() > 0;
    }

    public final SparseArray<ImageFragment.ImageFragmentArgs> getImages() {
        return images;
    }

    /**
     * Keeps only entries whose is_active is true. With three images where the second is inactive,
     * keys 0 and 2 are filled. A null array gives an empty map, which hasImages reports as no
     * images. Each array element must be a JSON object.
     */
    public final void loadImages(JSONArray _images) {
        SparseArray<ImageFragment.ImageFragmentArgs> loadedImages = new SparseArray<>();

        for (int i = 0; _images != null && i < _images.length(); i++) {
            JSONObject image = _images.optJSONObject(i);
            if (image.optBoolean("is_active")) {
                ImageFragment.ImageFragmentArgs img = new ImageFragment.ImageFragmentArgs();
                img.pictureName = image.optString("image_file_name");
                img.pictureUrl = image.optString("image_path");
                loadedImages.put(i, img);
            }
        }

        images = loadedImages;
    }

    public final void setImages(SparseArray<ImageFragment.ImageFragmentArgs> images) {
        this.images = images;
    }

    /**
     * Each server item must pass isAvailable, a query-parameter check for one link type, the
     * explore switch, and the feature filter. In that filter, tour-leader items need both
     * hasTourLeader and hasBookingOptions, and booking-options items need addBookingOptions.
     * Contact items skip the final add and follow the addMessageAgency rule instead. ctx is needed
     * for the deep-link list and the installed-app check.
     */
    public final void buildMenu(
            final JSONArray voyageItems,
            boolean addJournal,
            boolean addBookingOptions,
            Context ctx,
            boolean addMessageAgency,
            boolean enableExplore
    ) {
        // Clearing first means repeated calls with the same inputs give the same list.
        menuItems.clear();

        // The journal item uses the no-argument constructor, so its url is null and it skips every
        // check below.
        if (addJournal) {
            VoyageMenuItem journal = new VoyageMenuItem();
            menuItems.add(journal);
        }
        hasSettingsItem = false;

        for (int i = 0; voyageItems != null && i < voyageItems.length(); i++) {
            VoyageMenuItem item = new VoyageMenuItem(voyageItems.optJSONObject(i));

            if (item.isAvailable(ctx)) {

                if ("mtrip://settings".equalsIgnoreCase(item.url) && hasSettingsItem == false) {
                    hasSettingsItem = true;
                }

                // Check if the Schiphol Airports Deep Link is valid
                if (item.isSchipholSso()) {
                    // The item is dropped unless its query string has both a username and a url
                    // parameter.
                    HashMap<String, String> params = AppUtils.parseQueryParams(item.url);
                    if (!(params.containsKey("username") && params.containsKey("url"))) {
                        continue;
                    }
                }

                // Skip the explore map item unless explore is enabled
                if (enableExplore == false && item.isExploreMap()) {
                    continue;
                }

                // Hide items whose feature is disabled; journal items are never added here
                // and Concur items only when the Concur app is installed
                if ((!item.isTourLeader() || hasTourLeader && hasBookingOptions)
                        && (hasGuideDocuments || !item.isGuideDocuments())
                        && (hasAddItems || !item.isAddVoyageItems())
                        && (hasAboutTrip || !item.isAboutTrip())
                        && (!item.isJournal())
                        && (addBookingOptions || !item.isBookingOptions())
                        && (!item.isConcurMobile() || AppUtils.isAppInstalled("com.concur.breeze", ctx))
                ) {
                    // Contact is shown when addMessageAgency is set or for each available message agency item
                    if (item.isContact()) {
                        if (addMessageAgency) {
                            menuItems.add(item);
                        } else {
                            // Re-parses every server item and checks only its availability, apart
                            // from the filters applied above.
                            for (int j = 0; j < voyageItems.length(); j++) {
                                VoyageMenuItem itemOther = new VoyageMenuItem(voyageItems.optJSONObject(j));
                                if (itemOther.isAvailable(ctx)) {
                                    if (itemOther.isMessageAgency()) {
                                        menuItems.add(item);
                                    }
                                }
                            }
                        }

                        continue; // Do not continue the process below if we are dealing with a Contact item
                    }

                    menuItems.add(item);
                }
            }
        }
    }

    public final boolean hasMenuItems() {
        return menuItems != null && menuItems.size() > 0;
    }

    public final ArrayList<VoyageMenuItem> getMenuItems() {
        return menuItems;
    }

    /**
     * Returns the first message-agency item in menu order, or null when none is in the built list.
     */
    public final VoyageMenuItem getGuideItem() {
        for (VoyageMenuItem m : menuItems) {
            if (m != null && m.isMessageAgency()) {
                return m;
            }
        }
        return null;
    }

    /**
     * True only when a second date exists and is before now; a missing or null end date counts as
     * not ended.
     */
    public final boolean isEnded() {
        return dates != null && dates.length >= 2 && dates[1] != null && dates[1].before(new Date());
    }

    public final boolean isOfflineMapValid() {
        // Valid only while the map is enabled, the map object is present and its i() check passes,
        // and now has not passed mapExpiry. A time equal to the expiry still counts as valid.
        return (offlineMapEnabled && offlineMap != null && offlineMap.i() && CommonUtils.localTimeNow() <= mapExpiry);
    }
}
