/*
 * Template node for $[if:key] blocks; it renders its body with unchanged data when the key's value
 * is truthy.
 */
package com.selrarel.boneup.android.util;

import java.io.IOException;
import java.util.Map;

class IfSection extends TemplateNode {
    private final String key;
    private final Template body;

    IfSection(String key, Template body) {
        this.key = key;
        this.body = body;
    }

    /**
     * Falsy means missing or null, an empty string, Boolean false or an Iterable with no elements;
     * numbers, 0 included, and maps count as truthy.
     */
    static boolean isTruthy(Map<String, Object> data, String key) {
        Object value = data.get(key);
        if (value == null)
            return false;
        if (value instanceof CharSequence && ((CharSequence) value).length() == 0)
            return false;
        if (value instanceof Boolean && !(Boolean) value)
            return false;
        if (value instanceof Iterable && !((Iterable<?>) value).iterator().hasNext())
            return false;
        return true;
    }

    @Override
    void render(Map<String, Object> data, Appendable out) throws IOException {
        if (isTruthy(data, key))
            body.render(data, out);
    }
}
