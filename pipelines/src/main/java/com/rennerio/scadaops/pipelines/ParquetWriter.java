/*
 * Turns a list of map records into a complete Parquet file held in memory. write first walks every
 * record to infer a tree of Node objects, widening each field's kind and marking fields optional;
 * finish then settles unresolved kinds and assign gives each leaf a Column with its maximum
 * definition and repetition levels. file splits the records into row groups, shreds each group
 * into the columns, writes each column through ParquetChunkWriter, and ends with the Thrift
 * footer, its length and the magic. The tree and columns are fields, so an instance serves one
 * write call.
 */
package com.rennerio.scadaops.pipelines;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Encodes a list of records as a Parquet file. */
final class ParquetWriter {

    private static final byte[] MAGIC = "PAR1".getBytes(StandardCharsets.US_ASCII);
    private final ParquetCodec.Options options;
    private final boolean dictionary;
    private final int pageBytes;

    /**
     * NULL marks a field seen only as null so far; finish turns any that remain into STRING. JSON
     * is the fallback for mixed or unsupported values, stored as rendered text.
     */
    enum Kind { NULL, BOOLEAN, INT64, DOUBLE, STRING, TIMESTAMP, JSON, GROUP, LIST }

    /**
     * seen counts appearances inside a parent value, nulls included, and present counts non-null
     * ones; finish compares a child's seen with its parent's present. leaves gathers every Column
     * below this node in schema order.
     */
    static final class Node {
        final String name;
        Kind kind = Kind.NULL;
        boolean optional;
        long seen;
        long present;
        final Map<String, Node> children = new LinkedHashMap<>();
        Node element;
        final List<Column> leaves = new ArrayList<>();
        Node(String name) { this.name = name; }
    }

    /**
     * Holds one leaf's data for the current row group: parallel reps and defs slots up to count,
     * and only the non-null values, so values can be shorter than count.
     */
    static final class Column {
        final Node node;
        final List<String> path;
        final int maxDef;
        final int maxRep;
        int[] reps = new int[64];
        int[] defs = new int[64];
        int count;
        final List<Object> values = new ArrayList<>();

        Column(Node node, List<String> path, int maxDef, int maxRep) {
            this.node = node;
            this.path = path;
            this.maxDef = maxDef;
            this.maxRep = maxRep;
        }

        void add(int rep, int def, Object value) {
            if (count == reps.length) {
                reps = Arrays.copyOf(reps, count * 2);
                defs = Arrays.copyOf(defs, count * 2);
            }
            reps[count] = rep;
            defs[count] = def;
            count++;
            // Null slots (missing values, empty lists) record levels only
            // and add no value.
            if (value != null) {
                values.add(value);
            }
        }

        void clear() {
            count = 0;
            values.clear();
        }
    }

    private final Node root = new Node("schema");
    private final List<Column> columns = new ArrayList<>();

    ParquetWriter(ParquetCodec.Options options) {
        this(options, true, 1 << 20);
    }

    ParquetWriter(ParquetCodec.Options options, boolean dictionary, int pageBytes) {
        this.options = options;
        this.dictionary = dictionary;
        this.pageBytes = pageBytes;
    }

    /**
     * A non-list value becomes a one-record list and null becomes a non-map value, so anything but
     * a map fails the objects check.
     */
    byte[] write(Object value) {
        List<?> records = value instanceof List<?> list ? list : List.of(value == null ? "" : value);
        if (records.isEmpty()) {
            throw new StageFailure("there are no records to write as Parquet");
        }
        // The root must be GROUP before finish and assign, and its present count is the number of
        // records each top-level field should appear in.
        root.kind = Kind.GROUP;
        for (Object record : records) {
            if (!(record instanceof Map)) {
                throw new StageFailure("Parquet records must be objects");
            }
            root.present++;
            observeGroup(root, (Map<?, ?>) record);
        }
        finish(root);
        if (root.children.isEmpty()) {
            throw new StageFailure("the records have no fields");
        }
        for (Node child : root.children.values()) {
            assign(child, List.of(), 0, 0);
        }
        return file(records);
    }

