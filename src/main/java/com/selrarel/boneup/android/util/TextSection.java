/*
 * Template node for literal text between tags; the text is appended unchanged whatever the data
 * holds.
 */
package com.selrarel.boneup.android.util;

import java.io.IOException;
import java.util.Map;

class TextSection extends TemplateNode {
    private final String text;

    TextSection(String text) {
        this.text = text;
    }

    @Override
    void render(Map<String, Object> data, Appendable out) throws IOException {
        out.append(text);
    }
}
