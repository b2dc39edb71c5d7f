/*
 * Converts between in-memory values (maps, lists and scalars) and XML text with the StAX streaming
 * API. Writing goes from format into a Formatter, which walks the value recursively and emits
 * events to an XMLStreamWriter; it picks wrapped, children or element according to whether a value
 * is a list, and a shared counter decides where pretty-printed line breaks go. Reading goes from
 * parse into read, which keeps a stack of Frame objects, one per open element. On each end tag,
 * value turns the frame into a scalar or a map, and add files it under its parent, gathering
 * repeated names into lists.
 */
package com.rennerio.scadaops.pipelines;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The one XML implementation used both to parse XML into values and to write values out as XML.
 *
 * <p>It accepts elements, attributes, namespace-declaring attributes, and repeated siblings. It refuses a
 * {@code <!DOCTYPE>} declaration, entity declarations and entity references, and bounds the size of the text and the
 * depth of nesting.
 *
 * <h3>Shape</h3>
 * <p>{@code parse}: an element with children and/or attributes is an object; {@code @key} holds an attribute, {@code #text}
 * the element's text; a leaf element is a scalar. Siblings sharing a name become an array, and so does an element whose
 * dotted path is listed in {@code arrays}. {@code format} is the inverse: a single-key object is the root element, lists
 * repeat their element, {@code "@"} keys are attributes, {@code "#text"} is the element's text.
 *
 * <p>Names and text are checked before they are written; a failure of the writer surfaces as a StageFailure too.
 */
final class XmlCodec {
    /**
     * 16 << 20 is 16,777,216, compared in parse against the String length, so it counts UTF-16
     * chars, not bytes.
     */
    static final int MAX_CHARS = 16 << 20;
    /**
     * Shared by both directions: Formatter.check refuses depth 64 and beyond, and read refuses a
     * start tag once 64 frames are already open.
     */
    static final int MAX_DEPTH = 64;

    private XmlCodec() {}

    /** How to write and read a document; {@link #DEFAULT} holds the default settings. */
    record Options(String rootName, String itemName, boolean declaration, boolean attributes, boolean inferTypes, Set<String> arrays) {
        /**
         * Attributes are on and type inference is off, so a parse with DEFAULT returns every leaf
         * as a String.
         */
        static final Options DEFAULT = new Options("root", "item", true, true, false, Set.of());
    }

    // ---- Options and encoding ----------------------------------------------------------------

    static Options formatOptions(Cfg cfg) {
        // Both names are checked here, so a bad setting is reported through cfg.bad against its
        // own key instead of failing later inside format.
        String root = cfg.string("rootName", "root", 256);
        if (!name(root)) throw cfg.bad("rootName", "is not an XML element name");
        String item = cfg.string("itemName", "item", 256);
        if (!name(item)) throw cfg.bad("itemName", "is not an XML element name");
        boolean declaration = cfg.bool("declaration", true);
        // Only the writing settings come from configuration; attributes, inferTypes and arrays get
        // fixed values that format and Formatter never read.
        return new Options(root, item, declaration, true, false, Set.of());
    }

    static Options parseOptions(Cfg cfg) {
        boolean attributes = cfg.bool("attributes", true);
        boolean infer = cfg.bool("inferTypes", false);
        List<String> arrays = cfg.strings("arrays", 256, 1024);
        // The reverse of formatOptions: rootName, itemName and declaration are fixed because parse
        // never reads them. Arrays are copied into a LinkedHashSet, so duplicate paths collapse,
        // and add matches them by exact dotted path.
        return new Options("root", "item", true, attributes, infer, new LinkedHashSet<>(arrays));
    }

    /** An XML name: a letter, underscore or colon, then letters, digits and {@code .-_:}. */
    static boolean name(String text) {
        // Character.isLetter accepts any Unicode letter, so "Größe", "a:b" and "_x.1" pass, while
        // "", "1a" and "-x" fail.
        if (text == null || text.isEmpty()) return false;
        char first = text.charAt(0);
        if (!Character.isLetter(first) && first != '_' && first != ':') return false;
        for (int i = 1; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '.' && ch != '-' && ch != '_' && ch != ':') return false;
        }
        return true;
    }

    static String format(Object value, Options options, boolean pretty) {
        String root = options.rootName();
        Object content = value;
        // A single-entry map whose key is a valid name and whose value is not a list supplies the
        // root: {"order": {"id": 1}} writes <order><id>1</id></order>. A map such as {"a": [1, 2]}
        // goes under rootName instead, as <root><a>1</a><a>2</a></root>.
        if (value instanceof Map<?, ?> map && map.size() == 1) {
            Map.Entry<?, ?> only = map.entrySet().iterator().next();
            String key = only.getKey().toString();
            if (name(key) && !(only.getValue() instanceof List<?>)) { // a repeating root has no single element — wrap it
                root = key;
                content = only.getValue();
            }
        }
        StringWriter out = new StringWriter();
        try {
            XMLStreamWriter writer = XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(out);
            if (options.declaration()) writer.writeStartDocument("UTF-8", "1.0");
            Formatter formatter = new Formatter(writer, options, pretty);
            // A top-level list becomes the root element holding one itemName element per member,
            // e.g. [1, 2] gives <root><item>1</item><item>2</item></root>.
            if (content instanceof List<?> list) formatter.wrapped(root, list, 0);
            else formatter.element(root, content, 0);
            writer.writeEndDocument();
            writer.close();
        } catch (XMLStreamException e) {
            // Writer failures keep their cause. A StageFailure thrown by Formatter for a bad name,
            // character or depth passes through unchanged.
            throw new StageFailure("cannot write XML: " + e.getMessage(), e);
        }
        return out.toString();
    }

    /** One document being written. */
    private static final class Formatter {
        final XMLStreamWriter out;
        final Options options;
        final boolean pretty;
        /**
         * Counts indent calls. Without a declaration, the very first tag gets no leading newline;
         * every later one does.
         */
        int written;

        Formatter(XMLStreamWriter out, Options options, boolean pretty) {
            this.out = out;
            this.options = options;
            this.pretty = pretty;
        }

        /** Break the line and indent, so pretty output reads as a document rather than one long tag run. */
        void indent(int depth) throws XMLStreamException {
            // With pretty off nothing is written, but the count still advances. With a
            // declaration, even the root starts on a new line after the prolog. A tag at depth 2
            // is preceded by "\n" plus four spaces.
            if (pretty && (written > 0 || options.declaration())) out.writeCharacters("\n" + "  ".repeat(depth));
            written++;
        }

        /** A list as one wrapper element holding one item element per member. */
        void wrapped(String name, List<?> items, int depth) throws XMLStreamException {
            // The depth check comes before anything is written for this level, so an over-deep
            // value fails before its start tag appears.
            check(depth);
            indent(depth);
            // An empty list still writes a self-closed wrapper, such as <root/>.
            if (items.isEmpty()) {
                out.writeEmptyElement(name);
                return;
            }
            out.writeStartElement(name);
            for (Object item : items) {
                // Members are named itemName at depth + 1, and a nested list becomes a wrapper
                // also named itemName: [[1]] writes <root><item><item>1</item></item></root>.
                if (item instanceof List<?> nested) wrapped(options.itemName(), nested, depth + 1);
                else element(options.itemName(), item, depth + 1);
            }
            // When pretty, the closing tag of a non-empty wrapper goes on its own line at the
            // wrapper's depth.
            indent(depth);
            out.writeEndElement();
        }

        /**
         * A map entry's value: each member of a list becomes a sibling element of the same name (none for an empty list),
         * a nested list becomes a wrapper element; anything else is one element.
         */
        void children(String name, Object value, int depth) throws XMLStreamException {
            // A list repeats the name as siblings at the same depth, so {"a": [1, 2]} gives
            // <a>1</a><a>2</a>. An empty list writes nothing, so that key leaves no trace in the
            // output.
            if (value instanceof List<?> list) {
                for (Object item : list) {
                    if (item instanceof List<?> nested) wrapped(name, nested, depth);
                    else element(name, item, depth);
                }
                return;
            }
            element(name, value, depth);
        }

        void element(String name, Object value, int depth) throws XMLStreamException {
            check(depth);
            // Map keys arrive here unchecked, so this is where a key such as "1st" or "a b" is
            // refused.
            if (!XmlCodec.name(name)) throw new StageFailure("'" + name + "' is not an XML element name");
            indent(depth);
            // Null is written as <name/>, like an empty map; parse reads such an element, with no
            // children or attributes, back as null.
            if (value == null) {
                out.writeEmptyElement(name);
                return;
            }
            if (value instanceof Map<?, ?> map) {
                // The first pass sorts entries: "#text" is held aside, "@" keys are left for the
                // second pass, and the other keys are kept in map order as child elements.
                List<Map.Entry<?, ?>> elements = new ArrayList<>();
                Object text = null;
                boolean empty = true;
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    String key = e.getKey().toString();
                    if (key.equals("#text")) text = e.getValue();
                    else if (!key.startsWith("@")) {
                        elements.add(e);
                    }
                }
                // An element with only attributes is self-closed, e.g. {"@id": 7} gives <name
                // id="7"/>; StAX accepts attributes after writeEmptyElement until the next event.
                empty = elements.isEmpty() && text == null;
                if (empty) out.writeEmptyElement(name); // opened only when it will hold something
                else out.writeStartElement(name);
                // StAX takes attributes only directly after a start tag, so they must be written
                // before any text or child, which a single pass over the map could not guarantee.
                for (Map.Entry<?, ?> e : map.entrySet()) { // attributes first, whatever order they had in the map
                    String key = e.getKey().toString();
                    if (!key.startsWith("@")) continue;
                    String attribute = key.substring(1);
                    // The name after "@" must itself be valid, so a bare "@" key is refused.
                    if (!name(attribute)) throw new StageFailure("'" + attribute + "' is not an XML attribute name");
                    if (e.getValue() instanceof Map<?, ?> || e.getValue() instanceof List<?>)
                        throw new StageFailure("attribute " + attribute + " must be a single value");
                    out.writeAttribute(attribute, text(e.getValue()));
                }
                if (empty) return;
                // Text is written before any child element, so a map holding both "#text" and
                // children puts the text first.
                if (text != null) out.writeCharacters(text(text));
                for (Map.Entry<?, ?> e : elements) children(e.getKey().toString(), e.getValue(), depth + 1);
                // The closing tag is indented only when the element holds children and no text;
                // with text, an indent would add whitespace to that text.
                if (!elements.isEmpty() && text == null) indent(depth);
                out.writeEndElement();
            } else { // a scalar is the element's text
                // A scalar is written as an explicit start tag, its text and an end tag, even when
                // the text is empty.
                out.writeStartElement(name);
                out.writeCharacters(text(value));
                out.writeEndElement();
            }
        }

        /** The value as text, refused if it holds a character XML 1.0 cannot represent. */
        private static String text(Object value) {
            String text = Template.text(value);
            for (int i = 0; i < text.length(); i++) { // char-scan, so surrogate pairs never false-positive
                char ch = text.charAt(i);
                // Among single UTF-16 units these are the characters XML 1.0 forbids: controls
                // other than tab, LF and CR, plus U+FFFE and U+FFFF.
                if ((ch < 0x20 && ch != '\t' && ch != '\n' && ch != '\r') || ch == 0xFFFE || ch == 0xFFFF)
                    throw new StageFailure("the text holds a character XML 1.0 cannot represent");
            }
            return text;
        }

        private static void check(int depth) {
            // The root is depth 0, so levels 0 to 63 are allowed and a 65th level fails.
            if (depth >= MAX_DEPTH) throw new StageFailure("the value is nested deeper than " + MAX_DEPTH + " levels");
        }
    }

    // ---- Parsing -----------------------------------------------------------------------------

    /** One open element while parsing: its map takes text, attributes, and child elements; duplicate names coalesce into arrays. */
    private static final class Frame {
        /**
         * The qualified element name; it is the key under which this frame's value is stored in
         * its parent.
         */
        final String name;
        /** The dotted element path from the root — how an {@code arrays} entry is matched. */
        final String path;
        /**
         * Filled with attributes when the frame is created and with each child's value as that
         * child closes, in document order.
         */
        final Map<String, Object> members = new LinkedHashMap<>();
        /**
         * Collects all character data, including whitespace between child tags; value decides
         * whether it counts.
         */
        final StringBuilder text = new StringBuilder();
        /**
         * Set when any child start tag, even an empty one, appears inside; together with
         * attributes this decides between a scalar and a map.
         */
        boolean children;
        boolean attributes;

        Frame(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    static Object parse(String text, Options options) {
        // The size check runs before a parser is created. The result normally holds one entry, the
        // root name mapped to its value, e.g. "<a>1</a>" gives {"a": "1"}.
        if (text.length() > MAX_CHARS) throw new StageFailure("the XML is larger than " + (MAX_CHARS >> 20) + " MiB");
        XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);              // no <!DOCTYPE = no xxe, no inline entities
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);      // prefixes survive verbatim in names
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);            // CDATA body merges into one text event
        XMLStreamReader reader = null;
        try {
            reader = factory.createXMLStreamReader(new StringReader(text));
            return read(reader, options);
        } catch (XMLStreamException e) {
            // Only StAX errors are wrapped here. A StageFailure thrown inside read, such as for
            // depth or entities, propagates as it is, and finally closes the reader in both cases.
            throw new StageFailure("invalid XML: " + message(e), e);
        } finally {
            close(reader);
        }
    }

    /** Keep just the parser's message, without the position prefix. */
    private static String message(XMLStreamException e) {
        String text = e.getMessage() == null ? e.toString() : e.getMessage();
        // When the message contains "Message: ", only what follows those 9 characters is kept;
        // other messages pass through whole.
        int at = text.indexOf("Message: ");
        return at >= 0 ? text.substring(at + 9) : text;
    }

    /** Close the reader, if one was created, ignoring a failure to close. */
    private static void close(XMLStreamReader reader) {
        if (reader == null) return;
        try {
            reader.close();
        } catch (XMLStreamException ignored) {
        }
    }

    private static Object read(XMLStreamReader reader, Options options) throws XMLStreamException {
        // The top of the stack is the innermost open element.
        Deque<Frame> stack = new ArrayDeque<>();
        Map<String, Object> document = new LinkedHashMap<>(); // the whole tree is built in memory; size and depth are bounded
        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamConstants.START_ELEMENT -> {
                    // Checked before the push, so at most 64 frames are ever open.
                    if (stack.size() >= MAX_DEPTH) throw new StageFailure("the XML is nested deeper than " + MAX_DEPTH + " levels");
                    String name = qualified(reader);
                    Frame parent = stack.peek();
                    if (parent != null) parent.children = true;
                    // For <c> inside <b> inside <a>, the path is "a.b.c"; an arrays entry must
                    // equal this string exactly.
                    Frame frame = new Frame(name, parent == null ? name : parent.path + "." + name);
                    // With attributes off, nothing is recorded and frame.attributes stays false,
                    // so an element carrying only attributes reads as a scalar or null.
                    if (options.attributes()) attributes(reader, frame, options);
                    stack.push(frame);
                }
                case XMLStreamConstants.END_ELEMENT -> {
                    Frame frame = stack.pop();
                    Object value = value(frame, options);
                    // The root frame's value goes into document and every other value into its
                    // parent's members, so a parent's map is complete before the parent itself is
                    // closed.
                    Map<String, Object> into = stack.isEmpty() ? document : stack.peek().members;
                    add(into, frame, value, options);
                }
                case XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA, XMLStreamConstants.SPACE -> {
                    Frame frame = stack.peek();
                    // Text outside any element, where the stack is empty, is dropped.
                    if (frame != null) frame.text.append(reader.getText());
                }
                case XMLStreamConstants.ENTITY_REFERENCE -> throw new StageFailure("XML entity references are refused");
                case XMLStreamConstants.DTD, XMLStreamConstants.ENTITY_DECLARATION ->
                    throw new StageFailure("XML with a DTD or entity declarations is refused");
                default -> { // other events, such as comments and processing instructions, carry no content
                }
            }
        }
        return document;
    }

    /** The element's name, with its prefix if it has one. */
    private static String qualified(XMLStreamReader reader) {
        String prefix = reader.getPrefix();
        String local = reader.getLocalName();
        return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
    }

    private static void attributes(XMLStreamReader reader, Frame frame, Options options) {
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            String prefix = reader.getAttributePrefix(i);
            String local = reader.getAttributeLocalName(i);
            String name = prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
            // Attribute values pass through scalar, so inferTypes applies to them; the namespace
            // URIs below are stored as raw strings.
            frame.members.put("@" + name, scalar(reader.getAttributeValue(i), options));
            frame.attributes = true;
        }
        for (int i = 0; i < reader.getNamespaceCount(); i++) { // xmlns declarations are attributes the reader keeps separately
            String prefix = reader.getNamespacePrefix(i);
            // A default namespace becomes "@xmlns", and a prefixed one "@xmlns:p".
            String name = prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix;
            frame.members.put("@" + name, reader.getNamespaceURI(i));
            frame.attributes = true;
        }
    }

    /** An element with no children and no attributes is a text scalar; one with either is a map keyed {@code @} / {@code #text}. */
    private static Object value(Frame frame, Options options) {
        String text = frame.text.toString(); // coalescing keeps a CDATA body inline, so this IS the element's text
        // For a leaf without attributes, "<a/>" and "<a></a>" give null; otherwise the untrimmed
        // text is returned, so "<a> x </a>" gives " x ".
        if (!frame.children && !frame.attributes) return text.isEmpty() ? null : scalar(text, options);
        String trimmed = text.strip();
        // Whitespace-only text is dropped for a map, so "<a>\n  <b>1</b>\n</a>" gives {"b": "1"}
        // with no "#text".
        if (!trimmed.isEmpty()) {
            // an element with children stores its text trimmed, so whitespace between tags adds no '#text';
            // a leaf with attributes keeps its text as it is
            String own = frame.children ? trimmed : text;
            frame.members.put("#text", scalar(own, options));
        }
        return frame.members;
    }

    private static void add(Map<String, Object> into, Frame frame, Object value, Options options) {
        // The first <x> is stored as a plain value; the second finds a non-list value and replaces
        // it with [first, second]; a third is appended. A path listed in arrays starts a
        // one-element list even on first sight.
        Object existing = into.get(frame.name);
        if (existing instanceof List<?> list) {
            ((List<Object>) list).add(value);
            return;
        }
        List<Object> values = new ArrayList<>();
        // containsKey is used rather than a null test, so a first value that is null (an empty
        // element) still counts as seen and becomes the list's first member.
        if (into.containsKey(frame.name)) values.add(existing);
        else if (!options.arrays().contains(frame.path)) {
            into.put(frame.name, value); // the common case: a name seen once is a field
            return;
        }
        // a repeated name coalesces; a path listed in arrays is always a list
        values.add(value);
        into.put(frame.name, values);
    }

    private static Object scalar(String text, Options options) {
        // Without inferTypes every text and attribute value stays a String.
        if (!options.inferTypes()) return text;
        if (text.equals("true")) return true;
        if (text.equals("false")) return false;
        // Matches "0", "-12", "3.50" and "1e9", but not "+1", "01", ".5" or "1."; BigDecimal keeps
        // the scale of "3.50". Text of 400 or more chars stays a String.
        if (text.length() < 400 && text.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) return new java.math.BigDecimal(text); // only short numbers are converted
        return text;
    }
}
