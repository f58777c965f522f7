/*
 * Template node for ${name}. It appends the value's toString, or the tag text itself when the name
 * is missing or null, so unresolved names stay visible.
 */
package com.selrarel.boneup.android.util;

import java.io.IOException;
import java.util.Map;

class VariableSection extends TemplateNode {
    private final String name;

    VariableSection(String name) {
        this.name = name;
    }

    @Override
    void render(Map<String, Object> data, Appendable out) throws IOException {
        Object value = data.get(name);
        if (value == null)
            value = "${" + name + "}";
        out.append(value.toString());
    }
}
