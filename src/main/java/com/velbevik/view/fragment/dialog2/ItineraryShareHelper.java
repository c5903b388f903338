/*
 * Shares a point of interest's visit details in one of three ways chosen by mode, each built on a
 * background AsyncTask and delivered in onPostExecute. Mode 0 assembles an HTML body and hands its
 * parts to ShareIntentTask. Mode 2 builds a calendar event intent for the first visit, and mode 1
 * falls out of the switch into a plain-text send chooser; any other mode returns without doing
 * anything. The three builders read the same visit notes and visit day ranges from MtripDao, and
 * any exception while building is logged and turns into a null result.
 */
package com.velbevik.view.fragment.dialog2;

import android.content.Intent;
import android.os.AsyncTask;
import android.provider.CalendarContract;

import com.lybianspider.guide.libya.R;
import com.velbevik.share.ShareHelper;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.CityQueries;
import com.velbevik.model.NumberRange;
import com.velbevik.model.Poi;
import com.velbevik.model.Visit;
import com.velbevik.task.ShareIntentTask;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;

public final class ItineraryShareHelper
{
  public static void shareItinerary(final BaseMtripActivity activity, final BaseMtripFragment fragment, final Poi poi, int mode)
  {
    switch (mode)
    {
    default: 
      return;
    case 0: 
      new AsyncTask()
      {
        protected final Object doInBackground(Object[] params) {
			return loadShareData();
        }
        
        protected final void onPostExecute(Object result)
        {
          Object[] data = (Object[]) result;
          super.onPostExecute(data);
          // A null result means loading failed, and a finishing activity can no longer start the
          // share.
          if ((activity.isFinishing()) || (data == null)) {
            return;
          }
          // Array slots are passed in the order 0, 1, 2, 3, 5, 4, so the picture is given before
          // the code.
          new ShareIntentTask(activity).execute(data[0], data[1], data[2], data[3], data[5], data[4]);
          if (poi != null) {
            activity.isValid("poi", "share - email", poi.name);
          }
        }
        
        private Object[] loadShareData()
        {
          try
          {
            MtripDao dao = MtripDao.getInstance(activity.getApplicationContext());
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            // The notes array is read at indexes 0, 1 and 2 below, as reservation text, room type
            // text and a third unlabelled block. A shorter array throws, which the catch turns
            // into a null result.
            String[] notes = Visit.getVisitNotes(dao, poi);
            List<NumberRange> list = Visit.loadVisitDayNotes(dao, poi);
            String body = poi.code + "<br>";
            Iterator<NumberRange> iterator = list.iterator();
            while (iterator.hasNext())
            {
              NumberRange range = iterator.next();
              // Each range is incremented before getDayDateRange reads it. A range yielding start
              // S and end E adds one line "S to E<br>", with both dates in the locale's long date
              // format.
              range.increment();
              long[] times = Visit.getDayDateRange(dao, range);
              long startTime = times[0];
              long endTime = times[1];
              body = body + dateFormat.format(Long.valueOf(startTime)) + " " + activity.getString(R.string.to) + " " + dateFormat.format(Long.valueOf(endTime)) + "<br>";
            }


            String title = CityQueries.poiCityName(dao, poi.poiId) + " | " + poi.categoryName;
            String bodyWithAddress = body + poi.address + "<br>";
            // Array layout: mtrip id, title as city name and category name, HTML body, name, code,
            // picture.
            return new Object[]{poi.mtripId, title, bodyWithAddress + activity.getString(R.string.Reservation___tow_points_) + "<br>" + notes[0] + "<br><br>" + activity.getString(R.string.Room_type_tow_points_) + "<br>" + notes[1] + "<br><br><br>" + notes[2] + "<br><br>", poi.name, poi.code, poi.picture };
          } catch (Exception e) {
            AppUtils.logException(e, false);
          }return null;
        }
      }
        .execute(new Void[0]);
      return;
    case 2: 
      new AsyncTask()
      {
        protected final Object doInBackground(Object[] params) {
			return buildCalendarIntent();
        }
        
        protected final void onPostExecute(Object intent)
        {
          super.onPostExecute(intent);
          if ((activity.isFinishing()) || (intent == null)) {
            return;
          }
          if (fragment != null)
            fragment.startActivity((Intent)intent);
          else
            activity.startActivity((Intent)intent);
        }
        
        private Intent buildCalendarIntent()
        {
          try
          {
            // Without a point of interest no calendar intent is made, so onPostExecute starts
            // nothing.
            if (poi == null) {
              return null;
            }
            MtripDao dao = MtripDao.getInstance(activity.getApplicationContext());
            Intent intent = new Intent("android.intent.action.EDIT");
            List<NumberRange> visitList = Visit.loadVisitDayNotes(dao, poi);
            if ((visitList != null) && (!visitList.isEmpty()))
            {
              // Only the first visit range sets the event times.
              NumberRange range = visitList.get(0);
              if (range != null)
              {
                range.increment();
                long[] times = Visit.getDayDateRange(dao, range);
                if (times != null)
                {
                  long startTime = times[0];
                  long endTime = times[1];
                  // Times of 1 or less are left out, so the event editor opens without that bound.
                  if (startTime > 1L) {
                    intent.putExtra("beginTime", startTime);
                  }
                  if (endTime > 1L) {
                    intent.putExtra("endTime", endTime);
                  }
                }
              }
            }
            String[] notes = Visit.getVisitNotes(dao, poi);
            if (notes != null) {
              intent.putExtra("description", 
                activity.getString(R.string.Reservation___tow_points_) + "\n" + notes[0] + "\n\n" + activity.getString(R.string.Room_type_tow_points_) + "\n" + notes[1] + "\n\n\n" + notes[2]);
            }
            intent.putExtra("title", poi.code);
            // An EDIT action on the events content URI opens the calendar's event editor with
            // these extras. Their keys match CalendarContract's begin time, end time, title,
            // description and event location names.
            intent.setData(CalendarContract.Events.CONTENT_URI).putExtra("eventLocation", poi.address);
            return intent;
          }
          catch (Exception e) {
            AppUtils.logException(e, false); }
          return null;
        }
      }
        .execute(new Void[0]);
      return;
    case 1: 
    }
    new AsyncTask()
    {
      protected final Object doInBackground(Object[] params)
      {
        return buildShareIntent();
      }
      
      protected final void onPostExecute(Object intent)
      {
        super.onPostExecute(intent);
        // The chooser is launched from the fragment when one was given, otherwise from the
        // activity.
        if (fragment != null) {
          ShareHelper.startChooser(fragment, (Intent)intent);
        } else {
          ShareHelper.startChooser(activity, (Intent)intent);
        }
      }
      
      private Intent buildShareIntent()
      {
        try
        {
          MtripDao dao = MtripDao.getInstance(activity.getApplicationContext());
          DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
          String[] notes = Visit.getVisitNotes(dao, poi);
          List<NumberRange> list = Visit.loadVisitDayNotes(dao, poi);
          // Plain-text counterpart of the mode 0 body, with newlines instead of <br> tags, sent as
          // EXTRA_TEXT of a text/plain ACTION_SEND.
          Intent intent = new Intent("android.intent.action.SEND");
          String body = poi.code + "\n";
          Iterator<NumberRange> iterator = list.iterator();
          
          while (iterator.hasNext())
          {
            NumberRange range = iterator.next();
            range.increment();
            long[] times = Visit.getDayDateRange(dao, range);
            long startTime = times[0];
            long endTime = times[1];
            body = body + dateFormat.format(Long.valueOf(startTime)) + " " + activity.getString(R.string.to) + " " + dateFormat.format(Long.valueOf(endTime)) + "\n";
          }
          
          String text = body + poi.address + "\n\n";
          text = text + activity.getString(R.string.Reservation___tow_points_) + "\n" + notes[0] + "\n\n" + activity.getString(R.string.Room_type_tow_points_) + "\n" + notes[1] + "\n\n\n" + notes[2] + "\n\n";
          
          intent.setType("text/plain");
          intent.putExtra("android.intent.extra.TEXT", text);
          return intent;
        } catch (Exception e) {
          AppUtils.logException(e, false); }
        return null;
      }
    }
      .execute(new Void[0]);
    return;
  }
}
