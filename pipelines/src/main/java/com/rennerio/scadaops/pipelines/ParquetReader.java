/*
 * Decodes an in-memory Parquet file into a list of JSON-ready records, one LinkedHashMap per row.
 * read wraps records, which checks the magic bytes and footer, then parses the Thrift footer into
 * a tree of SNode objects with definition and repetition maxima. It then walks each row group:
 * every leaf column's pages are decompressed and decoded into a Decoded buffer, and placed into
 * the row maps by repetition and definition level. Finally each row is converted so that LIST and
 * MAP groups become JSON arrays and objects. root, leaves and the counters for rows, levels and
 * expanded bytes fill during a read and are never reset, so one instance serves one read.
 */
package com.rennerio.scadaops.pipelines;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reads Parquet files into JSON records.
 */
final class ParquetReader {

    /** Maximum allowed uncompressed size of a single Parquet page.
     */
    private static final int MAX_PAGE = 64 * 1024 * 1024;

    /** Maximum number of values or levels accepted for all columns in one Parquet file.
     */
    static final long MAX_LEVELS = 16L * 1024 * 1024;

    /**
     * Whole Parquet file; every offset below indexes into this array.
     */
    private final byte[] file;
    /**
     * Running total of declared uncompressed page sizes across all columns, checked against the
     * 256 MiB cap in account.
     */
    private long expanded;
    /**
     * Running total of data values and dictionary entries across all pages and columns, checked
     * against MAX_LEVELS in values.
     */
    private long levels;
    /**
     * Sum of row-group row counts seen so far, so the million-row cap holds even when the footer's
     * own num_rows is smaller.
     */
    private long rowsRead;

    ParquetReader(byte[] file) { this.file = file; }

    /**
     * Turns any unexpected runtime failure from decoding (bad cast, index out of range, malformed
     * Thrift) into a StageFailure, while StageFailures already carrying a specific message pass
     * through unchanged.
     */
    List<Object> read() {
        try {
            return records();
        } catch (StageFailure e) {
            throw e;
        } catch (RuntimeException e) {
            // Some exceptions carry no message; the class name is used then so the failure text is
            // never empty.
            String detail = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            throw new StageFailure("not a readable Parquet file: " + detail, e);
        }
    }

