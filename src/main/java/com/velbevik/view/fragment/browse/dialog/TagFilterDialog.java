/*
 * Shows a dialog listing tags that the user can tick to filter browsed content, and keeps each
 * tick in the ztag table's ZISSELECTED column. The static showTagFilter methods pack their
 * arguments into the fragment Bundle, and onCreate reads the pass-tour flag and POI id back into
 * fields. onCreateLoader hands those fields to TagsLoader, which queries the database on a
 * background thread and returns one SubjectItem per tag. A tap on a tag writes the flipped flag to
 * the database, then restarts the loader so the list is rebuilt from the stored state.
 */
package com.velbevik.view.fragment.browse.dialog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.SqlFragments;
import com.velbevik.model.TagQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.util.ArrayList;

public class TagFilterDialog extends SubjectOptionsDialog {

    /**
     * Picks the tag query when no POI id is set; read from the "is_pass_tour" argument in
     * onCreate.
     */
    boolean isPassTour;
    /**
     * POI whose related POIs supply the tags; -1, as the short showTagFilter overload passes, or
     * any value up to 0 means no POI.
     */
    int skipLinePoi;

    /**
     * Shows the tag filter.
     *
     * @param manager fragment manager.
     */
    public static void showTagFilter(FragmentManager manager, int currentSubject, boolean isPassTour, int tagId) {
        // Passes -1 so that TagsLoader skips the related-POI query.
        showTagFilter(manager, currentSubject, isPassTour, tagId, -1);
    }

