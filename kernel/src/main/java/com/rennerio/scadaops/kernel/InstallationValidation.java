/*
 * Checks a requested change to the installation settings without writing anything. Each entry
 * under changes and secrets in the request body is checked against its setting. Accepted changes
 * are merged into deep copies of the current gateway and redundancy trees, and the merged trees go
 * through the same readers used at startup. Every problem found is collected as an Issue. run
 * fixes the order parse, propose, read, and runs the preflight probes only when no error was
 * found. Callers then use valid, toJson or writes: writes renders only the stores that have a
 * change, plus the key store password file when a password was given.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.HttpConfig;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * A proposal applied to the installation files in memory, the result then read
 * back through the readers the gateway uses at startup.
 *
 * <p>{@code parse} normalizes the requested changes and secrets, {@code propose}
 * merges the changes into copies of the current files, and {@code read} runs the
 * startup readers over the merged files.
 */
final class InstallationValidation {
  /**
   * MAX_TEXT limits a stripped STRING or ENUM value, and MAX_ITEMS limits the number of entries in
   * a LIST value.
   */
  static final int MAX_TEXT = 1024;
  static final int MAX_ITEMS = 64;
  /** The longest key store password accepted. */
  static final int MAX_SECRET = 1024;

  /**
   * field holds the setting key. It is null when the problem is about the request shape, a whole
   * file or a whole section rather than one setting.
   */
  record Issue(String field, String message) {}

  /** One read of startup state, the failure its message. */
  @FunctionalInterface
  interface Reader {
    /**
     * Whatever is thrown here is caught by reader and turned into an Issue, so a reader only needs
     * to fail in order to report a problem.
     */
    Object read() throws Exception;
  }

  private final InstallationSettings settings;
  private final InstallationSettings.Current current;
  /**
   * Holds only normalized values that differ from the stored ones, because change drops the rest.
   * Insertion order keeps the keys in request order for changedFields and the plan.
   */
  private final Map<String, JsonNode> changes = new LinkedHashMap<>();
  /**
   * Secret texts are kept apart from the trees. Only writes and plan turn them into a password
   * file entry.
   */
  private final Map<String, String> secrets = new LinkedHashMap<>();
  private final List<Issue> errors = new ArrayList<>();
  private final List<InstallationPreflight.Check> checks = new ArrayList<>();
  /**
   * Stays null until propose runs. Because it is a deep copy, current keeps the files exactly as
   * they were read.
   */
  private ObjectNode gateway;
  private ObjectNode redundancy;

  private InstallationValidation(
      InstallationSettings settings, InstallationSettings.Current current) {
    this.settings = settings;
    this.current = current;
  }

  static InstallationValidation run(
      InstallationSettings settings, JsonNode body, InstallationPreflight.Probes probes) {
    // settings.files() is read once, and every later step compares against and merges onto this
    // snapshot.
    var validation = new InstallationValidation(settings, settings.files());
    validation.parse(body == null ? WireJson.object() : body);
    validation.propose();
    validation.read();
    // Preflight runs only on a proposal that parsed, merged and read cleanly. With errors, checks
    // stays empty and valid depends on errors alone.
    if (validation.errors.isEmpty()) {
      validation.checks.addAll(InstallationPreflight.run(validation, probes));
    }
    return validation;
  }

  /* ---------------------------------------------------------- parse -- */

  private void parse(JsonNode body) {
    // A failure reading the current files is reported, but parsing continues so that request
    // problems are listed in the same response.
    if (current.error() != null) {
      errors.add(new Issue(null, current.error()));
    }
    var proposed = body.path("changes");
    // A missing or JSON null changes member is accepted as no changes, because properties() of
    // such a node yields nothing.
    if (!proposed.isMissingNode() && !proposed.isNull() && !proposed.isObject()) {
      errors.add(new Issue(null, "changes must be an object of setting keys and values"));
    } else {
      proposed.properties().forEach(e -> change(e.getKey(), e.getValue()));
    }
    var given = body.path("secrets");
    if (!given.isMissingNode() && !given.isNull() && !given.isObject()) {
      errors.add(new Issue(null, "secrets must be an object of setting keys and values"));
    } else {
      given.properties().forEach(e -> secret(e.getKey(), e.getValue()));
    }
  }

