/*
 * Content of a conversations bundle. writeJson writes the "type" key, then the base pack fields,
 * then a "conversations" array of summary objects. moveFiles exports each conversation's own
 * content file. readXml collects "conversation" elements in document order.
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
 * Content of a conversations bundle.
 */
class ConversationPack extends ContentPack {
    final List<Conversation> conversations = new ArrayList<>();

    @Override
    protected void writeJson(JsonWriter writer) throws IOException {
        // Only names and values are written here, into an object the caller has already opened.
        // The key is not blank, so "type" is always present and comes before the base fields.
        JsonUtils.writeOptionalString(writer, "type", BundleType.CONVERSATIONS.getKey());

        super.writeJson(writer);

        writer.name("conversations");
        writer.beginArray();
        for (Conversation conversation : conversations) {
            conversation.writeJson(writer);
        }
        writer.endArray();
    }

    @Override
    void moveFiles(File src, File dest) {
        for (Conversation conversation : conversations) {
            conversation.exportFile(src, dest);
        }
    }

    @Override
    void readXml(Element node) {
        super.readXml(node);

        for (Element conversationNode : XmlUtils.selectElements(node, "conversation")) {
            final Conversation conversation = new Conversation();
            conversation.readXml(conversationNode);
            conversations.add(conversation);
        }
    }
}
