/*
 * Serializable snapshot of one vocabulary card as a dictionary result, taken from its book,
 * chapter and card when the index is built.
 */
package com.selrarel.boneup.android.data.dict;

import com.selrarel.boneup.android.data.BookItem;
import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Chapter;

import java.io.Serializable;

public class DictionaryEntry implements Serializable {
    private final String searchKey;
    private final String word;
    private final String meaning;
    private final String transcription;
    private final String unitId;
    private final String mediaPath;

    DictionaryEntry(BookItem book,Chapter chapter,Card card) {
        // Book id plus card id; search uses it to report each card once.
        this.searchKey= book.getId()+"|"+card.getId();
        this.word=card.getForeignText();
        this.meaning=card.getNativeText();
        this.transcription=card.getTranscription();
        this.unitId=chapter.getName();
        // Stores the absolute path at build time, so a cached entry keeps this path until the
        // dictionary is rebuilt.
        this.mediaPath=card.hasAudio() ? card.getAudioFile().getAbsolutePath() : null;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public String getWord() {
        return word;
    }

    public String getMeaning() {
        return meaning;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getTranscription() {
        return transcription;
    }

    String getSearchKey() {
        return searchKey;
    }
}
