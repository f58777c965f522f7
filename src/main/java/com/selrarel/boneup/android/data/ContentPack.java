/*
 * Base for content packs read from XML and saved as JSON. readXml fills the id, both language
 * codes, the description, source and created text from an element's attributes and children.
 * saveIndex then writes these as one JSON object into index.json in the given folder, with
 * subclasses adding fields by overriding writeJson. Subclasses also supply moveFiles.
 */
package com.selrarel.boneup.android.data;

import android.util.JsonWriter;

import com.selrarel.boneup.android.util.AppUtils;
import com.selrarel.boneup.android.util.XmlUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import lombok.SneakyThrows;

import org.w3c.dom.Element;

abstract class ContentPack {
    String id;
    String nlCode;
    String flCode;
    String description;
    String source;
    String createdDate;

    protected void writeJson(JsonWriter writer) throws IOException {
        JsonUtils.writeOptionalString(writer,"id",id);
        JsonUtils.writeOptionalString(writer,"nlCode",nlCode);
        JsonUtils.writeOptionalString(writer,"flCode",flCode);
        JsonUtils.writeOptionalString(writer,"description",description);
        JsonUtils.writeOptionalString(writer,"source",source);
        writer.name("created");
        Date createdDate;
        try {
            // A missing or unparsable created text falls back to the current time, so the index
            // always gets a created number, in epoch milliseconds.
            createdDate=AppUtils.createIsoDateFormat().parse(this.createdDate);
        } catch (Exception ignore) {
            createdDate=new Date();
        }
        writer.value(createdDate.getTime());
    }

    /**
     * SneakyThrows lets an IOException from opening or writing the file escape, though the method
     * declares none.
     */
    @SneakyThrows
    final void saveIndex(File to) {
        try (Writer writer=new OutputStreamWriter(new BufferedOutputStream(
                new FileOutputStream(new File(to,"index.json"))),"utf-8")) {
            JsonWriter jsonWriter=new JsonWriter(writer);
            jsonWriter.beginObject();
            writeJson(jsonWriter);
            jsonWriter.endObject();
            jsonWriter.flush();
        }
    }

    abstract void moveFiles(File from,File to);

    void readXml(Element el) {
        id=XmlUtils.getValue(el,"@id");
        nlCode=XmlUtils.getValue(el,"@nl");
        flCode=XmlUtils.getValue(el,"@fl");
        description=XmlUtils.getValue(el,"description");
        source=XmlUtils.getValue(el,"source");
        createdDate=XmlUtils.getValue(el,"created");
    }
}
