package com.velbevik.types;

import com.lybianspider.guide.libya.R;

/**
 * Type of table part of the form to be filled on correction page
 */
public enum TableCorrectionType {

    /**
     * Each entry carries the string resource used as its section label on the correction form.
     */
    PRICING_INFOS(R.string.mtrip_table_correction_pricing_infos),
    CONTACT_INFOS(R.string.mtrip_table_correction_conctact_infos),
    TRANSPORT_INFOS(R.string.mtrip_table_correction_transport_infos),
    OPENING_HOURS(R.string.mtrip_table_correction_opening_hours);

    public final int labelRes;

    TableCorrectionType(int labelRes) {
        this.labelRes = labelRes;
    }
}
