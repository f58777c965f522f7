/*
 * Card container used for vocabulary categories and book chapters. readXml adds a VocabularyItem
 * for each "card" element in order. writeContent exports a JSON array of card objects, moving each
 * card's files first. The media flags report whether any card has an image or audio.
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
 * Represents <code>category</code> in vocabulary bundle and <code>chapter</code>
 * in book.
 */
class Section extends ContentItem {
    final List<VocabularyItem> cards = new ArrayList<>();

    @Override
    protected int getCardsCount() {
        return cards.size();
    }

    @Override
    protected void writeContent(JsonWriter writer, File src, File dest) throws IOException {
        writer.beginArray();

        for (VocabularyItem card : cards) {
            // Files are moved for each card before its object is written, so the export directory
            // gets the media that the JSON refers to.
            card.moveFiles(src, dest);

            // The card's writeJson writes fields only, so the object boundaries are written here.
            writer.beginObject();
            card.writeJson(writer);
            writer.endObject();
        }

        writer.endArray();
    }

    @Override
    void readXml(Element node) {
        super.readXml(node);

        for (Element card : XmlUtils.selectElements(node, "card")) {
            final VocabularyItem vocabularyItem = new VocabularyItem();
            vocabularyItem.readXml(card);
            cards.add(vocabularyItem);
        }
    }

    @Override
    protected boolean hasAudio() {
        // True as soon as any card has audio, and false for an empty list.
        for (VocabularyItem card : cards) {
            if (card.audio != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean hasImage() {
        for (VocabularyItem card : cards) {
            if (card.image != null) {
                return true;
            }
        }
        return false;
    }
}
