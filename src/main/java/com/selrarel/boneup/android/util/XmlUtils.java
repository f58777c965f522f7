package com.selrarel.boneup.android.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Convenience class for XML DOM tasks.
 */
public final class XmlUtils {
    /**
     * Get the concatenated value of all TEXT and CDATA nodes of the given element.
     * 
     * <p>
     * This method goes through all immediate children of the given element and collects the values
     * of all nodes of type {@link Node#TEXT_NODE} and {@link Node#CDATA_SECTION_NODE}. For text
     * nodes {@link String#trim()} is called to remove leading and trailing whitespace.
     * 
     * <p>
     * A call to this method is equivalent to calling {@link #getText(Element, boolean)} with the
     * deep-parameter set to <code>false</code>.
     * 
     * @param element
     *            A valid element.
     * 
     * @return The (non-<code>null</code>) String of concatenated text and cdata nodes or an empty
     *         String if the element has no such children.
     * @throws IllegalArgumentException
     *             If parameter <code>element</code> is <code>null</code>.
     */
    public static String getText(Element element) {
        return getText(element, false);
    }
    
    /**
     * Get the concatenated value of all TEXT and CDATA nodes of the given element.
     * 
     * <p>
     * This method goes through all children of the given element and collects the values of all
     * nodes of type {@link Node#TEXT_NODE} and {@link Node#CDATA_SECTION_NODE}. If the parameter
     * <code>deep</code> is true, this method will also descend into children of type <i>element</i>
     * and ask them recursively for their concatenated value in turn.
     * 
     * <p>
     * For text nodes {@link String#trim()} is called to remove leading and trailing whitespace.
     * 
     * @param element
     *            A valid element.
     * @param deep
     *            If true, child elements are included recursively in document order. If this is
     *            false, only the immediate text and cdata children of element will be used.
     * 
     * @return The (non-<code>null</code>) String of concatenated text and cdata nodes or an empty
     *         String if the element has no such children.
     * @throws IllegalArgumentException
     *             If parameter <code>element</code> is <code>null</code>.
     */
    public static String getText(Element element, boolean deep) {
        // An explicit check gives IllegalArgumentException, as documented, instead of a
        // NullPointerException from getChildNodes.
        if (element == null) {
            throw new IllegalArgumentException("element is NULL");
        }
        NodeList childNodes = element.getChildNodes();
        int numberOfChildren = childNodes.getLength();
        
        StringBuilder text = new StringBuilder();
        
        for (int i = 0; i < numberOfChildren; i++) {
            Node item = itemAt(childNodes, i);
            if (item == null) {
                continue;
            }
            String str = null;
            switch (item.getNodeType()) {
            case Node.TEXT_NODE:
                // Text nodes are trimmed but CDATA below is kept verbatim. For example, "  a "
                // becomes "a" while a CDATA " b " keeps its spaces.
                str = item.getNodeValue().trim();
                break;
            case Node.CDATA_SECTION_NODE:
                str = item.getNodeValue();
                break;
            case Node.ELEMENT_NODE:
                if (deep) {
                    // Nested text is appended with no separator, so <a>x<b>y</b>z</a> read deep
                    // gives "xyz".
                    str = getText((Element) item, deep);
                } else {
                    // Continue skips the append below; falling through with str still null would
                    // make StringBuilder append the four characters "null".
                    continue;
                }
                break;
            default:
                // Comments, processing instructions and entity references contribute nothing.
                continue;
            }
            text.append(str);
        }
        return text.toString();
    }
    
    /**
     * Searches for the first <b>direct</b> child element of the given <code>element</code> whose
     * node name equals <code>find</code>.
     * 
     * @param element
     *            The parent whose direct children are searched.
     * @param find
     *            The node name of the wanted child.
     * @return The first matching child element or <code>null</code> if there is none.
     */
    private static Element findChild(Element element, String find) {
        NodeList childNodes = element.getChildNodes();
        int numberOfChildren = childNodes.getLength();
        
        for (int i = 0; i < numberOfChildren; i++) {
            Node item = itemAt(childNodes, i);
            if (item == null) {
                continue;
            }
            // getNodeName is the qualified name, so a prefixed element matches only when find
            // includes the same prefix. The first match in document order wins.
            if (item.getNodeType() == Node.ELEMENT_NODE && find.equals(item.getNodeName())) {
                return (Element) item;
            }
        }
        
        return null;
    }
    
    /**
     * Get the {@link Node} at position <code>num</code> in the given <code>list</code>. Returns
     * <code>null</code> if num is negative or greater or equal to {@link NodeList#getLength()}.
     * 
     * @param list
     *            A valid nodelist.
     * @param num
     *            The index (0-based) of the desired item (i.e. an element).
     * @return The {@link Node} at index <code>num</code> or <code>null</code> if <code>num</code> is
     *         not a valid index for the given list.
     */
    private static Node itemAt(NodeList list, int num) {
        if (num < 0 || num >= list.getLength()) {
            return null;
        }
        return list.item(num);
    }
    
