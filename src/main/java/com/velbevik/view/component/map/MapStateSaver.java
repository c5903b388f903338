/*
 * Stores the chosen city as the starting point of the map screens and reports success as a
 * boolean. It first marks either the free guide flag or the main city, then resets the shared map
 * mode, zoom and coordinates. Finally, for each listed activity class, it removes the saved
 * latitude, longitude and zoom keys and, if the city has a location, writes the city's coordinates
 * with rank2 as the zoom.
 */
package com.velbevik.view.component.map;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.CityQueries;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.dialog.CityListDialog;
import com.velbevik.view.map.BaseMapViewActivity;
import com.velbevik.view.map.LocateOnMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.trip.TripActivity;

public final class MapStateSaver {
    public static boolean saveMapState(CityListDialog.CityItem cityItem, MtripDao dao) {
        try {
            // A non-positive sortOrder or a downloaded city sets the free guide flag; otherwise
            // sortOrder picks the main city.
            if(cityItem.sortOrder <= 0 || cityItem.downloaded) {
                AppSettings.setFreeGuideV4(dao.context, true);
            } else {
                CityQueries.setMainCity(dao, cityItem.sortOrder);
            }

            AppSettings.setMapModeFor(2, -1, dao.context);
            AppSettings.clearZoom22(dao.context);
            AppSettings.setLatitude(-1.0D, 2, dao.context);
            AppSettings.setLongitude(-1.0D, 2, dao.context);
            String appName = AppSession.getInstance(dao.context).getAppName();
            AppSettings appSettings = AppSettings.getInstance(dao.context);
            Class[] activityClasses = new Class[]{MapViewActivity.class, MapViewRoutingActivity.class, LocateOnMapActivity.class, TripMapActivity.class, GuideBrowserListActivity.class, TripActivity.class, LocateOnMapActivity.class};
            Class[] classes = activityClasses;
            int count = activityClasses.length;

            for(int index = 0; index < count; ++index) {
                Class activityClass = classes[index];
                // Keys are removed before writing, so a city without a location leaves no saved
                // position for any of these activities.
                appSettings.removeKeys(BaseMapViewActivity.latitudeKey(appName, activityClass), BaseMapViewActivity.longitudeKey(appName, activityClass), BaseMapViewActivity.zoomLevelKey(appName, activityClass));
                if(cityItem.location != null) {
                    appSettings.setFloat(BaseMapViewActivity.latitudeKey(appName, activityClass), (float)cityItem.location.getLatitude());
                    appSettings.setFloat(BaseMapViewActivity.longitudeKey(appName, activityClass), (float)cityItem.location.getLongitude());
                    // rank2 is stored as the zoom level of every listed activity.
                    appSettings.setInt(BaseMapViewActivity.zoomLevelKey(appName, activityClass), cityItem.rank2);
                }
            }

            return true;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return false;
        }
    }
}
