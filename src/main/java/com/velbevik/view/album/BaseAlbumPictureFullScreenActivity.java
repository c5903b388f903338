/*
 * Shows the pictures of one album one at a time in a full-screen viewer. Subclasses supply the
 * album cursor, the storage calls and which actions are allowed, through the abstract hooks.
 * onCreateActivity loads the cursor on a background task, and on the main thread wraps it in the
 * inner PictureCursorPager. The pager moves the cursor, loads the image and refreshes the
 * "n/count" counter and the caption. Until that load finishes pictureAdapter is null, so the
 * touch, save and restore paths check it. Taps toggle full-screen mode, horizontal flings page,
 * and dialog, permission and activity results come back through the overridden callbacks.
 */
package com.velbevik.view.album;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.BaseDao;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Picture;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.GuideSource;
import com.velbevik.types.LocationSource;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.LabelSource;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.pager.CursorPager;
import com.velbevik.view.fragment.dialog.ListDialogFragment;
import com.velbevik.view.fragment.picture.CaptionDialog;
import com.velbevik.view.journal.GuideTripJournalAlbumActivity;
import com.velbevik.view.journal.GuideTripJournalEditNoteAlbumActivity;

import org.mapsforge.a.a.a_2;

import java.io.File;
import java.util.Date;

public abstract class BaseAlbumPictureFullScreenActivity
    extends BaseFacebookActivity
    implements GestureDetector.OnGestureListener,
    CaptionDialog.OnNoteSavedListener,
    ListDialogFragment.ItemSelectionListener,
    LabelSource
{
    /**
     * Start position, read from settings under selectionKey() in onCreateActivity. A negative
     * value is clamped to 0, and the index is handed to the pager once the cursor has loaded.
     */
    protected int pictureIndex;
    /**
     * Created in onCreateActivity with this activity as its listener, so the gesture callbacks
     * below get whatever it detects.
     */
    GestureDetector gestureDetector;
    /**
     * Current full-screen state. Single taps toggle it, it is saved under "fullscreen", and
     * updateCaption reads it to hide the caption.
     */
    private boolean fullscreen;
    private TextView commentTV;
    private ZoomableImageView photoView;
    /**
     * Null until the background load delivers a cursor. It stays null if the load throws or the
     * activity is already finishing.
     */
    PictureCursorPager pictureAdapter;
    private TextView numberOfPhotosTV;
    /**
     * onRestoreInstanceState reads through this constant, but onSaveInstanceState writes the same
     * literal directly, so the two must stay equal.
     */
    final String positionKey = "CURRENT_PICTURE_POSITION";
    final String fullscreenKey = "fullscreen";

    /**
     * Any result other than -110 reloads the album and jumps to the new file's row, found by
     * Picture.indexOfFileName. setCursor ignores an index outside the rows, so a file that isn't
     * found leaves the pager as it was.
     */
    @Override
    public final void onPictureResult(Integer mode, Integer result, String fileName)
    {
        if (result.intValue() != -110)
        {
            Cursor cursor = getAlbumCursor();
            this.pictureAdapter.setCursor(cursor, Picture.indexOfFileName(fileName, cursor));
        }
        super.onPictureResult(mode, result, fileName);
    }

    @Override
    public void onExit()
    {
        // settings can be null here; the stored entity id is cleared, then the screen is left.
        if (this.settings != null) {
            this.settings.removeKey(poiIdKey());
        }
        super.onExit();
    }

    /**
     * Handles the delete confirmation and the out-of-map prompt. Both are matched by the string
     * resource id that was used as the dialog id when the dialog was shown.
     */
    @Override
    public final void onDialogConfirmed(int dialogId, String dialogText, Object object)
    {
        super.onDialogConfirmed(dialogId, dialogText, object);

        switch (dialogId) {
        default:
            break;
        case R.string.Are_you_sure_to_delete_this_picture: {
            int position = this.pictureAdapter.getPosition();
            int count = this.pictureAdapter.getCount();
            // keep the selection inside the album once the current picture is gone
            if ((position == count - 1) && (count > 1)) {
                // Example: deleting the last of 5 (position 4) selects position 3, while position
                // 2 of 5 is kept as it is.
                position--;
            } else if (position >= count - 1) {
                position = count - 1;
            }
            // The current picture is passed to isPictureDeletable, and a false answer shows a
            // message; the count check below runs in either case.
            if (!isPictureDeletable(this.pictureAdapter.getCurrent())) {
                showMessage(R.string.The_picture_can_t_be_deleted__Please_try_later);
            }
            // Only an album left empty exits; otherwise it reloads on the kept selection.
            if (count <= 1) {
                // count is the size before the reload, so a value of 1 means the album held only
                // the picture just confirmed.
                onExit();
            } else {
                this.pictureAdapter.setCursor(getAlbumCursor(), position);
            }
            break;
        }
        // dialogText carries "lat;lon" as built by locatePictureOnMap. Without a connection the
        // method returns before anything is opened.
        case R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map: {
            if (!checkConnection(R.string.You_are_not_connected_to_the_Internet)) {
                return;
            }
            try {
                String[] lat_lon = null;
                if (dialogText != null) {
                    lat_lon = dialogText.split(";");
                }
                // Commas in the coordinates become dots so the query always uses dot decimals.
                // Text without exactly two parts falls back to getCurrentLocation, and if that
                // returns null nothing opens.
                if ((lat_lon != null) && (lat_lon.length == 2)) {
                    AppNavigator.openUrlInBrowser(
                        String.format("https://maps.google.com/maps?q=%s,%s",
                                      lat_lon[0].replace(',', '.'), lat_lon[1].replace(',', '.')), this);
                } else {
                    a_2 gp = getCurrentLocation();
                    if (gp != null) {
                        AppNavigator.openUrlInBrowser(
                                               String.format(
                                                 "https://maps.google.com/maps?q=%s,%s",
                                                 String.valueOf(gp.getLatitude()).replace(',', '.'),
                                                 String.valueOf(gp.getLongitude()).replace(',', '.'))
                            , this);
                    }
                }
            } catch (Exception e) {
                // Any failure while building or opening the link is only logged.
                AppUtils.logException(e, false);
            }
            break;
        }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 9090 is handled here; it is the code passed to checkRuntimePermission
        // from onItemSelected. On a grant the current picture is shared, and every other code goes
        // to the superclass.
        if (requestCode == 9090)
        {
            // An empty or missing result counts as a denial, which happens when the request is
            // interrupted.
            if ((grantResults == null) || (grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                // The dialog id 1447 matches the one onItemSelected shows when the permission
                // state is 1149.
                showAlertDialog(
                  getString(R.string.Cancel),
                  getString(R.string.Settings),
                  getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__,
                            new Object[] { getString(R.string.app_icone_name) }), 1447);

            } else if (this.pictureAdapter != null){
                    ShareHelper.sharePicture(this, this.pictureAdapter.getCurrent());
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Closes the pager built over the album cursor. It is null if the load never finished.
        if (this.pictureAdapter != null) {
            this.pictureAdapter.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK results with codes 84, 91 or 923 are consumed here and return early.
        // Everything else, including those codes when cancelled, reaches the superclass.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
            case 84:
                // The path stored under "C_IMAGE_FILE_NAME_" is wrapped into a Uri by
                // AppUtils.getUriForFile and handed to the subclass's sendIntent.
                Intent intent = new Intent();
                Context context = getApplicationContext();
                File file = new File(this.settings.getString("C_IMAGE_FILE_NAME_"));
                intent.setData(AppUtils.getUriForFile(context, file));
                sendIntent(intent);
                return;
            case 91: {
                // Starts the share flow with code 304, which onShareReady turns into a postcard of
                // the current picture.
                requestShare(304);
                return;
            }
            case 923: {
                Bundle bundle = null;
                double latitude = 0;
                double longitude = 0;
                if (data != null) {
                    bundle = data.getBundleExtra("LOCATION_BUNDLE_KEY");
                }
                // A missing location bundle leaves the picture's location unchanged, as does a
                // result that comes before the pager exists (the activity was recreated and its
                // album is still loading), since no picture is current yet.
                if (bundle != null && this.pictureAdapter != null) {
                    latitude = bundle.getDouble("center_latitude_key");
                    longitude = bundle.getDouble("center_longitude_key");
                    saveLocation(latitude, longitude, this.pictureAdapter.getCurrent());
                }
                return;
            }
            }


        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState)
    {
        // Views and listeners are wired synchronously, then the album cursor is loaded off the
        // main thread. Paging, the counter and the caption only work once that load completes.
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.more_album_picture_full_sreen_activity);
        Context context = getApplicationContext();
        this.pictureIndex = this.settings.getInt(selectionKey());
        if (this.pictureIndex < 0) {
            this.pictureIndex = 0;
        }
        this.commentTV = ((TextView)findViewById(R.id.commentTV));
        this.commentTV.setTypeface(FontProvider.getFourthArabicFont(context));
        this.photoView = ((ZoomableImageView)findViewById(R.id.photoImageView));
        this.fullscreen = false;
        this.gestureDetector = new GestureDetector(context, this);
        View button = findViewById(R.id.takePictureBtn);
        AppUtils.checkCameraSupport(context);
        // the take-picture button stays hidden on this screen
        button.setVisibility(View.INVISIBLE);
        button.setOnClickListener(new TakePictureClickListener(this));
        this.numberOfPhotosTV = ((TextView)findViewById(R.id.titleNumberOfPhotos));
        RelativeLayout rlPrevious = (RelativeLayout)findViewById(R.id.previousPictureRL);
        RelativeLayout rlNext = (RelativeLayout)findViewById(R.id.nextPictureRL);
        this.photoView.setOnTouchListener(new PhotoTouchListener(this));
        View locateOnMapIV = findViewById(R.id.locateOnMapIV);
        // The subclass's can* hooks decide which optional actions appear. Hidden edit and delete
        // icons get no listener, while the locate icon gets one even when it is gone.
        if (canLocateOnMap()) {
            locateOnMapIV.setVisibility(View.VISIBLE);
        } else {
            locateOnMapIV.setVisibility(View.GONE);
        }
        locateOnMapIV.setOnClickListener(new LocateOnMapClickListener(this));
        if (canEditCaption()) {
            findViewById(R.id.editCaptionIV).setOnClickListener(new EditCaptionClickListener(this));
        } else {
            findViewById(R.id.editCaptionIV).setVisibility(View.GONE);
        }
        if (canDelete()) {
            findViewById(R.id.deleteIV).setOnClickListener(new DeleteClickListener(this));
        } else {
            findViewById(R.id.deleteIV).setVisibility(View.GONE);
        }
        findViewById(R.id.shareIV).setOnClickListener(new ShareClickListener(this));
        new AsyncTask()
        {
            // Querying and preloading the cursor run in doInBackground, keeping that work off the
            // main thread. Any exception is logged and turned into a null result.
            private Cursor loadCursor() {
                try {
                    Cursor pictureCursor = getAlbumCursor();

                    return AppUtils.preloadCursor(pictureCursor);
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return null;
            }

            @Override
            protected final Object doInBackground(Object[] params)
            {
                return loadCursor();
            }

            @Override
            protected final void onPostExecute(Object result)
            {
                Cursor cursor = (Cursor)result;
                super.onPostExecute(cursor);
                // A finishing activity or a failed load leaves pictureAdapter null.
                if ((isFinishing()) || (cursor == null)) {
                    return;
                }
                // Building the pager shows the picture at pictureIndex at once, because its
                // constructor calls setPosition.
                pictureAdapter = new PictureCursorPager(cursor, rlPrevious, rlNext, pictureIndex, "ZIMAGEFILENAME");
            }
        }.execute(new Void[0]);
    }

    @Override
    protected final void onShareReady(int requestCode) {
        // Code 304 loads the current picture's bitmap through the subclass DAO and posts it as a
        // postcard. Every code then reaches the superclass.
        if (requestCode == 304) {
            String picture = this.pictureAdapter.getCurrent();
            sharePostcard(getPictureDao().loadBitmap(picture, getApplicationContext()), requestCode);
        }
        super.onShareReady(requestCode);
    }

    @Override
    protected final void onShareDeferred(int requestCode)
    {
        // For code 305 the current picture is queued as a post keyed "postcard_" plus its name, so
        // "a.jpg" gives "postcard_a.jpg". The name is stored under "picture_local", and the toast
        // shows for any deferred code.
        if (requestCode == 305) {
            Bundle bundle = new Bundle();

            String picture = this.pictureAdapter.getCurrent();
            bundle.putString("picture_local", picture);
            MtripDao.getInstance(getApplicationContext()).savePost(
                    new StringBuilder("postcard_").append(picture).toString(),
                    bundle);
        }
        GuideUtils.showShortToastById(this, R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
    }

    @Override
    public final void onItemSelected(int requestCode, int itemId)
    {
        // Acts only on selections for request 1046. The three item ids choose a postcard, a direct
        // share, or the share flow with code 304.
        if (requestCode == 1046) {
            // Journal album screens open the journal postcard editor. Every other subclass opens
            // the general postcard screen and passes this activity's intent along.
            boolean forJournal = (this instanceof GuideTripJournalAlbumActivity) ||
                    (this instanceof GuideTripJournalEditNoteAlbumActivity);

            switch (itemId) {
            case 12111111:
                if (forJournal)
                    AppNavigator.openPostCardJournal(this.settings.getInt(poiIdKey()),
                            this, this.pictureAdapter.getCurrent(), GuideSource.MORE_PICTURE);
                else
                    AppNavigator.openPostCardWithFile(this.settings.getInt(poiIdKey()),
                            this, this.pictureAdapter.getCurrent(), GuideSource.MORE_PICTURE, getIntent());
                break;

            case 12111112:
                // A permission state of 1140 does nothing here, and 1149 shows the dialog asking
                // the user to turn on storage in settings. Any other value shares the current
                // picture immediately.
                int permissionState = checkRuntimePermission(
                          9090,
                          this);
                switch (permissionState) {
                case 1140:
                    break;

                case 1149:
                    AppNavigator.showOkDialog(
                        getSupportFragmentManager(),
                        getString(R.string.Cancel),
                        getString(R.string.Settings),
                        getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__,
                                  new Object[] { getString(R.string.app_icone_name) }),
                        1447,
                        null);
                    break;

                default:
                    ShareHelper.sharePicture(this, this.pictureAdapter.getCurrent());
                    break;
                }
                break;

            case 12111113:
                requestShare(304);
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The position is saved only once the pager exists, while the full-screen flag is always
        // saved.
        if (this.pictureAdapter != null) {
            outState.putInt("CURRENT_PICTURE_POSITION", this.pictureAdapter.getPosition());
        }
        outState.putBoolean("fullscreen", this.fullscreen);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Full-screen mode is restored right away. If the load has not finished yet, the saved
        // position is not applied and the pager later starts at pictureIndex from settings.
        this.fullscreen = savedInstanceState.getBoolean("fullscreen");
        setFullScreen(this.fullscreen);
        if (this.pictureAdapter != null) {
            this.pictureAdapter.setPosition(savedInstanceState.getInt(positionKey, 0));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows or hides the top and bottom banners and switches the window flags, then lets the pager
     * redraw the caption. updateCaption hides the caption in full-screen mode.
     */
    private void setFullScreen(boolean fullscreen) {
        View bottomView = findViewById(R.id.bannerDownGuidePhotoLL);
        View topView = findViewById(R.id.bannerTopGuidePhotoLL);
        View backgroundTopView = findViewById(R.id.backgroundBannerTopIV);
        Window window = getWindow();
        if (fullscreen) {
            // Exactly one of the two flags is set at any time.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            topView.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
            backgroundTopView.setVisibility(View.GONE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            topView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            backgroundTopView.setVisibility(View.VISIBLE);
        }
        if (this.pictureAdapter != null) {
            this.pictureAdapter.updateCaption();
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Every single tap flips full-screen mode.
        this.fullscreen = (!this.fullscreen);
        setFullScreen(this.fullscreen);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling with more than 250 px of vertical travel is ignored. Otherwise, more than 120 px
        // horizontally at over 200 px/s in x pages the album: a leftward swipe goes next and a
        // rightward one goes previous. Example: x moving from 500 to 300 at -900 px/s moves to the
        // next picture. The method always returns false.
        if (Math.abs(e1.getY() - e2.getY()) > 250.0F) {
            return false;
        }
        if ((e1.getX() - e2.getX() > 120.0F) && (Math.abs(velocityX) > 200.0F)) {
            if (this.pictureAdapter != null) {
                this.pictureAdapter.moveNext();
            }
        } else if ((e2.getX() - e1.getX() > 120.0F) && (Math.abs(velocityX) > 200.0F)) {
            if (this.pictureAdapter != null) {
                this.pictureAdapter.movePrevious();
            }
        } else if ((e1.getY() - e2.getY() > 120.0F) && (Math.abs(velocityX) > 200.0F)) {
            Math.abs(velocityX);
        } else if ((e2.getY() - e1.getY() > 120.0F) && (Math.abs(velocityX) > 200.0F)) {
            Math.abs(velocityX);
        }
        return false;
    }

    /**
     * This and the key builders below share one pattern: a fixed prefix, "_", the concrete class
     * name, "_", then the app name. Each subclass therefore gets its own settings keys, e.g.
     * "current_selection_<class>_<app>".
     */
    @Override
    public final String subtitle() {
        String name = getClass().getName();
        AppSession.getInstance(getApplicationContext());
        return new StringBuilder().append("KY_CURRENT_SUBJECT").append("_").append(name).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String shortTitle() {
        String name = getClass().getName();
        AppSession.getInstance(getApplicationContext());
        return new StringBuilder().append("current_category_key").append("_").append(name).append("_").append(AppSession.getAppName()).toString();
    }

    /**
     * Key under which onCreateActivity reads the start index.
     */
    public final String selectionKey() {
        String name = getClass().getName();
        AppSession.getInstance(getApplicationContext());
        return new StringBuilder().append("current_selection").append("_").append(name).append("_").append(AppSession.getAppName()).toString();
    }

    /**
     * Key of the stored entity id, read for postcards and location saving and removed in onExit.
     * Its prefix already ends in an underscore, so no separator is appended before the class name.
     */
    public final String poiIdKey() {
        String name = getClass().getName();
        AppSession.getInstance(getApplicationContext());
        return new StringBuilder().append("id_poi_key_of_br_").append(name).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String description() {
        String name = getClass().getName();
        AppSession.getInstance(getApplicationContext());
        return new StringBuilder().append("CURRENT_POSITION_POI").append("_").append(name).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String title() {
        String name = getClass().getName();
        AppSession.getInstance(getApplicationContext());
        return new StringBuilder().append("current_municipality_key").append("_").append(name).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final void onNoteSaved(String pictureName, String newCaption, long timeMillis) {
        // Does nothing before the pager exists. Otherwise it loads the picture by name, sets the
        // new caption and the time from the dialog, saves it through the subclass, then refreshes
        // the counter and the caption.
        if (this.pictureAdapter != null) {
            Picture picture = loadPicture(pictureName);
            picture.setTime(new Date(timeMillis));
            picture.caption = newCaption;
            savePicture(picture);
            this.pictureAdapter.updateCounter();
            this.pictureAdapter.updateCaption();
        }
    }

    void locatePictureOnMap() {
        // A picture the subclass can't find ends the call silently.
        Picture picture = findPicture(this.pictureAdapter.getCurrent());
        if (picture == null) {
            return;
        }
        double lon = picture.getLongitude();
        double lat = picture.getLatitude();
        BoundingBox box = BoundingBox.current(
            MtripDao.getInstance(getApplicationContext()));
        // A valid point inside the current map box is stored as the map position and saved for the
        // picture, together with the entity id and the pager position.
        if ((MapUtils.isValidCoordinate(lat, lon)) &&
            (box != null) && (box.containsGeoPoint(new a_2(lat, lon)))) {
            AppSettings
                .setLatitude(lat, 1, getApplicationContext());
            AppSettings
                .setLongitude(lon, 1, getApplicationContext());
            savePictureLocation(
                this.settings.getInt(poiIdKey()),
                this.pictureAdapter.getPosition(), picture);
        } else if (
                   (lat != -500.0D) && (lon != -500.0D) &&
                   ((lat != 0.0D) || (lon != 0.0D))) {
            // Reached when the point fails that check but is neither -500 in either value nor zero
            // in both; (0, 5) lands here. The dialog text "lat;lon" is split again by
            // onDialogConfirmed. A pair such as (10, -500) matches neither this branch nor the
            // next one, so nothing is shown.
            AppNavigator
                .showOkDialog(
                    getSupportFragmentManager(),
                    getString(R.string.Cancel),
                    getString(R.string.OK),
                    getString(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) +
                    "\n" +
                    getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                    R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map,
                    String.valueOf(lat) + ";" + String.valueOf(lon));
        }
        else if ((box != null) && (
                 (((lat == -500.0D) ? 1 : 0) & ((lon == -500.0D) ? 1 : 0)) != 0 ||
                 (((lat == 0.0D) ? 1 : 0) & ((lon == 0.0D) ? 1 : 0)) != 0)) {
            // the picture has no location: start from the map center if there is one
            a_2 gp = BoundingBox.currentCenter(
                MtripDao.getInstance(getApplicationContext()));
            // The picker opens one zoom level beyond the box's maxZoom, with the pager position
            // passed along. It opens at the box center, or at the raw -500 or zero values when no
            // center exists.
            AppNavigator
                .openLocateOnMapFromActivity(
                    LocationSource.LOCATION_ON_PICTURE,
                    ((gp != null) ? gp.getLatitude() : lat),
                    ((gp != null) ? gp.getLongitude() : lon),
                    BoundingBox.current(MtripDao.getInstance(getApplicationContext())).maxZoom + 1,
                    this, this.pictureAdapter.getPosition());
        }
    }

    void editPictureCaption() {
        // Opens the caption dialog for the current picture; its save returns through onNoteSaved.
        CaptionDialog.open(getSupportFragmentManager(), this.pictureAdapter.getCurrent());
    }

    void confirmPictureDeletion() {
        // The string resource id doubles as the dialog id, which onDialogConfirmed switches on.
        AppNavigator.showConfirmDialog(this,
                                       getString(R.string.Are_you_sure_to_delete_this_picture),
                                       R.string.Are_you_sure_to_delete_this_picture);
    }

    void showShareOptions() {
        // Share options appear only when the subclass reports that the current picture exists;
        // otherwise the No_Pictures message is shown.
        if (hasPicture(this.pictureAdapter.getCurrent()))
        {
            ShareOptionsDialog.show(getSupportFragmentManager());
            return;
        }
        showMessage(R.string.No_Pictures);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) { }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) { }

    /**
     * The can* hooks decide which toolbar actions onCreateActivity shows or hides.
     */
    protected abstract boolean canDelete();

    protected abstract boolean isPictureDeletable(String picture);

    protected abstract boolean canLocateOnMap();

    protected abstract boolean canEditCaption();

    /**
     * Called on the background thread at creation, and on the main thread after a deletion or a
     * picture result. Its rows must have a ZIMAGEFILENAME column, which the pager reads.
     */
    protected abstract Cursor getAlbumCursor();

    protected abstract void sendIntent(Intent data);

    protected abstract BaseDao getPictureDao();

    protected abstract Picture loadPicture(String abstractPicture);

    protected abstract a_2 getCurrentLocation();

    protected abstract void saveLocation(double lat, double lng, String picture);

    protected abstract Picture findPicture(String picture);

    protected abstract void savePicture(Picture picture);

    protected abstract boolean hasPicture(String picture);

    /**
     * updateCaption passes the current file name here, not a caption text.
     */
    protected abstract void showCaption(String caption, TextView caption_view);

    /**
     * Receives the entity id from settings and the pager position of the picture.
     */
    protected abstract void savePictureLocation(int id_entity, int pos, Picture picture);

    /**
     * Keeps the image view, the counter and the caption in step with the cursor position.
     * setCursor, setPosition and both move callbacks each end by showing the picture and
     * refreshing the counter and the caption. The enable overrides recolor the arrow labels.
     */
    private final class PictureCursorPager extends CursorPager
    {
        public PictureCursorPager(Cursor cursor, View previousRL, View nextRL, int index, String columnName)
        {
            super(cursor, previousRL, nextRL, index, columnName);
            // Passes the position field of the superclass to setPosition so the starting picture
            // shows as soon as the pager is built.
            setPosition(this.position);
        }

        private void showPicture(String fileName) {
            // Thumbnail names are mapped to local names first. The last argument tells the loader
            // whether the album comes from the journal DAO.
            ImageLoader.loadImageByMode(
                GuideUtils.replaceThbWithLocal(fileName),
                BaseAlbumPictureFullScreenActivity.this.photoView,
                getPictureDao() instanceof JournalDao);
        }

        private void updateCounter()
        {
            // Shows a one-based "n/count": position 2 of 7 gives "3/7". An empty cursor, or a
            // position past the end, clears the text.
            int count = this.cursor.getCount();
            int number = 1 + getPosition();
            if ((count > 0) && (number <= count)) {
                BaseAlbumPictureFullScreenActivity.this.numberOfPhotosTV.setText(String.format("%d/%d", new Object[] { Integer.valueOf(number), Integer.valueOf(count) }));
                return;
            }
            BaseAlbumPictureFullScreenActivity.this.numberOfPhotosTV.setText("");
        }

        private void updateCaption()
        {
            if (fullscreen) {
                commentTV.setVisibility(View.GONE);
            } else {
                showCaption(getCurrent(), commentTV);
            }
        }

        @Override
        public final void setCursor(Cursor cursor, int position)
        {
            // A null or empty cursor keeps the previous cursor and display.
            if ((cursor == null) || (cursor.getCount() == 0))
                return;
            // Positions outside the cursor's rows are ignored.
            if ((position < 0) || (position >= cursor.getCount())) {
                return;
            }
            // The new cursor is moved and its picture shown before the superclass takes it over;
            // the counter and the caption are refreshed afterwards.
            cursor.moveToPosition(position);
            showPicture(cursor.getString(cursor.getColumnIndex(this.columnName)));
            super.setCursor(cursor, position);
            updateCounter();
            updateCaption();
        }

        @Override
        public final void setPosition(int position)
        {
            // Does nothing on a null or empty cursor, so restoring a position on an empty album
            // changes nothing.
            if ((this.cursor == null) || (this.cursor.getCount() == 0)) {
                return;
            }
            this.cursor.moveToPosition(position);
            showPicture(this.cursor.getString(this.cursor.getColumnIndex(this.columnName)));
            updateCounter();
            updateCaption();
            super.setPosition(position);
        }

        @Override
        public final void onMovedPrevious()
        {
            showCurrentPicture();
            updateCounter();
            updateCaption();
        }

        private void showCurrentPicture() {
            showPicture(getCurrent());
        }

        @Override
        public final void onMovedNext() {
            showCurrentPicture();
            updateCounter();
            updateCaption();
        }

        @Override
        public final void setNextEnabled(View next, boolean enabled)
        {
            // Only a ViewGroup holds the nextPictureIV label that gets recolored; the view itself
            // is enabled or disabled either way.
            if ((next instanceof ViewGroup)) {
                TextView tv = (TextView)next.findViewById(R.id.nextPictureIV);
                if (enabled) {
                    tv.setTextColor(this.enabledColor);
                } else {
                    tv.setTextColor(this.disabledColor);
                }

            }

            next.setEnabled(enabled);
        }

        @Override
        public final void setPreviousEnabled(View previous, boolean enabled)
        {
            // Same as setNextEnabled, using the previousPictureIV label.
            if ((previous instanceof ViewGroup)) {
                TextView tv = (TextView)previous.findViewById(R.id.previousPictureIV);
                if (enabled) {
                    tv.setTextColor(this.enabledColor);
                } else {
                    tv.setTextColor(this.disabledColor);
                }

            }

            previous.setEnabled(enabled);
        }
    }
}
