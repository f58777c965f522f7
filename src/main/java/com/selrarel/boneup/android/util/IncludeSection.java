/*
 * Renders another named template through the engine with the caller's data; it is loaded when
 * first rendered, not when this template is parsed.
 */
package com.selrarel.boneup.android.util;

import java.io.IOException;
import java.util.Map;

class IncludeSection extends TemplateNode {
    private final TemplateEngine engine;
    private final String name;

    IncludeSection(TemplateEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    @Override
    void render(Map<String, Object> data, Appendable out) throws IOException {
        engine.render(name, data, out);
    }
}
