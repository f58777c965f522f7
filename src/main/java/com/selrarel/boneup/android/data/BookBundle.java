/*
 * Builds a book bundle from its JSON: vocabulary chapters come from readChapters on the
 * "vocabulary" array, and stories become Unit objects built from the "stories" array. A missing
 * "stories" array leaves the story list empty, and any entry that is not a JSON object is skipped.
 */
package com.selrarel.boneup.android.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookBundle extends LibraryItem {
    private final List<Chapter> vocabulary = new ArrayList<>();
    private final List<Unit> stories = new ArrayList<>();

    BookBundle(JSONObject obj) throws JSONException {
        super(BundleType.BOOK, obj);

        // Vocabulary is read before the early return below, so it is filled even when "stories" is
        // absent.
        vocabulary.addAll(readChapters(obj.optJSONArray("vocabulary")));

        final JSONArray storiesArr = obj.optJSONArray("stories");
        if (storiesArr == null) {
            return;
        }

        for (int i = 0; i < storiesArr.length(); ++i) {
            final JSONObject chapter = storiesArr.optJSONObject(i);
            if (chapter != null) {
                stories.add(new Unit(chapter));
            }
        }
    }

    /**
     * The internal lists are returned directly, so callers' changes affect this bundle.
     */
    public List<Unit> getStories() {
        return stories;
    }

    public List<Chapter> getVocabulary() {
        return vocabulary;
    }
}
