/*
 * Small JSON helpers: optDate reads a millisecond timestamp as a Date, and writeOptionalString
 * writes a field only when it has content.
 */
package com.selrarel.boneup.android.data;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

import com.selrarel.boneup.android.util.AppUtils;

final class JsonUtils {
    static Date optDate(JSONObject obj, String name) {
        // A missing key, a value that cannot be read as a number and a stored value of -1 all
        // yield -1 here, and so null.
        final long timestamp = obj.optLong(name, -1L);
        return timestamp == -1L ? null : new Date(timestamp);
    }

    static void writeOptionalString(JsonWriter writer, String name, String value) throws IOException {
        // A blank value, as judged by AppUtils.isBlank, writes neither the name nor the value, so
        // the key is absent from the output.
        if (AppUtils.isBlank(value)) {
            return;
        }

        writer.name(name);
        writer.value(value);
    }
}
