/*
 * Builds the console's installation settings form and saves submissions from it. A static table of
 * fields gives each setting its section, type, target file, override variable, restart flag and
 * default. view() reads the three JSON files once, then decides each field's source in a fixed
 * precedence: installation record, then environment or property override, then the file, then the
 * default. It renders either the value or, for secrets, only whether one exists, along with a
 * read-only reason. apply() first compares the caller's baseRevision with revision(), then runs
 * validation, and only then hands the writes to InstallationChanges. Instance state is a
 * normalized home and immutable copies of the environment and properties, and apply is
 * synchronized on the instance.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The installation settings the console edits: a schema over gateway.json, redundancy.json,
 * installation.json, the environment and the properties.
 *
 * <p>Every field shows where its value comes from and the name that overrides it. The view
 * carries one {@code revision}: a digest of the raw gateway and redundancy files the form was
 * read from, sent back with every save so a configuration changed meanwhile is not
 * overwritten. The database password and the key-store password are write-only: the view
 * shows whether they are set, never their value.
 */
public final class InstallationSettings {

    /** Where a setting's current value comes from. */
    public enum Source {
        /**
         * INSTALLATION wins over everything, because installation-anchored fields never consult
         * the environment or gateway.json. ENVIRONMENT also covers the two -D properties that
         * override logging.file and http.moduleUploads.
         */
        DEFAULT, FILE, ENVIRONMENT, INSTALLATION
    }

    /**
     * The wire type of a field, sent by name. It drives fromText's parsing of override text, and
     * SECRET fields expose only a "set" flag, never a value.
     */
    public enum Type {
        STRING, INTEGER, NUMBER, BOOLEAN, LIST, ENUM, SECRET
    }

    /** Which file a setting is written to. */
    enum Store {
        /**
         * Decides which JSON root stored() reads, whether the key's first segment is dropped from
         * the path, and which read-only rule applies.
         */
        GATEWAY, REDUNDANCY, INSTALLATION, PASSWORD_FILE
    }

    static final String HTTP = "http";
    static final String DATABASE = "database";
    static final String REDUNDANCY = "redundancy";
    static final String HEALTH = "health";
    static final String LOGGING = "logging";

    /**
     * Insertion order is kept, so view() emits the sections in exactly this order; fields with a
     * section id not listed here would never be shown.
     */
    static final Map<String, String> SECTIONS = orderedMap(
            HTTP, "HTTP listener",
            DATABASE, "Configuration database",
            REDUNDANCY, "Redundancy",
            HEALTH, "Health disk thresholds",
            LOGGING, "File logging");

    /** The key of the key store password field. */
    public static final String KEYSTORE_PASSWORD =
            "http.tls.keyStorePassword";

    /** The -D properties shown as the override names of their fields. */
    static final String LOG_PROPERTY = "-Dscadaops.logFile";
    /**
     * Shown as the override name when the environment variable is unset or blank and this property
     * supplies the value instead.
     */
    static final String UPLOADS_PROPERTY = "-Dscadaops.http.moduleUploads";

    /**
     * Built once at class load; the list order is also the order of fields inside each section in
     * view().
     */
    static final List<Field> FIELDS = fields();

    /**
     * Absolute and normalized in the constructor, so the startsWith check on the password file
     * compares like with like.
     */
    private final Path home;
    private final Map<String, String> env;
    private final Map<String, String> properties;
    private final Clock clock;

    /**
     * @param properties the process properties of interest - see {@link #processProperties}
     * @param clock      stamps the change record
     */
    public InstallationSettings(Path home, Map<String, String> env,
                                Map<String, String> properties, Clock clock) {
        // Normalizing removes ".." segments, so a home given as "a/b/../c" becomes ABS/a/c before
        // any resolve or prefix test.
        this.home = home.toAbsolutePath().normalize();
        // Map.copyOf gives immutable snapshots, so later changes to the caller's maps do not alter
        // what the form reports; it also rejects null keys or values.
        this.env = Map.copyOf(env);
        this.properties = Map.copyOf(properties);
        this.clock = clock;
    }

    /** The installation's process properties the form shows as overrides. */
    public static Map<String, String> processProperties() {
        // Only the two properties the form knows about are collected, and only when set, in a
        // fixed order.
        Map<String, String> values = new LinkedHashMap<>();
        for (String name : List.of("scadaops.logFile", "scadaops.http.moduleUploads")) {
            String value = System.getProperty(name);
            if (value != null) {
                values.put(name, value);
            }
        }
        return values;
    }

    Path home() {
        return home;
    }

    public Path homePath() {
        return home;
    }

