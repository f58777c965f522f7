/*
 * A conversations library item whose chapters are read once, at construction, from the JSON
 * object's optional conversations array, and returned unchanged by getChapters.
 */
package com.selrarel.boneup.android.data;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationBundle extends LibraryItem {
    private final List<Chapter> chapters;

    ConversationBundle(JSONObject obj) throws JSONException {
        super(BundleType.CONVERSATIONS, obj);
        chapters = readChapters(obj.optJSONArray("conversations"));
    }

    public List<Chapter> getChapters() {
        return chapters;
    }
}
