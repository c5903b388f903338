/*
 * Sets up the SKMaps engine and the map views drawn with it. initSkMaps points the engine at
 * style, advisor and preinstalled-map folders under the directory from MapUtils.getMapDirectory,
 * and picks online or offline mode. initMaps gets that online flag from AppSession. The two
 * configure methods apply the same gesture and label settings to a view, then set connectivity on
 * the SKMaps instance rather than on the view, and differ in zoom limits and shown layers.
 * createPolyline separately builds a dotted line from a coordinate list.
 */
package com.velbevik.tools;

import android.content.Context;
import android.content.res.Resources;

import com.velbevik.map.SKMapSurfaceViewIMap;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitSettings;
import com.skobbler.ngx.map.SKMapInternationalizationSettings;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapViewStyle;
import com.skobbler.ngx.map.SKPolyline;
import com.skobbler.ngx.navigation.SKAdvisorSettings;

import java.util.List;

public class MapSetup {
    
    /**
     * Builds a line that is drawn through its outline. The fill size is 0, the outline is 2 dp,
     * and the outline is dashed 20 dp solid and 10 dp skipped. Each dp size goes through
     * AppUtils.dpToPx with the current display metrics.
     */
    public static SKPolyline createPolyline(final int polylineId,
            final List<SKCoordinate> nodes, final Resources resources) {

        final SKPolyline polyline = new SKPolyline();
        polyline.setIdentifier(polylineId);

        int lineSizeDp = 0;
        int solidAreaDp = 20;
        int gapDp = 10;

        polyline.setLineSize(lineSizeDp);

        polyline.setOutlineSize(
                AppUtils.dpToPx(2, resources.getDisplayMetrics()));

        final int solidAreaPx = AppUtils.dpToPx(solidAreaDp,
                resources.getDisplayMetrics());

        final int gapPx = AppUtils.dpToPx(gapDp, resources.getDisplayMetrics());
        polyline.setOutlineDottedPixelsSkip(gapPx);
        polyline.setOutlineDottedPixelsSolid(solidAreaPx);

		// The same four-component colour array is given to both the fill and the outline.
		final float[] lineColor = { 0.27450982f, 0.27450982f, 0.27450982f, 0.5f };

        polyline.setColor(lineColor);
        polyline.setOutlineColor(lineColor);

        polyline.setNodes(nodes);
        return polyline;
    }


	/**
	 * The flag from AppSession.isCategoryPoiTranslated decides online (true) or offline (false)
	 * mode for initSkMaps.
	 */
	public static void initMaps(Context mtxt)  {
		boolean online = AppSession.isCategoryPoiTranslated(mtxt);
		initSkMaps(mtxt, online);
	}

	public static void initSkMaps(final Context context, final boolean online) {
        try {
            Class S = MapSetup.class;
            S.getName();
            new EmptyHolder();


            // getMapDirectory always ends in "/SKMaps/", so each sub-path below is appended
            // directly without a separator.
            final String skMapDirPath = MapUtils.getMapDirectory(context);
            final SKMapsInitSettings initSettings = new SKMapsInitSettings();

            final SKMapViewStyle dayStyle = new SKMapViewStyle(
                    (skMapDirPath + "daystyle/"), "daystyle.json");
            initSettings.setMapResourcesPaths(skMapDirPath, dayStyle);
            // The advisor settings are taken from initSettings, changed, then set back, so English
            // language, voice and both advisor paths go in together.
            final SKAdvisorSettings skAdvisorSettings = initSettings
                    .getAdvisorSettings();
            skAdvisorSettings
                    .setAdvisorConfigPath((skMapDirPath + "Advisor/"));
            skAdvisorSettings.setResourcePath(
                    (skMapDirPath + "Advisor/Languages"));
            skAdvisorSettings.setLanguage(SKAdvisorSettings.SKAdvisorLanguage.LANGUAGE_EN);
            skAdvisorSettings.setAdvisorVoice("en");
            initSettings.setAdvisorSettings(skAdvisorSettings);
            initSettings
                    .setPreinstalledMapsPath((skMapDirPath + "PreinstalledMaps/"));
            // 1 = online, 2 = offline
            initSettings.setConnectivityMode(online ? 1 : 2);
            initSettings.setMapDetailLevel("light/");

            // Initialization runs only after every setting above is filled in. Any exception goes
            // to AppUtils.handleException with false and is not rethrown, so callers cannot tell
            // whether it failed.
            SKMaps.getInstance().initializeSKMaps(context, initSettings);

        } catch (Exception e) {
            AppUtils.handleException(e, false);
        }
	}

