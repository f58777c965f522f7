/*
 * Book part with its chapters. readXml fills the id from "@id", the title and notes from child
 * elements, and a Section for each "chapter" element in order. writeJson writes the part with its
 * chapter summaries, and exportFiles writes each chapter's content file.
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
 * Book part with its chapters.
 */
class Part {
    String id;
    String title;
    String notes;

    final List<Section> chapters = new ArrayList<>();

    /**
     * The id, title and notes are omitted when blank, but the "chapters" array is always written,
     * even when it is empty.
     */
    void writeJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        JsonUtils.writeOptionalString(writer, "id", id);
        JsonUtils.writeOptionalString(writer, "title", title);
        JsonUtils.writeOptionalString(writer, "notes", notes);
        writer.name("chapters");

        writer.beginArray();

        for (Section chapter : chapters) {
            chapter.writeJson(writer);
        }

        writer.endArray();

        writer.endObject();
    }

    void exportFiles(File src, File dest) {
        // Each chapter writes its own "<id>.json" in dest, so chapters that share an id overwrite
        // each other's file.
        for (Section chapter : chapters) {
            chapter.exportFile(src, dest);
        }
    }

    void readXml(Element node) {
        id = XmlUtils.getValue(node, "@id");
        title = XmlUtils.getValue(node,"title");
        notes = XmlUtils.getValue(node, "notes");

        for (Element chapterEl : XmlUtils.selectElements(node, "chapter")) {
            final Section chapter = new Section();
            chapter.readXml(chapterEl);
            chapters.add(chapter);
        }
    }
}
