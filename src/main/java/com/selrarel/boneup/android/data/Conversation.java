/*
 * Holds a conversation's phrases, in document order, from its "phrase" elements. Its exported
 * content is a JSON array with one object per phrase, and each phrase's files are moved before its
 * object is written.
 */
package com.selrarel.boneup.android.data;

import android.util.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.selrarel.boneup.android.util.XmlUtils;

/**
 * Represents <code>conversation</code> in conversations book.
 */
class Conversation extends ContentItem {
    final List<Phrase> phrases = new ArrayList<>();

    @Override
    protected int getCardsCount() {
        return phrases.size();
    }

    @Override
    protected void writeContent(JsonWriter writer, File src, File dest) throws IOException {
        writer.beginArray();

        for (Phrase phrase : phrases) {
            phrase.moveFiles(src, dest);

            // The enclosing object is opened and closed here because Phrase.writeJson writes only
            // fields into an object that is already open.
            writer.beginObject();
            phrase.writeJson(writer);
            writer.endObject();
        }

        writer.endArray();
    }

    @Override
    void readXml(Element node) {
        // The base call runs first so the id and names are set before the phrases are collected.
        super.readXml(node);

        for (Element phrase : XmlUtils.selectElements(node, "phrase")) {
            final Phrase p = new Phrase();
            p.readXml(phrase);
            phrases.add(p);
        }
    }

    @Override
    protected boolean hasAudio() {
        // Phrases are iterated as VocabularyItem to read the audio field. The result is true if
        // any phrase has audio, and false for an empty list.
        for (VocabularyItem phrase : phrases) {
            if (phrase.audio != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean hasImage() {
        for (VocabularyItem phrase : phrases) {
            if (phrase.image != null) {
                return true;
            }
        }
        return false;
    }
}
