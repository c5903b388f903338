/*
 * Builds a shareable postcard for a point of interest. The user keeps the poi's picture or picks
 * one from the gallery or camera, then writes a message. The fragment draws both onto a bundled
 * background, saves the result under fileName, and shares it either through an email chooser or
 * through the login-gated share flow of its base class under request code 305. A startup task
 * loads the poi, subject and credit in the background. Clicks, permission answers and activity
 * results then update the shared fields pictureUri, useDefaultImage, fileName and the message
 * view, which renderPostcard reads; poi is only set once that startup task has run.
 */
package com.velbevik.view.postcard;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.MessageDialog;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.share.ShareHelper;
import com.velbevik.dao.ImageFileCache;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.model.Postcard;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.GuideUtils;
import com.velbevik.types.GuideSource;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.FacebookShareFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The picture source choice comes back through onPhotoSourceSelected, and the base class share
 * hooks get their own handling for request code 305.
 */
public class PostCardFragment extends FacebookShareFragment implements PhotoSourceDialog.PhotoSourceListener {

    /**
     * Target long side in pixels for the first-pass downsampling of a picked picture in
     * renderPostcard; it is not the size of the finished postcard.
     */
    private final int THUMB_SIZE = 80;
    /**
     * Set by the startup task, null before that and after onDestroy; it is package-private so the
     * static click handlers can read it.
     */
    Poi poi;
    /**
     * Package-private so onMessageClick can read the current text; renderPostcard also draws this
     * text onto the postcard.
     */
    TextView messageView;
    private TextView poiNameView;
    private TextView licenceView;
    private ImageView pictureView;
    /**
     * Preview size in pixels, converted from 230 by 140 dp in onCreate; it is used for thumbnails
     * and for the scaled default_share fallback.
     */
    private int thumbnailWidth;
    private int thumbnailHeight;
    /**
     * Read from the launching intent; MORE_PICTURE hides the name and turns off picking another
     * picture.
     */
    private GuideSource mode;
    /**
     * Content URI of a gallery or camera picture; renderPostcard only reads it while
     * useDefaultImage is false.
     */
    private Uri pictureUri;
    /**
     * True renders the poi's own picture; a gallery or camera result sets it false, and the
     * default-picture choice sets it true again.
     */
    private boolean useDefaultImage;
    /**
     * Name of the rendered image file; it gets a new random UUID name before each share, so every
     * share writes a fresh file.
     */
    private String fileName;
    private String credit;
    private String subject;

    /**
     * Resumes the action that needed a permission once the user answers the system prompt: each
     * known code runs that action on a grant or shows a dialog pointing to the app settings, and
     * returns without calling super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request 12 opens the camera on a grant; a denial shows the camera wording with
            // dialog code 1446.
            case 12:
                // An empty result array, which Android delivers when the prompt is interrupted,
                // counts as a denial.
                if (grantResults != null && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    AppNavigator.takeCameraPhotoFromBaseFragment(PostCardFragment.this);
                    return; // no need to call super
                } else {
                    ((BaseMtripActivity) this.getActivity()).showDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, new Object[]{getString(R.string.app_icone_name)}), 1446);
                    return;
                }
            // Codes 20 and 21 are the ones the two share clicks pass to checkPermissionResult, so
            // a grant reruns that same action: startCameraCapture for 20, shareNewPostcard for 21.
            case 20:
                if (grantResults != null && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startCameraCapture();
                    return; // no need to call super
                }
                ((BaseMtripActivity) this.getActivity()).showDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, new Object[]{getString(R.string.app_icone_name)}), 1447);
                return;
            case 21:
                if (grantResults != null && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    shareNewPostcard();
                    return; // no need to call super
                }
                ((BaseMtripActivity) this.getActivity()).showDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, new Object[]{getString(R.string.app_icone_name)}), 1447);
                return;
            // Request 81 opens the gallery on a grant; both branches end at the shared return
            // below.
            case 81:
                if (grantResults != null && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    AppNavigator.requestGalleryFromFragment(PostCardFragment.this);
                } else {
                    ((BaseMtripActivity) this.getActivity()).showDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, new Object[]{getString(R.string.app_icone_name)}), 1447);
                }
                return;
            // Any other code also starts shareNewPostcard when granted; only a denial for an
            // unknown code goes to the superclass.
            default:
                if (grantResults != null && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    shareNewPostcard();
                    return;
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Picks a fresh file name, then calls shareWithLogin with 305, the code that shareContent,
     * queueShare and handleUnavailable react to.
     */
    final void startCameraCapture() {
        fileName = UUID.randomUUID().toString() + ".png";
        shareWithLogin(305);
    }