  /**
   * The checks run in a fixed order: unknown key, secret type, read-only source, then value
   * normalization. Only the first one that fails is reported for the key.
   */
  private void change(String key, JsonNode value) {
    var field = InstallationSettings.field(key);
    if (field == null) {
      errors.add(new Issue(key, "Unknown setting"));
      return;
    }
    if (field.type() == InstallationSettings.Type.SECRET) {
      errors.add(new Issue(key, "Give a new secret under secrets, never as a change"));
      return;
    }
    var readOnly =
        settings.readOnly(field, settings.source(field, current), current);
    if (readOnly != null) {
      errors.add(new Issue(key, readOnly));
      return;
    }
    try {
      var normalized = normalize(field, value);
      var stored = InstallationSettings.stored(field, current);
      // A stored value that is absent equals an unset request. For example, spaces sent for an
      // unset string normalize to a null node, so nothing is recorded. Integers are narrowed to
      // the node kind Jackson produces when parsing, so equals compares like with like.
      var same = stored == null ? normalized.isNull() : stored.equals(normalized);
      if (!same) {
        changes.put(key, normalized);
      }
    } catch (IllegalArgumentException ex) {
      errors.add(new Issue(key, ex.getMessage()));
    }
  }

  private void secret(String key, JsonNode value) {
    var field = InstallationSettings.field(key);
    if (field == null || field.type() != InstallationSettings.Type.SECRET) {
      errors.add(new Issue(key, "Not a secret setting"));
      return;
    }
    // Only secrets kept in a password file can be given here. Any other store gets the read-only
    // message for an INSTALLATION source.
    if (field.store() != InstallationSettings.Store.PASSWORD_FILE) {
      errors.add(new Issue(key, settings.readOnly(field, InstallationSettings.Source.INSTALLATION, current)));
      return;
    }
    // A non-text value becomes the empty string and fails the length check below.
    var text = value.isTextual() ? value.textValue() : "";
    // isISOControl rejects line breaks, tabs and other control characters, so the file holds a
    // single line.
    if (text.isEmpty()
        || text.length() > MAX_SECRET
        || text.chars().anyMatch(Character::isISOControl)) {
      errors.add(new Issue(key, "The secret must be 1 to " + MAX_SECRET + " characters on one line"));
      return;
    }
    secrets.put(key, text);
  }

  /** Validates one value and returns its JSON form, a null node to unset. */
  static JsonNode normalize(InstallationSettings.Field field, JsonNode value) {
    var factory = JsonNodeFactory.instance;
    // Both a Java null and a JSON null mean unset.
    if (value == null || value.isNull()) {
      return factory.nullNode();
    }
    return switch (field.type()) {
      case BOOLEAN -> {
        if (!value.isBoolean()) throw new IllegalArgumentException("Must be true or false");
        yield value;
      }
      case INTEGER -> {
        // canConvertToLong rejects integers beyond the long range, for example 2^64.
        if (!value.isIntegralNumber() || !value.canConvertToLong()) {
          throw new IllegalArgumentException("Must be an integer");
        }
        yield integral(value);
      }
      case NUMBER -> {
        // This rejects values whose double form is not finite, such as a literal too large to fit
        // a double.
        if (!value.isNumber() || !Double.isFinite(value.doubleValue())) {
          throw new IllegalArgumentException("Must be a number");
        }
        // Whole numbers within the long range are narrowed the same way as INTEGER, while a value
        // like 2.5 or a larger whole number is kept as given.
        yield value.isIntegralNumber() && value.canConvertToLong() ? integral(value) : value;
      }
      case STRING -> text(value);
      case ENUM -> enumValue(field, value);
      case LIST -> list(value);
      case SECRET -> throw new IllegalArgumentException("Secrets are not changes");
    };
  }

  private static JsonNode integral(JsonNode value) {
    var number = value.longValue();
    // An int node when the value fits, a long node otherwise.
    var factory = JsonNodeFactory.instance;
    // For example, 8080 becomes an int node and 3000000000 becomes a long node.
    return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE
        ? factory.numberNode((int) number)
        : factory.numberNode(number);
  }