    Map<String, String> env() {
        return env;
    }

    Map<String, String> properties() {
        return properties;
    }

    Clock clock() {
        return clock;
    }

    /** The gateway configuration files as read; a parse error leaves the other reads intact. */
    record Current(ObjectNode gateway, ObjectNode redundancy, ObjectNode installation,
                   String error) {
    }

    /**
     * The whole settings view: every section with values, sources and the files they are
     * kept in, plus the restart state of configuration saved but not yet in effect.
     */
    public ObjectNode view() throws IOException {
        Current files = files();
        ObjectNode node = WireJson.object();
        // The revision is computed from disk separately from files(), so it digests the raw bytes
        // rather than the parsed trees.
        node.put("revision", revision());
        // fileError is present as an explicit null when both files parsed, so clients can test a
        // single key.
        if (files.error() == null) {
            node.putNull("fileError");
        } else {
            node.put("fileError", files.error());
        }
        ArrayNode sections = node.putArray("sections");
        for (Map.Entry<String, String> section : SECTIONS.entrySet()) {
            ObjectNode item = sections.addObject();
            item.put("id", section.getKey());
            item.put("label", section.getValue());
            ArrayNode list = item.putArray("fields");
            // A linear scan per section keeps each field in its FIELDS order; an unknown section
            // id would simply drop the field.
            for (Field field : FIELDS) {
                if (field.section().equals(section.getKey())) {
                    list.add(field(field, files));
                }
            }
        }
        // The restart state is read from the change records under home, so a save made by a
        // previous process still shows as pending.
        Optional<ObjectNode> pending = InstallationChanges.pending(home);
        node.put("restartRequired", pending.isPresent());
        // The Optional is widened to JsonNode so an absent record serializes as JSON null rather
        // than omitting the key.
        node.set("pending", pending.<JsonNode>map(p -> p).orElse(JsonNodeFactory.instance.nullNode()));
        node.set("lastChange", InstallationChanges.last(home)
                .<JsonNode>map(p -> p)
                .orElse(JsonNodeFactory.instance.nullNode()));
        return node;
    }

    /**
     * Renders one field. The source is decided once and then reused for the value, the read-only
     * reason and the variable name, so all three agree.
     */
    private ObjectNode field(Field field, Current files) {
        ObjectNode node = WireJson.object();
        node.put("key", field.key());
        node.put("label", field.label());
        node.put("type", field.type().name());
        // Options appear only for ENUM fields that declare them, such as PRIMARY/BACKUP; other
        // fields carry no options key.
        if (!field.options().isEmpty()) {
            ArrayNode options = node.putArray("options");
            field.options().forEach(options::add);
        }
        Source source = source(field, files);
        node.put("source", source.name());
        // Secrets report only whether their file exists; value() is never called for them, so no
        // password is read here.
        if (field.type() == Type.SECRET) {
            node.put("set", secretSet(field, files));
        } else {
            node.set("value", value(field, source, files));
        }
        // A field with no fallback gets an explicit JSON null, since ObjectNode.set stores a null
        // argument as a null node; the copy keeps the shared table node from being mutated through
        // the response.
        node.set("default", field.fallback() == null ? null : field.fallback().deepCopy());
        // The file the value is persisted in - always shown, including while the environment
        // overrides the value: the file is what is seen once the override disappears.
        node.put("file", field.file());
        // A null reason means editable; the same string is sent as readOnlyReason, so an editable
        // field shows a null reason.
        String reason = readOnly(field, source, files);
        node.put("editable", reason == null);
        node.put("readOnlyReason", reason);
        // While overridden, the name shown is the one actually in effect, for example
        // "-Dscadaops.logFile" or "SCADAOPS_HTTP_TLS=self-signed"; otherwise it is the plain
        // variable name.
        node.put("variable", source == Source.ENVIRONMENT ? overrideName(field) : field.variable());
        node.put("restartRequired", field.restart());
        node.put("help", field.help());
        return node;
    }

