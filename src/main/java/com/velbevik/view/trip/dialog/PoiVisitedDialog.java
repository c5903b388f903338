/*
 * Asks whether a place was visited, showing the place's name with a yes and a no button. open
 * packs the place id into the arguments, as an int and, under KY_DATA, as a string. onViewCreated
 * reads the id back before onActivityCreated loads the name on a background thread and fills it in
 * on the UI thread. Either button reports to the result helper and then dismisses the dialog.
 */
package com.velbevik.view.trip.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.Poi;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class PoiVisitedDialog extends DialogResultHelper implements View.OnClickListener {

    int poiId;

    public PoiVisitedDialog() {
    }

    public static void open(FragmentManager fm, int poiId) {
        PoiVisitedDialog.dismissByTag(fm, PoiVisitedDialog.class.toString());
        PoiVisitedDialog simpleChooseDialog = new PoiVisitedDialog();
        simpleChooseDialog.setStyle(STYLE_NO_TITLE, 0);
        Bundle args = new Bundle();
        args.putInt("facebook-session", 38);
        args.putInt("ID_POI_KEY", poiId);
        args.putString("KY_DATA", String.valueOf(poiId));
        simpleChooseDialog.setArguments(args);
        simpleChooseDialog.show(fm, PoiVisitedDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_activity_poi_visited_dialog, container);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        final Bundle b = getArguments();
        // The value is -1 when the argument is missing. onActivityCreated runs after this, so the
        // background load sees the value set here.
        poiId = b.getInt("ID_POI_KEY", -1);

        v.findViewById(R.id.noBtn).setOnClickListener(PoiVisitedDialog.this);
        v.findViewById(R.id.yesBtn).setOnClickListener(PoiVisitedDialog.this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... args) {
                return Poi.loadPoiName(poiId, getDaoService());
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The load can finish after the dialog is gone, so both the activity and the view
                // are checked before the text view is touched.
                if (isActivityGone()) {
                    return;
                }
                View v = getView();
                if (v == null) {
                    return;
                }
                TextView tv = (TextView) v.findViewById(R.id.poiNameTV);
                tv.setText(result);
            }
        }.execute();

    }

    @Override
    public void onClick(View v) {
        // The no button calls notifyAccepted and the yes button calls notifyResult; in both cases
        // dismiss comes after the notify call.
        switch (v.getId()) {
        case R.id.noBtn: {
            notifyAccepted(PoiVisitedDialog.this);
            PoiVisitedDialog.this.dismiss();
            break;
        }
        case R.id.yesBtn: {

            notifyResult(PoiVisitedDialog.this);
            PoiVisitedDialog.this.dismiss();
            break;
        }
        }
    }

}
