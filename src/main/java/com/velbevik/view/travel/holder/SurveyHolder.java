/*
 * Holds a survey button row: the constructor wires the button to the listener, and bind labels it
 * with the name of the "satisfaction_survey" ancillary read through the DAO.
 */
package com.velbevik.view.travel.holder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.tools.AppUtils;

public final class SurveyHolder extends RecyclerView.ViewHolder {

    public interface SurveyListener {
        void onSurveyClick();
    }

    private final TextView surveyText;

    public SurveyHolder(View itemView, final SurveyListener listener) {
        super(itemView);
        surveyText = (TextView) itemView.findViewById(R.id.surveyBtnTv);
        // With a null listener, the button gets no click handler at all.
        if (listener != null) {
            itemView.findViewById(R.id.satisfactionSurveyBtn).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onSurveyClick();
                        }
                    });
        }
    }

    /**
     * The Cursor argument is not read; the label comes only from the stored ancillary. If the
     * lookup throws, the label is cleared and the error logged; if it finds nothing, the old text
     * stays.
     */
    public final void bind(Context ctx, Cursor item) {

        try {
            final Ancillary anci = AncillaryInfo.findAncillaryByType("satisfaction_survey", MtripDao.getInstance(ctx));
            if (anci != null && surveyText != null) {
                surveyText.setText(anci.name);
            }
        } catch (Exception e) {
            if (surveyText != null) {
                surveyText.setText("");
            }
            AppUtils.logException(e, false);
        }
    }

}
