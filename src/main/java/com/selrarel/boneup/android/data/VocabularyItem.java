/*
 * Holds one vocabulary card's text fields and media file names, filled from XML by readXml,
 * written as optional JSON strings by writeJson, and relocated on disk by moveFiles.
 */
package com.selrarel.boneup.android.data;

import android.util.JsonWriter;

import com.selrarel.boneup.android.util.AppUtils;
import com.selrarel.boneup.android.util.XmlUtils;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;

class VocabularyItem {
    String id;
    String nl;
    String fl;
    String transcription;
    String image;
    String audio;

    void writeJson(JsonWriter writer) throws IOException {
        JsonUtils.writeOptionalString(writer,"id",id);
        JsonUtils.writeOptionalString(writer,"nl",nl);
        JsonUtils.writeOptionalString(writer,"fl",fl);
        JsonUtils.writeOptionalString(writer,"transcription",transcription);
        JsonUtils.writeOptionalString(writer,"image",image);
        JsonUtils.writeOptionalString(writer,"audio",audio);
    }

    /**
     * Renames the image file, then the audio file, from the from directory to the same relative
     * name under to, skipping blank names. A failed rename throws IOException; if only the audio
     * move fails, the image has already been moved.
     */
    void moveFiles(File from,File to) throws IOException {
        if(!AppUtils.isBlank(image)) {
            File f=new File(from,image);
            File t=new File(to,image);
            if(!f.renameTo(t)) {
                throw new IOException("can't move image file "+image);
            }
        }
        if(!AppUtils.isBlank(audio)) {
            File f=new File(from,audio);
            File t=new File(to,audio);
            if(!f.renameTo(t)) {
                throw new IOException("can't move audio file "+audio);
            }
        }
    }

    void readXml(Element el) {
        id=XmlUtils.getValue(el,"@id");
        nl=XmlUtils.getValue(el,"nl");
        fl=XmlUtils.getValue(el,"fl");

        transcription=XmlUtils.getValue(el,"transcription");
        image=XmlUtils.getValue(el,"image");

        audio=XmlUtils.getValue(el,"audio");
    }
}
