/*
 * Template node for $[repeat:key] blocks; it renders its body once for each element of an Iterable
 * value, or once for any other value.
 */
package com.selrarel.boneup.android.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class RepeatSection extends TemplateNode {
    private final String key;
    private final Template body;

    RepeatSection(String key, Template body) {
        this.key = key;
        this.body = body;
    }

    @SuppressWarnings("unchecked")
    @Override
    void render(Map<String, Object> data, Appendable out) throws IOException {
        Object value = data.get(key);
        // A non-iterable value, null included, renders the body once with only "value" bound.
        if (!(value instanceof Iterable)) {
            Map<String, Object> sub = new HashMap<>();
            sub.put("value", value);
            body.render(sub, out);
        } else {
            Iterator<?> iterator = ((Iterable<?>) value).iterator();
            for (int index = 0; iterator.hasNext(); index++) {
                Object item = iterator.next();
                Map<String, Object> subs;
                // Map items are copied, so the added keys never change the caller's map; other
                // items are bound as "value". The body sees only this item's data, not the outer
                // keys.
                if (!(item instanceof Map)) {
                    subs = new HashMap<>();
                    subs.put("value", item);
                } else
                    subs = new HashMap<>((Map<String, Object>) item);
                // An item's own keys win over the loop keys. For ["a","b"], the second pass gets
                // index 1, number 2, first false and last true.
                if (!subs.containsKey("index"))
                    subs.put("index", index);
                if (!subs.containsKey("number"))
                    subs.put("number", index + 1);
                if (!subs.containsKey("first"))
                    subs.put("first", index == 0);
                if (!subs.containsKey("last"))
                    subs.put("last", !iterator.hasNext());
                body.render(subs, out);
            }
        }
    }
}