    /**
     * A null only marks the node optional. The casts hold because merge yields GROUP or LIST only
     * when this value is itself a map or list; all list items share one element node, so their
     * kinds widen together.
     */
    private void observe(Node node, Object value) {
        node.seen++;
        if (value == null) {
            node.optional = true;
            return;
        }
        node.present++;
        Kind kind = kindOf(value);
        node.kind = merge(node.kind, kind);
        if (node.kind == Kind.GROUP) {
            observeGroup(node, (Map<?, ?>) value);
        } else if (node.kind == Kind.LIST) {
            if (node.element == null) {
                node.element = new Node("element");
            }
            for (Object item : (List<?>) value) {
                observe(node.element, item);
            }
        }
    }

    private void observeGroup(Node node, Map<?, ?> map) {
        for (var e : map.entrySet()) {
            String key = e.getKey().toString();
            observe(node.children.computeIfAbsent(key, Node::new), e.getValue());
        }
    }

    /**
     * BigDecimal values with a positive scale or outside long range are DOUBLE, so 1.0 is DOUBLE
     * while 1E+3 is INT64.
     */
    private Kind kindOf(Object value) {
        if (value instanceof Boolean) return Kind.BOOLEAN;
        if (value instanceof Map) return Kind.GROUP;
        if (value instanceof List) return Kind.LIST;
        if (value instanceof String s) {
            return options.timestamps() && instant(s) != null ? Kind.TIMESTAMP : Kind.STRING;
        }
        if (value instanceof BigDecimal d) {
            return integral(d) ? Kind.INT64 : Kind.DOUBLE;
        }
        if (value instanceof Long || value instanceof Integer) return Kind.INT64;
        if (value instanceof Number) return Kind.DOUBLE;
        return Kind.JSON;
    }

    private static boolean integral(BigDecimal d) {
        if (d.scale() > 0) {
            return false;
        }
        try {
            d.longValueExact();
            return true;
        } catch (ArithmeticException e) {
            return false;
        }
    }

    /**
     * The first non-null kind wins, INT64 with DOUBLE widens to DOUBLE, TIMESTAMP with STRING to
     * STRING, and any other clash, such as GROUP with LIST, gives JSON, which then absorbs every
     * later kind.
     */
    private static Kind merge(Kind a, Kind b) {
        if (a == Kind.NULL || a == b) return b;
        if (b == Kind.NULL) return a;
        if (a == Kind.JSON || b == Kind.JSON) return Kind.JSON;
        if (a == Kind.INT64 && b == Kind.DOUBLE || a == Kind.DOUBLE && b == Kind.INT64) {
            return Kind.DOUBLE;
        }
        if (a == Kind.STRING && b == Kind.TIMESTAMP || a == Kind.TIMESTAMP && b == Kind.STRING) {
            return Kind.STRING;
        }
        return Kind.JSON;
    }

    private void finish(Node node) {
        if (node.kind == Kind.GROUP) {
            for (Node child : node.children.values()) {
                // A child seen in fewer records than the parent had present, say 2 of 3, was
                // missing at least once, so it must be optional.
                if (child.seen < node.present) {
                    child.optional = true;
                }
                finish(child);
            }
            // A nested object that never had keys cannot be a Parquet group, so it is stored as
            // JSON text.
            if (node.children.isEmpty() && node != root) {
                node.kind = Kind.JSON;
            }
        } else if (node.kind == Kind.LIST) {
            finish(node.element);
        }
        // Fields that only held nulls, and elements of lists that were always empty, get STRING so
        // they still have a physical type.
        if (node.kind == Kind.NULL) {
            node.kind = Kind.STRING;
        }
    }

    /**
     * Visits children in the same order as schema, so columns line up with the schema leaves. Each
     * optional node adds a definition level and a LIST adds one definition and one repetition
     * level for its repeated list group: an optional list of optional strings gives maxDef 3 and
     * maxRep 1.
     */
    private void assign(Node node, List<String> parent, int def, int rep) {
        List<String> path = new ArrayList<>(parent);
        path.add(node.name);
        int d = def + (node.optional ? 1 : 0);
        switch (node.kind) {
            case GROUP -> {
                for (Node child : node.children.values()) {
                    assign(child, path, d, rep);
                    node.leaves.addAll(child.leaves);
                }
            }
            case LIST -> {
                path.add("list");
                assign(node.element, path, d + 1, rep + 1);
                node.leaves.addAll(node.element.leaves);
            }
            default -> {
                Column column = new Column(node, List.copyOf(path), d, rep);
                node.leaves.add(column);
                columns.add(column);
            }
        }
    }

