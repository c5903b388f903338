/*
 * Builds the share title and HTML description of the main trip from one database query. The guide
 * names, joined by commas, drive the title and a visiting sentence whose form depends on which
 * trip dates are set. An optional public URL is added from the trip JSON, then a "sent via" line
 * and website from the current user's group. On error the object comes back with whatever was
 * filled so far.
 */
package com.velbevik.model;

import android.content.Context;
import android.database.Cursor;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppUtils;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

import static com.velbevik.tools.CommonUtils.isBlank;
import static com.velbevik.tools.CommonUtils.localToGmt;
import static com.velbevik.view.web.WebHelper.bold;
import static com.velbevik.view.web.WebHelper.plainLink;

public final class TripDescription {

    public String title;
    public String description;


    /**
     * Builds the share title and text of the main trip.
     */
    public static TripDescription loadDescription(MtripDao dao) {
        TripDescription it = new TripDescription();
        // group_concat without GROUP BY aggregates to a single row; when there is no main trip,
        // the guide list is NULL.
        final String sql = "SELECT group_concat(ZDESTINATIONS.zguidename,',') "
                + ",ZVOYAGE.zjson,ZVOYAGE.ZSTARTDATE,ZVOYAGE.ZENDDATE "
                + " FROM ZDESTINATIONS "
                + " LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip "
                + " WHERE zvoyage.zismain=1 "
                + " order by  zguidename desc";
        Cursor cursor = null;
        try {

            // Starts empty so the appends below build on a string; title stays null if no guide
            // names are found.
            it.description = "";
            Context context = dao.context;

            cursor = dao.query(sql, (String[]) null);
            while (cursor != null && cursor.moveToNext()) {

                String guides = cursor.getString(0);
                if (!isBlank(guides)) {
                    it.title = context.getString(R.string.My_trip_to_STRING, guides);

                    String TripDescription_tmp = context.getString(R.string.My_trip_to_STRING);

                    long startdate = cursor.getLong(2);
                    long enddate = cursor.getLong(3);

                    // A date counts as set when it is above 1. A start equal to the end uses the
                    // single-day "on" sentence, different dates use "from … to", a start alone
                    // uses "on", and no start uses the dateless sentence.
                    if (startdate > 1 && enddate > 1) {
                        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        if (startdate == enddate) {
                            it.description += context.getString(R.string.I_ll_be_visiting__1_STRING_on__2_STRING, guides,
                                    dateFormat.format(new Date(localToGmt(startdate))));
                        } else {
                            it.description += context.getString(R.string.I_ll_be_visiting__1_STRING_from__2_STRING_to__3_STRING,
                                    guides,
                                    dateFormat.format(new Date(localToGmt(startdate))),
                                    dateFormat.format(new Date(localToGmt(enddate))));
                        }
                    } else if (startdate > 1) {
                        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        it.description += context.getString(R.string.I_ll_be_visiting__1_STRING_on__2_STRING, guides,
                                dateFormat.format(new Date(localToGmt(startdate))));
                    } else {
                        it.description += context.getString(R.string.I_ll_be_visiting_STRING, guides);
                    }
                }

                // The trip JSON may carry "public_url", which is added as a bold link after two
                // line breaks.
                String json = cursor.getString(1);

                if (!com.velbevik.tools.CommonUtils.isBlank(json)) {
                    JSONObject jsonobj = new JSONObject(json);
                    String shareurl = com.velbevik.tools.CommonUtils.nullToEmpty(jsonobj.optString("public_url"));

                    if (!com.velbevik.tools.CommonUtils.isBlank(shareurl)) {
                        it.description += "<br><br>" + bold(context.getString(R.string.Check_out_my_trip_details_at_tow_points__STRING, plainLink(shareurl)));
                    }
                }
                // The break is appended even when no guide names were found.
                it.description += "<br><br>";

                // When the group has a name, a "sent via" line ending in a break is added,
                // followed by the website link if there is one.
                GroupInfo group = GroupInfo.loadForCurrentUser(dao);
                if (group != null) {
                    if (!isBlank(group.name)) {
                        it.description += context.getString(R.string.Sent_via_STRING, group.name) + "<br>";
                    }
                    if (!isBlank(group.website)) {
                        it.description += plainLink(group.website);
                    }
                }

            }

        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return it;
    }

}