  private static JsonNode text(JsonNode value) {
    if (!value.isTextual()) throw new IllegalArgumentException("Must be text");
    // Stripping comes first, so a value of only whitespace becomes an unset rather than an error.
    var text = value.textValue().strip();
    if (text.isEmpty()) return JsonNodeFactory.instance.nullNode();
    if (text.length() > MAX_TEXT || text.chars().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("Must be one line of at most " + MAX_TEXT + " characters");
    }
    return JsonNodeFactory.instance.textNode(text);
  }

  private static JsonNode enumValue(InstallationSettings.Field field, JsonNode value) {
    var text = text(value);
    if (text.isNull()) return text;
    // Locale.ROOT makes the upper-casing independent of the host locale. For example, "info"
    // becomes "INFO" and must then be in options.
    var upper = text.textValue().toUpperCase(Locale.ROOT);
    if (!field.options().contains(upper)) {
      throw new IllegalArgumentException("Must be one of " + String.join(", ", field.options()));
    }
    return JsonNodeFactory.instance.textNode(upper);
  }

  private static JsonNode list(JsonNode value) {
    // The array shape and the entry count are checked before any entry is read.
    if (!value.isArray() || value.size() > MAX_ITEMS) {
      throw new IllegalArgumentException("Must be a list of at most " + MAX_ITEMS + " entries");
    }
    var list = JsonNodeFactory.instance.arrayNode();
    for (var item : value) {
      var parsed = text(item);
      // Unlike a plain string, an empty entry is an error rather than an unset. Each entry is
      // stored stripped.
      if (parsed.isNull()) throw new IllegalArgumentException("Entries must not be empty");
      if (parsed.textValue().length() > 512 || parsed.textValue().contains(",")) {
        throw new IllegalArgumentException("Entries must be at most 512 characters, without commas");
      }
      list.add(parsed);
    }
    return list;
  }

  /* -------------------------------------------------------- propose -- */

  private void propose() {
    gateway = current.gateway().deepCopy();
    redundancy = current.redundancy().deepCopy();
    // change stored only known, non-secret keys, so field is never null here.
    for (var change : changes.entrySet()) {
      var field = InstallationSettings.field(change.getKey());
      // Every store other than REDUNDANCY is written into the gateway tree.
      var root = field.store() == InstallationSettings.Store.REDUNDANCY ? redundancy : gateway;
      try {
        set(root, field.path(), change.getValue());
      } catch (IllegalArgumentException ex) {
        errors.add(new Issue(field.key(), ex.getMessage()));
      }
    }
    // The password target is checked only when a secret was given, and its problems are recorded
    // as errors here.
    if (!secrets.isEmpty()) {
      passwordTarget();
    }
  }

  /**
   * Writes a value at a path, removing intermediate objects an unset leaves
   * empty. Throws when an intermediate value on the path is not an object.
   */
  static void set(ObjectNode root, List<String> path, JsonNode value) {
    // parents records each object walked, so that an unset can remove the objects it leaves empty,
    // working back up the path.
    var parents = new ArrayList<ObjectNode>();
    var node = root;
    for (var part : path.subList(0, path.size() - 1)) {
      parents.add(node);
      var child = node.path(part);
      if (child.isMissingNode() || child.isNull()) {
        // Unsetting below a parent that is absent leaves the tree unchanged instead of creating
        // empty objects.
        if (value.isNull()) return; // unsetting what was never there
        child = node.putObject(part);
      }
      if (!child.isObject()) {
        throw new IllegalArgumentException(
            String.join(".", path.subList(0, parents.size())) + " in the file is not an object");
      }
      node = (ObjectNode) child;
    }
    var last = path.getLast();
    if (!value.isNull()) {
      node.set(last, value);
      return;
    }
    node.remove(last);
    // Trace for path a.b.c: removing c leaves b empty, so b is removed from a. If a is then empty,
    // a is removed from root. The root itself is never removed.
    for (var i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
      node = parents.get(i);
      parents.get(i).remove(path.get(i));
    }
  }

  /**
   * The file is resolved from the proposed trees, so a key store or password file changed in the
   * same request is the one checked. The path check is Path.startsWith, which compares whole name
   * elements rather than characters.
   */
  private Optional<Path> passwordTarget() {
    var file = settings.passwordFile(proposedCurrent());
    if (file.isEmpty()) {
      errors.add(
          new Issue(
              "http.tls.keyStorePassword",
              "Set http.tls.keyStore and http.tls.keyStorePasswordFile to give a key store password"));
    } else if (!file.get().startsWith(settings.home())) {
      errors.add(
          new Issue(
              "http.tls.keyStorePassword",
              "The password file is outside the gateway home; change it on the host"));
      return Optional.empty();
    }
    return file;
  }

