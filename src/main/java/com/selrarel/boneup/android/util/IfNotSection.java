/*
 * Template node for $[ifnot:key] blocks; it renders its body with the same data only when
 * IfSection.isTruthy reports the key as false.
 */
package com.selrarel.boneup.android.util;

import java.io.IOException;
import java.util.Map;

class IfNotSection extends TemplateNode {
    private final String key;
    private final Template body;

    IfNotSection(String key, Template body) {
        this.key = key;
        this.body = body;
    }

    @Override
    void render(Map<String, Object> data, Appendable out) throws IOException {
        if (!IfSection.isTruthy(data, key))
            body.render(data, out);
    }
}
