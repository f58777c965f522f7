/*
 * Content of a vocabulary bundle. readXml turns each "category" element into a Section in document
 * order. writeJson writes the type key, then the base pack fields, then a "categories" array of
 * summary objects. moveFiles exports each category's own content file.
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
 * Content of a vocabulary bundle.
 */
class VocabularyPack extends ContentPack {
    final List<Section> categories = new ArrayList<>();

    @Override
    protected void writeJson(JsonWriter writer) throws IOException {
        // "type" is written first and always present, and its value is the key that
        // BundleType.fromKey recognizes.
        JsonUtils.writeOptionalString(writer, "type", BundleType.VOCABULARY.getKey());

        super.writeJson(writer);

        writer.name("categories");
        writer.beginArray();
        for (Section category : categories) {
            category.writeJson(writer);
        }
        writer.endArray();
    }

    @Override
    void moveFiles(File src, File dest) {
        // Each section's exportFile writes its "<id>.json" and moves its cards' media into dest.
        for (Section section : categories) {
            section.exportFile(src, dest);
        }
    }

    @Override
    void readXml(Element node) {
        super.readXml(node);

        for (Element chapterNode : XmlUtils.selectElements(node, "category")) {
            final Section chapter = new Section();
            chapter.readXml(chapterNode);
            categories.add(chapter);
        }
    }
}
