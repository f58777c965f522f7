/*
 * Template node for $[sub:key] blocks. A Map value becomes the whole data for the body and is used
 * directly; any other value, null included, is bound as "value". Outer keys are not visible inside
 * the block.
 */
package com.selrarel.boneup.android.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class SubSection extends TemplateNode {
    private final String key;
    private final Template body;

    SubSection(String key, Template body) {
        this.key = key;
        this.body = body;
    }

    @SuppressWarnings("unchecked")
    @Override
    void render(Map<String, Object> data, Appendable out) throws IOException {
        Object value = data.get(key);
        Map<String, Object> subData;
        if (!(value instanceof Map)) {
            subData = new HashMap<>();
            subData.put("value", value);
        } else
            subData = (Map<String, Object>) value;
        body.render(subData, out);
    }
}
