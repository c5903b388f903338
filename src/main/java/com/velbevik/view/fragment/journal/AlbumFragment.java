/*
 * Shows trip-journal pictures full screen by filling the hooks of the picture base class with
 * trip-session calls keyed by image file name. The cursor comes from the entry ids in the
 * arguments. The entry id argument picks the first row shown, goes with every import and locates
 * the current poi. Caption, date, location and delete changes are written straight to the trip
 * session, and opening an item shows the map dialog in trip-journal mode.
 */
package com.velbevik.view.fragment.journal;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.widget.TextView;

import com.velbevik.AppNavigator;
import com.velbevik.dao.BaseDao;
import com.velbevik.model.MapMarker;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.task.MapImportTask;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.fragment.picture.PictureFullScreenFragment;

import java.text.SimpleDateFormat;

public final class AlbumFragment extends PictureFullScreenFragment implements GestureDetector.OnGestureListener {



    /**
     * Passed to AppUtils.formatDateTime with every timestamp shown, and cleared in onDestroy.
     */
    private SimpleDateFormat dateFormat;

    /**
     * The text comes from the entry whose image is fileName. Comment and timestamp are joined by a
     * blank line when both exist, and either one is shown alone otherwise. The view is hidden when
     * neither exists or no entry matches.
     */
    @Override
    protected final void showComment(String fileName, TextView commentTextView) {
        MapMarker marker = getTripSession().getEntryByImageName(fileName);
        String header = null;
        String timestamp = null;
        if (marker != null) {
            commentTextView.setVisibility(View.VISIBLE);

            if (marker.hasComment()) {
                header = marker.comment;
            }
            if (marker.getDate() != null) {
                timestamp = AppUtils.formatDateTime("EEEE MMM. d H:mm", marker.getDate(), dateFormat, getActivity().getApplicationContext());
            }
        }

        if (header != null && timestamp != null) {
            commentTextView.setText(String.format("%s\n\n%s", header, timestamp));
        } else if (header != null) {
            commentTextView.setText(header);
        } else if (timestamp != null) {
            commentTextView.setText(timestamp);
        } else {
            commentTextView.setVisibility(View.GONE);
        }

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        dateFormat = null;
    }

    /**
     * Returns null when KY_POI_LIST is missing or empty. Otherwise, when the entry id is positive,
     * the loop scans rows from 0 for the first one whose column 0 equals that id. For example,
     * with rows 12, 7, 30 and entry id 7, selectedIndex becomes 1. With no match, selectedIndex is
     * left as it was.
     */
    @Override
    protected final Cursor getCursor() {
        Cursor result = null;
        Bundle args = getArguments();
        int[] ids = args.getIntArray("KY_POI_LIST");
        if (ids != null && ids.length > 0) {
            result = getTripSession().getEntriesByIds(ids);
            int id = args.getInt("id_poi_key_of_br");
            if (id > 0) {
                int i = 0;
                // The cursor is left on the matched row, or on the last row checked when nothing
                // matched.
                while (true) {
                    if (i < result.getCount()) {
                        result.moveToPosition(i);
                        if (result.getInt(0) == id) {
                            selectedIndex = i;
                            break;
                        }
                        i++;
                    } else {
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected final Picture findItem(String rowKey) {
        MapMarker marker = getTripSession().getEntryByImageName(rowKey);
        Picture picture = new Picture(marker);
        return picture;
    }


    @Override
    protected final void updateItem(int lastScrollPosition, Picture item) {
        // The scroll position is carried into the map dialog along with the item's poi row id.
        AppNavigator.showMapDialog(getActivity(), item.poiRowId, -1, NavigationMode.TRIP_JOURNAL, true, lastScrollPosition);
    }

    @Override
    protected final void sendResult(Intent data) {
        // The picked Uri and the entry id from the arguments go to the import task together.
        new MapImportTask(83, this).execute(data.getData(), getArguments().getInt("id_poi_key_of_br"));
    }

    @Override
    protected final Picture loadItem(String fileName) {
        return getTripSession().getEntryByImage(fileName);
    }

    @Override
    protected final void saveItem(Picture entity) {
        // A null entity writes nothing. Otherwise the caption and date millis are stored against
        // the entity's image file name.
        if (null == entity) {
            return;
        }
        getTripSession().updateEntryText(entity.imageFileName, entity.caption, entity.getDateMillis());
    }

    @Override
    protected final boolean hasPicture(String fileName) {
        return getTripSession().getEntryByImageName(fileName) != null;
    }

    @Override
    protected final void setLocation(double rounededLatitude, double rounededLongitude, String fileName) {
        // Coordinates arrive already rounded and are stored on the entry found by file name.
        getTripSession().updateLocationByImage(fileName, rounededLatitude, rounededLongitude);
    }

    @Override
    protected final boolean deletePicture(String fileName) {
        return getTripSession().deleteEntryByImage(fileName);
    }

    @Override
    protected final BaseDao getDao() {
        return getTripSession();
    }

    @Override
    protected final org.mapsforge.a.a.a_2 getCurrentLocation() {
        // Looks up the poi whose id is the entry id argument in this fragment's database.
        return Poi.findPoi(getArguments().getInt("id_poi_key_of_br"), getDatabase());
    }
}