    /**
     * Selects one node below the context element pointed to by the given <code>path</code>.
     * 
     * <p>
     * The given path may start with a (<code>/</code>) meaning that the next part is the name of
     * the root element of the owner document and the rest of the path is resolved relative to it.
     * A path starting with <code>./</code> is relative to <code>element</code>, as is a path without
     * a leading separator. The path <code>.</code> returns <code>element</code> itself.
     * 
     * <p>
     * For the following xml structure:
     * 
     * <pre>
     * &lt;foo id=&quot;0&quot;&gt;
     *     &lt;bar id=&quot;1&quot;&gt;
     *         &lt;far&gt;somevalue&lt;/far&gt;
     *         &lt;boo id=&quot;3&quot; /&gt;
     *     &lt;/bar&gt;
     *     &lt;dar /&gt;
     * &lt;/foo&gt;
     * </pre>
     * 
     * <ul>
     * <li><code>/foo</code> returns the node with id "0"
     * <li><code>/foo/bar</code> returns the node with id "1"
     * <li><code>/foo/dar</code> returns the node "dar"
     * <li><code>./bar/boo</code> (relative to "foo") returns the node with id "3"
     * <li><code>bar/boo</code> (relative to "foo") returns the node with id "3"
     * </ul>
     * 
     * Index notations like <code>bar/boo[1]</code> are <b>not</b> interpreted by this method. Also,
     * access to the attribute of an element is not possible, use
     * {@link #getValue(Element, String)} instead.
     * 
     * @param element
     *            The initial element whose structure is used to resolve <code>find</code>.
     * @param find
     *            A non-<code>null</code>, non-empty String indicating what element to retrieve. The
     *            string may <i>not</i> end with a directory separator and it may <i>not</i> contain
     *            <code>@</code>.
     * 
     * @return The instance of {@link Element} pointed to by <code>find</code> relative or absolute
     *         to <code>element</code>, or <code>null</code> if there is no such element.
     * @throws IllegalArgumentException
     *             If parameter <code>element</code> is <code>null</code> or <code>find</code> is
     *             not a valid path.
     */
    public static Element selectElement(Element element, String find) {
        if (element == null) {
            throw new IllegalArgumentException("element is NULL");
        }
        // '@' is refused because attribute access belongs to getValue, which strips it before
        // calling here.
        if (find == null || "".equals(find) || find.endsWith("/") || find.indexOf('@') != -1) {
            throw new IllegalArgumentException("invalid path " + find);
        }
        // "." is only recognised as the whole path, or as what remains after a "./" prefix is
        // stripped.
        if (".".equals(find)) {
            return element;
        }
        
        if (find.startsWith("/")) {
            // An absolute path ignores the context element except to reach its document. The first
            // segment must equal the root tag. For example, "/foo/bar" checks the root is "foo"
            // and then resolves "bar" relative to it.
            element = element.getOwnerDocument().getDocumentElement();
            String name = find.substring(1);
            int i = name.indexOf('/');
            if (i == -1) {
                return element.getTagName().equals(name) ? element : null;
            } else if (element.getTagName().equals(name.substring(0, i))) {
                find = name.substring(i + 1);
            } else {
                return null;
            }
        } else if (find.startsWith("./")) {
            // The prefix is stripped and the rest is resolved by recursion, so "././bar" reduces
            // step by step to "bar".
            find = find.substring(2);
        } else {
            // StringTokenizer drops empty tokens, so "bar//boo" walks the same as "bar/boo". The
            // checks above guarantee at least one token, so the first nextToken cannot fail.
            StringTokenizer tokenizer = new StringTokenizer(find, "/", false);
            // Each segment is looked up only among the direct children of the previous match. The
            // loop stops at the first missing segment, so the result is null rather than a partial
            // match.
            do {
                element = findChild(element, tokenizer.nextToken());
            } while (element != null && tokenizer.hasMoreTokens());
            return element;
        }
        return selectElement(element, find);
    }
    
