/*
 * A vocabulary library item whose chapters are read once, at construction, from the JSON object's
 * optional categories array, and handed out as kept.
 */
package com.selrarel.boneup.android.data;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookItem extends LibraryItem {
    private final List<Chapter> chapters;

    BookItem(JSONObject obj) throws JSONException {
        super(BundleType.VOCABULARY, obj);
        chapters = readChapters(obj.optJSONArray("categories"));
    }

    public List<Chapter> getChapters() {
        return chapters;
    }
}