    /**
     * A null or absent value writes the incoming def to every leaf below, recording how deep the
     * value was defined.
     */
    private void shred(Node node, Object value, int rep, int def, int depth) {
        if (value == null) {
            for (Column c : node.leaves) {
                c.add(rep, def, null);
            }
            return;
        }
        int d = def + (node.optional ? 1 : 0);
        switch (node.kind) {
            case GROUP -> {
                @SuppressWarnings("unchecked")
                Map<Object, Object> map = (Map<Object, Object>) value;
                for (Node child : node.children.values()) {
                    shred(child, map.get(child.name), rep, d, depth);
                }
            }
            case LIST -> {
                List<?> items = (List<?>) value;
                // An empty list is defined up to this node but has no items, so leaves get def d
                // with no value.
                if (items.isEmpty()) {
                    for (Column c : node.leaves) c.add(rep, d, null);
                    return;
                }
                for (int i = 0; i < items.size(); i++) {
                    // The first item keeps the incoming repetition level, zero at a record start;
                    // later items repeat at this list's depth. A required list of required strings
                    // holding a and b gives (rep 0, def 1, a) then (rep 1, def 1, b).
                    shred(node.element, items.get(i), i == 0 ? rep : depth + 1, d + 1, depth + 1);
                }
            }
            default -> node.leaves.getFirst().add(rep, d, leaf(node.kind, value));
        }
    }

    /**
     * A value whose kind was widened, such as an Integer in a DOUBLE column, is converted through
     * its Number methods.
     */
    private static Object leaf(Kind kind, Object value) {
        return switch (kind) {
            case BOOLEAN -> value;
            case INT64 -> ((Number) value).longValue();
            case DOUBLE -> ((Number) value).doubleValue();
            case STRING -> ((String) value).getBytes(StandardCharsets.UTF_8);
            case TIMESTAMP -> micros(instant((String) value));
            default -> Json.render(value).getBytes(StandardCharsets.UTF_8);
        };
    }

    /**
     * The length and leading-digit checks reject most strings before a full offset date-time
     * parse; text without an offset fails and gives null.
     */
    static Instant instant(String text) {
        if (text.length() < 10 || text.length() > 40 || !Character.isDigit(text.charAt(0))) {
            return null;
        }
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static long micros(Instant instant) {
        return ChronoUnit.MICROS.between(Instant.EPOCH, instant);
    }

    private byte[] file(List<?> records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(MAGIC);
        List<ThriftCompact.Struct> groups = new ArrayList<>();
        int size = options.rowGroupRows();
        for (int start = 0; start < records.size(); start += size) {
            List<?> rows = records.subList(start, Math.min(records.size(), start + size));
            for (Column c : columns) c.clear();
            for (Object row : rows) shred(root, row, 0, 0, 0);
            groups.add(rowGroup(out, rows.size(), groups.size()));
            // Checking after each group stops once output passes 16 << 20 = 16,777,216 bytes,
            // before encoding later groups.
            if (out.size() > 16 << 20) {
                throw new StageFailure("the Parquet file is larger than 16 MiB");
            }
        }
        // Parquet FileMetaData in Thrift compact form: version, flattened schema, total rows, row
        // groups, creator and one column order per leaf.
        ThriftCompact.Struct meta = new ThriftCompact.Struct()
                .i32(1, 1)
                .list(2, ThriftCompact.STRUCT, schema())
                .i64(3, records.size())
                .list(4, ThriftCompact.STRUCT, groups)
                .string(6, "SCADAOps pipelines")
                .list(7, ThriftCompact.STRUCT, columnOrders());
        byte[] footer = meta.bytes();
        out.writeBytes(footer);
        // Readers locate the footer from the end through this 4-byte little-endian length followed
        // by the magic.
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(footer.length).array());
        out.writeBytes(MAGIC);
        if (out.size() > 16 << 20) {
            throw new StageFailure("the Parquet file is larger than 16 MiB");
        }
        return out.toByteArray();
    }

