/*
 * Holds one study card read from a topic's JSON file. The id is required, and the texts,
 * transcription, image name and audio name are optional and left null when absent. loadCards reads
 * "<topicId>.json" from the bundle directory, requires a top-level array and skips entries that
 * are not objects. Each card keeps that directory so its media names resolve against it.
 */
package com.selrarel.boneup.android.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.selrarel.boneup.android.util.AppUtils;

public class Card {
    private final String id;
    private final String foreignText;
    private final String nativeText;
    private final String transcription;

    private final String imageName;
    private final String audioName;
    private final File baseDir;

    Card(JSONObject obj, File contentPath) throws JSONException {
        this.baseDir = contentPath;

        // getString throws JSONException when "id" is missing, which fails the whole loadCards
        // call. The optString calls with a null fallback leave absent fields null.
        id = obj.getString("id");
        nativeText = obj.optString("nl", null);
        foreignText = obj.optString("fl", null);
        transcription = obj.optString("transcription", null);
        imageName = obj.optString("image", null);
        audioName = obj.optString("audio", null);
    }

    static List<Card> loadCards(File topicsDir, String topicId) throws Exception {
        final Object rootObj = new JSONTokener(AppUtils.readFile(new File(topicsDir, topicId + ".json"))).nextValue();
        // A root that is not an array, such as an object, is rejected with a generic Exception
        // before any card is built.
        if (!(rootObj instanceof JSONArray)) {
            throw new Exception("invalid file format [object type]");
        }

        final JSONArray cardsArr = (JSONArray)rootObj;

        // Capacity is the array length, and skipped non-object entries only leave the list
        // shorter. Cards keep their order in the file.
        final List<Card> cards = new ArrayList<>(cardsArr.length());

        for (int i = 0; i < cardsArr.length(); i++) {
            final JSONObject cardObj = cardsArr.optJSONObject(i);
            if (cardObj == null) {
                continue;
            }

            cards.add(new Card(cardObj, topicsDir));
        }

        return cards;
    }

    public File getAudioFile() {
        // Returns null when the card names no audio. The returned File is not checked for
        // existence.
        return audioName == null ? null : new File(baseDir, audioName);
    }

    public String getForeignText() {
        return foreignText;
    }

    public String getId() {
        return id;
    }

    public File getImageFile() {
        return imageName == null ? null : new File(baseDir, imageName);
    }

    public String getNativeText() {
        return nativeText;
    }

    public String getTranscription() {
        return transcription;
    }

    public boolean hasAudio() {
        // Only the presence of a name is tested, not the file itself.
        return audioName != null;
    }

    public boolean hasImage() {
        return imageName != null;
    }
}
