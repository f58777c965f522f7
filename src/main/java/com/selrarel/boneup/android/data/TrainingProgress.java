/*
 * Keeps a learner's progress: a training run counter and timestamp, the card where training
 * stopped, and, per testing type, the last run time and the set of card ids answered wrongly.
 * recordRun, recordErrors and setTrainingCard change this state, and trackScore and overallScore
 * turn the error sets into scores. writeJson and readJson round-trip it; writeJson omits values
 * still at their defaults, and readJson's defaults bring them back.
 */
package com.selrarel.boneup.android.data;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainingProgress {
    /**
     * Keyed by TestingType.getNumber(); the same numbers become the string keys of the testTracks
     * JSON object.
     */
    private final Map<Integer,TestTrack> tracks=new HashMap<>();
    private Date trainingLastRun;
    private int trainingRunsCount;
    private String trainingCardId;
    private int trainingCardIndex;

    private class TestTrack {
        final Set<String> errors=new HashSet<>();
        Date lastRun;

        void writeJson(JsonWriter writer) throws IOException {
            if(lastRun!=null) {
                writer.name("lastRun");
                writer.value(lastRun.getTime());
            }
            if(!errors.isEmpty()) {
                writer.name("errors");
                writer.beginArray();
                for(String id:errors) {
                    writer.value(id);
                }
                writer.endArray();
            }
        }

        /**
         * The error set is cleared before the array is copied in, so ids from an earlier state do
         * not survive.
         */
        void readJson(JSONObject obj) {
            lastRun=JsonUtils.optDate(obj,"lastRun");
            errors.clear();
            JSONArray errArray=obj.optJSONArray("errors");
            if(errArray!=null) {
                for(int i=0;i<errArray.length();i++) {
                    String err=errArray.optString(i);
                    if(err!=null) {
                        errors.add(err);
                    }
                }
            }
        }
    }

    TrainingProgress() {

    }

    public Set<String> getErrors(TestingType testingType) {
        TestTrack track=tracks.get(testingType.getNumber());
        return track==null ? Collections.<String>emptySet() : track.errors;
    }

    /**
     * Scores a track from 0 to 5: 0 when the type was never recorded, 5 with no errors, otherwise
     * the share of correct cards times 5, floored at 1. Example: 20 cards with 5 errors gives
     * 15/20*5 = 3.75; with 19 errors, 1/20*5 = 0.25 is raised to 1.0; 20 or more errors return 1.0
     * directly.
     */
    public double trackScore(TestingType testingType,Chapter chapter) {
        TestTrack track=tracks.get(testingType.getNumber());
        if(track==null) return 0.0;
        if(track.errors.isEmpty()) return 5.0;
        if(track.errors.size()>=chapter.getCardsCount()) return 1.0;
        double score=(chapter.getCardsCount()-track.errors.size())*1.0/chapter.getCardsCount()*5.0;
        return score<1 ? 1.0 : score;
    }

    /**
     * Averages trackScore over the types available for the chapter and divides by 5, giving 0 to
     * 1; scores of 5.0 and 3.75 over two types give 8.75/5/2 = 0.875. With no available type, n
     * stays 0 and the division yields NaN.
     */
    public double overallScore(Chapter chapter) {
        double score=0.0;
        int n=0;
        for(TestingType type:TestingType.values()) {
            if(type.isAvailable(chapter)) {
                score+=trackScore(type,chapter);
                n++;
            }
        }
        return score/5.0/n;
    }

    public int getTrainingCardIndex() {
        return trainingCardIndex;
    }

    public String getTrainingCardId() {
        return trainingCardId;
    }

    public Date getLastRun(TestingType type) {
        TestTrack track=tracks.get(type.getNumber());
        return track==null ? null : track.lastRun;
    }

    public Date getTrainingLastRun() {
        return trainingLastRun;
    }

    public int getTrainingRunsCount() {
        return trainingRunsCount;
    }

    /**
     * Counts as empty when nothing besides trainingCardIndex has been set.
     */
    boolean isEmpty() {
        return trainingLastRun==null && trainingRunsCount==0 &&
                trainingCardId==null &&
                tracks.isEmpty();
    }

    void writeJson(JsonWriter writer) throws IOException {
        if(trainingLastRun!=null) {
            writer.name("trainingLastRun");
            writer.value(trainingLastRun.getTime());
        }
        if(trainingRunsCount>0) {
            writer.name("trainingRunsCount");
            writer.value(trainingRunsCount);
        }
        // The key spellings traingingCardId and traingingCardIndex must match those in readJson,
        // or saved values stop loading.
        JsonUtils.writeOptionalString(writer,"traingingCardId",trainingCardId);
        if(trainingCardIndex>0) {
            writer.name("traingingCardIndex");
            writer.value(trainingCardIndex);
        }
        if(!tracks.isEmpty()) {
            writer.name("testTracks");
            writer.beginObject();
            for(Map.Entry<Integer,TestTrack> entry:tracks.entrySet()) {
                writer.name(String.valueOf(entry.getKey()));
                writer.beginObject();
                entry.getValue().writeJson(writer);
                writer.endObject();
            }
            writer.endObject();
        }
    }

    public void recordRun() {
        trainingRunsCount++;
        trainingLastRun=new Date();
    }

    /**
     * Replaces the error set of the type's track rather than merging into it, creating the track
     * on first use and stamping lastRun with the current time; an empty collection makes
     * trackScore return 5.0.
     */
    public void recordErrors(TestingType testingType,Collection<String> errorIds) {
        TestTrack track=tracks.get(testingType.getNumber());
        if(track==null) {
            track=new TestTrack();
            tracks.put(testingType.getNumber(),track);
        }
        track.lastRun=new Date();
        track.errors.clear();
        track.errors.addAll(errorIds);
    }

    public void setTrainingCard(String cardId,int cardIndex) {
        this.trainingCardId=cardId;
        this.trainingCardIndex=cardIndex;
    }

    /**
     * Resets every field from obj, using 0 or null for missing keys, and rebuilds tracks; each
     * testTracks key goes through Integer.valueOf, so a non-numeric key throws
     * NumberFormatException.
     */
    void readJson(JSONObject obj) {
        trainingLastRun=JsonUtils.optDate(obj,"trainingLastRun");
        trainingRunsCount=obj.optInt("trainingRunsCount");
        trainingCardId=obj.optString("traingingCardId",null);
        trainingCardIndex=obj.optInt("traingingCardIndex",0);

        tracks.clear();
        JSONObject trackMap=obj.optJSONObject("testTracks");
        if(trackMap!=null) {
            Iterator<String> keys=trackMap.keys();
            while(keys.hasNext()) {
                String key=keys.next();
                JSONObject trackData=trackMap.optJSONObject(key);
                if(trackData!=null) {
                    TestTrack track=new TestTrack();
                    track.readJson(trackData);
                    tracks.put(Integer.valueOf(key),track);
                }
            }
        }
    }

    /**
     * True when the card is in the error set of any testing type.
     */
    public boolean hasError(String cardId) {
        for(TestTrack track:tracks.values()) {
            if(track.errors.contains(cardId)) {
                return true;
            }
        }
        return false;
    }
}
