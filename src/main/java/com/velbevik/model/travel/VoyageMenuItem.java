/*
 * Represents one entry in a voyage menu, built from server JSON or rebuilt from a Parcel. It
 * classifies itself by its url: each isX predicate matches a fixed deep link, most by
 * case-insensitive equality and a few by prefix. isAvailable decides whether the app can open the
 * url at all, and getTranslation picks a localized label, falling back to the plain name. The
 * Parcel constructor reads fields back in the order writeToParcel writes them. sortIndex,
 * documentUrl and documentKey are not carried over.
 */
package com.velbevik.model.travel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoyageMenuItem implements Parcelable {

    public static final Parcelable.Creator<VoyageMenuItem> CREATOR = new Parcelable.Creator() {
        public final VoyageMenuItem createFromParcel(Parcel in) {
            return new VoyageMenuItem(in);
        }

        public final VoyageMenuItem[] newArray(int size) {
            return new VoyageMenuItem[size];
        }
    };
    public String name;
    public String symbol;
    public String url;
    public JSONArray documents;
    /**
     * The JSON constructor replaces this default with isFunctionality, which reads as false when
     * the key is absent.
     */
    public boolean functionality = true;
    private JSONObject translations;
    public int sortIndex;

    // Set when the item links to a document
    public String documentUrl;
    public String documentKey;

    public VoyageMenuItem() {
        // This constructor leaves url null, while isConcurMobile, isSchipholSso and
        // isMessageAgency call startsWith on url and need it non-null.
        sortIndex = -121;
    }

    public VoyageMenuItem(JSONObject json) {
        // A null or empty object leaves every field null except functionality, which stays true.
        if (json != null && json.length() > 0) {
            // This reads document only as an array. When the server sends an object, documents
            // stays null and the block below uses the object instead.
            documents = json.optJSONArray("document");
            functionality = json.optBoolean("isFunctionality");
            name = json.optString("name");
            symbol = json.optString("symbol");
            translations = json.optJSONObject("translations");
            url = json.optString("url");

            // without an url, fall back to the document's url
            if (CommonUtils.isBlank(url) && json.has("document")) {
                JSONObject document = json.optJSONObject("document");
                if (document != null && document.has("url")) {
                    url = "mtrip://and_doc";
                    documentUrl = document.optString("url");
                    documentKey = "doc_" + document.optInt("id");
                }
            }
        }
    }

    public VoyageMenuItem(Parcel in) {
        name = in.readString();
        symbol = in.readString();
        url = in.readString();

        // Each JSON string is parsed in its own try, so a bad documents string does not cost the
        // translations. An empty string, which writeToParcel writes for null, leaves the field
        // null.
        try {
            String docstring = in.readString();
            if (!CommonUtils.isBlank(docstring)) {
                documents = new JSONArray(docstring);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        }

        try {
            String translationstring = in.readString();
            if (!CommonUtils.isBlank(translationstring)) {
                translations = new JSONObject(translationstring);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        }

        functionality = in.readInt() == 1;
    }

    public final boolean isConcurMobile() {
        return url.startsWith("concurmobile://");
    }

    public final boolean isSchipholSso() {
        return url.startsWith("mtrip://schiphol_sso");
    }

    public final boolean isJournal() {
        return "mtrip://journal".equalsIgnoreCase(url);
    }

    public final boolean isTourLeader() {
        return "mtrip://tour_leader".equalsIgnoreCase(url);
    }

    public final boolean isAddVoyageItems() {
        return "mtrip://add_voyage_items".equalsIgnoreCase(url);
    }

    public final boolean isBookingOptions() {
        return "mtrip://booking_options".equalsIgnoreCase(url);
    }

    public final boolean isContact() {
        return "mtrip://contact".equalsIgnoreCase(url);
    }

    public final boolean isMessageAgency() {
        return url.startsWith("mtrip://message_agency");
    }

    public final boolean isGuideDocuments() {
        return "mtrip://guide_documents".equalsIgnoreCase(url);
    }

    public final boolean isAboutTrip() {
        return "mtrip://about_trip".equalsIgnoreCase(url);
    }

    /**
     * With translations {"fr":"Carte"}, key fr gives Carte. An absent or blank value falls back to
     * name, which may itself be null.
     */
    public final String getTranslation(String key) {
        String value = null;
        if (translations != null && translations.has(key)) {
            value = translations.optString(key);
        }

        return !CommonUtils.isBlank(value) ? value : name;
    }

    // check if voyage item is contains url schema which is available in our deep links
    // and add it to menu from there
    final boolean isAvailable(Context context) {
        // Any url starting with http, https included, is accepted without consulting the deep-link
        // list.
        if (url.startsWith("http")) { // all http links available
            return true;
        } else {
            int index = url.indexOf("?");

            if (index > 0) {
                return AppSettings.getInstance(context).getDeepLinkUris().contains(url.substring(0, index));
            } else if (url.startsWith("mtrip://chanel_category")) {
                return true;
            } else {
                return AppSettings.getInstance(context).getDeepLinkUris().contains(url);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(symbol);
        out.writeString(url);
        // Null JSON fields are written as empty strings, which the Parcel constructor turns back
        // into null.
        out.writeString(documents != null ? documents.toString() : "");
        out.writeString(translations != null ? translations.toString() : "");
        out.writeInt(functionality ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final boolean isExploreMap() {
        return "mtrip://explore_map".equalsIgnoreCase(url);
    }

    /**
     * Static and independent of url. startsWith is case-sensitive, so a link whose prefix differs
     * in case returns false.
     */
    public static boolean isWhatsAppLink(String link) {
        return !CommonUtils.isBlank(link) && link.startsWith("https://wa.me/");
    }
}
