package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.velbevik.dao.MtripDao;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dispatches scheduling work by integer action code: 10 schedules flight check-ins and 11 (12)
 * schedules a user review. Any other code is ignored.
 */
public class EventIntentService extends JobIntentService {

    public static void enqueueEvent(Context context, int eventDownloadCode) {
        Intent intent = new Intent(context, EventIntentService.class);
        intent.putExtra("action", eventDownloadCode);
        // Job id 10 is fixed for this class, so all events share one work queue.
        enqueueWork(context, EventIntentService.class, 10, intent);
    }

    public static long secondsFromNow(long t) {
        AppUtils.isDebug();
        // Current time in milliseconds, measured from a GMT calendar. The result is passed to
        // CommonUtils.secondsBetween together with t.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date now = new Date(cal.getTime().getTime());
        return CommonUtils.secondsBetween(now.getTime(), t);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent ends the work without doing anything.
        if (intent == null) {
            return;
        }
        int action = intent.getIntExtra("action", -1);
        if (action == 10) {
            CheckingFlightReceiver.scheduleCheckIns(MtripDao.getInstance(getApplicationContext()));
        } else if (action == 11 || action == 12) {
            // 12 is the code the voyage sync sends (VoyageSync) for the review reminder
            UserReviewReceiver.scheduleReview(getApplicationContext());
        }
    }
}