  /** The read model over the merged trees, the rest kept as in the files. */
  InstallationSettings.Current proposedCurrent() {
    return new InstallationSettings.Current(gateway, redundancy, current.installation(), null);
  }

  /* ----------------------------------------------------------- read -- */

  private void read() {
    // Each reader is independent, so one failing section does not stop the others being checked.
    var env = settings.env();
    reader("http", this::http);
    reader("database", () -> RuntimeDatabase.poolSize(gateway));
    reader("health", () -> HealthMonitor.DiskThresholds.from(GatewayJson.section(gateway, "health"), env));
    reader("redundancy", () -> RedundancyConfig.from(redundancy, env));
    reader("logging", () -> LoggingDefaults.fileRequested(
        settings.properties().get("scadaops.logFile"), env, gateway));
    // The size limits apply to the pretty-printed form that render writes.
    size("gateway.json", gateway, GatewayJson.MAX_BYTES);
    size("redundancy.json", redundancy, RedundancyConfig.MAX_BYTES);
  }

  HttpConfig http() throws IOException {
    return HttpConfig.resolve(settings.home(), GatewayJson.section(gateway, "http"), settings.env(), false);
  }

  private void reader(String section, Reader reader) {
    try {
      reader.read();
    } catch (Failure | IllegalArgumentException | IOException ex) {
      // When attribute finds no matching setting, the issue's field is null.
      errors.add(new Issue(attribute(section, InstallationSettings.message(ex)), InstallationSettings.message(ex)));
    } catch (Exception ex) {
      // Any other exception yields a generic message for the section and does not expose the
      // exception's text.
      errors.add(new Issue(null, "The " + section + " settings could not be read"));
    }
  }

  private void size(String file, ObjectNode root, int limit) {
    try {
      if (InstallationChanges.pretty(root).length > limit) {
        // The limit is shown in KiB. For example, 64 * 1024 prints as 64.
        errors.add(new Issue(null, file + " would be larger than " + (limit / 1024) + " KiB"));
      }
    } catch (IOException ex) {
      errors.add(new Issue(null, file + " could not be written"));
    }
  }

  /** The setting a reader's failure message is about, found by name. */
  static String attribute(String section, String message) {
    // Among the section's fields, the one whose key or name occurs earliest in the message wins.
    // At the same position the longer name wins, so in "keyStorePassword is empty"
    // keyStorePassword beats keyStore, since both start at 0.
    String best = null;
    var at = Integer.MAX_VALUE;
    var length = 0;
    for (var field : InstallationSettings.FIELDS) {
      if (!field.section().equals(section)) continue;
      for (var name : List.of(field.key(), field.name())) {
        var index = message.indexOf(name);
        if (index < 0 || index >= at && (index != at || name.length() <= length)) continue;
        best = field.key();
        at = index;
        length = name.length();
      }
    }
    return best;
  }

  /* --------------------------------------------------------- exports -- */

  InstallationSettings settings() {
    return settings;
  }

  InstallationSettings.Current current() {
    return current;
  }

  ObjectNode gateway() {
    return gateway;
  }

  ObjectNode redundancy() {
    return redundancy;
  }

  boolean changed(String key) {
    // True for a normal change and for a given secret alike.
    return changes.containsKey(key) || secrets.containsKey(key);
  }

  boolean changedSection(String section) {
    for (var key : changedFields()) {
      if (InstallationSettings.field(key).section().equals(section)) {
        return true;
      }
    }
    return false;
  }

  Optional<String> secret(String key) {
    return Optional.ofNullable(secrets.get(key));
  }

  List<String> changedFields() {
    // Change keys come first, then secret keys, each in request order.
    var fields = new ArrayList<>(changes.keySet());
    fields.addAll(secrets.keySet());
    return fields;
  }

  boolean valid() {
    // Warnings never make the proposal invalid. Only errors and FAILED checks do.
    return errors.isEmpty() && checks.stream().noneMatch(c -> c.status() == InstallationPreflight.Status.FAILED);
  }

