/*
 * A vocabulary item with an optional "person" field, read from a child element and written after
 * the base fields. It is omitted from the JSON when blank.
 */
package com.selrarel.boneup.android.data;

import android.util.JsonWriter;

import java.io.IOException;

import org.w3c.dom.Element;

import com.selrarel.boneup.android.util.XmlUtils;

/**
 * Represents <code>phrase</code> in conversation defined in conversations book.
 */
class Phrase extends VocabularyItem {
    String person;

    @Override
    void writeJson(JsonWriter writer) throws IOException {
        super.writeJson(writer);
        JsonUtils.writeOptionalString(writer, "person", person);
    }

    @Override
    void readXml(Element node) {
        super.readXml(node);
        person = XmlUtils.getValue(node, "person");
    }
}
