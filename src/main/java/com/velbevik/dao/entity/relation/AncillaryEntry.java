/*
 * Binds a group id and an ancillary to one ZGROUPANCILLARY insert whose subquery resolves the
 * ancillary's row.
 */
package com.velbevik.dao.entity.relation;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

/**
 * The link of an ancillary to a travel group (ZGROUPANCILLARY), pointing at the ancillary's row by
 * its Z_PK, found from its id.
 */
public final class AncillaryEntry extends BaseEntity {
    public int groupId;
    public final Ancillary ancillary;

    public AncillaryEntry(int groupId, Ancillary ancillary) {
        this.groupId = groupId;
        this.ancillary = ancillary;
    }

    @Override
    public void setPoi(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        // Five values fill four columns, because the second and third feed the Z_PK subquery.
        // There a null ZISCUSTOM counts as 0, and with no match ZANCILLARYPK is NULL.
        batch.bindInt(1, groupId);
        batch.bindInt(2, ancillary.id);
        batch.bindInt(3, ancillary.isCustom ? 1 : 0);
        batch.bindString(4, ancillary.affiliateId);
        batch.bindString(5, ancillary.affiliateSubId);
    }

    @Override
    public String getInsertSql() {
        return "insert into ZGROUPANCILLARY ( ZGROUPID,ZANCILLARYPK,ZAFFILIATEID,ZAFFILIATESUBID) VALUES"
                + " (?,(select z_pk from zancillary where zidmtrip = ? and ifnull(ziscustom,0) = ? limit 1),?,?)";
    }
}