    /**
     * Same fresh file name step, followed by the email share.
     */
    final void shareNewPostcard() {
        fileName = UUID.randomUUID().toString() + ".png";
        shareByEmail();
    }

    private void shareByEmail() {
        // Rendering, file copying and intent building run in doInBackground; the pre and post
        // steps touch the UI only while the activity is available.
        new AsyncTask < Void, Void, Intent > () {

            @Override protected final Intent doInBackground(Void...params) {
                return a();
            }

            @Override
            protected void onPostExecute(Intent intent) {
                // Skips all UI work if the activity went away while the task ran.
                if (isActivityUnavailable())
                    return;
                // Logs the share and opens a chooser; the intent carries the image stream only
                // when a() managed to copy the image into the media store.
                if (intent != null) {
                    showAlert(
                        "Postcard", "Share", "Email");
                    ShareHelper.startChooser(PostCardFragment.this, intent);
                }
                showError(93);
            }

            @Override
            protected void onPreExecute() {
                if (isActivityUnavailable())
                    return;
                showSnackbar(93);
            }

            private Intent a() {
                // Writes the postcard to fileName; the returned bitmap isn't needed because the
                // file is read back below.
                renderPostcard(false);
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                // Falls back to the selected guide's name when the poi has no name, as with the
                // empty-named placeholder poi of MORE_PICTURE mode.
                String bodyText = getString(R.string.Postcard_from_STRING, poi.name != null && poi.name.length() > 0 ? poi.name : GuideDataAccess.getSelectedGuideName(true, getDatabase()));
                // The body is HTML: download links follow a horizontal rule, the credit goes in
                // small grey type, and AppUtils.fromHtml converts the whole body for EXTRA_TEXT.
                bodyText += String.format("<br/><hr> %s", GuideUtils.buildDownloadLinks(getDatabase()));
                if (credit != null && credit.length() > 0) {
                    bodyText += String.format(
                        "<br/><span style=\"font-family:Arial, Helvetica, sans-serif;font-size: 7px;font-weight: normal;color: #999;text-decoration: none;\">%s</span>", credit);
                }
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, AppUtils.fromHtml(bodyText));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                Context c = getActivity().getApplicationContext();
                // If the rendered file is missing, for example because rendering failed, the
                // intent stays text-only with type text/html.
                if (ImageFileCache.fileExists(fileName, c)) {
                    Bitmap bm = getDataManager().loadBitmap(fileName, c);
                    if (bm != null) {
                        try {
                            // Path of the rendered file in the app data directory; the file is
                            // deleted once its bitmap has been written into the media store.
                            String baseDir = StoragePaths.getInstance(c).getDataPath();
                            String path = baseDir + "/" + fileName;
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, fileName);
                            values.put(MediaStore.Images.Media.BUCKET_ID, "mTrip PostCard");
                            values.put(MediaStore.Images.Media.DESCRIPTION, subject);
                            values.put("mime_type", "image/jpeg");

                            ContentResolver cr = getActivity().getContentResolver();
                            // Inserts a new media store row and writes the bitmap into it at JPEG
                            // quality 100, so the receiving app gets a content URI instead of a
                            // private file path.
                            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            OutputStream outStream = getActivity().getContentResolver().openOutputStream(uri);
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

                            // The stream is closed before the source file is deleted; an
                            // IOException in this block leaves the intent without an image.
                            outStream.close();
                            File imgFile = new File(path);
                            imgFile.delete();
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            // The type switches from text/html to an image type only once the
                            // stream extra is attached.
                            emailIntent.setType("image/jpg");
                        } catch (IOException e) {
                            AppUtils.logException(e, false);
                        }
                    }
                }
                return emailIntent;
            }
        }.execute();
    }

    /**
     * Draws the postcard onto a background asset and saves it under fileName; the bitmap is
     * returned only when queueSharing is true, so with false, or on any exception, the result is
     * null even if the file was saved.
     */
    private Bitmap renderPostcard(boolean queueSharing) {
        try {
            Paint p = new Paint();
            p.setAntiAlias(true);
            Context context = getActivity().getApplicationContext();
            Bitmap postcardImage = null;
            // With the default image the poi's picture comes from the data manager; otherwise the
            // picked URI is decoded in two passes with downsampling.
            if (useDefaultImage) {
                postcardImage = getDataManager().loadBitmap(poi.picture, context);
            } else {
                if (pictureUri != null) {
                    try {
                        InputStream is = getActivity().getContentResolver().openInputStream(pictureUri);

                        // Decode image size
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        // The first pass reads only the dimensions and allocates no pixels.
                        o.inJustDecodeBounds = true;

                        BitmapFactory.decodeStream(is, null, o);

                        int width_tmp = o.outHeight;
                        int height_tmp = o.outWidth;
                        // Stays 1 when neither side is over THUMB_SIZE, so small pictures decode
                        // at full size.
                        int scale = 1;

                        int size = THUMB_SIZE;
                        if (width_tmp > size || height_tmp > size) {
                            // Works out a downsample factor against the 80 px THUMB_SIZE; e.g. a
                            // 640 px long side gives log2(640/80) = 3, so the factor is 2^3 = 8.
                            scale = 1 << (int) Math.ceil(Math.log(size / (double) Math.max(width_tmp, height_tmp)) / Math.log(0.5));
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = scale;
                        // The bounds pass used up the stream, so it is closed and reopened for the
                        // real decode with inSampleSize set.
                        if (is != null) {
                            is.close();
                        }
                        is = getActivity().getContentResolver().openInputStream(pictureUri);
                        postcardImage = BitmapFactory.decodeStream(is, null, options);
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception e) {
                        // A failed decode leaves postcardImage null, so the bundled default_share
                        // picture is used below.
                        AppUtils.logException(e, false);

                    }
                }
            }

            // Covers every path that yields no picture: no poi picture, no URI, or a failed
            // decode.
            if (postcardImage == null) {
                postcardImage = AppUtils.decodeResource(getResources(), R.drawable.default_share);
            }
            InputStream is = getResources().getAssets().open("postcard_background_share.jpg", AssetManager.ACCESS_BUFFER);
            Bitmap background = BitmapFactory.decodeStream(is);
            // BitmapFactory returns immutable bitmaps by default, and the canvas needs a mutable
            // one to draw on.
            background = AppUtils.makeMutable(background);
            is.close();
            int width = background.getWidth();
            int height = background.getHeight();
            // Layout box for the picture: 321 by 290 px, starting at (12, 4) on the background.
            int main_pic_width = 321;
            int pic_height = 290;
            int pic_x = 12;
            int pic_y = 4;

            Bitmap pic = postcardImage;
            // scaleToFit fits the picture into that box; the null check below handles a null
            // result.
            pic = AppUtils.scaleToFit(pic, main_pic_width, pic_height);
            Canvas canvas = new Canvas();
            canvas.setBitmap(background);
            int picW = 0;
            int picH = 0;
            int textW = 0;
            if (pic != null) {
                picW = pic.getWidth();
                picH = pic.getHeight();
                // Centres the picture across the box and vertically within the background height
                // minus a pic_y margin at top and bottom. For example, a 300 px wide picture gives
                // pic_x = 12 + (321 - 300) / 2 = 22, and a 290 px tall picture on a 300 px
                // background gives pic_y = 4 + (292 - 290) / 2 = 5.
                pic_x += (main_pic_width - picW) / 2;
                pic_y += ((height - 2 * pic_y) - picH) / 2;
                canvas.drawBitmap(pic, pic_x, pic_y, p);
                p.setColor(Color.WHITE);
                p.setTypeface(FontProvider.getPrimaryArabicFont(context));
                p.setFakeBoldText(true);
                p.setTextSize(17);
                // The name is centred on the picture using its measured width; its baseline sits 6
                // px above picH, counted from the top of the background.
                textW = (int) p.measureText(poi.name);
                int poiNameY = picH - 6;
                canvas.drawText(poi.name, pic_x + (picW / 2) - (textW / 2), poiNameY, p);
                try {
                    // Asks for a garbage collection between the large bitmap steps; any exception
                    // from it is ignored.
                    System.gc();
                } catch (Exception e) {
                    // ignore
                }

                // The credit line is drawn only for the default picture, 15 px below the name
                // baseline in smaller grey text.
                if (useDefaultImage && credit != null) {
                    p.setColor(Color.GRAY);
                    p.setFakeBoldText(false);
                    p.setTextSize(9);
                    p.setTypeface(FontProvider.getSecondaryArabicFont(context));
                    canvas.drawText(credit, pic_x, poiNameY + 15, p);
                }
            }
            p.setColor(Color.parseColor("#58595B"));
            p.setFakeBoldText(true);
            p.setTextSize(15);
            String text = messageView.getText().toString();
            // The message is wrapped by CommonUtils.wrapText, split on newlines and drawn right of
            // the picture at x = 360.
            text = CommonUtils.wrapText(text);
            String[] lines = text.split("\n");
            int lineCount = lines.length;
            int messageTextY = 40;
            p.setTypeface(FontProvider.getFourthArabicFont(context));
            // At most 20 lines are drawn, 18 px apart from a first baseline of 40, so the last
            // possible baseline is 40 + 19 * 18 = 382; further lines are dropped.
            for (int l = 0; l < lineCount && l < 20; l++) {
                canvas.drawText(lines[l], 360, messageTextY, p);
                messageTextY += 18;
            }
            // Stores the rendered bitmap as a ready Picture named fileName, with the device
            // location, so the email path and queued posts can find it by that name.
            Picture picture = new Picture();
            picture.imageFileName = fileName;
            picture.ready = true;
            picture.updateLocationFromDevice();
            ImageFileCache.saveBitmap(picture, background, false, null, false, context);
            if (queueSharing)
                return background;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.post_card_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
        pictureView = (ImageView) view.findViewById(R.id.picturePostCardIV);
        licenceView = (TextView) view.findViewById(R.id.licenceOwnerTV);
        poiNameView = (TextView) view.findViewById(R.id.poiNameTV);

        // MORE_PICTURE shows a fixed picture: the name and the instruction are hidden, and the
        // picture frame gets no click listener, so the source dialog can't open.
        if (mode == GuideSource.MORE_PICTURE) {
            poiNameView.setVisibility(View.GONE);
            view.findViewById(R.id.clickOnPicInstrucTV).setVisibility(View.INVISIBLE);
        } else {
            poiNameView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.pictureFL).setOnClickListener(new PictureClickListener(this));
        }

        View shareBtn = view.findViewById(R.id.shareFacebookBtn);
        // The Facebook button is hidden when the Facebook message dialog can't show photo content
        // on this device.
        boolean canShowShare = MessageDialog.canShow(SharePhotoContent.class);
        if (!canShowShare) {
            shareBtn.setVisibility(View.GONE);
        } else {
            shareBtn.setOnClickListener(new FacebookShareClickListener(this));

        }
        view.findViewById(R.id.shareBtn2).setOnClickListener(new ShareClickListener(this));
        messageView = (TextView) view.findViewById(R.id.writeYourMessageTV);
        // Tapping the message opens the editor; its result comes back as request 80.
        messageView.setOnClickListener(new MessageClickListener(this));
    }

    /**
     * Turns the result of requestWriteStoragePermission into go or stop: only 1147 lets the caller
     * go on at once, 1149 also shows the settings dialog, and 1140 or any other value returns
     * false.
     */
    private boolean checkPermissionResult(int requestCode) {
        switch (requestWriteStoragePermission(requestCode)) {
            case 1147:
                return true;
            case 1140:
                return false;
            case 1149:
                AppNavigator.showOkDialog(getActivity().getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, new Object[] {
                    getString(R.string.app_icone_name)
                }), 1447, null);
                return false;
        }
        return false;

    }

    /**
     * Only RESULT_OK results are handled, with one exception: a cancelled request 91 also reports
     * error 93.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Gallery pick: turns off the default image and previews the chosen URI; if
                // decoding fails, the scaled default_share picture is shown instead.
                case 81:
                    useDefaultImage = false;
                    pictureUri = data.getData();
                    try {
                        Bitmap bm = AppUtils.decodeUri(pictureUri, getActivity().getApplicationContext());
                        pictureView.setImageDrawable(new BitmapDrawable(bm));
                        licenceView.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        pictureView.setImageBitmap(AppUtils.scaleToFit(BitmapFactory.decodeResource(getResources(), R.drawable.default_share), thumbnailWidth, thumbnailHeight));
                    }
                    break;
                case 80:
                    // Result of the message editor; a missing data intent keeps the old message.
                    if (data != null) {
                        String message = data.getStringExtra("mess");
                        messageView.setText(message);
                    }
                    break;
                // A successful request 91 continues with shareWithLogin(305).
                case 91:
                    shareWithLogin(305);
                    break;
                // Camera result: the file path is read back from AppSettings under
                // C_IMAGE_FILE_NAME_, turned into a URI, and then previewed the same way as a
                // gallery pick.
                case 84:
                    useDefaultImage = false;
                    pictureUri = AppUtils.getUriForFile(getActivity().getApplicationContext(), new File(AppSettings.getInstance(getActivity().getApplicationContext()).getString("C_IMAGE_FILE_NAME_")));
                    try {
                        Bitmap bm = AppUtils.decodeUri(pictureUri, getActivity().getApplicationContext());
                        pictureView.setImageDrawable(new BitmapDrawable(bm));
                        licenceView.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        pictureView.setImageBitmap(AppUtils.scaleToFit(BitmapFactory.decodeResource(getResources(), R.drawable.default_share), thumbnailWidth, thumbnailHeight));
                    }

                    break;
                // Any other successful request code is reported as error 93.
                default:
                    showError(93);
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == 91) {
            showError(93);
        }
    }

    /**
     * Drops the references to views, the poi and the picture, and clears the image view so it
     * holds no bitmap after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        subject = null;
        credit = null;
        fileName = null;
        pictureUri = null;
        poi = null;
        licenceView = null;
        messageView = null;
        mode = null;
        if (pictureView != null) {
            pictureView.setImageBitmap(null);
            pictureView.setImageDrawable(null);
            pictureView = null;
        }
        poiNameView = null;
    }

    /**
     * Loads the poi, subject and credit off the main thread, then picks the preview; the result 0,
     * 1 or -1 selects the branch in onPostExecute.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new AsyncTask < Void, Void, Integer > () {

            @Override
            protected final Integer doInBackground(Void...params) {
                return a();
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (isActivityUnavailable())
                    return;
                // 0 means the picture has an id and a cached file, and it is shown with its
                // credit, or a blank when that is null; 1 means a suggested picture, shown without
                // credit; anything else shows the default_share drawable.
                if (result == 0) {
                    showPictureThumbnail();
                    licenceView.setVisibility(View.VISIBLE);
                    licenceView.setText(credit == null ? " " : credit);
                } else if (result == 1) {
                    showPictureThumbnail();
                    licenceView.setVisibility(View.GONE);
                } else {
                    pictureView.setImageResource(R.drawable.default_share);
                    licenceView.setVisibility(View.GONE);
                }
                if (poi != null) {
                    poiNameView.setText(poi.name);
                }
            }

            private Integer a() {
                try {
                    // Starting file name; each share first swaps it for a bare UUID name.
                    fileName = "postcard_" + UUID.randomUUID().toString() + ".png";
                    MtripDao dao = getDatabase();
                    // MORE_PICTURE builds a placeholder poi with id -90, an empty name and the
                    // picture file from the intent; otherwise the poi is loaded by the intent's
                    // ID_POI_KEY, which is -1 when absent.
                    if (mode == GuideSource.MORE_PICTURE) {
                        poi = new Poi(-90);
                        poi.name = "";
                        poi.picture = getActivity().getIntent().getStringExtra("file_name_key");
                    } else {
                        int poiId = getActivity().getIntent().getIntExtra("ID_POI_KEY", -1);

                        poi = Poi.loadPoi(poiId, getDatabase());
                    }

                    subject = getString(R.string.Check_out_where_I_went_during_my_trip);
                    credit = Picture.getCopyrightInfo(dao, poi.picture);
                    if (!"creative_common".equalsIgnoreCase(credit)) {
                        credit = "";
                    }

                    // A picture with an id and a cached file wins over the suggested check; any
                    // exception here yields -1 and so the default image.
                    if (Picture.hasMtripId(dao, poi.picture) && ImageFileCache.fileExists(poi.picture, getActivity().getApplicationContext())) {
                        return 0;
                    }
                    if (Picture.isSuggested(dao, poi.picture)) {
                        return 1;
                    }
                    return -1;
                } catch (Exception ex) {
                    AppUtils.logException(ex, false);
                    return -1;
                }
            }

        }.execute();
    }

    /**
     * Loads the poi picture from the image cache at thumbnail size, so poi must already be set.
     */
    private void showPictureThumbnail() {
        pictureView.setImageBitmap(ImageFileCache.loadSized(poi.picture, thumbnailWidth, thumbnailHeight, getActivity().getApplicationContext()));
    }

    /**
     * For 305 the postcard is recorded in the database with its file name and creation time before
     * the superclass handles the unavailable case.
     */
    @Override
    protected final boolean handleUnavailable(final int requestCode) {
        if (requestCode == 305) {
            Postcard postcard = new Postcard();
            postcard.createdAt = System.currentTimeMillis();
            postcard.picture = fileName;
            Postcard.save(getDatabase(), postcard);
        }
        return super.handleUnavailable(requestCode);
    }

    /**
     * For 305 the postcard is rendered in the background and shared as a photo, or recorded
     * through handleUnavailable when rendering fails. super.shareContent runs for every code,
     * right after the task starts rather than when it ends.
     */
    @Override
    protected final void shareContent(final int requestCode) {
        if (requestCode == 305) {
            new AsyncTask < Void, Void, Bitmap > () {

                @Override protected final Bitmap doInBackground(Void...params) {
                    return renderPostcard(true);
                }

                @Override
                protected void onPostExecute(Bitmap share) {
                    if (isActivityUnavailable())
                        return;
                    if (share == null) {
                        handleUnavailable(requestCode);
                    } else {
                        PostCardFragment.this.sharePhoto(share, requestCode);
                    }
                }

                @Override
                protected void onPreExecute() {
                    showSnackbar(93);
                }

            }.execute();
        }
        super.shareContent(requestCode);
    }

    /**
     * Like shareContent, but it stores a pending post keyed postcard_ plus the file name, with the
     * file name under picture_local, and tells the user it will go out over Wi-Fi; other codes do
     * nothing here.
     */
    @Override
    protected final void queueShare(final int requestCode) {
        if (requestCode == 305) {
            new AsyncTask < Void, Void, Bitmap > () {

                @Override protected final Bitmap doInBackground(Void...params) {
                    return renderPostcard(true);
                }

                @Override
                protected void onPostExecute(Bitmap share) {
                    if (isActivityUnavailable())
                        return;
                    showError(95);
                    if (share == null) {
                        handleUnavailable(requestCode);
                    } else {
                        Bundle params = new Bundle();
                        params.putString("picture_local", fileName);
                        getDatabase().savePost("postcard_" + fileName, params);
                        GuideUtils.showShortToastById(getActivity(), R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
                    }
                }

                @Override
                protected void onPreExecute() {
                    showSnackbar(95);
                }

            }.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GuideSource.valueOf throws if MODE_KEY is missing or isn't a constant name, so the
        // launching intent must carry it.
        mode = GuideSource.valueOf(getActivity().getIntent().getStringExtra("MODE_KEY"));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts the 230 by 140 dp thumbnail size to pixels for this screen's density.
        this.thumbnailWidth = AppUtils.dpToPx(230, metrics);
        this.thumbnailHeight = AppUtils.dpToPx(140, metrics);
        // Begins on the poi's own picture until a gallery or camera result arrives.
        this.useDefaultImage = true;
    }

    /**
     * Item 0 opens the gallery, 1 the camera, and 2 goes back to the poi's own picture using the
     * same checks as startup; other values do nothing.
     */
    @Override
    public final void onPhotoSourceSelected(int item) {
        if (item == 2) {
            useDefaultImage = true;
            MtripDao dao = getDatabase();
            if (Picture.hasMtripId(dao, poi.picture) && ImageFileCache.fileExists(poi.picture, getActivity().getApplicationContext())) {
                showPictureThumbnail();
                licenceView.setVisibility(View.VISIBLE);
                return;
            }
            if (Picture.isSuggested(dao, poi.picture)) {
                showPictureThumbnail();
                // Unlike at startup, the licence text becomes invisible rather than gone, so it
                // keeps its layout space.
                licenceView.setVisibility(View.INVISIBLE);
                return;
            }
            licenceView.setVisibility(View.INVISIBLE);
            pictureView.setImageBitmap(AppUtils.decodeResource(getResources(), R.drawable.default_share));
        } else if (item == 0) {
            AppNavigator.requestGalleryFromFragment(PostCardFragment.this);
        } else if (item == 1) {
            AppNavigator.takeCameraPhotoFromBaseFragment(PostCardFragment.this);
        }
    }

    /**
     * Static entry points take the fragment as an argument; each forwards one click to the
     * matching instance behaviour.
     */
    static void onBackClick(PostCardFragment fragment) {
        ((BaseMtripActivity) fragment.getActivity()).handleBackButton();
    }

    static void onPictureClick(PostCardFragment fragment) {
        // Shows the photo source dialog as a child of this fragment, which implements
        // PhotoSourceListener.
        FragmentManager childFragmentManager = fragment.getChildFragmentManager();
        Poi poi = fragment.poi;
        // the default picture is only offered when the poi has one
        PhotoSourceDialog.showWithPhotoOption(childFragmentManager, poi != null && !CommonUtils.isEmpty(poi.picture));
    }

    static void onFacebookShareClick(PostCardFragment fragment) {
        // Runs the Facebook share at once only when checkPermissionResult allows it; otherwise a
        // later grant for code 20 in onRequestPermissionsResult resumes it.
        if (fragment.checkPermissionResult(20)) {
            fragment.startCameraCapture();
        }
    }

    static void onShareClick(PostCardFragment fragment) {
        // The email share uses the same gate and is resumed by a grant for code 21.
        if (fragment.checkPermissionResult(21)) {
            fragment.shareNewPostcard();
        }
    }

    static void onMessageClick(PostCardFragment fragment) {
        // Passes the current text as previous_message_key; onActivityResult reads the edited text
        // from the mess extra under request 80.
        String message = fragment.messageView.getText().toString();
        Intent intent = new Intent(fragment.getContext(), WriteYourMessageActivity.class);
        intent.putExtra("previous_message_key", message);
        fragment.startActivityForResult(intent, 80);
    }
}