    private List<Object> records() {
        // The raw input is capped at MAX_LEVELS bytes (16 MiB) before any parsing starts.
        if (file.length > MAX_LEVELS) throw new StageFailure("the Parquet data is larger than 16 MiB");
        // A valid file is at least 12 bytes: leading magic, 4-byte footer length and trailing
        // magic, so both magic checks have 4 readable bytes.
        if (file.length < 12 || !magic(0) || !magic(file.length - 4)) {
            // A file that fails the magic check but ends in PARE is reported as encrypted rather
            // than as non-Parquet.
            if (file.length >= 4 && "PARE".equals(new String(file, file.length - 4, 4,
                    java.nio.charset.StandardCharsets.US_ASCII))) {
                throw new StageFailure("encrypted Parquet files are not supported");
            }
            throw new StageFailure("the data is not a Parquet file");
        }

        // The 4 bytes before the trailing magic hold the footer length, little-endian; the footer
        // ends right before them.
        int footerLength = ByteBuffer.wrap(file, file.length - 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int footerStart = file.length - 8 - footerLength;
        // The footer must not reach into the leading 4-byte magic. E.g. a 100-byte file with
        // footerLength 90 gives footerStart 2 and is rejected.
        if (footerLength <= 0 || footerStart < 4) throw new IllegalArgumentException("the footer length is invalid");
        // Footer struct fields used: 2 is the schema list, 3 num_rows, 4 the row groups.
        Map<Integer, Object> meta = ThriftCompact.read(file, footerStart, footerLength);
        long rows = ThriftCompact.required(meta, 3, "num_rows");
        if (rows > 1_000_000L) throw new StageFailure("the Parquet file has more than 1 000 000 rows");
        // Must run before the row groups so that leaves, their order and their level maxima exist
        // when columns are decoded.
        schema(ThriftCompact.list(meta, 2));

        List<Object> records = new ArrayList<>();
        for (Object group : ThriftCompact.list(meta, 4)) records.addAll(rowGroup(map(group)));
        return records;
    }

    /**
     * Compares the 4 bytes starting at at with PAR1; callers ensure 4 bytes remain.
     */
    private boolean magic(int at) {
        return file[at] == 'P' && file[at + 1] == 'A' && file[at + 2] == 'R' && file[at + 3] == '1';
    }

    /**
     * Unchecked cast of a decoded Thrift struct; a value that is not a Map fails with
     * ClassCastException, which read reports as an unreadable file.
     */
    private static Map<Integer, Object> map(Object o) { return (Map<Integer, Object>) o; }

    /**
     * Root of the schema tree; it adds no levels itself, since only its children start at level 0.
     */
    private final SNode root = new SNode();
    /**
     * Leaf columns in depth-first schema order, which is the order column chunks are matched to in
     * each row group.
     */
    private final List<SNode> leaves = new ArrayList<>();

    /**
     * The footer stores the schema as a flattened depth-first list in which each group gives its
     * child count; fill rebuilds the tree by consuming elements through a shared cursor.
     */
    private void schema(List<Object> elements) {
        if (elements.isEmpty()) throw new IllegalArgumentException("the schema is empty");
        // One-element array so recursive fill calls advance the same cursor; element 0 is the
        // root, so the cursor starts at 1.
        int[] next = {1};
        fill(root, map(elements.getFirst()), elements, next, 0);
        // Every element must belong to the tree; leftovers mean the child counts do not cover the
        // whole list.
        if (next[0] != elements.size()) throw new IllegalArgumentException("the schema is malformed");
        for (SNode child : root.children) levels(child, 0, 0);
    }

    /**
     * Copies schema element fields (4 name, 3 repetition, 6 converted type, 10 logical type, 7
     * scale, 5 child count, 1 physical type, 2 type length) into node and recursively builds its
     * children.
     */
    private void fill(SNode node, Map<Integer, Object> e, List<Object> all, int[] next, int depth) {
        if (depth > 64) throw new IllegalArgumentException("the schema is nested too deeply");
        node.name = ThriftCompact.string(e, 4);
        node.repetition = (int) ThriftCompact.integer(e, 3, 0);
        node.converted = (int) ThriftCompact.integer(e, 6, -1);
        node.logical = ThriftCompact.struct(e, 10);
        node.scale = (int) ThriftCompact.integer(e, 7, 0);
        long children = ThriftCompact.integer(e, 5, -1);
        // Only an element with no child count and a physical type is a leaf; an element with
        // neither becomes a childless group, because the loop below runs zero times.
        if (children < 0 && e.containsKey(1)) {
            node.type = (int) ThriftCompact.integer(e, 1, -1);
            node.typeLength = (int) ThriftCompact.integer(e, 2, 0);
            // A decimal logical type's own scale overrides the element's scale field, which is
            // kept when the logical struct has none.
            if (node.logical != null && node.logical.get(5) instanceof Map<?, ?> decimal)
                node.scale = (int) ThriftCompact.integer(map(decimal), 1, node.scale);
            return;
        }
        for (long i = 0; i < Math.max(children, 0); i++) {
            // A child count that runs past the end of the list fails here instead of reading out
            // of range.
            if (next[0] >= all.size()) throw new IllegalArgumentException("the schema is truncated");
            SNode child = new SNode();
            fill(child, map(all.get(next[0]++)), all, next, depth + 1);
            node.children.add(child);
        }
    }

    /**
     * Computes level maxima top-down: any node whose repetition is not 0 adds one definition
     * level, and each repeated node adds one repetition level. E.g. optional group a holding
     * repeated group list holding optional element gives element maxDef 3 and maxRep 1.
     */
    private void levels(SNode node, int def, int rep) {
        node.maxDef = def + (node.repetition == 0 ? 0 : 1);
        node.maxRep = rep + (node.repeated() ? 1 : 0);
        if (!node.group()) {
            node.leaves.add(node);
            leaves.add(node);
            return;
        }
        for (SNode child : node.children) {
            levels(child, node.maxDef, node.maxRep);
            // Each group's leaves list collects the leaf columns of its subtree in schema order.
            node.leaves.addAll(child.leaves);
        }
    }

    /**
     * Builds one empty map per row, fills the maps column by column, then converts each from raw
     * nested maps and lists into its final JSON shape.
     */
    private List<Object> rowGroup(Map<Integer, Object> group) {
        long rows = ThriftCompact.required(group, 3, "row group num_rows");
        // Added before the check, so the cap applies to the file total and a negative count is
        // still rejected.
        rowsRead += rows;
        if (rows < 0 || rowsRead > 1_000_000L) throw new StageFailure("the Parquet file has more than 1 000 000 rows");
        List<Object> chunks = ThriftCompact.list(group, 1);
        // Chunks are matched to leaves by position, so their count must equal the number of leaf
        // columns.
        if (chunks.size() != leaves.size()) throw new IllegalArgumentException("a row group does not match the schema");

        List<Object> records = new ArrayList<>();
        for (long i = 0; i < rows; i++) records.add(new LinkedHashMap<String, Object>());
        for (int c = 0; c < leaves.size(); c++) {
            Map<Integer, Object> chunk = map(chunks.get(c));
            // Field 1 of a column chunk is a file path; only chunks stored in this file can be
            // read.
            if (chunk.containsKey(1))
                throw new StageFailure("Parquet column chunks in other files are not supported");
            Map<Integer, Object> meta = ThriftCompact.struct(chunk, 3);
            if (meta == null) throw new IllegalArgumentException("a column chunk has no metadata");
            List<SNode> branch = branch(leaves.get(c));
            assemble(records, branch, column(leaves.get(c), meta));
        }

        List<Object> out = new ArrayList<>();
        for (Object record : records) out.add(convertGroup(record, root));
        return out;
    }

    /**
     * Path from a top-level field down to leaf, inclusive; root itself is left out, so
     * branch.get(0) is a direct child of root.
     */
    private List<SNode> branch(SNode leaf) {
        List<SNode> path = new ArrayList<>();
        find(root, leaf, path);
        return path;
    }

    /**
     * Depth-first search that appends each visited child and removes it again when its subtree
     * does not contain leaf; nodes are compared by identity.
     */
    private static boolean find(SNode node, SNode leaf, List<SNode> path) {
        for (SNode child : node.children) {
            path.add(child);
            if (child == leaf || find(child, leaf, path)) return true;
            path.removeLast();
        }
        return false;
    }

    /**
     * Decoded levels for one page; values holds only entries whose definition level reaches the
     * leaf's maximum, so it can be shorter than count.
     */
    private record Page(int[] reps, int[] defs, int count, List<Object> values) {}

    /**
     * Decoded column data.
     */
    static final class Decoded {
        /**
         * Parallel arrays of repetition and definition levels, valid up to count; add grows them
         * on demand.
         */
        int[] reps = new int[256];
        int[] defs = new int[256];
        int count;
        /** Decoded and logically converted values. */
        final List<Object> values = new ArrayList<>();

        /**
         * Appends a page's levels and values, at least doubling capacity when it would overflow,
         * so repeated appends stay amortised linear. E.g. count 200 plus a 100-entry page grows
         * the arrays from 256 to 512.
         */
        void add(Page page) {
            if (count + page.count > reps.length) {
                int size = Math.max(reps.length * 2, count + page.count());
                reps = Arrays.copyOf(reps, size);
                defs = Arrays.copyOf(defs, size);
            }
            System.arraycopy(page.reps(), 0, reps, count, page.count());
            System.arraycopy(page.defs(), 0, defs, count, page.count());
            values.addAll(page.values());
            count += page.count();
        }
    }

    /**
     * Reads the pages of one column chunk in sequence from its first page until the decoded levels
     * reach the chunk's num_values; the latest dictionary page applies to the data pages after it.
     */
    private Decoded column(SNode leaf, Map<Integer, Object> meta) {
        int codec = (int) ThriftCompact.required(meta, 4, "codec");
        long numValues = ThriftCompact.required(meta, 5, "num_values");
        long dataOffset = ThriftCompact.required(meta, 9, "data_page_offset");
        long dictionaryOffset = ThriftCompact.integer(meta, 11, -1);
        // The chunk starts at the dictionary page when one is recorded before the data pages; an
        // offset of 0 or less counts as absent.
        long start = dictionaryOffset > 0 && dictionaryOffset < dataOffset ? dictionaryOffset : dataOffset;
        if (numValues < 0 || start < 4 || start >= file.length)
            throw new IllegalArgumentException("a column chunk is out of range");

        Decoded decoded = new Decoded();
        List<Object> dictionary = null;
        int position = (int) start;
        // The loop ends on level count, not bytes; pages that add no levels only move position
        // forward.
        while (decoded.count < numValues) {
            ThriftCompact.Reader reader = new ThriftCompact.Reader(file, position, file.length - position);
            Map<Integer, Object> header = reader.struct();
            // The page body starts where the Thrift header ends.
            int body = reader.position();
            int pageType = (int) ThriftCompact.required(header, 1, "page type");
            int size = (int) ThriftCompact.required(header, 2, "uncompressed_page_size");
            int compressed = (int) ThriftCompact.required(header, 3, "compressed_page_size");
            if (compressed < 0 || (long) body + compressed > file.length)
                throw new IllegalArgumentException("a page runs past the end of the file");
            // The declared uncompressed size is charged before decompressing, so oversized pages
            // are rejected before they are expanded.
            account(size);
            // Advanced before decoding, so every page type, including skipped ones, leads to the
            // next header.
            position = body + compressed;

            switch (pageType) {
                // Dictionary page: its values are plain-encoded and kept for the data pages that
                // follow in this chunk.
                case 2 -> {
                    Map<Integer, Object> h = ThriftCompact.struct(header, 7);
                    if (h == null) throw new IllegalArgumentException("a dictionary page has no header");
                    // Dictionary entries count toward the same file-wide value cap as data values.
                    int n = values(ThriftCompact.required(h, 1, "dictionary num_values"));
                    byte[] data = ParquetCodec.decompress(codec, file, body, compressed, size);
                    ParquetEncodings.Input in = new ParquetEncodings.Input(data, 0, data.length);
                    dictionary = ParquetEncodings.plain(in, leaf.type, leaf.typeLength, n);
                }
                // Data page v1: levels and values all sit inside the compressed body.
                case 0 -> {
                    Map<Integer, Object> h = ThriftCompact.struct(header, 5);
                    if (h == null) throw new IllegalArgumentException("a data page has no header");
                    byte[] data = ParquetCodec.decompress(codec, file, body, compressed, size);
                    decoded.add(pageV1(leaf, h, data, dictionary));
                }
                // Data page v2: levels sit uncompressed in front of the values, so pageV2 reads
                // them straight from the file.
                case 3 -> {
                    Map<Integer, Object> h = ThriftCompact.struct(header, 8);
                    if (h == null) throw new IllegalArgumentException("a data page v2 has no header");
                    decoded.add(pageV2(leaf, h, codec, body, compressed, size, dictionary));
                }
                // Other page types are skipped; position has already moved past them.
                default -> { }
            }
        }
        return decoded;
    }

    /**
     * Adds n to the file-wide value count and returns it as an int; a negative n is rejected even
     * though it lowered the total.
     */
    private int values(long n) {
        levels += n;
        if (n < 0 || levels > MAX_LEVELS)
            throw new StageFailure("the Parquet file holds more than 16 777 216 values");
        return (int) n;
    }

    /**
     * Enforces a per-page cap of MAX_PAGE and a 256 MiB cap on the sum of declared uncompressed
     * sizes.
     */
    private void account(int size) {
        if (size < 0 || size > MAX_PAGE) throw new StageFailure("a Parquet page expands beyond 64 MiB");
        expanded += size;
        if (expanded > 256L * 1024 * 1024) throw new StageFailure("the Parquet data expands beyond 256 MiB");
    }

    /**
     * After decompression the v1 body holds repetition levels, then definition levels, each with a
     * 4-byte length prefix when present, then the values; one Input cursor moves through them in
     * that order.
     */
    private Page pageV1(SNode leaf, Map<Integer, Object> h, byte[] data, List<Object> dictionary) {
        int n = values(ThriftCompact.required(h, 1, "num_values"));
        int encoding = (int) ThriftCompact.required(h, 2, "encoding");
        ParquetEncodings.Input in = new ParquetEncodings.Input(data, 0, data.length);
        // Fields 4 and 3 are the repetition and definition level encodings; when absent they
        // default to 3, the only encoding accepted.
        int[] reps = levelsV1(in, leaf.maxRep, n, ThriftCompact.integer(h, 4, 3));
        int[] defs = levelsV1(in, leaf.maxDef, n, ThriftCompact.integer(h, 3, 3));
        return page(leaf, in, encoding, n, reps, defs, dictionary);
    }

    /**
     * A column whose maximum is 0 stores no level bytes, so an all-zero array is returned without
     * reading; otherwise levels come from a slice sized by the 4-byte prefix, which leaves in at
     * the next section.
     */
    private static int[] levelsV1(ParquetEncodings.Input in, int max, int n, long encoding) {
        if (max == 0) return new int[n];
        if (encoding != ParquetEncodings.RLE) throw new IllegalArgumentException("BIT_PACKED levels are not supported");
        ParquetEncodings.Input body = in.slice(in.i32());
        return ParquetEncodings.hybrid(body, ParquetEncodings.bitWidth(max), n);
    }

    /**
     * Level sections are sized by header fields 5 and 6 and read from file at offset; only the
     * values section after them goes through the codec.
     */
    private Page pageV2(SNode leaf, Map<Integer, Object> h, int codec, int offset, int compressed, int size,
                        List<Object> dictionary) {
        int n = values(ThriftCompact.required(h, 1, "num_values"));
        int encoding = (int) ThriftCompact.required(h, 4, "encoding");
        int defLength = (int) ThriftCompact.required(h, 5, "definition_levels_byte_length");
        int repLength = (int) ThriftCompact.required(h, 6, "repetition_levels_byte_length");
        // When field 7 is absent the page counts as compressed; only an explicit false turns
        // decompression off.
        boolean isCompressed = !Boolean.FALSE.equals(h.get(7));
        // Level lengths must fit inside the compressed body so that the values section length
        // below stays non-negative.
        if (repLength < 0 || defLength < 0 || repLength + defLength > compressed)
            throw new IllegalArgumentException("invalid page v2 level lengths");

        ParquetEncodings.Input levels = new ParquetEncodings.Input(file, offset, repLength + defLength);
        int[] reps = leaf.maxRep == 0 ? new int[n] : ParquetEncodings.hybrid(levels.slice(repLength), ParquetEncodings.bitWidth(leaf.maxRep), n);
        // Repetition bytes come first, so they are skipped even when not decoded, leaving the
        // slice at the definition levels.
        if (leaf.maxRep == 0) levels.slice(repLength);
        int[] defs = leaf.maxDef == 0 ? new int[n] : ParquetEncodings.hybrid(levels.slice(defLength), ParquetEncodings.bitWidth(leaf.maxDef), n);

        int valuesOffset = offset + repLength + defLength;
        int valuesLength = compressed - repLength - defLength;
        // Level bytes count toward the uncompressed page size, so they are subtracted to get the
        // expected size of the values alone. E.g. size 1000 with 20 level bytes expects 980 bytes.
        int valuesSize = size - repLength - defLength;
        // Uncompressed values go through codec 0 with their stored length as the expected size.
        byte[] data = isCompressed
                ? ParquetCodec.decompress(codec, file, valuesOffset, valuesLength, valuesSize)
                : ParquetCodec.decompress(0, file, valuesOffset, valuesLength, valuesLength);
        ParquetEncodings.Input in = new ParquetEncodings.Input(data, 0, data.length);
        return page(leaf, in, encoding, n, reps, defs, dictionary);
    }

    /**
     * Only entries whose definition level equals the leaf maximum have encoded values, so that
     * count sizes the decode; each value is then converted to its JSON form through ParquetValues.
     */
    private Page page(SNode leaf, ParquetEncodings.Input in, int encoding, int n, int[] reps, int[] defs,
                      List<Object> dictionary) {
        int present = 0;
        for (int i = 0; i < n; i++) if (defs[i] == leaf.maxDef) present++;
        List<Object> raw = ParquetEncodings.values(in, encoding, leaf.type, leaf.typeLength, present, dictionary);
        List<Object> values = new ArrayList<>(raw.size());
        for (Object v : raw) values.add(ParquetValues.json(leaf, v));
        return new Page(reps, defs, n, values);
    }

    /**
     * Distributes a column's levels into the row maps. index[0] is the current row and index[k]
     * the element position at repetition depth k; a level r advances index[r] and resets all
     * deeper positions. E.g. reps 0,1,1,0 for a list column with maxRep 1 give row and position
     * 0,0 then 0,1 then 0,2 then 1,0.
     */
    private static void assemble(List<Object> records, List<SNode> branch, Decoded column) {
        SNode leaf = branch.getLast();
        int[] index = new int[leaf.maxRep + 1];
        // Starts at -1 so the first entry, whose repetition is 0, lands on row 0.
        index[0] = -1;
        int next = 0;
        for (int i = 0; i < column.count; i++) {
            int r = column.reps[i];
            int d = column.defs[i];
            if (r > leaf.maxRep) throw new IllegalArgumentException("a repetition level is too high");
            index[r]++;
            for (int k = r + 1; k < index.length; k++) index[k] = 0;
            // More repetition-0 entries than rows means the column overran its row group.
            if (index[0] >= records.size()) throw new IllegalArgumentException("a column has more rows than its row group");
            // Values are consumed in order only for fully defined entries; shallower levels place
            // no value but still build the enclosing structure.
            Object value = d == leaf.maxDef ? column.values.get(next++) : null;
            Map<String, Object> record = (Map<String, Object>) records.get(index[0]);
            place(record, branch, 0, index, d, value);
        }
    }

    /**
     * Walks branch from at downward inside container. At the first node whose maxDef exceeds d it
     * stops, leaving an empty list for a repeated node or a null for any other, without
     * overwriting what an earlier entry put there.
     */
    private static void place(Map<String, Object> container, List<SNode> branch, int at, int[] index, int d, Object value) {
        SNode node = branch.get(at);
        boolean last = at == branch.size() - 1;
        if (d < node.maxDef) {
            if (node.repeated()) container.computeIfAbsent(node.name, k -> new ArrayList<Object>());
            else container.putIfAbsent(node.name, null);
            return;
        }
        if (node.repeated()) {
            Object existing = container.get(node.name);
            // Reuses the list that earlier entries of the same record built, so sibling columns
            // and later elements merge into it.
            List<Object> list = existing instanceof List<?> l ? (List<Object>) l : new ArrayList<>();
            container.put(node.name, list);
            // The position at this node's repetition depth; the list is padded with nulls for a
            // leaf, or empty maps for a group, until that position exists.
            int position = index[node.maxRep];
            while (list.size() <= position) list.add(last ? null : new LinkedHashMap<String, Object>());
            if (last) list.set(position, value);
            else place((Map<String, Object>) list.get(position), branch, at + 1, index, d, value);
            return;
        }
        // Non-repeated nodes reuse an existing child map so that several leaf columns of one group
        // land in the same object.
        if (last) container.put(node.name, value);
        else {
            Object existing = container.get(node.name);
            Map<String, Object> child = existing instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>();
            container.put(node.name, child);
            place(child, branch, at + 1, index, d, value);
        }
    }

    /**
     * Converts raw nested maps to JSON shape by schema node; element marks a single item of a
     * repeated node, so a repeated field is converted as a list first and then item by item.
     */
    private static Object convert(Object raw, SNode node, boolean element) {
        if (raw == null) return null;
        if (node.repeated() && !element) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) raw) out.add(convert(item, node, true));
            return out;
        }
        if (!node.group()) return raw;
        // Groups annotated as LIST or MAP collapse their wrapper layers; other groups keep their
        // field names.
        if (isList(node)) return list((Map<?, ?>) raw, node);
        if (isMap(node)) return mapValue((Map<?, ?>) raw, node);
        return convertGroup(raw, node);
    }

    /**
     * Copies only children that were actually placed, in schema order, so fields absent from the
     * record stay absent rather than null.
     */
    private static Object convertGroup(Object raw, SNode node) {
        Map<?, ?> map = (Map<?, ?>) raw;
        Map<String, Object> out = new LinkedHashMap<>();
        for (SNode child : node.children) if (map.containsKey(child.name)) out.put(child.name, convert(map.get(child.name), child, false));
        return out;
    }

    /**
     * LIST annotation through converted type 3 or logical field 3, with exactly one repeated
     * child; anything else is treated as a plain object.
     */
    private static boolean isList(SNode node) {
        return (node.converted == 3 || node.logical(3)) && node.children.size() == 1 && node.children.getFirst().repeated();
    }

    /**
     * MAP annotation through converted type 1 or 2 or logical field 2, with one repeated group
     * child of exactly two fields, taken as key and value.
     */
    private static boolean isMap(SNode node) {
        return (node.converted == 1 || node.converted == 2 || node.logical(2)) && node.children.size() == 1
                && node.children.getFirst().repeated() && node.children.getFirst().group()
                && node.children.getFirst().children.size() == 2;
    }

    /**
     * A missing or null repeated field yields an empty array.
     */
    private static Object list(Map<?, ?> raw, SNode node) {
        SNode repeated = node.children.getFirst();
        Object items = raw.get(repeated.name);
        List<Object> out = new ArrayList<>();
        if (items instanceof List<?> list) {
            // The repeated child is a wrapper only when it is a one-field group not named array or
            // the list name plus _tuple; otherwise each repeated item is itself the element. E.g.
            // repeated group list holding optional element yields the element values, while
            // repeated int32 items yields the items directly.
            boolean threeLevel = repeated.group() && repeated.children.size() == 1
                    && !repeated.name.equals("array") && !repeated.name.equals(node.name + "_tuple");
            for (Object item : list) {
                if (threeLevel) {
                    SNode element = repeated.children.getFirst();
                    out.add(convert(((Map<?, ?>) item).get(element.name), element, false));
                } else out.add(convert(item, repeated, true));
            }
        }
        return out;
    }

    /**
     * Produces a JSON object when every key converts to a String, otherwise an array of key and
     * value objects in file order; an empty or absent map gives an empty object. With duplicate
     * string keys the later value wins and the first key's position is kept.
     */
    private static Object mapValue(Map<?, ?> raw, SNode node) {
        SNode entries = node.children.getFirst();
        SNode key = entries.children.get(0);
        SNode value = entries.children.get(1);
        Object items = raw.get(entries.name);
        List<Map<String, Object>> pairs = new ArrayList<>();
        boolean stringKeys = true;
        if (items instanceof List<?> list) {
            for (Object item : list) {
                Map<?, ?> entry = (Map<?, ?>) item;
                Map<String, Object> pair = new LinkedHashMap<>();
                Object k = convert(entry.get(key.name), key, false);
                pair.put("key", k);
                pair.put("value", convert(entry.get(value.name), value, false));
                stringKeys &= k instanceof String;
                pairs.add(pair);
            }
        }
        if (!stringKeys) return new ArrayList<>(pairs);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map<String, Object> pair : pairs) out.put((String) pair.get("key"), pair.get("value"));
        return out;
    }
    /**
     * One Parquet schema element.
     */
    static final class SNode {
        String name;
        /**
         * -1 marks a group; group() relies on it.
         */
        int type = -1;
        int typeLength;
        /**
         * Repetition code: 0 adds no definition level and 2 marks repeated; any other value adds a
         * definition level only.
         */
        int repetition;
        /**
         * -1 when the element has no converted type.
         */
        int converted = -1;
        /**
         * Logical type union; which field id is present tells which logical type applies.
         */
        Map<Integer, Object> logical;
        /**
         * Decimal scale, taken from the element or from its decimal logical type.
         */
        int scale;
        /**
         * Set by levels once the whole tree is built.
         */
        int maxDef;
        int maxRep;
        final List<SNode> children = new ArrayList<>();
        /**
         * Leaf columns under this node, including the node itself when it is a leaf.
         */
        final List<SNode> leaves = new ArrayList<>();

        boolean group() { return type < 0; }
        boolean repeated() { return repetition == 2; }
        boolean logical(int id) { return logical != null && logical.containsKey(id); }
    }

    /**
     * Parquet physical, converted, and logical value conversion helpers.
     *
     * <p>DECIMAL values keep their exact textual representation instead of being
     * pushed through a floating-point type. TIMESTAMP values with
     * isAdjustedToUTC=false are treated as local time.</p>
     */
    static final class ParquetValues {
        /**
         * Julian day number that int96 maps to epoch second 0.
         */
        private static final long JULIAN_EPOCH = 2_440_588;

        private ParquetValues() { }

        /**
         * Dispatches on the leaf's physical type; v is the decoded Java value for that type, and
         * the cast fails if the decoder produced another kind.
         */
        static Object json(SNode leaf, Object v) {
            return switch (leaf.type) {
                case ParquetEncodings.BOOLEAN -> v;
                case ParquetEncodings.INT32 -> int32(leaf, (Integer) v);
                case ParquetEncodings.INT64 -> int64(leaf, (Long) v);
                case ParquetEncodings.INT96 -> int96((byte[]) v);
                // Unboxing selects the float overload, so single-precision values keep their own
                // shortest decimal text.
                case ParquetEncodings.FLOAT -> floating((Float) v);
                case ParquetEncodings.DOUBLE -> floating((Double) v);
                case ParquetEncodings.BYTE_ARRAY -> binary(leaf, (byte[]) v);
                default -> fixed(leaf, (byte[]) v); // FIXED_LEN_BYTE_ARRAY
            };
        }

        /**
         * Checks the converted type together with the matching logical field, in order date,
         * decimal, millisecond time, unsigned; a date is an epoch day count rendered as an
         * ISO-8601 date string.
         */
        private static Object int32(SNode leaf, int v) {
            if (leaf.converted == 6 || leaf.logical(6)) return LocalDate.ofEpochDay(v).toString();
            // v is the unscaled value, so 12345 with scale 2 yields 123.45.
            if (leaf.converted == 5 || leaf.logical(5)) return BigDecimal.valueOf(v, leaf.scale);
            // Times are milliseconds of the day scaled to nanoseconds; the long cast keeps the
            // product from overflowing int.
            if (leaf.converted == 7 || leaf.logical(7))
                return LocalTime.ofNanoOfDay((long) v * 1_000_000L).toString();
            // Unsigned values are reread as their 32-bit unsigned magnitude, so -1 becomes
            // 4294967295.
            if (unsigned(leaf)) return BigDecimal.valueOf(Integer.toUnsignedLong(v));
            return BigDecimal.valueOf(v);
        }

        /**
         * Timestamps are checked first, then times, decimals and unsigned handling.
         */
        private static Object int64(SNode leaf, long v) {
            Map<?, ?> timestamp = logical(leaf, 8);
            if (timestamp != null || leaf.converted == 9 || leaf.converted == 10) {
                // Without a logical unit, converted type 9 means milliseconds (1 000 000 ns per
                // unit) and 10 means microseconds (1 000 ns).
                long nanosPerUnit = unit(timestamp, leaf.converted == 9 ? 1_000_000L : 1_000L);
                Instant instant = instant(v, nanosPerUnit);
                // Logical field 1 false means not adjusted to UTC and is rendered as a local
                // date-time with no offset; converted-type timestamps count as UTC.
                boolean utc = timestamp == null || !Boolean.FALSE.equals(((Map<Integer, Object>) timestamp).get(1));
                return utc ? instant.toString() : LocalDateTime.ofInstant(instant, ZoneOffset.UTC).toString();
            }
            Map<?, ?> time = logical(leaf, 7);
            // TIME values default to microseconds; v times the nanoseconds per unit gives the nano
            // of the day.
            if (time != null || leaf.converted == 8)
                return LocalTime.ofNanoOfDay(v * unit(time, 1_000L)).toString();
            if (leaf.converted == 5 || leaf.logical(5)) return BigDecimal.valueOf(v, leaf.scale);
            // Reinterprets all 64 bits as unsigned, so -1 becomes 18446744073709551615.
            if (unsigned(leaf)) return new BigDecimal(Long.toUnsignedString(v));
            return BigDecimal.valueOf(v);
        }

        private static Map<?, ?> logical(SNode leaf, int id) {
            return leaf.logical != null && leaf.logical.get(id) instanceof Map<?, ?> m ? m : null;
        }

        /**
         * Reads the unit struct in field 2: key 1 gives 1 000 000 ns per unit, key 2 gives 1 000,
         * anything else 1; with no unit struct the fallback is used.
         */
        private static long unit(Map<?, ?> type, long fallback) {
            if (type == null || !(((Map<Integer, Object>) type).get(2) instanceof Map<?, ?> unit))
                return fallback;
            if (unit.containsKey(1)) return 1_000_000L;
            if (unit.containsKey(2)) return 1_000L;
            return 1L;
        }

        /**
         * Splits v into seconds and nanoseconds with floor division so negative values round
         * toward the past. E.g. v -1500 in milliseconds gives perSecond 1000, seconds -2 and nanos
         * 500 000 000, which is 1.5 s before the epoch.
         */
        private static Instant instant(long v, long nanosPerUnit) {
            long perSecond = 1_000_000_000L / nanosPerUnit;
            long seconds = Math.floorDiv(v, perSecond);
            long nanos = Math.floorMod(v, perSecond) * nanosPerUnit;
            return Instant.ofEpochSecond(seconds, nanos);
        }

        /**
         * Converted types 11 through 14, or an integer logical type whose field 2 is false, count
         * as unsigned.
         */
        private static boolean unsigned(SNode leaf) {
            if (leaf.converted >= 11 && leaf.converted <= 14) return true;
            Map<?, ?> integer = logical(leaf, 10);
            return integer != null && Boolean.FALSE.equals(((Map<Integer, Object>) integer).get(2));
        }

        /**
         * 12-byte little-endian layout: 8 bytes of nanoseconds within the day, then a 4-byte
         * Julian day read as unsigned.
         */
        private static Object int96(byte[] b) {
            ByteBuffer buffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            long nanosOfDay = buffer.getLong();
            long julianDay = buffer.getInt() & 0xffff_ffffL;
            long seconds = (julianDay - JULIAN_EPOCH) * 86_400L;
            // Instant.ofEpochSecond carries nanosOfDay past one second over into the seconds.
            return Instant.ofEpochSecond(seconds, nanosOfDay).toString();
        }

        /**
         * Going through Double.toString keeps the shortest text, so 0.1 stays 0.1 rather than its
         * binary expansion; NaN and infinities have no BigDecimal form and become strings.
         */
        private static Object floating(double v) {
            return Double.isNaN(v) || Double.isInfinite(v) ? Double.toString(v) : new BigDecimal(Double.toString(v));
        }

        private static Object floating(float v) {
            return Float.isNaN(v) || Float.isInfinite(v) ? Float.toString(v) : new BigDecimal(Float.toString(v));
        }

        private static Object binary(SNode leaf, byte[] v) {
            // JSON-annotated text is parsed into a value; text that fails to parse is kept as a
            // plain string.
            if (leaf.converted == 19 || leaf.logical(12)) {
                String text = new String(v, StandardCharsets.UTF_8);
                try { return Json.parse(text); } catch (IllegalArgumentException notJson) { return text; }
            }
            if (leaf.converted == 0 || leaf.converted == 4 || leaf.logical(1) || leaf.logical(4))
                return new String(v, StandardCharsets.UTF_8);
            // Decimal bytes are a big-endian two's-complement unscaled value, e.g. bytes 0x04D2
            // with scale 2 give 12.34.
            if (leaf.converted == 5 || leaf.logical(5))
                return new BigDecimal(new BigInteger(v), leaf.scale);
            // Bytes with no text or decimal annotation are Base64-encoded so they fit in JSON.
            return Base64.getEncoder().encodeToString(v);
        }

        private static Object fixed(SNode leaf, byte[] v) {
            if (leaf.converted == 5 || leaf.logical(5)) return new BigDecimal(new BigInteger(v), leaf.scale);
            // UUID bytes are read as two big-endian longs, most significant half first.
            if (leaf.logical(14) && v.length == 16) { // UUID
                ByteBuffer b = ByteBuffer.wrap(v);
                return new UUID(b.getLong(), b.getLong()).toString();
            }
            if (leaf.logical(15) && v.length == 2) { // Float16
                // Half-precision bits are assembled little-endian from the two bytes before
                // widening to float.
                short bits = (short) ((v[0] & 0xff) | ((v[1] & 0xff) << 8));
                return floating(Float.float16ToFloat(bits));
            }
            // Any other fixed-length value, including a UUID or Float16 of the wrong length, falls
            // back to Base64.
            return Base64.getEncoder().encodeToString(v);
        }
    }
}