    /** The raw environment (or property) value overriding the field; secrets are never read here. */
    Optional<String> override(Field field) {
        // Installation fields and the key store password have no variable, so they can never be
        // reported as overridden.
        String variable = field.variable();
        if (variable == null) {
            return Optional.empty();
        }
        if (variable.startsWith("-D")) {
            // A field named by a property alone is never read as overridden.
            return Optional.empty();
        }
        // Every branch below reads the same variable but interprets it per field; the order
        // matters because the special keys must be caught before the generic blank check.
        String value = env.get(variable);
        // Only the exact word self-signed, ignoring case and surrounding space, counts, and it
        // maps to "true"; any other value of SCADAOPS_HTTP_TLS leaves the field unoverridden.
        if (field.key().equals("http.tls.selfSigned")) {
            return value != null && value.strip().equalsIgnoreCase("self-signed")
                    ? Optional.of("true") : Optional.empty();
        }
        // Redundancy values are returned raw: an empty variable is still present and makes the
        // field ENVIRONMENT, and surrounding spaces are kept.
        if (field.store() == Store.REDUNDANCY) {
            return Optional.ofNullable(value);
        }
        // The -Dscadaops.logFile property takes precedence over SCADAOPS_LOG_FILE, and either one
        // is returned unstripped, even when blank.
        if (field.key().equals("logging.file")) {
            String property = properties.get("scadaops.logFile");
            if (property != null) {
                return Optional.of(property);
            }
            return Optional.ofNullable(value);
        }
        // For module uploads the environment wins, and the property is consulted only when the
        // variable is unset or blank.
        if (field.key().equals("http.moduleUploads")
                && (value == null || value.isBlank())) {
            value = properties.get("scadaops.http.moduleUploads");
        }
        // Generic case: a blank value is no override, and otherwise it is stripped, so " 9090 "
        // yields "9090".
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value.strip());
    }

    /** The name of the variable or property overriding the field. */
    String overrideName(Field field) {
        // Mirrors override(): the property name is reported whenever the property exists, because
        // override() prefers it over the variable.
        if (field.key().equals("logging.file") && properties.containsKey("scadaops.logFile")) {
            return LOG_PROPERTY;
        }
        // Reports the property name only in the case where override() actually fell back to the
        // property, meaning the variable is unset or blank.
        if (field.key().equals("http.moduleUploads")) {
            String value = env.get(field.variable());
            if (value == null || value.isBlank()) {
                if (properties.containsKey("scadaops.http.moduleUploads")) {
                    return UPLOADS_PROPERTY;
                }
            }
        }
        if (field.key().equals("http.tls.selfSigned")) {
            return field.variable() + "=self-signed";
        }
        return field.variable();
    }

    /**
     * Installation fields are checked first so their values never depend on the environment. A
     * secret has no stored JSON value, so its file's presence stands in for FILE.
     */
    Source source(Field field, Current files) {
        if (field.store() == Store.INSTALLATION) {
            return Source.INSTALLATION;
        }
        if (override(field).isPresent()) {
            return Source.ENVIRONMENT;
        }
        if (field.type() == Type.SECRET) {
            // The password file's existence is the only signal there is.
            return secretSet(field, files) ? Source.FILE : Source.DEFAULT;
        }
        // A stored JSON null counts as absent, so an explicit null in the file shows the field as
        // DEFAULT.
        JsonNode stored = stored(field, files);
        return stored == null ? Source.DEFAULT : Source.FILE;
    }

    /** The file value (dotted path) in the given JSON file, null when absent or null. */
    static JsonNode stored(Field field, Current files) {
        // Password-file and installation fields fall through to the gateway tree here, so callers
        // only pass gateway or redundancy fields.
        ObjectNode root = field.store() == Store.REDUNDANCY ? files.redundancy() : files.gateway();
        if (root == null) {
            return null;
        }
        JsonNode node = root;
        // path() returns MissingNode for absent steps instead of null, so the walk never throws;
        // "http.tls.keyStore" walks http, then tls, then keyStore.
        for (String part : field.path()) {
            node = node.path(part);
        }
        return node.isMissingNode() || node.isNull() ? null : node;
    }

    /**
     * The branches follow source(), so the value always comes from the same place the source
     * claims.
     */
    private JsonNode value(Field field, Source source, Current files) {
        if (source == Source.INSTALLATION) {
            return installationValue(field, files);
        }
        if (source == Source.ENVIRONMENT) {
            return fromText(field, override(field).orElseThrow());
        }
        if (source == Source.FILE) {
            return stored(field, files).deepCopy();
        }
        // With no stored node name, the placeholder follows the preferred role instead of a fixed
        // fallback.
        if (field.key().equals("redundancy.nodeName")) {
            return nodeNameDefault(files);
        }
        // Unlike the "default" entry in field(), this returns the shared table node itself rather
        // than a copy.
        return field.fallback() == null ? JsonNodeFactory.instance.nullNode() : field.fallback();
    }

    /** The node name's placeholder: primary or backup from a configured role, else null. */
    private JsonNode nodeNameDefault(Current files) {
        // The role is resolved the same way source() would, with the override first and then the
        // stored text.
        Field role = field("redundancy.preferredRole");
        Optional<String> override = override(role);
        JsonNode stored = stored(role, files);
        // A blank override or a missing stored role both give an empty string, which yields null
        // and not a name.
        String value = override.orElse(stored == null ? "" : stored.asText());
        if (value.isBlank()) {
            return JsonNodeFactory.instance.nullNode();
        }
        // Only BACKUP, in any case, gives "backup"; every other non-blank role, including
        // unexpected text, gives "primary".
        return JsonNodeFactory.instance.textNode(
                value.strip().equalsIgnoreCase("BACKUP") ? "backup" : "primary");
    }

    /**
     * With installation.json unreadable, files() leaves it null, so the value shows as null rather
     * than failing the view.
     */
    private static JsonNode installationValue(Field field, Current files) {
        if (files.installation() == null) {
            return JsonNodeFactory.instance.nullNode();
        }
        // Only database.user reads databaseUser, and every other installation key reads jdbcUrl;
        // the password is SECRET and never reaches here.
        String name = field.key().equals("database.user") ? "databaseUser" : "jdbcUrl";
        return files.installation().path(name).deepCopy();
    }

    /** An override text as a value of the field's type; unparseable numbers stay text. */
    static JsonNode fromText(Field field, String text) {
        // Parses override text by field type, so overrides show in the same JSON shape as file
        // values.
        JsonNodeFactory factory = JsonNodeFactory.instance;
        return switch (field.type()) {
            // Whitespace is stripped before parsing, so " 8088 " becomes 8088, while "80a" stays
            // the text "80a" for validation to reject.
            case INTEGER -> {
                try {
                    yield factory.numberNode(Long.parseLong(text.strip()));
                } catch (NumberFormatException ex) {
                    yield factory.textNode(text);
                }
            }
            // Double parsing accepts forms such as "5", "5.0" or "1e1"; anything else stays text.
            case NUMBER -> {
                try {
                    yield factory.numberNode(Double.parseDouble(text.strip()));
                } catch (NumberFormatException ex) {
                    yield factory.textNode(text);
                }
            }
            // Everything other than "true" is false, so "yes" or "on" reads as false; "1" counts
            // as true only for logging.file.
            case BOOLEAN -> factory.booleanNode(
                    text.strip().equalsIgnoreCase("true")
                            // For file logging, 1 counts as true as well.
                            || (field.key().equals("logging.file") && text.strip().equals("1")));
            // Splits on commas and drops blank parts, so "a, ,b " becomes ["a","b"], and an empty
            // text becomes an empty list.
            case LIST -> {
                ArrayNode list = factory.arrayNode();
                for (String part : text.split(",")) {
                    if (!part.isBlank()) {
                        list.add(part.strip());
                    }
                }
                yield list;
            }
            default -> factory.textNode(text);
        };
    }

    /** A reason the field must not be written through the form, or none. */
    String readOnly(Field field, Source source, Current files) {
        // The order matters: installation fields are read-only even with no override, and an
        // environment override beats the password-file rule.
        if (field.store() == Store.INSTALLATION) {
            return "Anchored in installation.json: the configuration database connection is part"
                    + " of the installation identity, checked with the owner key at every start"
                    + " and by restores. Change it by initializing the installation again.";
        }
        // For example "Set by SCADAOPS_HTTP_PORT; ..." or "Set by -Dscadaops.logFile; ...", using
        // the name that actually supplies the value.
        if (source == Source.ENVIRONMENT) {
            return "Set by " + overrideName(field) + "; change it where the gateway's environment"
                    + " is defined (the service unit or the development loop), then restart.";
        }
        if (field.store() == Store.PASSWORD_FILE) {
            return passwordFileReadOnly(files);
        }
        return null;
    }

    /** Why the key store password must not be written, or null. */
    private String passwordFileReadOnly(Current files) {
        // Empty means TLS has no key store, or no password file is named, so there is no file to
        // write the password into.
        Optional<Path> file = passwordFile(files);
        if (file.isEmpty()) {
            return "Set http.tls.keyStore and http.tls.keyStorePasswordFile first; the password is"
                    + " written to that file.";
        }
        // Compares normalized absolute paths, so "../x" resolved from home falls outside and is
        // refused.
        if (!file.get().startsWith(home)) {
            return "The password file is outside the gateway home; change it on the host.";
        }
        return null;
    }

    /** The absolute path the key store password file resolves to, when TLS is configured. */
    Optional<Path> passwordFile(Current files) {
        // Both lookups rely on these keys existing in FIELDS; field() returns null for an unknown
        // key.
        Field keyStore = field("http.tls.keyStore");
        Field passwordFile = field("http.tls.keyStorePasswordFile");
        // Without an effective key store the password file is irrelevant, even if one is
        // configured.
        if (effectiveText(keyStore, files).isEmpty()) {
            return Optional.empty();
        }
        // Relative names resolve under home, for example "tls/pass" becomes HOME/tls/pass; an
        // absolute path is taken as it is, then normalized.
        return effectiveText(passwordFile, files)
                .map(p -> home.resolve(p).normalize());
    }

    /**
     * The value in effect: a present override wins, including a blank one returned raw; otherwise
     * only non-blank text from the file counts.
     */
    private Optional<String> effectiveText(Field field, Current files) {
        Optional<String> override = override(field);
        if (override.isPresent()) {
            return override;
        }
        JsonNode stored = stored(field, files);
        return stored != null && stored.isTextual() && !stored.asText().isBlank()
                ? Optional.of(stored.asText()) : Optional.empty();
    }

    /**
     * Checks only whether a regular file exists, never reading it; a symlink is reported as not
     * set.
     */
    private boolean secretSet(Field field, Current files) {
        if (field.store() == Store.INSTALLATION) {
            // The database password file, without following symlinks.
            return Files.isRegularFile(home.resolve("secrets/database.password"),
                    LinkOption.NOFOLLOW_LINKS);
        }
        // No resolvable password file means the key store password reads as not set.
        return passwordFile(files)
                .map(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                .orElse(false);
    }

    /** The configuration changed since it was read: reload, review and save again. */
    public static final class Stale extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * The current revision, so a client can reload against it without making another request.
         */
        private final String revision;

        Stale(String revision) {
            super("The installation settings changed since they were read; reload and review again");
            this.revision = revision;
        }

        public String revision() {
            return revision;
        }
    }

    /** The settings were refused; {@link #code} and {@link #validation} say how. */
    public static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final String code;
        /**
         * Transient, so the report is not carried through Java serialization; validation() then
         * returns null after deserialization.
         */
        private final transient ObjectNode validation;

        Refused(String code, String message, ObjectNode validation) {
            super(message);
            this.code = code;
            this.validation = validation;
        }

        public String code() {
            return code;
        }

        /** The validation report. */
        public ObjectNode validation() {
            // A deep copy, so callers cannot modify the report held by the exception.
            return validation.deepCopy();
        }
    }

    /** Validates submissions against the current files and live probes. */
    public ObjectNode validate(JsonNode body, InstallationPreflight.Probes probes)
            throws IOException {
        // Stamps the report with the current revision, so a later apply() can present it as
        // baseRevision.
        return InstallationValidation.run(this, body, probes).toJson(revision());
    }

    /**
     * Validates and, when valid, writes the configuration files and records the change.
     *
     * @throws Stale   when the configuration changed since it was read
     * @throws Refused when validation fails or warnings were not acknowledged
     */
    public synchronized ObjectNode apply(JsonNode body, InstallationPreflight.Probes probes,
                                         UUID actor, String actorName) throws IOException {
        // Computed before validation; a body without baseRevision compares as an empty string and
        // is always stale.
        String revision = revision();
        if (!revision.equals(body.path("baseRevision").asText(""))) {
            throw new Stale(revision);
        }
        // Validation runs against files read afresh inside this synchronized call, not the ones
        // the client saw.
        InstallationValidation validation =
                InstallationValidation.run(this, body, probes);
        if (!validation.valid()) {
            throw new Refused("INVALID_SETTINGS", "The installation settings are not valid",
                    validation.toJson(revision));
        }
        // A valid submission that changes nothing is refused with a Failure rather than a Refused,
        // so no empty change record is written.
        if (validation.changedFields().isEmpty()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "No setting changes");
        }
        // Warnings block the write unless acknowledgeWarnings is true; a missing flag or a
        // non-boolean one reads as false.
        if (!validation.warnings().isEmpty()
                && !body.path("acknowledgeWarnings").asBoolean(false)) {
            throw new Refused("WARNINGS_NOT_ACKNOWLEDGED",
                    "Review and acknowledge the warnings before applying",
                    validation.toJson(revision));
        }
        // One instant stamps both the change record and the apply call, so they agree.
        Instant now = clock.instant();
        InstallationChanges.Change change = new InstallationChanges.Change(
                validation.changedFields(), actor, actorName, now);
        // Writing the files and recording the change are delegated together with the restart flag
        // that validation computed.
        ObjectNode last = InstallationChanges.apply(home, validation.writes(), change,
                validation.restartRequired(), now);
        ObjectNode node = WireJson.object();
        node.put("state", last.path("state").asText());
        // Recomputed after the write, so the client's next save carries the revision of the files
        // just written.
        node.put("revision", revision());
        // Read back from disk, not from validation, so a pending restart left by an earlier save
        // still shows.
        node.put("restartRequired", InstallationChanges.pending(home).isPresent());
        ArrayNode fields = node.putArray("fields");
        validation.changedFields().forEach(fields::add);
        node.set("lastChange", last);
        return node;
    }

    /**
     * Each file is read independently, so one broken file leaves the others readable and the form
     * still shown.
     */
    Current files() {
        List<String> errors = new ArrayList<>();
        // Starting from an empty object means a failed gateway read shows every gateway field as
        // DEFAULT, with the error text in fileError.
        ObjectNode gateway = WireJson.object();
        try {
            gateway = GatewayJson.read(home);
        } catch (IOException | RuntimeException ex) {
            errors.add("gateway.json: " + message(ex));
        }
        // Both IOException and RuntimeException are caught, so a parse error and a failed cast to
        // ObjectNode are both reported, for example "redundancy.json: <message>".
        ObjectNode redundancy = WireJson.object();
        try {
            redundancy = readRedundancy();
        } catch (IOException | RuntimeException ex) {
            errors.add("redundancy.json: " + message(ex));
        }
        // Failures here are swallowed, not added to errors, so only installation fields degrade to
        // null.
        ObjectNode installation = null;
        try {
            // A malformed installation.json must not hide the whole form.
            installation = (ObjectNode) CanonicalJson.object(
                    InstallationFiles.read(home.resolve("installation.json"), 16 * 1024));
        } catch (IOException | RuntimeException ex) {
            installation = null;
        }
        // Several errors are joined with "; ", giving "gateway.json: a; redundancy.json: b"; with
        // none, the error is null.
        return new Current(gateway, redundancy, installation,
                errors.isEmpty() ? null : String.join("; ", errors));
    }

    private ObjectNode readRedundancy() throws IOException {
        Path file = home.resolve("redundancy.json");
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            // Redundancy is off: a missing file reads as empty.
            return WireJson.object();
        }
        // Capped at 16 KiB per file, the same limit used for installation.json.
        return (ObjectNode) CanonicalJson.object(
                InstallationFiles.read(file, 16 * 1024));
    }

    /**
     * Falls back to the simple class name, for example "ClassCastException", when an exception has
     * no message.
     */
    static String message(Throwable ex) {
        String message = ex.getMessage();
        return message == null ? ex.getClass().getSimpleName() : message;
    }

    /** A digest of the raw gateway and redundancy files the form was read from, absent included. */
    public String revision() throws IOException {
        // Digests the raw bytes rather than the parsed JSON, so even a whitespace-only edit
        // changes the revision.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A fixed order with each name and a zero separator ties the bytes to the file they
            // came from.
            for (String name : List.of("gateway.json", "redundancy.json")) {
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                Path file = home.resolve(name);
                // A symlink or directory is treated like an absent file and is not followed.
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    digest.update(Files.readAllBytes(file));
                } else {
                    // A marker byte stands in for the absent file, so a missing redundancy.json,
                    // the usual state with redundancy off, still gives a stable revision.
                    digest.update((byte) 1);
                }
                digest.update((byte) 0);
            }
            // Keeps the first 32 hex characters, which is 16 of the 32 digest bytes.
            return HexFormat.of().formatHex(digest.digest()).substring(0, 32);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex); // SHA-256 is required by every JRE.
        }
    }

    /**
     * A linear search over a short table; it returns null for unknown keys, so callers must pass
     * keys that exist.
     */
    static Field field(String key) {
        for (Field field : FIELDS) {
            if (field.key().equals(key)) {
                return field;
            }
        }
        return null;
    }

    private static Map<String, String> orderedMap(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        // Reads the arguments as key-value pairs; a trailing odd argument is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * The order of adds is the display order within each section; List.copyOf makes the table
     * immutable.
     */
    private static List<Field> fields() {
        JsonNodeFactory f = JsonNodeFactory.instance;
        List<Field> list = new ArrayList<>();
        // HTTP listener.
        list.add(gateway("http.enabled", "Listener on", Type.BOOLEAN, "SCADAOPS_HTTP_ENABLED",
                f.booleanNode(true),
                "Turning the listener off leaves only the local administration socket."));
        list.add(gateway("http.host", "Bind address", Type.STRING, "SCADAOPS_HTTP_HOST",
                f.textNode("127.0.0.1"),
                "A non-loopback address requires TLS or allowInsecure."));
        list.add(gateway("http.port", "Port", Type.INTEGER, "SCADAOPS_HTTP_PORT",
                f.numberNode(8088),
                "0 to 65535; 0 picks a free port at each start."));
        list.add(gateway("http.tls.selfSigned", "Self-signed certificate", Type.BOOLEAN,
                "SCADAOPS_HTTP_TLS", f.booleanNode(false),
                "Creates a certificate for the host names under HOME/tls at the next start when"
                        + " no key store is set."));
        list.add(gateway("http.tls.keyStore", "Key store (PKCS#12)", Type.STRING,
                "SCADAOPS_HTTP_TLS_KEYSTORE", null,
                "A path relative to the gateway home, or absolute. Turns TLS on."));
        list.add(gateway("http.tls.keyStorePasswordFile", "Key store password file", Type.STRING,
                "SCADAOPS_HTTP_TLS_PASSWORD_FILE", null,
                "The file holding the key store password, relative to the gateway home."));
        // Stored in a file of its own, outside any JSON, with no override variable, so source()
        // relies on the file's existence.
        list.add(new Field("http.tls.keyStorePassword", HTTP, "Key store password", Type.SECRET,
                Store.PASSWORD_FILE, null, true, null, List.of(),
                "Written to the password file; never shown."));
        list.add(gateway("http.tls.hostnames", "Host names", Type.LIST,
                "SCADAOPS_HTTP_TLS_HOSTNAMES", f.arrayNode(),
                "Names clients use; the certificate must cover them. The bind address is added."));
        list.add(gateway("http.allowedHosts", "Other host names", Type.LIST,
                "SCADAOPS_HTTP_ALLOWED_HOSTS", f.arrayNode(),
                "Names or addresses clients may reach the gateway by besides the host names,"
                        + " this computer's own names and addresses, and localhost. A request"
                        + " for any other name is refused."));
        list.add(gateway("http.allowedOrigins", "Allowed origins", Type.LIST,
                "SCADAOPS_HTTP_ALLOWED_ORIGINS", f.arrayNode(),
                "Other web origins allowed to call the API with a session."));
        list.add(gateway("http.allowInsecure", "Allow plain HTTP on the network", Type.BOOLEAN,
                "SCADAOPS_HTTP_ALLOW_INSECURE", f.booleanNode(false),
                "Lets a non-loopback address serve without TLS; passwords then cross the network"
                        + " in clear."));
        // Also overridable by -Dscadaops.http.moduleUploads when the variable is blank; see
        // override().
        list.add(gateway("http.moduleUploads", "Console module uploads", Type.BOOLEAN,
                "SCADAOPS_HTTP_MODULE_UPLOADS", f.booleanNode(true),
                "Whether administrators may upload module packages through the console."));
        // Configuration database. The connection is anchored in installation.json, not
        // editable through the form.
        list.add(installation("database.jdbcUrl", "JDBC URL", Type.STRING));
        // With no variable, fallback or help, these fields are display-only and always report
        // INSTALLATION.
        list.add(installation("database.user", "Database user", Type.STRING));
        // The SECRET type routes this field to the secrets/database.password existence check.
        list.add(installation("database.password", "Database password", Type.SECRET));
        // Built directly because the gateway() helper would file it under the HTTP section.
        list.add(new Field("database.poolSize", DATABASE, "Connection pool size", Type.INTEGER,
                Store.GATEWAY, null, true, f.numberNode(10), List.of(),
                "1 to 64 connections to the configuration database."));
        // Redundancy.
        list.add(redundancy("redundancy.preferredRole", "Preferred role", Type.ENUM,
                "SCADAOPS_REDUNDANCY_ROLE", null, List.of("PRIMARY", "BACKUP"),
                "Empty turns redundancy off. Both nodes share the installation and its database."));
        // A null fallback lets value() substitute "primary" or "backup" from the preferred role.
        list.add(redundancy("redundancy.nodeName", "Node name", Type.STRING,
                "SCADAOPS_REDUNDANCY_NODE", null, List.of(),
                "1 to 64 letters, digits, '.', '_' or '-'; default primary or backup."));
        list.add(redundancy("redundancy.publicUrl", "Public URL", Type.STRING,
                "SCADAOPS_REDUNDANCY_URL", null, List.of(),
                "How the other node and the console reach this node."));
        // The relation between lease and renewal stated in the help text is not enforced here.
        list.add(redundancy("redundancy.leaseSeconds", "Lease (s)", Type.INTEGER,
                "SCADAOPS_REDUNDANCY_LEASE_SECONDS", f.numberNode(10), List.of(),
                "4 to 120 seconds."));
        list.add(redundancy("redundancy.renewSeconds", "Renewal (s)", Type.INTEGER,
                "SCADAOPS_REDUNDANCY_RENEW_SECONDS", f.numberNode(2), List.of(),
                "At least 1 and at most a third of the lease."));
        list.add(redundancy("redundancy.failback", "Failback", Type.ENUM,
                "SCADAOPS_REDUNDANCY_FAILBACK", f.textNode("MANUAL"),
                List.of("MANUAL", "AUTOMATIC"),
                "Whether a recovered primary takes the active role back on its own."));
        // Health disk thresholds: no restart.
        list.add(health("health.diskMinFreeBytes", "Error below (bytes free)", Type.INTEGER,
                "SCADAOPS_HEALTH_DISK_MIN_FREE_BYTES",
                f.numberNode(HealthMonitor.DiskThresholds.DEFAULT.minFreeBytes())));
        list.add(health("health.diskWarnFreeBytes", "Warning below (bytes free)", Type.INTEGER,
                "SCADAOPS_HEALTH_DISK_WARN_FREE_BYTES",
                f.numberNode(HealthMonitor.DiskThresholds.DEFAULT.warnFreeBytes())));
        list.add(health("health.diskMinFreePercent", "Error below (% free)", Type.NUMBER,
                "SCADAOPS_HEALTH_DISK_MIN_FREE_PERCENT",
                f.numberNode(HealthMonitor.DiskThresholds.DEFAULT.minFreePercent())));
        list.add(health("health.diskWarnPercent", "Warning below (% free)", Type.NUMBER,
                "SCADAOPS_HEALTH_DISK_WARN_PERCENT",
                f.numberNode(HealthMonitor.DiskThresholds.DEFAULT.warnPercent())));
        // File logging.
        list.add(new Field("logging.file", LOGGING, "Rotating file log", Type.BOOLEAN,
                Store.GATEWAY, "SCADAOPS_LOG_FILE", true, f.booleanNode(false), List.of(),
                "Writes HOME/logs/scadaops.%g.log (10 files of 10 MiB by default)."));
        // An immutable copy, so FIELDS cannot be changed after class load.
        return List.copyOf(list);
    }

    /**
     * Every field built here belongs to the HTTP section and needs a restart.
     */
    private static Field gateway(String key, String label, Type type, String variable,
                                 JsonNode fallback, String help) {
        return new Field(key, HTTP, label, type,
                Store.GATEWAY, variable, true, fallback, List.of(), help);
    }

    /**
     * No variable, so the environment can never override these fields.
     */
    private static Field installation(String key, String label, Type type) {
        return new Field(key, DATABASE, label, type,
                Store.INSTALLATION, null, true, null, List.of(), null);
    }

    private static Field redundancy(String key, String label, Type type, String variable,
                                    JsonNode fallback, List<String> options, String help) {
        return new Field(key, REDUNDANCY, label, type,
                Store.REDUNDANCY, variable, true, fallback, options, help);
    }

    /** A disk-threshold field: restart=false (read on every evaluation). */
    private static Field health(String key, String label, Type type, String variable,
                                JsonNode fallback) {
        // These fields are stored in gateway.json but grouped under the health section, with
        // restart=false and one shared help text.
        return new Field(key, HEALTH, label, type,
                Store.GATEWAY, variable, false, fallback, List.of(),
                "Read at every health evaluation; a change applies within 10 seconds.");
    }

    /**
     * One settings field: where its value is stored (file, environment, installation) and its
     * type.
     *
     * @param fallback the default shown when no value is stored anywhere, or null
     */
    record Field(String key, String section, String label, Type type, Store store,
                        String variable, boolean restart, JsonNode fallback,
                        List<String> options, String help) {

        /** The dotted path in the target file (the redundancy file has no "redundancy." prefix). */
        List<String> path() {
            // "redundancy.leaseSeconds" becomes ["leaseSeconds"] in redundancy.json, while
            // "http.tls.keyStore" stays ["http","tls","keyStore"].
            List<String> parts = List.of(key.split("\\."));
            return store == Store.REDUNDANCY ? parts.subList(1, parts.size()) : parts;
        }

        /** The last segment of the dotted key. */
        String name() {
            // With no dot, lastIndexOf gives -1, so the whole key is returned.
            return key.substring(key.lastIndexOf('.') + 1);
        }

        /**
         * Shown in the view as where the value persists; PASSWORD_FILE gives a description rather
         * than a file name, since its path comes from configuration.
         */
        String file() {
            return switch (store) {
                case GATEWAY -> "gateway.json";
                case REDUNDANCY -> "redundancy.json";
                case INSTALLATION -> "installation.json";
                case PASSWORD_FILE -> "key store password file";
            };
        }
    }
}
