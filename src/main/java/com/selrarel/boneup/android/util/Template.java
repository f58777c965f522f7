/*
 * Parses template text once into a list of nodes and renders them in order. ${name} becomes a
 * variable. $[repeat:key], $[sub:key], $[if:key] and $[ifnot:key] open blocks that close at
 * $[repeat], $[sub], $[if] and $[ifnot], and the inner text of each block is parsed into a nested
 * Template. $[include:name] hands off to the engine. A '$' that starts no complete tag stays as
 * literal text.
 */
package com.selrarel.boneup.android.util;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Template implements Serializable {
    private final List<TemplateNode> nodes = new ArrayList<>();

    Template(TemplateEngine engine, String source) {
        // Parse the source.
        int nextStart = 0;
        while (nextStart < source.length()) {
            int start = source.indexOf('$', nextStart);
            // If there is no further '$', or the '$' is the very last character, everything left
            // is plain text.
            if (start == -1 || start == source.length() - 1) {
                // It's the end of the template.
                nodes.add(new TextSection(source.substring(nextStart)));
                break;
            }
            int end;
            // The name runs to the first '}' after the '$', so "${a b}" looks up "a b". An empty
            // TextSection is added when a tag directly follows the previous one.
            if (source.charAt(start + 1) == '{' && (end = source.indexOf('}', start)) != -1) {
                nodes.add(new TextSection(source.substring(nextStart, start)));
                nodes.add(new VariableSection(source.substring(start + 2, end)));
                nextStart = end + 1;
            } else if (source.charAt(start + 1) == '[' && (end = source.indexOf(']', start)) != -1) {
                String content = source.substring(start + 2, end);
                int blockEnd;
                // A closing tag is "$[" plus the block name plus "]", so each skip below is the
                // name length plus 3: a "$[if]" found at 40 resumes parsing at 45. An opening tag
                // with no matching close falls through and is kept as text.
                if (content.startsWith("repeat:")) {
                    if ((blockEnd = findBlockEnd(source, end, "repeat")) != -1) {
                        nodes.add(new TextSection(source.substring(nextStart, start)));
                        nodes.add(new RepeatSection(content.substring(7),
                                new Template(engine, source.substring(end + 1, blockEnd))));
                        // Continue after the closing "$[...]" tag.
                        nextStart = blockEnd + 6 + 3;
                        continue;
                    }
                } else if (content.startsWith("sub:")) {
                    if ((blockEnd = findBlockEnd(source, end, "sub")) != -1) {
                        nodes.add(new TextSection(source.substring(nextStart, start)));
                        nodes.add(new SubSection(content.substring(4),
                                new Template(engine, source.substring(end + 1, blockEnd))));
                        nextStart = blockEnd + 3 + 3;
                        continue;
                    }
                } else if (content.startsWith("if:")) {
                    if ((blockEnd = findBlockEnd(source, end, "if")) != -1) {
                        nodes.add(new TextSection(source.substring(nextStart, start)));
                        nodes.add(new IfSection(content.substring(3),
                                new Template(engine, source.substring(end + 1, blockEnd))));
                        nextStart = blockEnd + 2 + 3;
                        continue;
                    }
                } else if (content.startsWith("ifnot:")) {
                    if ((blockEnd = findBlockEnd(source, end, "ifnot")) != -1) {
                        nodes.add(new TextSection(source.substring(nextStart, start)));
                        nodes.add(new IfNotSection(content.substring(6),
                                new Template(engine, source.substring(end + 1, blockEnd))));
                        nextStart = blockEnd + 5 + 3;
                        continue;
                    }
                } else if (content.startsWith("include:")) {
                    nodes.add(new TextSection(source.substring(nextStart, start)));
                    nodes.add(new IncludeSection(engine, content.substring(8)));
                    nextStart = end + 1;
                    continue;
                }
                // Not a recognized tag: keep the '$' as plain text.
                nodes.add(new TextSection(source.substring(nextStart, start + 1)));
                nextStart = start + 1;
            } else {
                // A '$' that is not followed by a closed ${ or $[ tag is emitted as text, and
                // scanning resumes right after it.
                nodes.add(new TextSection(source.substring(nextStart, start + 1)));
                nextStart = start + 1;
            }
        }
    }

    /**
     * Returns the index of the "$[name]" that matches an opening tag, searching from that tag's
     * ']'. The character after the name tells an inner opening ':' (nesting up) from a close ']'
     * (nesting down, or the match). Any other character is skipped, such as the 'n' of "$[ifnot"
     * when looking for "if". Returns -1 when no match is found.
     */
    private int findBlockEnd(String source, int fromIndex, String name) {
        int nesting = 0;
        int start = fromIndex;
        int index;
        while (start < source.length() &&
                (index = source.indexOf("$[" + name, start)) != -1) {
            char type = source.charAt(index + name.length() + 2);
            if (type == ':')
                nesting++;
            else if (type == ']') {
                if (nesting == 0)
                    return index;
                nesting--;
            }
            // Moves past "$[", the name and the one character just checked.
            start = index + 3 + name.length();
        }
        return -1;
    }

    void render(Map<String, Object> data, Appendable out) throws IOException {
        for (TemplateNode node: nodes)
            node.render(data, out);
    }
}
