/*
 * Loads templates by name through a Resolver, parses each one once and caches it by name. render
 * parses a template on first use, then writes the cached nodes for the given data to an Appendable
 * or to a returned String. Include tags call back into the same engine, so they share its cache.
 */
package com.selrarel.boneup.android.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class TemplateEngine implements Serializable {

    private final HashMap<String, Template> cache = new HashMap<>();

    private final Resolver resolver;

    public TemplateEngine(Resolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Synchronized so that concurrent first loads share one cache; the resolver's reader is read
     * to the end and then closed.
     */
    private synchronized Template loadTemplate(String name) throws IOException {
        Template template = cache.get(name);
        if (template == null) {
            StringBuilder builder = new StringBuilder();
            try (Reader input = resolver.resolve(name)) {
                char[] buffer = new char[512];
                int length;
                while ((length = input.read(buffer)) != -1)
                    builder.append(buffer, 0, length);
            }
            template = new Template(this, builder.toString());
            cache.put(name, template);
        }
        return template;
    }

    public String render(String name, Map<String, Object> data) throws IOException {
        StringBuilder builder = new StringBuilder();
        render(name, data, builder);
        return builder.toString();
    }

    public void render(String name, Map<String, Object> data, Appendable out) throws IOException {
        loadTemplate(name).render(data, out);
    }

    @FunctionalInterface
    public interface Resolver extends Serializable {
        Reader resolve(String name);
    }
}