    /**
     * Shows the tag filter.
     *
     * @param manager fragment manager.
     */
    public static void showTagFilter(FragmentManager manager, int currentSubject, boolean isPassTour, int tagId, int skipLinePoi) {

        // Any dialog already shown under the same tag is dismissed first, so repeated calls leave
        // only one filter dialog on screen.
        DialogResultHelper.dismissByTag(manager, TagFilterDialog.class.toString());

        final TagFilterDialog dialog = new TagFilterDialog();

        final Bundle bundle = new Bundle();
        bundle.putInt("KY_CURRENT_SUBJECT", currentSubject);
        bundle.putBoolean("is_pass_tour", isPassTour);
        bundle.putInt("tag_id_mtrip", tagId);
        bundle.putInt("poi_for_skip_the_line", skipLinePoi);
        dialog.setArguments(bundle);

        // The class name is both the show tag and the dismiss tag used above; changing one without
        // the other would let dialogs stack.
        dialog.show(manager, TagFilterDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPassTour = getArguments().getBoolean("is_pass_tour");
        // getInt returns 0 when the key is absent, which TagsLoader also treats as no POI.
        skipLinePoi = getArguments().getInt("poi_for_skip_the_line");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View clickView = view.findViewById(R.id.displayAllBtn);

        // The display-all button only acts when a selection listener is attached; see
        // TagDisplayAllClickListener.
        clickView.setOnClickListener(new TagDisplayAllClickListener(this));
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int activeIndex, long listItemIndex) {

        final OptionsListener listener = getListener();
        // The list position indexes the adapter directly, so it must match the order of the last
        // loaded list.
        final SubjectItem subject = adapter.getItem(activeIndex);

        if (subject != null) {
            // The new state comes from the in-memory item, not the database, so it flips whatever
            // the list last showed.
            final boolean newSelect = !subject.selected;

            final int tagId = subject.id;

            final Database db = MtripDao.getInstance(getActivity().getApplicationContext());
            try {
                final ContentValues cv = new ContentValues();
                cv.put("ZISSELECTED", newSelect ? 1 : 0);
                // Writes to every ztag row whose zidmtrip equals the tag id; the id is an int, so
                // the filter text is just a number.
                db.update("ztag", "zidmtrip=" + tagId, cv);

            } catch (Exception e) {
                // A failed write is logged and not rethrown, so the reload below still runs and
                // shows the unchanged state.
                AppUtils.logError(e, false);
            }

            // Reloading from the database is how the checkbox state on screen gets updated; the
            // item object itself is never changed.
            getLoaderManager().restartLoader(0, null, this);

        }

        // The listener is told of a change even when no item was found at the tapped position.
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }


    @Override
    public Loader<ArrayList<SubjectItem>> onCreateLoader(int loaderId, Bundle args) {
        // subjectType comes from the superclass; the loader id and args are ignored, so
        // restartLoader(0, null, this) always rebuilds with the current fields.
        return new TagsLoader(isPassTour, subjectType, skipLinePoi, getContext());
    }

    /**
     * Returns the dialog's rows without caching them: every start runs the query again.
     */
    static final class TagsLoader extends AsyncTaskLoader<ArrayList<SubjectItem>> {

        private final boolean isPassTour;
        private final int subjectId;
        private final int poiId;

        public TagsLoader(boolean isPassTour, int subjectId, int poiId, Context context) {
            super(context);
            this.isPassTour = isPassTour;
            this.subjectId = subjectId;
            this.poiId = poiId;
        }

        @Override
        protected final void onStartLoading() {
            super.onStartLoading();
            // Forcing a load on each start means a returning dialog always reflects the latest
            // ZISSELECTED values.
            forceLoad();
        }

        @Override
        public final ArrayList<SubjectItem> loadInBackground() {
            return loadTags();
        }

        private ArrayList<SubjectItem> loadTags() {
            getClass().getName();
            new EmptyHolder();

            ArrayList<SubjectItem> subjects = new ArrayList<SubjectItem>();
            Cursor cursor = null;
            try {

                final Database db = MtripDao.getInstance(getContext());

                // The branch order sets priority: a positive POI id wins even when isPassTour is
                // true. With poiId -1 and isPassTour true the pass-tour query runs; with poiId 5
                // the related-POI query runs whatever the flag.
                if (poiId > 0) {
                    // tags of the POIs related to the given POI
                    cursor = db.rawQuery(" SELECT "
                            + SqlFragments.ifNull("TAGTRANSLATIONIDSHARE.zname", "(" + SqlFragments.ifNull("TAGTRANSLATION.zname", "TAGTO.zname") + ")")
                            + " AS ZCATEGORYTRANSLATION_zname , TAGTO.zidmtrip , TAGTO.ZISSELECTED FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN zmodeltag ON (CASE WHEN zmodeltag.ZMODELIDSHARE > 0 THEN zmodeltag.ZMODELIDSHARE = zpoi.zidshare  ELSE zmodeltag.zmodelid = zpoi.zidmtrip END) AND zmodeltag.zmodeltype = 'poi'   left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip  AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare  AND MODELTAGTOIDSHARE.zmodeltype='poi'  left join ZTAGCONFITEM on ZTAGCONFITEM.ztagconf=zguide.ztagconf and (ZTAGCONFITEM.ztag= MODELTAGTO.ztag or ZTAGCONFITEM.ztag= MODELTAGTOIDSHARE.ztag)  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip "
                            + SqlFragments.tagTranslationJoin("MODELTAGTO.ztag") + SqlFragments.tagTranslationIdShareJoin("MODELTAGTOIDSHARE.ztag")
                            + " WHERE  zguide.zisselected=1  AND ZTAGCONFITEM.ztag >0  AND zsubject.zisactive = 1  AND TAGTO.zidmtrip>0  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOIRELATION.ztopoi ="
                            + poiId
                            + " AND zmodeltag.ztag =202 GROUP BY MODELTAGTO.ztag, MODELTAGTOIDSHARE.ztag  order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc",
                            (String[]) null);

                } else if (isPassTour) {
                    // return list of tag
                    cursor = TagQueries.queryTagNames(subjectId, db);
                } else {
                    // tags of the POIs of the subject
                    cursor = db.rawQuery(" SELECT "
                            + SqlFragments.ifNull("TAGTRANSLATIONIDSHARE.zname", "(" + SqlFragments.ifNull("TAGTRANSLATION.zname", "TAGTO.zname") + ")")
                            + " AS ZCATEGORYTRANSLATION_zname , TAGTO.zidmtrip , TAGTO.ZISSELECTED FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  left join ZTAGCONFITEM on ZTAGCONFITEM.ztagconf=zguide.ztagconf and (ZTAGCONFITEM.ztag= MODELTAGTO.ztag or ZTAGCONFITEM.ztag= MODELTAGTOIDSHARE.ztag)  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip "
                            + SqlFragments.tagTranslationJoin("MODELTAGTO.ztag") + SqlFragments.tagTranslationIdShareJoin("MODELTAGTOIDSHARE.ztag")
                            + " WHERE zguide.zisselected=1  and ZTAGCONFITEM.ztag >0    and TAGTO.zidmtrip>0  AND zsubject.zidmtrip="
                            + subjectId
                            + " AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag>0) GROUP BY CASE WHEN MODELTAGTO.ztag>0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END  order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc",
                            (String[]) null);
                }

                // Each query returns the display name in column 0, the tag id in column 1 and the
                // selected flag in column 2. The name is the shared-id translation if present,
                // else the plain translation, else the tag's own name. A null cursor skips the
                // loop and yields an empty list.
                while (cursor != null && cursor.moveToNext()) {
                    final int id = cursor.getInt(1);
                    final String name = cursor.getString(0);
                    // Only a stored 1 counts as selected; 0 or any other value shows as
                    // unselected.
                    final boolean selected = cursor.getInt(2) == 1;
                    SubjectItem subjectItem = new SubjectItem(name, id, selected);
                    // Rows that SubjectItem's equality treats as duplicates are dropped; the first
                    // row seen wins, and the sorted query order is kept.
                    if (!subjects.contains(subjectItem)) {
                        subjects.add(subjectItem);
                    }
                }
            } catch (Exception e) {
                // Any failure is logged, and the items read before it are still returned, so a
                // failed query gives a partial or empty list rather than an error.
                AppUtils.logError(e, false);
            } finally {
                // Closing in finally releases the cursor on both the normal and the failing path.
                AppUtils.closeQuietly(cursor);
            }
            return subjects;
        }
    }
}