    /**
     * Configures the settings of the given map view
     */

    public static void configureMapWithConnectivity(
            final SKMapSurfaceViewIMap mapView,
            final boolean onlineMode) {

        // A null view returns without changing any setting, including the SKMaps connectivity
        // mode.
        if (mapView == null)
            return;

        final SKMapSettings mapSettings = mapView.getMapSettings();

        mapSettings.setFollowerMode(SKMapSettings.SKMapFollowerMode.NONE);
        mapSettings.setMapRotationEnabled(false);
        mapSettings.setMapZoomingEnabled(true);
        mapSettings.setMapPanningEnabled(true);
        mapSettings.setZoomWithAnchorEnabled(true);
        mapView.getMapSurfaceView().showHeadingIndicator(false);
        mapSettings.setInertiaRotatingEnabled(false);
        mapSettings.setInertiaZoomingEnabled(true);
        mapSettings.setInertiaPanningEnabled(true);
        mapSettings.setCompassShown(false);

        configureLabels(mapView);

        // Uses the same encoding as initSkMaps, 1 for online and 2 for offline. It is set on the
        // SKMaps instance, not on this view.
        SKMaps.getInstance().setConnectivityMode(
                !onlineMode ? (byte) 2 : (byte) 1);
        // Allows zooming out to 3 and in to 19. configureMap caps this at 8 instead.
        mapSettings.setZoomLimits(3.0f, 19.0f);
    }

    /**
     * Sets the label configuration
     */
    private static void configureLabels(final SKMapSurfaceViewIMap mapView) {
        // Labels use English first, with the local language as fallback. Both labels are shown,
        // the local one first and the international one second.
        final SKMapInternationalizationSettings settings = new SKMapInternationalizationSettings();
        settings.setPrimaryLanguage(SKMaps.SKLanguage.LANGUAGE_EN);
        settings.setFallbackLanguage(SKMaps.SKLanguage.LANGUAGE_LOCAL);
        settings.setFirstLabelOption(
                SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_LOCAL);
        settings.setSecondLabelOption(
                SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_INTL);
        settings.setShowBothLabels(true);
        mapView.getMapSettings().setMapInternationalizationSettings(settings);
    }

    /**
     * Same gesture and label setup as configureMapWithConnectivity, but always forces offline mode
     * 2 and limits zoom to 3 through 8. It also hides city, important and house-number layers and
     * bicycle lanes, while showing the current position.
     */
    public static void configureMap(final SKMapSurfaceViewIMap mapView) {

        if (mapView == null)
            return;

        final SKMapSettings mapSettings = mapView.getMapSettings();

        mapSettings.setFollowerMode(SKMapSettings.SKMapFollowerMode.NONE);
        mapSettings.setMapRotationEnabled(false);
        mapSettings.setMapZoomingEnabled(true);
        mapSettings.setMapPanningEnabled(true);
        mapSettings.setZoomWithAnchorEnabled(true);
        mapView.getMapSurfaceView().showHeadingIndicator(false);
        mapSettings.setInertiaRotatingEnabled(false);
        mapSettings.setInertiaZoomingEnabled(true);
        mapSettings.setInertiaPanningEnabled(true);
        mapSettings.setCompassShown(false);

        configureLabels(mapView);



        SKMaps.getInstance().setConnectivityMode((byte)2);
        mapSettings.setZoomLimits(3.0f, 8.0f);
        mapSettings.setCityPoisShown(false);
        mapSettings.setShowBicycleLanes(false);
        mapSettings.setCurrentPositionShown(true);
        mapSettings.setImportantPoisShown(false);
        mapSettings.setHouseNumbersShown(false);
        mapSettings.setMinimumZoomForTapping(1.0F);
    }
}