    /**
     * Chunks go straight into out in columns order; the group's start offset and byte span become
     * its file offset and total compressed size.
     */
    private ThriftCompact.Struct rowGroup(ByteArrayOutputStream out, int rows, int ordinal) {
        long start = out.size();
        long uncompressed = 0;
        ParquetChunkWriter writer = new ParquetChunkWriter(
                options.compression().code, dictionary, pageBytes);
        List<ThriftCompact.Struct> chunks = new ArrayList<>();
        for (Column c : columns) {
            ParquetChunkWriter.Written written = writer.write(out, c, physical(c.node.kind));
            uncompressed += written.uncompressed();
            chunks.add(written.chunk());
        }
        return new ThriftCompact.Struct()
                .list(1, ThriftCompact.STRUCT, chunks)
                .i64(2, uncompressed)
                .i64(3, rows)
                .i64(5, start)
                .i64(6, out.size() - start)
                .i16(7, ordinal);
    }

    private List<ThriftCompact.Struct> columnOrders() {
        List<ThriftCompact.Struct> orders = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            orders.add(new ThriftCompact.Struct().struct(1, new ThriftCompact.Struct()));
        }
        return orders;
    }

    /** Parquet physical type codes: BOOLEAN, INT64, DOUBLE, BYTE_ARRAY. */
    private static int physical(Kind kind) {
        return switch (kind) {
            case BOOLEAN -> 0;
            case INT64, TIMESTAMP -> 2;
            case DOUBLE -> 5;
            default -> 6;
        };
    }

    /**
     * Parquet's schema is a flat depth-first list in which each group states its child count and
     * its children follow it.
     */
    private List<ThriftCompact.Struct> schema() {
        List<ThriftCompact.Struct> elements = new ArrayList<>();
        elements.add(new ThriftCompact.Struct().string(4, "schema").i32(5, root.children.size()));
        for (Node child : root.children.values()) {
            element(child, elements);
        }
        return elements;
    }

    private static void element(Node node, List<ThriftCompact.Struct> out) {
        int repetition = node.optional ? 1 : 0;
        switch (node.kind) {
            case GROUP -> {
                out.add(new ThriftCompact.Struct().i32(3, repetition).string(4, node.name)
                        .i32(5, node.children.size()));
                for (Node child : node.children.values()) element(child, out);
            }
            case LIST -> {
                // Lists use the three-level layout: an outer group annotated as LIST, a repeated
                // group named list with one child, then the element.
                out.add(new ThriftCompact.Struct().i32(3, repetition).string(4, node.name)
                        .i32(5, 1).i32(6, 3)
                        .struct(10, new ThriftCompact.Struct().struct(3, new ThriftCompact.Struct())));
                out.add(new ThriftCompact.Struct().i32(3, 2).string(4, "list").i32(5, 1));
                element(node.element, out);
            }
            default -> out.add(leafElement(node, repetition));
        }
    }

    private static ThriftCompact.Struct leafElement(Node node, int repetition) {
        ThriftCompact.Struct s = new ThriftCompact.Struct()
                .i32(1, physical(node.kind))
                .i32(3, repetition)
                .string(4, node.name);
        ThriftCompact.Struct empty = new ThriftCompact.Struct();
        return switch (node.kind) {
            // Byte arrays are annotated as UTF-8 strings or JSON, and INT64 timestamps as
            // UTC-adjusted microseconds; BOOLEAN, INT64 and DOUBLE carry only the physical type.
            case STRING -> s.i32(6, 0).struct(10, new ThriftCompact.Struct().struct(1, empty));
            case TIMESTAMP -> {
                ThriftCompact.Struct unit = new ThriftCompact.Struct().struct(2, empty);
                ThriftCompact.Struct timestamp = new ThriftCompact.Struct()
                        .bool(1, true).struct(2, unit);
                yield s.i32(6, 10).struct(10,
                        new ThriftCompact.Struct().struct(8, timestamp));
            }
            case JSON -> s.i32(6, 19).struct(10,
                    new ThriftCompact.Struct().struct(12, empty));
            default -> s;
        };
    }
}
