/*
 * Content item inside a content pack, read from XML and exported as JSON. readXml fills the id and
 * both names from the "@id" attribute and the "nl" and "fl" children. writeJson writes a summary
 * object for the pack index. exportFile writes the item's full content to "<id>.json" in dest
 * through the subclass's writeContent. Subclasses supply the card count, the media flags and the
 * content itself.
 */
package com.selrarel.boneup.android.data;

import android.util.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Element;

import com.selrarel.boneup.android.util.AppUtils;
import com.selrarel.boneup.android.util.XmlUtils;

/**
 * Content item inside a content pack.
 */
abstract class ContentItem {
    /**
     * Also names the exported content file and is the last fallback for the exported name.
     */
    String id;

    /** native-language name */
    String name;

    /** foreign-language name */
    String altName;

    protected abstract int getCardsCount();

    final void writeJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        // A blank id is skipped by writeOptionalString, so the "id" key is then absent.
        JsonUtils.writeOptionalString(writer, "id", id);

        // native name OR foreign name OR identifier
        String nameToExport = name;
        // For example, a blank name with altName "Hello" exports "Hello", and when both are blank
        // the id is used.
        if (AppUtils.isBlank(nameToExport)) {
            nameToExport = altName;
            if (AppUtils.isBlank(nameToExport))
                nameToExport = id;
        }

        JsonUtils.writeOptionalString(writer, "name", nameToExport);
        // The card count and both media flags are written even when they are zero or false.
        writer.name("cardsCount");
        writer.value(getCardsCount());

        writer.name("hasImage");
        writer.value(hasImage());

        writer.name("hasAudio");
        writer.value(hasAudio());

        writer.endObject();
    }

    protected abstract void writeContent(JsonWriter writer, File src, File dest) throws IOException;

    final void exportFile(File src, File dest) {
        // The output file is always opened in dest, UTF-8 encoded and closed by
        // try-with-resources. An IOException is rethrown unchecked, so callers need no throws
        // clause.
        final File file = new File(dest, id + ".json");
        try (Writer writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), "UTF-8")) {
            final JsonWriter jsonWriter = new JsonWriter(writer);
            writeContent(jsonWriter, src, dest);
            jsonWriter.flush();
        } catch (IOException ex) {
            throw rethrow(ex);
        }
    }

    void readXml(Element node) {
        id = XmlUtils.getValue(node, "@id");
        name = XmlUtils.getValue(node, "nl");
        altName = XmlUtils.getValue(node, "fl");
    }

    protected abstract boolean hasAudio();
    protected abstract boolean hasImage();

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, which lets a checked exception pass
        // the compiler. The RuntimeException return type lets callers write "throw rethrow(ex)".
        throw (T) thrown;
    }
}
