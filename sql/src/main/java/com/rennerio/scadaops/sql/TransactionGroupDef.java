/*
 * Turns a transaction group's JSON body into an immutable record and answers the runtime's
 * questions about it. The public parse wraps the private one and turns any
 * IllegalArgumentException into an INVALID_CONFIGURATION Failure. The private parse reads
 * top-level keys in a fixed order: mode comes first because the table, procedure, standard and
 * block helpers each either require their settings for one mode or forbid them for every other
 * mode. Items are parsed last, against the set of column names the group already owns. Instance
 * methods then build the insert statement, the ordered signal list and the block height from the
 * parsed fields.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One transaction group: the signals of one tag provider, written to a table of a datasource or
 * passed to a stored procedure, on a timer or on a trigger signal.
 */
record TransactionGroupDef(
        UUID projectId,
        UUID datasourceId,
        UUID providerId,
        String name,
        boolean enabled,
        Mode mode,
        // the destination table, optionally schema-qualified — null for STORED_PROCEDURE
        String table,
        // the row's timestamp column; every insert writes it, STANDARD and BLOCK UPDATE only when it is set
        String timestampColumn,
        boolean timestampExplicit,
        long everyMs,
        // column -> signal for the table modes; column -> one signal per row for BLOCK; param -> signal for a procedure
        List<Item> items,
        int maxQueued,
        String description,
        Trigger trigger,
        Handshake handshake,
        // the STANDARD direction and its row
        Standard standard,
        // the block id / row index columns and the block method
        Block block,
        // STORED_PROCEDURE: the procedure to call
        String procedure,
        // the group ledger: one commit-table row per flushed batch, written in the same transaction
        boolean commitLedger) {

    /**
     * Chooses which item parser runs and which mode-specific keys are allowed; HISTORICAL is the
     * default when the body names no mode.
     */
    enum Mode { HISTORICAL, STANDARD, BLOCK, STORED_PROCEDURE; }

    /**
     * Read only for STANDARD groups, defaulting to TAG_TO_DB; a DB_TO_TAG group may not set
     * insertIfMissing.
     */
    enum Direction { TAG_TO_DB, DB_TO_TAG, BIDIRECTIONAL; }

    /**
     * Every STANDARD group carries one, TAG_WINS by default, but only a BIDIRECTIONAL group may
     * name it explicitly.
     */
    enum Conflict { TAG_WINS, DB_WINS; }

    /**
     * KEY is inferred when a key object is present; FIRST must be named explicitly and then
     * forbids a key.
     */
    enum KeyMode { KEY, FIRST; }

    /**
     * INSERT is the default, and only INSERT makes inserts() true for a BLOCK group.
     */
    enum BlockMode { INSERT, UPDATE; }

    /** SQL identifier shape — no dialect quoting; a name that does not match it is simply refused. */
    static final String IDENTIFIER = "[A-Za-z_][A-Za-z0-9_]*";

    /** The JSON schema of a transaction group body. */
    static final String SCHEMA = "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\"title\":\"com.rennerio.scadaops.sql/transactionGroup\",\n \"type\":\"object\",\"required\":[\"datasourceId\",\"providerId\",\"name\",\"items\"],\"additionalProperties\":false,\n \"$defs\":{\"scalar\":{\"type\":[\"number\",\"boolean\",\"string\"]}},\n \"properties\":{\n  \"projectId\":{\"type\":\"string\",\"format\":\"uuid\"},\n  \"datasourceId\":{\"type\":\"string\",\"format\":\"uuid\"},\n  \"providerId\":{\"type\":\"string\",\"format\":\"uuid\",\"description\":\"The tag provider of every signal\"},\n  \"name\":{\"type\":\"string\",\"maxLength\":128},\n  \"enabled\":{\"type\":\"boolean\",\"default\":true},\n  \"mode\":{\"enum\":[\"HISTORICAL\",\"STANDARD\",\"BLOCK\",\"STORED_PROCEDURE\"],\"default\":\"HISTORICAL\"},\n  \"table\":{\"type\":\"string\",\"maxLength\":256,\"description\":\"Identifier, optionally schema-qualified; required except for STORED_PROCEDURE\"},\n  \"timestampColumn\":{\"type\":\"string\",\"default\":\"ts\",\"description\":\"Always written by inserts; STANDARD and BLOCK UPDATE write it only when set\"},\n  \"everyMs\":{\"type\":\"integer\",\"minimum\":1000,\"maximum\":86400000,\"default\":60000},\n  \"items\":{\"type\":\"array\",\"minItems\":1,\"maxItems\":256,\"items\":{\"type\":\"object\",\"additionalProperties\":false,\n    \"properties\":{\"column\":{\"type\":\"string\",\"description\":\"HISTORICAL, STANDARD, BLOCK\"},\n      \"signalId\":{\"type\":\"string\",\"format\":\"uuid\",\"description\":\"HISTORICAL, STANDARD, STORED_PROCEDURE\"},\n      \"rows\":{\"type\":\"array\",\"minItems\":1,\"maxItems\":100,\"items\":{\"type\":\"string\",\"format\":\"uuid\"},\"description\":\"BLOCK: one signal per row\"},\n      \"param\":{\"type\":\"string\",\"description\":\"STORED_PROCEDURE: the parameter name\"},\n      \"out\":{\"type\":\"boolean\",\"default\":false,\"description\":\"STORED_PROCEDURE: written from the OUT parameter or the first result row\"}}}},\n  \"maxQueued\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":100000,\"default\":10000},\n  \"commitLedger\":{\"type\":\"boolean\",\"default\":true,\"description\":\"HISTORICAL and BLOCK INSERT: record each flushed batch in the destination's scadaops_commits table in the same transaction, so rows a crash interrupted are written exactly once\"},\n  \"direction\":{\"enum\":[\"TAG_TO_DB\",\"DB_TO_TAG\",\"BIDIRECTIONAL\"],\"default\":\"TAG_TO_DB\",\"description\":\"STANDARD\"},\n  \"key\":{\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"column\",\"value\"],\"properties\":{\n    \"column\":{\"type\":\"string\"},\"value\":{\"$ref\":\"#/$defs/scalar\"}},\"description\":\"STANDARD: the row\"},\n  \"keyMode\":{\"enum\":[\"KEY\",\"FIRST\"],\"description\":\"STANDARD: KEY when key is set; FIRST is the table's only row\"},\n  \"insertIfMissing\":{\"type\":\"boolean\",\"default\":false,\"description\":\"STANDARD TAG_TO_DB and BIDIRECTIONAL\"},\n  \"conflict\":{\"enum\":[\"TAG_WINS\",\"DB_WINS\"],\"default\":\"TAG_WINS\",\"description\":\"STANDARD BIDIRECTIONAL\"},\n  \"blockMode\":{\"enum\":[\"INSERT\",\"UPDATE\"],\"default\":\"INSERT\",\"description\":\"BLOCK\"},\n  \"blockIdColumn\":{\"type\":\"string\",\"default\":\"block_id\",\"description\":\"BLOCK INSERT\"},\n  \"rowIndexColumn\":{\"type\":\"string\",\"default\":\"row_index\",\"description\":\"BLOCK: 1..n\"},\n  \"procedure\":{\"type\":\"string\",\"maxLength\":256,\"description\":\"STORED_PROCEDURE\"},\n  \"trigger\":{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{\n    \"kind\":{\"enum\":[\"TIMER\",\"TAG_CHANGE\",\"CONDITION\"],\"default\":\"TIMER\"},\n    \"signalId\":{\"type\":\"string\",\"format\":\"uuid\",\"description\":\"TAG_CHANGE and CONDITION: read every everyMs\"},\n    \"op\":{\"enum\":[\">\",\">=\",\"<\",\"<=\",\"=\",\"!=\"],\"description\":\"CONDITION\"},\n    \"value\":{\"$ref\":\"#/$defs/scalar\",\"description\":\"CONDITION\"},\n    \"onlyOnChange\":{\"type\":\"boolean\",\"default\":false,\"description\":\"CONDITION: execute once per rising edge\"},\n    \"resetTrigger\":{\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"value\"],\"properties\":{\n      \"value\":{\"$ref\":\"#/$defs/scalar\"}},\"description\":\"Written to the trigger signal after an execution\"}}},\n  \"handshake\":{\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"signalId\",\"successValue\"],\"properties\":{\n    \"signalId\":{\"type\":\"string\",\"format\":\"uuid\"},\n    \"successValue\":{\"$ref\":\"#/$defs/scalar\"},\n    \"failureValue\":{\"$ref\":\"#/$defs/scalar\"}}},\n  \"description\":{\"type\":\"string\",\"maxLength\":4096}}}\n";

    /**
     * The column this group inserts into, or the procedure parameter; {@code signalId} means read one
     * signal. BLOCK items carry {@code rows} instead — one signal per row, for one column.
     */
    record Item(String column, UUID signalId, List<UUID> rows, String param, boolean out) {
        /**
         * Shorthand for table-mode items: no rows, no parameter and out false.
         */
        Item(String column, UUID signalId) {
            this(column, signalId, List.of(), null, false);
        }

        /** The item's name: the column, or the procedure parameter. */
        String label() {
            // items() uses this as the duplicate check key, so columns and parameters are never
            // compared with each other within one group.
            return column != null ? column : param;
        }
    }

    /**
     * Only TIMER needs no trigger signal; the other two kinds are refused without a signalId.
     */
    enum TriggerKind { TIMER, TAG_CHANGE, CONDITION; }

    /** The comparisons a condition trigger knows. */
    enum Op {
        /**
         * The symbols are the exact strings the schema's op enum allows, and Op.of compares
         * against them.
         */
        GT(">"), GE(">="), LT("<"), LE("<="), EQ("="), NE("!=");

        final String symbol;

        Op(String symbol) {
            this.symbol = symbol;
        }

        /**
         * A linear search over the six constants; an unknown or null symbol returns null, and op()
         * turns that null into a configuration error.
         */
        static Op of(String symbol) {
            for (Op op : values()) {
                if (op.symbol.equals(symbol)) {
                    return op;
                }
            }
            return null;
        }
    }

    /** What to write to the trigger signal after an execution; absent means never reset. */
    record ResetTrigger(Object value) {
    }

    /**
     * When to execute: on every timer tick, when the trigger signal changes, or when it meets a
     * condition.
     */
    record Trigger(TriggerKind kind, UUID signalId, Op op, Object value, boolean onlyOnChange,
                   ResetTrigger reset) {

        /**
         * Every TIMER group shares this one instance: trigger() returns it both when the trigger
         * object is absent and when its kind is TIMER.
         */
        static final Trigger TIMER = new Trigger(TriggerKind.TIMER, null, null, null, false, null);
    }

    /**
     * Written to a signal after an execution: the success value, or the failure value when one is set.
     */
    record Handshake(UUID signalId, Object successValue, Object failureValue) {
    }

    /** A STANDARD row identified by a key column; mode FIRST has no key and names the table's only row. */
    record Key(String column, Object value) {
    }

    /** conflict applies only to BIDIRECTIONAL. */
    record Standard(Direction direction, KeyMode keyMode, Key key, boolean insertIfMissing,
                    Conflict conflict) {
    }

    /** The block id and row index columns, and whether a block inserts or updates its rows. */
    record Block(BlockMode blockMode, String blockIdColumn, String rowIndexColumn) {
    }

    /**
     * Matches the schema's maxItems for items.
     */
    static final int MAX_ITEMS = 256;

    /**
     * Matches the schema's maxItems for a BLOCK item's rows.
     */
    static final int MAX_BLOCK_ROWS = 100;

    /**
     * Entry point for a raw body; Json.Obj's IllegalArgumentException surfaces to callers only as
     * a Failure carrying the same message.
     */
    static TransactionGroupDef parse(String json) {
        try {
            // The label names the root object; items() extends it with ".items[i]" so errors point
            // at the failing entry.
            return parse(Json.Obj.parse("transactionGroup", json));
        } catch (IllegalArgumentException failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, failure.getMessage());
        }
    }

    /**
     * Order matters: mode must be known before the mode-gated helpers run, and the timestamp,
     * standard and block settings before items, which check columns against them.
     */
    private static TransactionGroupDef parse(Json.Obj b) {
        UUID projectId = b.uuid("projectId");
        UUID datasourceId = b.uuid("datasourceId");
        if (datasourceId == null) {
            throw b.bad("datasourceId", "is required");
        }
        UUID providerId = b.uuid("providerId");
        if (providerId == null) {
            throw b.bad("providerId", "is required");
        }
        String name = b.required("name", 128);
        boolean enabled = b.bool("enabled", true);
        Mode mode = b.enumeration("mode", Mode.class, Mode.HISTORICAL);
        String table = table(b, mode);
        // Presence is taken from the raw key before string() applies the "ts" default, because
        // afterwards an explicit "ts" and a missing key look alike; STANDARD and BLOCK UPDATE
        // write the timestamp only when this is true.
        boolean timestampExplicit = b.raw("timestampColumn") != null;
        String timestamp = b.string("timestampColumn", "ts", 128);
        // The column name is spliced unquoted into insertSql, so even the default must be a bare
        // identifier.
        if (!timestamp.matches(IDENTIFIER)) {
            throw b.bad("timestampColumn", "must be an identifier");
        }
        // Between one second and one day; absent means one minute.
        long every = b.integer("everyMs", 60_000L, 1_000L, 86_400_000L);
        Standard standard = standard(b, mode);
        Block block = block(b, mode);
        // INSERT writes the timestamp and both block columns; UPDATE writes only an explicit
        // timestamp beside the row index.
        if (block != null && (block.blockMode() == BlockMode.INSERT
                ? timestamp.equals(block.blockIdColumn()) || timestamp.equals(block.rowIndexColumn())
                : timestampExplicit && timestamp.equals(block.rowIndexColumn()))) {
            throw b.bad("timestampColumn", "must differ from blockIdColumn and rowIndexColumn");
        }
        String procedure = procedure(b, mode);
        // The reserved set keeps items from writing the timestamp, key or block columns; an item
        // column "ts" under the default timestamp fails as "used twice".
        List<Item> items = items(b.raw("items"), b, mode, reserved(timestamp, standard, block));
        // The cast cannot overflow because the range check caps the value at 100000.
        int maxQueued = (int) b.integer("maxQueued", 10_000L, 1L, 100_000L);
        boolean commitLedger = b.bool("commitLedger", true);
        String description = b.string("description", null, 4_096);
        // When the trigger object is absent, trigger() receives null and returns the shared TIMER
        // instance.
        Trigger trigger = trigger(b.object("trigger"));
        Handshake handshake = handshake(b.object("handshake"));
        // Called only after every top-level key, including those read inside helpers, has been
        // read.
        b.done();
        return new TransactionGroupDef(projectId, datasourceId, providerId, name, enabled, mode,
                table, timestamp, timestampExplicit, every, items, maxQueued, description, trigger,
                handshake, standard, block, procedure, commitLedger);
    }

    /** Every table mode names one; STORED_PROCEDURE never touches a table. */
    private static String table(Json.Obj b, Mode mode) {
        // A procedure group must not name a table, even an empty one; its table field stays null.
        if (mode == Mode.STORED_PROCEDURE) {
            forbid(b, "table", "applies to table modes, not STORED_PROCEDURE");
            return null;
        }
        // Required and at most 256 characters, as in the schema.
        String table = b.required("table", 256);
        if (!qualified(table)) {
            throw b.bad("table", "must be an identifier, optionally schema-qualified");
        }
        return table;
    }

    /** A name is one identifier, optionally {@code schema.name} — validated, never quoted. */
    private static boolean qualified(String name) {
        // "public.readings" and "readings" match, while "a.b.c" and "my-table" do not; the name
        // goes into SQL as written.
        return name.matches(IDENTIFIER + "(\\." + IDENTIFIER + ")?");
    }

    /** Only a STORED_PROCEDURE group names one. */
    private static String procedure(Json.Obj b, Mode mode) {
        // Only STORED_PROCEDURE groups may name a procedure; for every other mode the field stays
        // null.
        if (mode != Mode.STORED_PROCEDURE) {
            forbid(b, "procedure", "applies to STORED_PROCEDURE groups");
            return null;
        }
        // Validated like a table name, since the procedure name is also used unquoted.
        String procedure = b.required("procedure", 256);
        if (!qualified(procedure)) {
            throw b.bad("procedure", "must be an identifier, optionally schema-qualified");
        }
        return procedure;
    }

    /** A STANDARD group names its direction and its key; the other modes forbid these settings. */
    private static Standard standard(Json.Obj b, Mode mode) {
        // Each of the five STANDARD-only keys is checked in turn, and the first one present raises
        // the error.
        if (mode != Mode.STANDARD) {
            for (String key : List.of("direction", "key", "keyMode", "insertIfMissing", "conflict")) {
                forbid(b, key, "applies to STANDARD groups");
            }
            return null;
        }
        Direction direction = b.enumeration("direction", Direction.class, Direction.TAG_TO_DB);
        Key key = key(b.object("key"));
        // The default depends on the key: with a key the mode is KEY, without one it is null, so a
        // body with neither key nor keyMode fails on the next line.
        KeyMode keyMode = b.enumeration("keyMode", KeyMode.class, key == null ? null : KeyMode.KEY);
        if (keyMode == null) {
            throw b.bad("key", "is required unless keyMode is FIRST");
        }
        // Covers an explicit keyMode KEY given without a key object.
        if (keyMode == KeyMode.KEY && key == null) {
            throw b.bad("key", "is required for keyMode KEY");
        }
        if (keyMode == KeyMode.FIRST && key != null) {
            throw b.bad("key", "must be absent for keyMode FIRST");
        }
        boolean insert = b.bool("insertIfMissing", false);
        // insertIfMissing makes sense only when tags write to the database, that is for TAG_TO_DB
        // and BIDIRECTIONAL.
        if (insert && direction == Direction.DB_TO_TAG) {
            throw b.bad("insertIfMissing", "does not apply to DB_TO_TAG");
        }
        // The value is parsed first, so an unknown constant fails as a bad enumeration before the
        // direction check runs.
        Conflict conflict = b.enumeration("conflict", Conflict.class, Conflict.TAG_WINS);
        if (b.raw("conflict") != null && direction != Direction.BIDIRECTIONAL) {
            throw b.bad("conflict", "applies to BIDIRECTIONAL groups");
        }
        return new Standard(direction, keyMode, key, insert, conflict);
    }

    /**
     * A null object means no key was given; standard() then decides whether that is allowed.
     */
    private static Key key(Json.Obj k) {
        if (k == null) {
            return null;
        }
        // The key column is an identifier because it names the STANDARD row in SQL, and reserved()
        // keeps items from writing it.
        String column = k.required("column", 128);
        if (!column.matches(IDENTIFIER)) {
            throw k.bad("column", "must be an identifier");
        }
        // The key value is required and must be a tag-like scalar, never an object or array.
        Object value = scalar(k, "value", true);
        k.done();
        return new Key(column, value);
    }

    /** Only a BLOCK group names these. */
    private static Block block(Json.Obj b, Mode mode) {
        // A non-BLOCK group gets a null block, which inserts(), insertSql and reserved() all rely
        // on.
        if (mode != Mode.BLOCK) {
            for (String key : List.of("blockMode", "blockIdColumn", "rowIndexColumn")) {
                forbid(b, key, "applies to BLOCK groups");
            }
            return null;
        }
        // Absent settings give INSERT with the columns block_id and row_index.
        BlockMode blockMode = b.enumeration("blockMode", BlockMode.class, BlockMode.INSERT);
        String blockId = b.string("blockIdColumn", "block_id", 128);
        if (!blockId.matches(IDENTIFIER)) {
            throw b.bad("blockIdColumn", "must be an identifier");
        }
        String rowIndex = b.string("rowIndexColumn", "row_index", 128);
        if (!rowIndex.matches(IDENTIFIER)) {
            throw b.bad("rowIndexColumn", "must be an identifier");
        }
        // Both columns appear in the same insert column list, so identical names would repeat a
        // column.
        if (blockId.equals(rowIndex)) {
            throw b.bad("rowIndexColumn", "must differ from blockIdColumn");
        }
        return new Block(blockMode, blockId, rowIndex);
    }

    /** The columns no item may write: the timestamp, the key and the block columns are owned by the group. */
    private static Set<String> reserved(String timestamp, Standard standard, Block block) {
        // Always holds the timestamp column, even for STORED_PROCEDURE groups, where items()
        // ignores it.
        Set<String> out = new HashSet<>();
        out.add(timestamp);
        if (standard != null && standard.key() != null) {
            out.add(standard.key().column());
        }
        if (block != null) {
            out.add(block.blockIdColumn());
            out.add(block.rowIndexColumn());
        }
        return out;
    }

    /**
     * Presence alone is refused: any value, even one that would otherwise be valid, fails with the
     * given reason.
     */
    private static void forbid(Json.Obj b, String key, String why) {
        if (b.raw(key) != null) {
            throw b.bad(key, why);
        }
    }

    /** Table modes need columns, BLOCK needs rows, a procedure needs parameters. */
    private static List<Item> items(Object raw, Json.Obj owner, Mode mode, Set<String> reserved) {
        // Anything other than a non-empty JSON array is refused, including a missing key or an
        // object.
        if (!(raw instanceof List<?> list) || list.isEmpty()) {
            throw owner.bad("items", "must be a non-empty array");
        }
        if (list.size() > MAX_ITEMS) {
            throw owner.bad("items", "has more than " + MAX_ITEMS + " entries");
        }
        List<Item> out = new ArrayList<>();
        // The set is copied so labels can be added to it; procedure groups start empty because
        // their parameter names never collide with table columns.
        Set<String> names = new HashSet<>(mode == Mode.STORED_PROCEDURE ? Set.of() : reserved);
        for (int i = 0; i < list.size(); i++) {
            // Each entry gets its own Json.Obj whose location ends in ".items[i]", so errors name
            // the index.
            Json.Obj item = new Json.Obj(owner.where() + ".items[" + i + "]", list.get(i));
            Item parsed = switch (mode) {
                case BLOCK -> blockItem(item);
                case STORED_PROCEDURE -> procedureItem(item);
                default -> columnItem(item);
            };
            // A second use of a label, or a clash with a reserved column, is reported against
            // "param" or "column" depending on the mode.
            if (!names.add(parsed.label())) {
                throw item.bad(mode == Mode.STORED_PROCEDURE ? "param" : "column", "is used twice");
            }
            // Runs after the duplicate check, so an entry that both duplicates a label and carries
            // extra keys reports the duplicate first.
            item.done();
            out.add(parsed);
        }
        // The returned list is unmodifiable and keeps the body's order, which insertSql and
        // itemSignals depend on.
        return List.copyOf(out);
    }

    private static Item columnItem(Json.Obj item) {
        String column = column(item);
        UUID signal = item.uuid("signalId");
        if (signal == null) {
            throw item.bad("signalId", "is required");
        }
        return new Item(column, signal);
    }

    private static String column(Json.Obj item) {
        String column = item.required("column", 128);
        if (!column.matches(IDENTIFIER)) {
            throw item.bad("column", "must be an identifier");
        }
        return column;
    }

    /** A BLOCK item is one column across many rows, so it lists one signal per row. */
    private static Item blockItem(Json.Obj item) {
        String column = column(item);
        // A BLOCK item reads one signal per row, so a single signalId is refused rather than
        // silently ignored.
        forbid(item, "signalId", "is replaced by rows in BLOCK groups");
        Object raw = item.raw("rows");
        // One to 100 entries; an empty array and a missing key fail the same way.
        if (!(raw instanceof List<?> list) || list.isEmpty() || list.size() > MAX_BLOCK_ROWS) {
            throw item.bad("rows", "must list 1 to " + MAX_BLOCK_ROWS + " signal ids");
        }
        List<UUID> rows = new ArrayList<>();
        for (Object entry : list) {
            try {
                // Entries are stringified first, so a number or a JSON null entry becomes text
                // that fails UUID parsing and is reported as a bad row.
                rows.add(UUID.fromString(String.valueOf(entry)));
            } catch (IllegalArgumentException notUuid) {
                throw item.bad("rows", "entries must be signal ids");
            }
        }
        // signalId stays null for BLOCK items; itemSignals reads their rows instead.
        return new Item(column, null, List.copyOf(rows), null, false);
    }

    private static Item procedureItem(Json.Obj item) {
        // A procedure item is keyed by param, so a column key is refused and label() returns the
        // parameter.
        forbid(item, "column", "is replaced by param in STORED_PROCEDURE groups");
        String param = item.required("param", 128);
        if (!param.matches(IDENTIFIER)) {
            throw item.bad("param", "must be an identifier");
        }
        UUID signal = item.uuid("signalId");
        if (signal == null) {
            throw item.bad("signalId", "is required");
        }
        // Marks a parameter whose signal is written back from the OUT parameter or the first
        // result row, as the schema describes.
        boolean out = item.bool("out", false);
        return new Item(null, signal, List.of(), param, out);
    }

    private static Trigger trigger(Json.Obj t) {
        if (t == null) {
            return Trigger.TIMER;
        }
        // The kind defaults to TIMER even when the trigger object is present.
        TriggerKind kind = t.enumeration("kind", TriggerKind.class, TriggerKind.TIMER);
        UUID signal = t.uuid("signalId");
        boolean onlyOnChange = t.bool("onlyOnChange", false);
        Json.Obj resetBody = t.object("resetTrigger");
        // The reset is parsed for every kind and refused for TIMER further down.
        ResetTrigger reset = resetBody == null ? null : resetTrigger(resetBody);
        Op op = null;
        Object value = null;
        // Only CONDITION needs a comparison and its operand; other kinds must leave both keys out.
        if (kind == TriggerKind.CONDITION) {
            op = op(t);
            value = scalar(t, "value", true);
        } else {
            forbid(t, "op", "applies to CONDITION triggers");
            forbid(t, "value", "applies to CONDITION triggers");
        }
        // Both TAG_CHANGE and CONDITION read a signal; example: kind CONDITION without signalId
        // fails here, after op and value passed.
        if (kind != TriggerKind.TIMER && signal == null) {
            throw t.bad("signalId", "is required for a " + kind + " trigger");
        }
        if (kind == TriggerKind.TIMER && reset != null) {
            throw t.bad("resetTrigger", "does not apply to TIMER");
        }
        if (onlyOnChange && kind != TriggerKind.CONDITION) {
            throw t.bad("onlyOnChange", "applies to CONDITION triggers");
        }
        t.done();
        // A TIMER kind returns the shared instance, so only non-TIMER triggers carry a signal,
        // operator, operand or reset.
        return kind == TriggerKind.TIMER
                ? Trigger.TIMER : new Trigger(kind, signal, op, value, onlyOnChange, reset);
    }

    private static Op op(Json.Obj t) {
        // The limit of 2 fits the longest symbols, ">=", "<=" and "!=".
        String symbol = t.required("op", 2);
        Op op = Op.of(symbol);
        if (op == null) {
            throw t.bad("op", "must be one of >, >=, <, <=, =, !=");
        }
        return op;
    }

    private static ResetTrigger resetTrigger(Json.Obj r) {
        Object value = scalar(r, "value", true);
        r.done();
        return new ResetTrigger(value);
    }

    /**
     * No handshake object means nothing is written back after an execution.
     */
    private static Handshake handshake(Json.Obj h) {
        if (h == null) {
            return null;
        }
        UUID signal = h.uuid("signalId");
        if (signal == null) {
            throw h.bad("signalId", "is required");
        }
        Object success = scalar(h, "successValue", true);
        // The failure value is optional; when it is null only the success value is ever written.
        Object failure = scalar(h, "failureValue", false);
        h.done();
        return new Handshake(signal, success, failure);
    }

    /** What a tag can carry: a number, a boolean or a short string — never an object. */
    private static Object scalar(Json.Obj h, String key, boolean required) {
        // A missing key and a JSON null are treated the same, as absent.
        Object value = h.raw(key);
        if (value == null) {
            if (required) {
                throw h.bad(key, "is required");
            }
            return null;
        }
        // Numbers and booleans pass through unchanged; example: 1.5 or true is returned as given,
        // a 300-character string or an array is refused.
        if (value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof String s && s.length() <= 256) {
            return s;
        }
        throw h.bad(key, "must be a number, a boolean or a short string");
    }

    /** Whether the group appends rows: HISTORICAL and BLOCK INSERT do. */
    boolean inserts() {
        // When mode is BLOCK, block is never null, and the || skips the block check for every
        // other mode.
        return mode == Mode.HISTORICAL
                || (mode == Mode.BLOCK && block.blockMode() == BlockMode.INSERT);
    }

    /** The deepest block among the items. */
    int blockHeight() {
        // Non-BLOCK items have empty rows, so every other mode yields 0; for BLOCK items with 3
        // and 5 rows the height is 5.
        int height = 0;
        for (Item item : items) {
            height = Math.max(height, item.rows().size());
        }
        return height;
    }

    /** Every signal the items read, in item order. */
    List<UUID> itemSignals() {
        // BLOCK items add all their row signals in row order, and other items add their single
        // signalId, output parameters included.
        List<UUID> out = new ArrayList<>();
        for (Item item : items) {
            if (mode == Mode.BLOCK) {
                out.addAll(item.rows());
            } else {
                out.add(item.signalId());
            }
        }
        return out;
    }

    /** The insert statement: one placeholder per column, the timestamp first, then the items in order. */
    String insertSql() {
        // Table and column names are appended as parsed, without quoting.
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        sql.append(timestampColumn);
        if (mode == Mode.BLOCK) {
            sql.append(", ").append(block.blockIdColumn()).append(", ").append(block.rowIndexColumn());
        }
        for (Item item : items) {
            sql.append(", ").append(item.column());
        }
        sql.append(") VALUES (?");
        // Counts the placeholders after the timestamp's; a BLOCK group with 3 items has width 5,
        // giving 6 placeholders for ts, block id, row index and three columns.
        int width = items.size() + (mode == Mode.BLOCK ? 2 : 0);
        for (int i = 0; i < width; i++) {
            sql.append(", ?");
        }
        return sql.append(')').toString();
    }

    /**
     * The group's structure, rendered: mode, table, procedure, items, standard, block and trigger.
     */
    String shape() {
        // Built from record toString output, with absent parts rendered as "null"; name, enabled,
        // timing, queue size and handshake are left out.
        return Json.render(List.of(mode.name(), String.valueOf(table),
                String.valueOf(procedure), itemsShape(),
                String.valueOf(standard), String.valueOf(block), String.valueOf(trigger)));
    }

    /**
     * Each item becomes its record string, so any change to a column, signal, rows, param or out
     * changes the shape.
     */
    private List<Object> itemsShape() {
        List<Object> out = new ArrayList<>();
        for (Item item : items) {
            out.add(String.valueOf(item));
        }
        return out;
    }

    /** Digest of the transaction group schema. */
    static Digest schemaDigest() {
        // Hashes the schema text itself, so any edit to SCHEMA, even whitespace, changes the
        // digest.
        return DatasourceDef.digest(SCHEMA);
    }
}
