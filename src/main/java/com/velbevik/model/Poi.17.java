package com.velbevik.model;

import android.content.Context;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.OpeningHoursFormatter;
import com.velbevik.types.DayRecurrence;
import com.velbevik.view.web.WebHelper;

import org.mapsforge.a.a.a_2;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Poi extends a_2 {
    public float rating = 1.0F;
    public int mtripId;
    public int shareId;
    private String cityName2;
    private String countryName;
    private String cachedHoursText;
    private ArrayList<OperationHour> dayRules;
    private HashMap<String,ArrayList<String>> tagMap;
    private ArrayList<PoiPriceCategory> events;
    public int poiId;
    public String phone;
    public String description;
    public double duration;
    public String localId;
    public boolean active;
    public String kind;
    public String audioNote;

    public final String buildHoursText(Database db, android.content.Context ctx)
    {
        loadRules(db,null,null);
        if(db == null||ctx==null||dayRules==null||dayRules.isEmpty()) return "";
        String result;
        try
        {
            // The cache is checked only after loadRules has run, so every call still loads rules;
            // once set, the text never changes until clear() resets it to null.
            if (cachedHoursText != null) return cachedHoursText;
            StringBuilder text = new StringBuilder();
            OperationHour day;

            // Sorting reorders the shared rule list in place, so the output order follows
            // OperationHour's natural ordering rather than load order.
            Collections.sort(dayRules);
            String closedThisYearForDates = "";
            String closedThisYearForPeriods =  "";
            String closedThisYear = "";

            java.text.DateFormat dateFormat = AppUtils.getDateFormat(db.context);
            String currentLang = com.velbevik.tools.AppSettings.getLocale(ctx).getLanguage();

            // Order of checks matters: open rules win, then free text, then the closed range
            // types; a closed rule of any other type adds nothing.
            for(int i=0; dayRules!=null&&i<dayRules.size();i++) {
                day = dayRules.get(i);
                boolean open = day.isOpen();
                if (open) {
                    // coupons show their validity period instead of opening hours
                    if("coupon".equalsIgnoreCase(kind)) {
                        text.append(OpeningHoursFormatter.formatValidPeriod(ctx, day, currentLang));
                    } else
                        text.append(OpeningHoursFormatter.formatOpeningHours(ctx, day, currentLang) + "<br>");
                }
                else if(day.isFreeText()) {
                    String freeText = day.freeText;
                    if(!CommonUtils.isBlank(freeText)) text.append(freeText).append("<br>");
                }
                else if(!open && day.rangeType == DayRecurrence.FOR_PERIOD)
                {
                    text.append(OpeningHoursFormatter.formatOpeningHours(ctx, day, currentLang)).append("<br>");
                }
                else if(!open && day.rangeType == DayRecurrence.ON_DATE)
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(day.onDate);
                    String hours = OpeningHoursFormatter.formatTimes(db.context, day);
                    // Closed dates with no hours are gathered into one comma list labelled Closed;
                    // dates with hours are listed with their formatted hours instead.
                    if(CommonUtils.isBlank(hours))
                        closedThisYearForDates += dateFormat.format(day.onDate)+", ";
                    else
                        closedThisYearForPeriods += OpeningHoursFormatter.formatOpeningHours(ctx, day, currentLang)+", ";
                }
                else if(!open && day.rangeType == DayRecurrence.ALL_YEAR)
                {
                    closedThisYear += OpeningHoursFormatter.formatOpeningHours(ctx, day, currentLang);
                }
            }

            String resultStr = text.toString();
            // The ends-with check only matches when "<br>" starts at the last character, which a
            // four-character tag never does, so a trailing "<br>" from the loop is kept.
            int spacePos = resultStr.lastIndexOf("<br>");
            if(spacePos != -1 && (spacePos == resultStr.length()-1)) {
                text = new StringBuilder(text.substring(0, spacePos));
            }
            if(closedThisYear.length()>0) {
                if (text.length() > 0)
                    text.append(closedThisYear).append("<br>");
                else text.append(closedThisYear).append("<br>");
            }

            // drop the trailing ", " separator
            if(closedThisYearForDates.length()>2)
                closedThisYearForDates = closedThisYearForDates.substring(0,closedThisYearForDates.length()-2);

            if(closedThisYearForDates.length()>0)
            {
                text.append(closedThisYearForDates).append(": ").append(OpeningHoursFormatter.applyTextColor(db.context.getString(R.string.Closed),db.context));
            }

            if(closedThisYearForPeriods.length()>2)
                closedThisYearForPeriods = closedThisYearForPeriods.substring(0,closedThisYearForPeriods.length()-2);

            if(closedThisYearForPeriods.length()>0)
            {
                text.append(closedThisYearForPeriods);
            }

            cachedHoursText = text.toString();
            result = cachedHoursText;
        } catch (Exception e) {
            // A failure caches an empty string, so later calls return "" without retrying until
            // clear() is called.
            cachedHoursText = "";
            AppUtils.logException(e, false);
            result = "";
        }
        return result;
    }

    public final String buildCategoriesHtml(MtripDao db)
    {
        if(db==null) return "";
        // tagMap must already be non-null here; an empty map triggers a lookup by mtripId, and a
        // null result returns "".
        if(tagMap.isEmpty()) tagMap = db.getFacilitiesByType(mtripId);
        if(tagMap==null||tagMap.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for(Map.Entry<String,ArrayList<String>> entry:tagMap.entrySet())
        {
            StringBuilder listBuilder = new StringBuilder();
            for (String category : entry.getValue()) {
                if(!CommonUtils.isBlank(category)) listBuilder.append(category).append(", ");
            }
            String categories = listBuilder.toString();
            // Every group after the first gets an extra "<br>", giving a blank line between
            // groups.
            builder.append(i > 0 ? "<br>" : "").append("<br>").append(WebHelper.bold(WebHelper.colorText(entry.getKey(),AppUtils.toHexColor(AppUtils.getColor(db.context,R.color.mainColor)))))
            .append("<br>").append(categories.substring(0, categories.length() - 2));
            i++;
        }

        return builder.toString();
    }

    public final void clear()
    {
        if(dayRules!=null) {dayRules.clear();dayRules = null;}
        if(events!=null) events.clear();events = null;
        if(dayRules!=null)dayRules.clear();dayRules=null;
        if(tagMap!=null) tagMap.clear();tagMap = null;
        description = null;
        cityName2 = null;
        audioNote = null;
        countryName = null;
        cachedHoursText = null;
    }

    public final boolean hasDetails()
    {
        // A poi has details when it has either positive id or a non-blank localId.
        return shareId>0||mtripId>0||!CommonUtils.isBlank(localId);
    }

    public final String getPhoneUri() {
		// A null phone yields the literal "tel:null".
		return "tel:" + phone;
	}
}
