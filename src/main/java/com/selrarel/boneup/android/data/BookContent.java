/*
 * Book-kind content pack that holds vocabulary sections and story parts on top of the fields its
 * superclass handles. readXml lets the superclass read first, then appends one Section per
 * vocabulary child and one Part per story child. writeJson emits a type key, then the superclass
 * fields, then both lists as arrays in the same order. moveFiles hands the source and target
 * directories to each item, vocabulary first.
 */
package com.selrarel.boneup.android.data;

import android.util.JsonWriter;

import com.selrarel.boneup.android.util.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

class BookContent extends ContentPack {
    final List<Section> vocabulary=new ArrayList<>();
    final List<Part> stories=new ArrayList<>();

    @Override
    protected void writeJson(JsonWriter writer) throws IOException {
        JsonUtils.writeOptionalString(writer,"type",BundleType.BOOK.getKey());
        super.writeJson(writer);
        writer.name("vocabulary");
        writer.beginArray();
        for(Section item:vocabulary) {
            item.writeJson(writer);
        }
        writer.endArray();
        writer.name("stories");
        writer.beginArray();
        for(Part item:stories) {
            item.writeJson(writer);
        }
        writer.endArray();
    }

    @Override
    void moveFiles(File from, File to) {
        for(Section item:vocabulary) {
            item.exportFile(from,to);
        }
        for(Part item:stories) {
            item.exportFiles(from,to);
        }
    }

    @Override
    void readXml(Element el) {
        super.readXml(el);
        // Items are appended without clearing, so reading twice into one instance keeps the
        // earlier items as well.
        for(Element vocEl:XmlUtils.selectElements(el,"vocabulary")) {
            Section vocSectionItem=new Section();
            vocSectionItem.readXml(vocEl);
            vocabulary.add(vocSectionItem);
        }
        for(Element partEl:XmlUtils.selectElements(el,"story")) {
            Part storyItem=new Part();
            storyItem.readXml(partEl);
            stories.add(storyItem);
        }
    }
}
