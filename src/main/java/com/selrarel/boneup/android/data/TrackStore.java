/*
 * Keeps per-topic training progress and the selected topic id in one JSON file. load returns an
 * empty store when the file is missing and otherwise parses the root object. getTrack creates
 * missing tracks on demand, and changes stay in memory until save rewrites the whole file. Empty
 * tracks are never written.
 */
package com.selrarel.boneup.android.data;

import android.util.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

import com.selrarel.boneup.android.util.AppUtils;

public class TrackStore {
    private final File file;
    /**
     * Tracks keyed by topic id.
     */
    private final Map<String, TrainingProgress> topicTracks = new HashMap<>();
    private String selectedTopicId;

    private TrackStore(File file) {
        this.file = file;
    }

    static TrackStore load(File file) throws Exception {
        final TrackStore store = new TrackStore(file);
        // A missing file gives an empty store that keeps its path, so a later save creates the
        // file.
        if (!file.exists())
            return store;

        final Object rootObj = new JSONTokener(AppUtils.readFile(file)).nextValue();
        // A root that is not an object, such as an array, makes the load fail with a generic
        // Exception.
        if (!(rootObj instanceof JSONObject)) {
            throw new Exception("invalid file format [object type]");
        }

        store.readJson((JSONObject)rootObj);
        return store;
    }

    private void writeJson(JsonWriter writer) throws IOException {
        JsonUtils.writeOptionalString(writer, "selectedTopicId", selectedTopicId);

        // The "topicTracks" key is left out when the map is empty. If every track is empty, an
        // empty object is still written.
        if (!topicTracks.isEmpty()) {
            writer.name("topicTracks");
            writer.beginObject();
            for (Map.Entry<String, TrainingProgress> trackEntry : topicTracks.entrySet()) {
                if (trackEntry.getValue().isEmpty()) { // empty tracks are not stored
                    continue;
                }

                writer.name(trackEntry.getKey());
                writer.beginObject();
                trackEntry.getValue().writeJson(writer);
                writer.endObject();
            }
            writer.endObject();
        }
    }

    private void readJson(JSONObject obj) {
        selectedTopicId = obj.optString("selectedTopicId", null);

        // Existing tracks are cleared before parsing, and entries whose value is not an object are
        // skipped.
        topicTracks.clear();

        final JSONObject topicTracksObj = obj.optJSONObject("topicTracks");
        if (topicTracksObj != null) {
            Iterator<String> topicIdsIt = topicTracksObj.keys();
            while (topicIdsIt.hasNext()) {
                final String topicId = topicIdsIt.next();
                final JSONObject trackObj = topicTracksObj.optJSONObject(topicId);
                if (trackObj == null)
                    continue;

                final TrainingProgress track = new TrainingProgress();
                track.readJson(trackObj);
                topicTracks.put(topicId, track);
            }
        }
    }

    public TrainingProgress getTrack(Chapter topic) {
        // A missing track is created and stored, so later changes through the returned object
        // reach save. An unchanged new track stays out of the file.
        TrainingProgress track = topicTracks.get(topic.getId());
        if (track == null) {
            track = new TrainingProgress();
            topicTracks.put(topic.getId(), track);
        }

        return track;
    }

    public String getSelectedTopicId() {
        return selectedTopicId;
    }

    public void setSelectedTopicId(String selectedTopicId) {
        this.selectedTopicId = selectedTopicId;
    }

    public void save() {
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();

        try (Writer writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), "utf-8")) {
            JsonWriter jsonWriter = new JsonWriter(writer);
            jsonWriter.beginObject();
            writeJson(jsonWriter);
            jsonWriter.endObject();
            jsonWriter.flush();
        }
        catch (IOException ex) {
            throw rethrow(ex);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type, which lets the checked IOException pass without a
        // throws clause.
        throw (T) thrown;
    }
}