    /**
     * Selects <b>all</b> nodes below the context element pointed to by the given <code>path</code>
     * . This works as described in {@link #selectElement(Element, String)} above, but each path
     * part matches all child elements of that name, and the part <code>*</code> matches any child
     * element.
     * 
     * @param element
     *            The initial element whose structure is used to resolve <code>find</code>.
     * @param find
     *            A String indicating what element to retrieve. The string may <i>not</i> end with a
     *            directory separator.
     * 
     * @return A (non-<code>null</code>) array of elements that can be found by searching along the
     *         structure of <code>element</code> under the path <code>find</code>.
     * @throws IllegalArgumentException
     *             If parameter <code>element</code> is <code>null</code>, or <code>find</code> is
     *             <code>null</code>, empty String (<code>""</code>) or <code>.</code>, ends with
     *             <code>/</code> or contains <code>@</code>.
     */
    public static Element[] selectElements(Element element, String find) {
        if (element == null) {
            throw new IllegalArgumentException("element is NULL");
        }
        // Unlike selectElement, "." is rejected here, so the context element itself can never be
        // selected.
        if (find == null || "".equals(find) || ".".equals(find) || find.endsWith("/") || find.indexOf('@') != -1) {
            throw new IllegalArgumentException("invalid path " + find);
        }
        
        Element[] result = null;
        if (find.startsWith("/")) {
            Element ownerElement = element.getOwnerDocument().getDocumentElement();
            String name = find.substring(1);
            int i = name.indexOf('/');
            if (i == -1) {
                if (ownerElement.getTagName().equals(name)) {
                    result = new Element[] { ownerElement };
                } else {
                    // A root-name mismatch yields an empty array, keeping the non-null return
                    // contract.
                    result = new Element[] {};
                }
            } else {
                if (ownerElement.getTagName().equals(name.substring(0, i))) {
                    find = name.substring(i + 1);
                    return selectElements(ownerElement, find);
                } else {
                    result = new Element[] {};
                }
            }
        } else if (find.startsWith("./")) {
            find = find.substring(2);
            return selectElements(element, find);
        } else {
            List<Element> list = new ArrayList<Element>();
            int sep = find.indexOf('/');
            if (sep == -1) {
                NodeList childNodes = element.getChildNodes();
                int numberOfChildren = childNodes.getLength();
                
                for (int i = 0; i < numberOfChildren; i++) {
                    Node node = itemAt(childNodes, i);
                    if (node != null && node.getNodeType() == Node.ELEMENT_NODE
                            && ("*".equals(find) || find.equals(node.getNodeName()))) {
                        list.add((Element) node);
                    }
                }
            } else {
                // A multi-segment path fans out. Every match of the first segment is searched for
                // the remainder, and results are concatenated in that order. For example, two
                // "bar" children each holding two "boo" give four elements for "bar/boo".
                Element[] next = selectElements(element, find.substring(0, sep));
                for (int i = 0, j = next.length; i < j; i++) {
                    Collections.addAll(list, selectElements(next[i], find.substring(sep + 1)));
                }
            }
            result = list.toArray(new Element[list.size()]);
        }
        return result;
        
    }
    
    /**
     * Convenience method for getting the value of the subelement or attribute specified by the
     * given <code>find</code>.
     * 
     * <p>
     * The part of <code>find</code> before the first <code>@</code> is resolved with
     * {@link #selectElement(Element, String)}; the part after it is taken as the name of an
     * attribute of the resulting element. If <code>@</code> is the first character in
     * <code>find</code>, the rest is the name of an attribute of the context element itself.
     * 
     * <pre>
     * &lt;foo id=&quot;0&quot;&gt;
     *     &lt;bar id=&quot;1&quot;&gt;
     *         &lt;far&gt;somevalue&lt;/far&gt;
     *         &lt;boo id=&quot;3&quot; /&gt;
     *     &lt;/bar&gt;
     *     &lt;dar /&gt;
     * &lt;/foo&gt;
     * </pre>
     * 
     * <ul>
     * <li><code>/foo@id</code> returns the string "0"
     * <li><code>/foo/bar@id</code> returns the string "1"
     * <li><code>/foo/dar@id</code> returns <code>null</code> (no attribute "id")
     * <li><code>/foo/bar/far</code> returns "somevalue"
     * <li><code>@id</code> (relative to "foo") returns "0"
     * </ul>
     * 
     * @param element
     *            The context element
     * @param find
     *            The path as specified in {@link #selectElement(Element, String)} plus an
     *            optional attribute name following an <code>@</code>.
     * @return If <code>find</code> contains no <code>@</code>, the return value of
     *         {@link #getText(Element)} for the resulting child element. If <code>find</code>
     *         contains an <code>@</code>, the value of the attribute named by the remainder of
     *         <code>find</code> past the <i>first</i> <code>@</code> character, or
     *         <code>null</code> if there is no such attribute. <code>null</code> if no element is
     *         found for the path.
     * @throws IllegalArgumentException
     *             If the path part of <code>find</code> is invalid, see
     *             {@link #selectElement(Element, String)}.
     */
    public static String getValue(Element element, String find) {
        // Only the first '@' splits the path, so in "bar@x@y" the attribute name is "x@y". find
        // must not be null: indexOf would throw NullPointerException before any validation runs.
        int i = find.indexOf('@');
        String attr = null;
        if (i == 0) {
            // A leading '@' reads an attribute of the context element directly, without resolving
            // any path.
            Attr n = element.getAttributeNode(find.substring(1));
            return n == null ? null : n.getNodeValue();
        }
        attr = (i == -1) ? null : find.substring(i + 1);
        find = i == -1 ? find : find.substring(0, i);
        // The path part still goes through selectElement's validation. For example, "bar/@id"
        // leaves "bar/" and throws IllegalArgumentException.
        element = selectElement(element, find);
        if (element == null) {
            return null;
        }
        if (attr == null) {
            // Non-deep getText is used, so text inside child elements of the selected element is
            // not included.
            return getText(element);
        }
        Attr n = element.getAttributeNode(attr);
        // getAttributeNode is used instead of getAttribute so that a missing attribute yields
        // null. DOM's getAttribute would return an empty string, making absent and empty
        // indistinguishable.
        return (n == null) ? null : n.getNodeValue();
    }
}