  List<InstallationPreflight.Check> warnings() {
    return checks.stream().filter(c -> c.status() == InstallationPreflight.Status.WARNING).toList();
  }

  boolean restartRequired() {
    for (var key : changedFields()) {
      if (InstallationSettings.field(key).restart()) return true;
    }
    return false;
  }

  List<InstallationChanges.Write> writes() throws IOException {
    var writes = new ArrayList<InstallationChanges.Write>();
    // A file is rendered only when a setting in its store changed.
    if (changedStore(InstallationSettings.Store.GATEWAY)) {
      writes.add(render("gateway.json", gateway));
    }
    if (changedStore(InstallationSettings.Store.REDUNDANCY)) {
      writes.add(render("redundancy.json", redundancy));
    }
    var password = secret("http.tls.keyStorePassword");
    if (password.isPresent()) {
      // The target is resolved again here. When it yields nothing, orElseThrow throws
      // NoSuchElementException.
      var file = passwordTarget().orElseThrow();
      writes.add(
          new InstallationChanges.Write(
              settings.home().relativize(file).toString(), password.get().getBytes(StandardCharsets.UTF_8)));
    }
    return writes;
  }

  private boolean changedStore(InstallationSettings.Store store) {
    for (var key : changes.keySet()) {
      if (InstallationSettings.field(key).store() == store) return true;
    }
    return false;
  }

  private InstallationChanges.Write render(String path, ObjectNode root) throws IOException {
    var original = InstallationChanges.original(settings.home(), path);
    // A file that did not exist and would stay empty is returned with null content.
    if (original.isPresent() && !original.get().existed() && root.isEmpty()) {
      return new InstallationChanges.Write(path, null);
    }
    // A file whose content is unchanged keeps its original bytes.
    if (original.isPresent() && original.get().existed() && equalJson(original.get().bytes(), root)) {
      return new InstallationChanges.Write(path, original.get().bytes());
    }
    return new InstallationChanges.Write(path, InstallationChanges.pretty(root));
  }

  private static boolean equalJson(byte[] bytes, ObjectNode root) {
    try {
      // A file that cannot be parsed counts as different, so it is written again in pretty form.
      return GatewayJson.parse(new String(bytes, StandardCharsets.UTF_8)).equals(root);
    } catch (RuntimeException ex) {
      return false;
    }
  }

  ObjectNode toJson(String revision) {
    var node = WireJson.object();
    node.put("valid", valid());
    node.put("revision", revision);
    var changed = node.putArray("changes");
    changedFields().forEach(changed::add);
    var errorList = node.putArray("errors");
    for (var issue : errors) {
      errorList.addObject().put("field", issue.field()).put("message", issue.message());
    }
    var warningList = node.putArray("warnings");
    for (var check : warnings()) {
      warningList.addObject().put("id", check.id()).put("field", check.field()).put("message", check.message());
    }
    var checkList = node.putArray("checks");
    for (var check : checks) {
      checkList.add(check.toJson());
    }
    node.set("plan", plan());
    return node;
  }

  private ObjectNode plan() {
    var plan = WireJson.object();
    var files = plan.putArray("files");
    file(files, "gateway.json", InstallationSettings.Store.GATEWAY);
    file(files, "redundancy.json", InstallationSettings.Store.REDUNDANCY);
    // The password file appears in the plan only when there are no errors.
    if (secrets.containsKey("http.tls.keyStorePassword") && errors.isEmpty()) {
      passwordTarget()
          .ifPresent(
              p ->
                  files
                      .addObject()
                      .put("path", settings.home().relativize(p).toString())
                      .putArray("fields")
                      .add("http.tls.keyStorePassword"));
    }
    var restart = plan.putArray("restartFields");
    var now = plan.putArray("appliesNow");
    for (var key : changedFields()) {
      (InstallationSettings.field(key).restart() ? restart : now).add(key);
    }
    plan.put("restartRequired", restartRequired());
    return plan;
  }

  private void file(ArrayNode files, String path, InstallationSettings.Store store) {
    // The entry is created lazily, so a store without changes gets no entry in files.
    ArrayNode fields = null;
    for (var key : changes.keySet()) {
      if (InstallationSettings.field(key).store() != store) continue;
      if (fields == null) {
        fields = files.addObject().put("path", path).putArray("fields");
      }
      fields.add(key);
    }
  }
}
