/*
 * Reads the "Legal" array of a language file and inserts one LegalEntity per item that carries a
 * link, passing each through the data session.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.services.SyncCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The legal texts of a language file: {"language", "Legal": [{"model_type" (terms_conditions,
 * privacy_policy…), "model_id", "link"}]}, stored as LegalEntity rows of that language. A
 * cancelled callback stops the import.
 */
public final class LanguagePack {

    private LanguagePack() {
    }

    public static void importJson(JSONObject object, DataSession session, SyncCallback callback) throws Exception {
        String language = object.optString("language", null);
        JSONArray legals = object.optJSONArray("Legal");
        // The callback is checked before each item, so cancelling keeps the items already
        // inserted. A null callback imports them all.
        for (int i = 0; legals != null && i < legals.length() && (callback == null || callback.isActive()); i++) {
            JSONObject legal = legals.optJSONObject(i);
            // Items that are not objects, or that have no link, are skipped.
            if (legal == null || legal.optString("link", null) == null) {
                continue;
            }
            // An item's own "language" wins over the file's, and a missing model id reads as 0.
            session.insert(new LegalEntity(legal.optInt("model_id"), legal.optString("language", language),
                    legal.optString("model_type", null), legal.optString("link")), -1);
        }
    }
}
