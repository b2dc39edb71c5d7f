/*
 * Manages reusable view libraries. It creates versioned releases snapshotted from a library's
 * source project, resolves library pins along a project and its parents, reports usage and upgrade
 * impact, and exports and imports single releases as self-checking bundles. Every read and write
 * goes through ResourceAdministration with the caller's Invocation. Release ids are derived from
 * library id and version, so each version can be written once and is found later without a
 * listing. A release body holds content (views, styles, scripts, dependencies) plus metadata, and
 * a contentDigest over the content alone lets reads, resolution and import reject altered bodies.
 * Installed modules are read fresh from activeModules on each call, so component availability
 * reflects the gateway at query time, not at release time.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;

public final class ViewLibraries {
  private static final System.Logger LOG = System.getLogger(ViewLibraries.class.getName());

  public static final NamespacedId LIBRARY = new NamespacedId("com.rennerio.scadaops.views/library");
  public static final NamespacedId RELEASE = new NamespacedId("com.rennerio.scadaops.views/libraryRelease");

  static final NamespacedId VIEW = new NamespacedId("com.rennerio.scadaops.views/view");
  static final NamespacedId SCRIPT = new NamespacedId("com.rennerio.scadaops.scripts/script");
  /**
   * Tag written into every exported bundle; importBundle refuses any bundle whose format differs
   * from it exactly.
   */
  public static final String FORMAT = "scadaops-library/1";

  /**
   * Upper bound on the length of the canonical release JSON, checked in release before commit;
   * 900_000 / 1000 gives the "900 KB" shown in the message.
   */
  static final int MAX_RELEASE_BYTES = 900_000;
  /**
   * Limit on the notes length, measured in String characters.
   */
  static final int MAX_NOTES = 2048;
  /**
   * lineage adds at most nine projects: seen.add runs before the size test, so the tenth distinct
   * id raises the size to 10 and ends the loop before it is read.
   */
  static final int MAX_CHAIN = 9;
  /**
   * Cap on entries recorded by resolve; pins still queued when it is reached are dropped without a
   * diagnostic.
   */
  static final int MAX_RESOLVED = 128;

  private final ResourceAdministration administration;
  private final ProjectBundles bundles;
  private final Clock clock;
  /**
   * Maps installed module id to its version; it is called again by each method that needs it
   * rather than cached.
   */
  private final Supplier<Map<String, String>> activeModules;

  public ViewLibraries(ResourceAdministration administration, Clock clock, Supplier<Map<String, String>> activeModules) {
    this.administration = Objects.requireNonNull(administration);
    this.clock = Objects.requireNonNull(clock);
    // The bundle exporter shares this administration and clock, so snapshots read with the same
    // permissions as everything else here.
    this.bundles = new ProjectBundles(administration, clock);
    this.activeModules = Objects.requireNonNull(activeModules);
  }

  /** Release ids are derived from library and version, so one version can exist only once. */
  public static UUID releaseId(UUID libraryId, String version) {
    // nameUUIDFromBytes gives a name-based UUID, so the same library id and version text always
    // yield the same id. The text is hashed as given; callers pass Version.toString, which equals
    // any text accepted by Version.parse because leading zeros are rejected.
    return UUID.nameUUIDFromBytes(("library-release:" + libraryId + ":" + version).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Ordered numerically field by field, so 1.10.0 sorts after 1.9.0, unlike a string comparison.
   */
  public record Version(int major, int minor, int patch) implements Comparable<Version> {
    public static Version parse(String text) {
      // Each part is 0 or up to nine digits without a leading zero, so Integer.parseInt cannot
      // overflow (999999999 fits an int). Texts like "01.0.0", "1.0" or "1.0.0-rc" fail with
      // INVALID_CONFIGURATION.
      if (text == null || !text.matches("(0|[1-9][0-9]{0,8})(\\.(0|[1-9][0-9]{0,8})){2}")) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A version is MAJOR.MINOR.PATCH, e.g. 1.0.0");
      }
      var parts = text.split("\\.");
      return new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    @Override public int compareTo(Version other) {
      return Comparator.comparingInt(Version::major).thenComparingInt(Version::minor)
        .thenComparingInt(Version::patch).compare(this, other);
    }

    /**
     * Rebuilds exactly the text parse accepted, which keeps releaseId stable whether callers pass
     * the raw or the normalized version.
     */
    @Override public String toString() {
      return major + "." + minor + "." + patch;
    }
  }

  /** Checks a version against "*", "^x.y.z", "~x.y.z" or an exact version. */
  public static boolean satisfies(String version, String range) {
    // A null range is treated like "*". Any other range requires a parseable version, otherwise
    // Version.parse throws Failure.
    if (range == null || range.equals("*")) return true;
    var v = Version.parse(version);
    // Caret range: at least the floor and the same major, or, for a 0.x floor, also the same
    // minor. So ^1.2.0 accepts 1.9.3 but not 2.0.0, and ^0.3.1 accepts 0.3.5 but not 0.4.0.
    if (range.startsWith("^")) {
      var floor = Version.parse(range.substring(1));
      if (v.compareTo(floor) < 0) return false;
      if (floor.major() > 0) return v.major() == floor.major();
      return v.major() == 0 && v.minor() == floor.minor();
    }
    // Tilde range: at least the floor within the same major and minor, so ~1.2.3 accepts 1.2.9 but
    // not 1.3.0.
    if (range.startsWith("~")) {
      var floor = Version.parse(range.substring(1));
      return v.compareTo(floor) >= 0 && v.major() == floor.major() && v.minor() == floor.minor();
    }
    // Any other text is an exact version compared by record equality.
    return v.equals(Version.parse(range));
  }

  /**
   * Parsed form of a live library resource. Name defaults to empty, while title, description and
   * sourceProjectId become null when missing, not textual or not a UUID.
   */
  public record Library(UUID resourceId, Digest revision, String name, String title, String description, UUID sourceProjectId) {}

  /**
   * intact is true when the stored contentDigest equals one recomputed from the same body. body
   * keeps the whole release JSON so resolution and reports can read views and dependencies from
   * it.
   */
  public record Release(UUID resourceId, UUID libraryId, String version, Instant releasedAt, String by, String notes,
      String contentDigest, boolean intact, JsonNode body) {}

  /**
   * Empty when the id is unknown, retired or not a library resource.
   */
  public Optional<Library> library(Invocation invocation, UUID id) {
    return live(invocation, id, LIBRARY).map(ViewLibraries::library);
  }

  private static Library library(ResourceRevision head) {
    var body = CanonicalJson.object(head.content().bodyJson());
    return new Library(head.content().resourceId(), head.revision(), body.path("name").asText(""),
      text(body, "title"), text(body, "description"), uuidOrNull(body.path("sourceProjectId")));
  }

  public List<Library> libraries(Invocation invocation) {
    var out = new ArrayList<Library>();
    for (var head : all(invocation, LIBRARY)) out.add(library(head));
    out.sort(Comparator.comparing(Library::name, String.CASE_INSENSITIVE_ORDER));
    return out;
  }

  /**
   * Lists every live release and keeps this library's, newest version first. Malformed bodies are
   * left out because parse returns null for them.
   */
  public List<Release> releases(Invocation invocation, UUID libraryId) {
    var library = libraryId.toString();
    var out = new ArrayList<Release>();
    for (var head : all(invocation, RELEASE)) {
      var release = parse(head);
      if (release != null && release.libraryId().toString().equals(library)) out.add(release);
    }
    // Descending order makes getFirst() the highest version; release and detail rely on that.
    out.sort((a, b) -> Version.parse(b.version()).compareTo(Version.parse(a.version())));
    return out;
  }

  public Optional<Release> release(Invocation invocation, UUID libraryId, String version) {
    // A malformed body maps to null, which Optional.map turns into empty. The filter also drops a
    // release whose body names another library.
    return live(invocation, releaseId(libraryId, version), RELEASE).map(ViewLibraries::parse)
      .filter(r -> r.libraryId().equals(libraryId));
  }

  /**
   * Any RuntimeException from missing fields, bad UUIDs or bad instants is logged and turned into
   * null, so one bad resource cannot fail a whole listing.
   */
  private static Release parse(ResourceRevision head) {
    try {
      var body = CanonicalJson.object(head.content().bodyJson());
      var digest = body.path("contentDigest").asText("");
      return new Release(head.content().resourceId(), UUID.fromString(body.path("libraryId").asText()),
        body.path("version").asText(), Instant.parse(body.path("releasedAt").asText()),
        body.path("by").asText(""), text(body, "notes"), digest, digest.equals(contentDigest(body)), body);
    } catch (RuntimeException ex) {
      LOG.log(System.Logger.Level.WARNING, "Skipping a malformed library release " + head.content().resourceId(), ex);
      return null;
    }
  }

  /**
   * Retired resources and resources of another type count as absent, like NOT_FOUND. Any other
   * Failure propagates to the caller.
   */
  private Optional<ResourceRevision> live(Invocation invocation, UUID id, NamespacedId type) {
    try {
      var head = administration.read(invocation, id);
      if (head.retired() || !head.content().typeId().equals(type)) return Optional.empty();
      return Optional.of(head);
    } catch (Failure ex) {
      if (ex.code() == Failure.Code.NOT_FOUND) return Optional.empty();
      throw ex;
    }
  }

  /**
   * Keyset paging: each request asks for up to 1000 entries after the last resource id of the
   * previous page, and a shorter page ends the loop. Retired entries are dropped after the size
   * test, so a page full of retired ones still leads to the next page. A total that is an exact
   * multiple of 1000 costs one extra, empty request.
   */
  private List<ResourceRevision> all(Invocation invocation, NamespacedId type) {
    var out = new ArrayList<ResourceRevision>();
    UUID after = null;
    while (true) {
      var page = administration.list(invocation, type, null, after, 1000);
      for (var listed : page) if (!listed.revision().retired()) out.add(listed.revision());
      if (page.size() < 1000) return out;
      after = page.getLast().revision().content().resourceId();
    }
  }

  /**
   * Checks run in this order: live library, valid version, notes length, newer than every live
   * release, id never used, source project set. Only then is the source project snapshotted and
   * the release committed.
   */
  public Release release(Invocation invocation, UUID libraryId, String version, String notes, String actor) {
    var library = library(invocation, libraryId).orElseThrow(() ->
      new Failure(Failure.Code.NOT_FOUND, "Library not found"));
    var wanted = Version.parse(version);
    if (notes != null && notes.length() > MAX_NOTES) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "notes is longer than " + MAX_NOTES + " characters");
    }
    var existing = releases(invocation, libraryId);
    // Only versions above the highest live release pass. With 1.2.0 released, 1.2.0 and 1.1.9 fail
    // with CONFLICT and 1.3.0 passes.
    if (!existing.isEmpty() && wanted.compareTo(Version.parse(existing.getFirst().version())) <= 0) {
      throw new Failure(Failure.Code.CONFLICT,
        "Version " + version + " is not newer than " + existing.getFirst().version());
    }
    var id = releaseId(libraryId, wanted.toString());
    // exists also sees retired resources. A version removed after a newer one was released
    // therefore stays taken and cannot be released again with other content.
    if (exists(invocation, id)) {
      throw new Failure(Failure.Code.CONFLICT, "Version " + version + " was already released; use a new one");
    }
    if (library.sourceProjectId() == null) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The library has no source project");
    }
    // The snapshot holds only content keys. The metadata added next is not part of contentDigest,
    // so adding it before the digest does not change the result.
    var body = snapshot(invocation, library);
    body.put("libraryId", libraryId.toString());
    body.put("libraryName", library.name());
    body.put("version", wanted.toString());
    body.put("releasedAt", clock.instant().toString());
    body.put("by", actor == null ? "" : actor);
    if (notes != null && !notes.isBlank()) body.put("notes", notes);
    body.put("sourceProjectId", library.sourceProjectId().toString());
    body.put("contentDigest", contentDigest(body));
    // The size limit applies to the canonical text, the same form that is committed.
    var json = CanonicalJson.canonicalObject(body.toString());
    if (json.length() > MAX_RELEASE_BYTES) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The library is too large to release ("
        + MAX_RELEASE_BYTES / 1000 + " KB)");
    }
    administration.commit(invocation, new ResourceAdministration.WriteRequest(id, RELEASE, null, null, json));
    // Reads the committed release back, so the caller gets the same parsed Release, including
    // intact, that later reads return.
    return release(invocation, libraryId, wanted.toString()).orElseThrow();
  }

  /**
   * Retires rather than deletes, passing the head revision just read. The id stays taken, so
   * exists blocks a later release of the same version.
   */
  public void remove(Invocation invocation, UUID libraryId, String version) {
    var id = releaseId(libraryId, Version.parse(version).toString());
    var head = live(invocation, id, RELEASE).orElseThrow(() ->
      new Failure(Failure.Code.NOT_FOUND, "Release not found"));
    administration.retire(invocation, id, head.revision());
  }

  /**
   * Unlike live, this counts any existing resource, including retired ones and those of another
   * type.
   */
  private boolean exists(Invocation invocation, UUID id) {
    try {
      administration.read(invocation, id);
      return true;
    } catch (Failure ex) {
      if (ex.code() == Failure.Code.NOT_FOUND) return false;
      throw ex;
    }
  }

  /**
   * Builds the content part of a release body from an export of the library's source project.
   */
  ObjectNode snapshot(Invocation invocation, Library library) {
    var bundle = bundles.export(invocation, library.sourceProjectId());
    var project = CanonicalJson.object(bundle.project().bodyJson());
    var body = WireJson.object();
    var views = body.putArray("views");
    var scripts = body.putArray("scripts");
    var items = new ArrayList<>(bundle.resources());
    // Sorting by name makes array order independent of export order, so an unchanged project gives
    // the same contentDigest every time. Items with equal names keep export order because
    // List.sort is stable.
    items.sort(Comparator.comparing(i -> CanonicalJson.object(i.bodyJson()).path("name").asText()));
    for (var item : items) {
      var content = CanonicalJson.object(item.bodyJson());
      // Every view is copied whole; scripts are copied only when their kind is LIBRARY.
      if (item.typeId().equals(VIEW)) {
        var view = views.addObject();
        view.put("viewId", item.resourceId().toString());
        view.put("name", content.path("name").asText());
        view.set("body", content);
      } else if (item.typeId().equals(SCRIPT) && "LIBRARY".equals(content.path("kind").asText())) {
        var script = scripts.addObject();
        script.put("scriptId", item.resourceId().toString());
        script.put("name", content.path("name").asText());
        script.set("body", content);
      }
    }
    var styles = project.path("styles");
    // Styles are copied from the project body, and a missing or non-array value becomes an empty
    // array.
    body.set("styles", styles.isArray() ? styles : WireJson.array());
    var dependencies = body.putObject("dependencies");
    libraryDependencies(invocation, project, dependencies.putArray("libraries"));
    // Component dependencies are derived from the views array already filled above, so this call
    // must stay after the loop.
    componentDependencies(views, dependencies.putArray("components"));
    return body;
  }

  /**
   * Each pin of the source project becomes a dependency with a caret range on the pinned version,
   * e.g. pin 1.4.0 gives range ^1.4.0. rangeDiagnostics then accepts any later 1.x. The name is
   * added only while the pinned library is live, and a malformed libraryId makes UUID.fromString
   * throw.
   */
  private void libraryDependencies(Invocation invocation, JsonNode project, ArrayNode out) {
    for (var pin : project.path("libraries")) {
      var id = UUID.fromString(pin.path("libraryId").asText());
      var version = pin.path("version").asText();
      var dep = out.addObject();
      dep.put("libraryId", id.toString());
      library(invocation, id).ifPresent(l -> dep.put("name", l.name()));
      dep.put("version", version);
      dep.put("range", "^" + version);
    }
  }

  /**
   * The TreeSet sorts and de-duplicates types. "charts/trend" used in two views yields one entry
   * with moduleId "charts", and a moduleVersion of null when that module was not installed at
   * release time.
   */
  private void componentDependencies(ArrayNode views, ArrayNode out) {
    var types = new TreeSet<String>();
    for (var view : views) components(view.path("body").path("root"), types);
    var modules = activeModules.get();
    for (var type : types) {
      // Component types are "moduleId/name".
      var moduleId = type.substring(0, type.indexOf('/'));
      var dep = out.addObject();
      dep.put("type", type);
      dep.put("moduleId", moduleId);
      var version = modules.get(moduleId);
      if (version == null) dep.putNull("moduleVersion");
      else dep.put("moduleVersion", version);
    }
  }

  /**
   * Walks the whole tree. An object counts as a component when it has a textual id and a type
   * containing '/', and its children are still searched, so nested components are found too.
   */
  static void components(JsonNode node, Set<String> types) {
    if (node.isArray()) {
      for (var child : node) components(child, types);
      return;
    }
    if (!node.isObject()) return;
    var type = node.path("type").asText("");
    if (node.path("id").isTextual() && type.contains("/")) types.add(type);
    for (var child : node) if (child.isContainerNode()) components(child, types);
  }

  /** Digest over the release content only, leaving out metadata such as version and date. */
  static String contentDigest(JsonNode body) {
    // A fresh object with the four content keys in fixed order, missing ones as JSON null, keeps
    // version, dates, notes, key order and the digest itself out of the hash. Two releases with
    // identical content therefore share a digest, which detail uses to tell whether the source
    // project changed.
    var content = WireJson.object();
    for (var key : List.of("views", "styles", "scripts", "dependencies")) {
      content.set(key, body.path(key).isMissingNode() ? WireJson.object().nullNode() : body.get(key));
    }
    return CanonicalJson.digestObject(content.toString()).hex();
  }

  /**
   * status is "ok", "missing-library", "missing-version" or "invalid". release is set only for
   * "ok", so only healthy releases add transitive dependencies, views and styles.
   */
  record Resolved(UUID libraryId, String version, boolean direct, UUID requiredBy, String status,
      Library library, Release release, List<ObjectNode> unavailable) {}

  /** Resolves the pins of a project chain breadth-first; the first pin of a library wins. */
  public ObjectNode resolve(Invocation invocation, List<JsonNode> chain) {
    var resolved = new LinkedHashMap<UUID, Resolved>();
    var diagnostics = WireJson.array();
    // Each queue entry is {libraryId, version, requiredBy or "" for a direct pin}. All chain pins
    // are queued first, in chain order, so the project's own pin beats a parent's and any direct
    // pin beats a dependency's.
    var queue = new ArrayDeque<String[]>();
    for (var body : chain) {
      for (var pin : body.path("libraries")) {
        queue.add(new String[] {pin.path("libraryId").asText(), pin.path("version").asText(), ""});
      }
    }
    while (!queue.isEmpty() && resolved.size() < MAX_RESOLVED) {
      var next = queue.poll();
      // A malformed libraryId in a pin or dependency makes UUID.fromString throw and fails the
      // whole resolution.
      var libraryId = UUID.fromString(next[0]);
      // Later pins of an already resolved library are skipped here; disagreement with them is
      // reported only through rangeDiagnostics.
      if (resolved.containsKey(libraryId)) continue;
      var requiredBy = next[2].isEmpty() ? null : UUID.fromString(next[2]);
      var entry = resolveOne(invocation, libraryId, next[1], requiredBy, diagnostics);
      resolved.put(libraryId, entry);
      if (entry.release() != null) {
        for (var dep : entry.release().body().path("dependencies").path("libraries")) {
          queue.add(new String[] {dep.path("libraryId").asText(), dep.path("version").asText(), libraryId.toString()});
        }
      }
    }
    rangeDiagnostics(resolved, diagnostics);
    var out = WireJson.object();
    var libraries = out.putArray("libraries");
    for (var entry : resolved.values()) libraries.add(encode(entry));
    out.set("diagnostics", diagnostics);
    return out;
  }

  private Resolved resolveOne(Invocation invocation, UUID libraryId, String version, UUID requiredBy,
      ArrayNode diagnostics) {
    var direct = requiredBy == null;
    var library = library(invocation, libraryId);
    var release = release(invocation, libraryId, version);
    var label = library.map(Library::name).orElse(libraryId.toString()) + "@" + version;
    // Library and release are read separately. A release whose library resource is gone still
    // resolves as "ok" and takes its name from libraryName in encode.
    if (library.isEmpty() && release.isEmpty()) {
      warn(diagnostics, "missing-library", libraryId, version, "Library " + label + " is missing");
      return new Resolved(libraryId, version, direct, requiredBy, "missing-library", null, null, List.of());
    }
    if (release.isEmpty()) {
      warn(diagnostics, "missing-version", libraryId, version, "Version " + version + " of " + label + " is not available");
      return new Resolved(libraryId, version, direct, requiredBy, "missing-version", library.orElse(null), null, List.of());
    }
    // An altered body is reported and not used. Its status "invalid" differs from its diagnostic
    // code "invalid-release".
    if (!release.get().intact()) {
      warn(diagnostics, "invalid-release", libraryId, version, "Release " + label + " does not match its digest and is not used");
      return new Resolved(libraryId, version, direct, requiredBy, "invalid", library.orElse(null), null, List.of());
    }
    // Missing modules only add warnings; the release itself stays "ok" and usable.
    var unavailable = unavailableComponents(release.get().body());
    for (var component : unavailable) {
      warn(diagnostics, "unavailable-component", libraryId, version,
        "Component " + component.path("type").asText() + " of " + label + " is unavailable: module "
          + component.path("moduleId").asText() + " is not installed");
    }
    return new Resolved(libraryId, version, direct, requiredBy, "ok", library.orElse(null), release.get(), unavailable);
  }

  /**
   * Only whether the moduleId is installed now matters; the recorded moduleVersion is not
   * compared. Entries are deep copies, so callers can add them to other trees without sharing the
   * release body.
   */
  List<ObjectNode> unavailableComponents(JsonNode releaseBody) {
    var modules = activeModules.get();
    var out = new ArrayList<ObjectNode>();
    for (var dep : releaseBody.path("dependencies").path("components")) {
      if (modules.containsKey(dep.path("moduleId").asText())) continue;
      out.add((ObjectNode) dep.deepCopy());
    }
    return out;
  }

  /**
   * Checks each healthy release's declared ranges against the version actually chosen for that
   * library. A dependency without a range counts as "*". One that was never resolved, e.g. past
   * MAX_RESOLVED, is skipped, and the warning is filed under the chosen library.
   */
  private static void rangeDiagnostics(Map<UUID, Resolved> resolved, ArrayNode diagnostics) {
    for (var entry : resolved.values()) {
      if (entry.release() == null) continue;
      for (var dep : entry.release().body().path("dependencies").path("libraries")) {
        var used = resolved.get(UUID.fromString(dep.path("libraryId").asText()));
        var range = dep.path("range").asText("*");
        if (used != null && !satisfies(used.version(), range)) {
          warn(diagnostics, "dependency-range", used.libraryId(), used.version(),
            "Version " + used.version() + " is pinned but "
              + entry.release().body().path("libraryName").asText(entry.libraryId().toString())
              + "@" + entry.version() + " needs " + range);
        }
      }
    }
  }

  /**
   * Every diagnostic has level "warning"; version is the pin text as given, or empty where no
   * version applies.
   */
  private static void warn(ArrayNode diagnostics, String code, UUID libraryId, String version, String message) {
    var node = diagnostics.addObject();
    node.put("level", "warning");
    node.put("code", code);
    node.put("libraryId", libraryId.toString());
    node.put("version", version);
    node.put("message", message);
  }

  private static ObjectNode encode(Resolved entry) {
    var node = WireJson.object();
    node.put("libraryId", entry.libraryId().toString());
    // Name comes from the live library, else from libraryName stored in the release, else JSON
    // null.
    var name = entry.library() != null ? entry.library().name()
      : entry.release() != null ? entry.release().body().path("libraryName").asText() : null;
    if (name == null) node.putNull("name");
    else node.put("name", name);
    node.put("version", entry.version());
    node.put("status", entry.status());
    node.put("direct", entry.direct());
    if (entry.requiredBy() == null) node.putNull("requiredBy");
    else node.put("requiredBy", entry.requiredBy().toString());
    var views = node.putArray("views");
    var unavailable = node.putArray("unavailableComponents");
    entry.unavailable().forEach(unavailable::add);
    // Unusable entries still carry empty views and styles arrays and a null releasedAt, so every
    // entry has the same shape.
    if (entry.release() == null) {
      node.putNull("releasedAt");
      node.putArray("styles");
      return node;
    }
    node.put("releasedAt", entry.release().releasedAt().toString());
    for (var view : entry.release().body().path("views")) views.add(view);
    var styles = entry.release().body().path("styles");
    node.set("styles", styles.isArray() ? styles : WireJson.array());
    return node;
  }

  public ObjectNode attach(Invocation invocation, ObjectNode runtime) {
    var chain = new ArrayList<JsonNode>();
    // Each runtime.chain element contributes its body as a project body. The results are written
    // into the same runtime node, which is returned.
    for (var entry : runtime.path("chain")) chain.add(entry.path("body"));
    var resolved = resolve(invocation, chain);
    runtime.set("libraries", resolved.get("libraries"));
    runtime.set("libraryDiagnostics", resolved.get("diagnostics"));
    return runtime;
  }

  /** The project followed by its parents, stopping at a cycle, a missing parent or the chain limit. */
  List<JsonNode> lineage(Invocation invocation, UUID projectId) {
    var chain = new ArrayList<JsonNode>();
    var seen = new HashSet<UUID>();
    UUID current = projectId;
    // The seen set stops cycles: A whose parent is B whose parent is A gives [A, B].
    while (current != null && seen.add(current) && seen.size() <= MAX_CHAIN) {
      var head = live(invocation, current, ProjectBundles.PROJECT);
      if (head.isEmpty()) {
        // Only a missing starting project fails; a missing, retired or non-project parent just
        // ends the chain.
        if (current.equals(projectId)) throw new Failure(Failure.Code.NOT_FOUND, "Project not found");
        break;
      }
      var body = CanonicalJson.object(head.get().content().bodyJson());
      chain.add(body);
      current = uuidOrNull(body.path("parentId"));
    }
    return chain;
  }

  /**
   * One embed of a library view inside a project view; params holds the parameter names the embed
   * sets, sorted.
   */
  record Usage(UUID viewId, String viewName, String componentId, UUID libraryId, UUID libraryViewId, Set<String> params) {}

  /**
   * Scans only the views of the project itself, not those of its parents.
   */
  List<Usage> usages(Invocation invocation, UUID projectId) {
    var out = new ArrayList<Usage>();
    for (var item : bundles.export(invocation, projectId).resources()) {
      if (!item.typeId().equals(VIEW)) continue;
      var body = CanonicalJson.object(item.bodyJson());
      embeds(item.resourceId(), body.path("name").asText(), body.path("root"), out);
    }
    return out;
  }

  static void embeds(UUID viewId, String viewName, JsonNode node, List<Usage> out) {
    if (node.isArray()) {
      for (var child : node) embeds(viewId, viewName, child, out);
      return;
    }
    if (!node.isObject()) return;
    var library = node.path("props").path("library");
    // An embed is an object of type "view.embed" with a props.library object. Both libraryId and
    // viewId must parse as UUIDs, or the embed is skipped without a diagnostic.
    if ("view.embed".equals(node.path("type").asText()) && library.isObject()) {
      var libraryId = uuidOrNull(library.path("libraryId"));
      var libraryViewId = uuidOrNull(library.path("viewId"));
      var params = new TreeSet<String>();
      node.path("props").path("params").fieldNames().forEachRemaining(params::add);
      if (libraryId != null && libraryViewId != null) {
        out.add(new Usage(viewId, viewName, node.path("id").asText(), libraryId, libraryViewId, params));
      }
    }
    // Recursion also enters the embed's own children, so embeds nested inside containers or other
    // embeds are found.
    for (var child : node) if (child.isContainerNode()) embeds(viewId, viewName, child, out);
  }

  public ObjectNode projectLibraries(Invocation invocation, UUID projectId) {
    var chain = lineage(invocation, projectId);
    var out = resolve(invocation, chain);
    out.put("projectId", projectId.toString());
    // pins lists only the project's own pins, while libraries also includes those inherited from
    // parents and transitive dependencies.
    out.set("pins", chain.getFirst().path("libraries").isArray()
      ? chain.getFirst().path("libraries") : WireJson.array());
    var byLibrary = new HashMap<UUID, JsonNode>();
    for (var library : out.path("libraries")) byLibrary.put(UUID.fromString(library.path("libraryId").asText()), library);
    var usages = out.putArray("usages");
    // Usage warnings are appended to the same diagnostics array that resolve filled.
    var diagnostics = (ArrayNode) out.get("diagnostics");
    for (var usage : usages(invocation, projectId)) {
      var node = usage(usage);
      var library = byLibrary.get(usage.libraryId());
      var status = usageStatus(library, usage.libraryViewId());
      node.put("status", status);
      usages.add(node);
      // Other non-ok statuses were already warned about by resolve, so only these two add a
      // warning here.
      if (status.equals("unpinned") || status.equals("missing-view")) {
        warn(diagnostics, status, usage.libraryId(), library == null ? "" : library.path("version").asText(),
          "View " + usage.viewName() + " embeds " + usage.libraryViewId()
            + (status.equals("unpinned") ? " of a library the project does not pin"
            : " which the pinned release does not contain"));
      }
    }
    return out;
  }

  private static String usageStatus(JsonNode library, UUID libraryViewId) {
    // A library absent from the resolution is "unpinned", whether no project in the chain pins it
    // or it was dropped past MAX_RESOLVED. A resolved but unusable library passes its own status
    // on.
    if (library == null) return "unpinned";
    if (!"ok".equals(library.path("status").asText())) return library.path("status").asText();
    for (var view : library.path("views")) {
      if (view.path("viewId").asText().equals(libraryViewId.toString())) return "ok";
    }
    return "missing-view";
  }

  private static ObjectNode usage(Usage usage) {
    var node = WireJson.object();
    node.put("viewId", usage.viewId().toString());
    node.put("viewName", usage.viewName());
    node.put("componentId", usage.componentId());
    node.put("libraryId", usage.libraryId().toString());
    node.put("libraryViewId", usage.libraryViewId().toString());
    var params = node.putArray("params");
    usage.params().forEach(params::add);
    return node;
  }

  /**
   * Previews repinning libraryId to toVersion on this project without writing anything. It returns
   * per-view changes, dependency changes, the head revision and the project body with the new pin.
   */
  public ObjectNode impact(Invocation invocation, UUID projectId, UUID libraryId, String toVersion) {
    var target = Version.parse(toVersion).toString();
    var head = live(invocation, projectId, ProjectBundles.PROJECT).orElseThrow(() ->
      new Failure(Failure.Code.NOT_FOUND, "Project not found"));
    var project = (ObjectNode) CanonicalJson.object(head.content().bodyJson());
    // Only the project's own pin counts as the starting version; a pin inherited from a parent
    // leaves fromVersion null.
    var fromVersion = pinned(project, libraryId);
    var from = fromVersion == null ? Optional.<Release>empty() : release(invocation, libraryId, fromVersion);
    var to = release(invocation, libraryId, target);
    var out = WireJson.object();
    out.put("projectId", projectId.toString());
    out.put("libraryId", libraryId.toString());
    out.put("name", library(invocation, libraryId).map(Library::name).orElse(null));
    if (fromVersion == null) out.putNull("fromVersion");
    else out.put("fromVersion", fromVersion);
    out.put("toVersion", target);
    // available requires the target release to exist and to match its digest.
    out.put("available", to.isPresent() && to.get().intact());
    var views = out.putArray("views");
    var breaking = false;
    for (var usage : usages(invocation, projectId)) {
      if (!usage.libraryId().equals(libraryId)) continue;
      var change = viewChange(usage, from, to);
      breaking |= change.path("breaking").asBoolean();
      views.add(change);
    }
    var unavailable = out.putArray("unavailableComponents");
    to.ifPresent(r -> unavailableComponents(r.body()).forEach(unavailable::add));
    out.set("dependencyChanges", dependencyChanges(from, to));
    // The change is breaking when any embedding view breaks, the target needs uninstalled modules,
    // or the target release does not exist.
    out.put("breaking", breaking || !unavailable.isEmpty() || to.isEmpty());
    out.put("revision", head.revision().hex());
    // withPin works on a deep copy, so project stays as read.
    out.set("projectBody", withPin(project, libraryId, target));
    return out;
  }

  private static String pinned(JsonNode project, UUID libraryId) {
    // The first pin of the library wins when a project pins it more than once.
    for (var pin : project.path("libraries")) {
      if (pin.path("libraryId").asText().equals(libraryId.toString())) return pin.path("version").asText();
    }
    return null;
  }

  /**
   * Copies every pin, changing only the version of those for libraryId and keeping their other
   * fields. If none matched, a new pin with only libraryId and version is appended.
   */
  private static ObjectNode withPin(ObjectNode project, UUID libraryId, String version) {
    var body = project.deepCopy();
    var pins = WireJson.array();
    var replaced = false;
    for (var pin : project.path("libraries")) {
      var copy = (ObjectNode) pin.deepCopy();
      if (pin.path("libraryId").asText().equals(libraryId.toString())) {
        copy.put("version", version);
        replaced = true;
      }
      pins.add(copy);
    }
    if (!replaced) {
      var pin = pins.addObject();
      pin.put("libraryId", libraryId.toString());
      pin.put("version", version);
    }
    body.set("libraries", pins);
    return body;
  }

  /**
   * Example: before has params a and b, after has a and c, and the embed sets b. The result is
   * added [c], removed [b], usedRemoved [b], so breaking is true.
   */
  private static ObjectNode viewChange(Usage usage, Optional<Release> from, Optional<Release> to) {
    var node = usage(usage);
    var before = from.map(r -> libraryView(r, usage.libraryViewId())).orElse(null);
    var after = to.map(r -> libraryView(r, usage.libraryViewId())).orElse(null);
    node.put("libraryViewName", after != null ? after.path("name").asText()
      : before != null ? before.path("name").asText() : null);
    String change;
    // No view on either side is "unavailable"; present only before is "removed"; present only
    // after is "added"; otherwise the view bodies are compared for equality.
    if (after == null) change = before == null ? "unavailable" : "removed";
    else if (before == null) change = "added";
    else change = before.path("body").equals(after.path("body")) ? "unchanged" : "changed";
    node.put("change", change);
    var oldParams = params(before);
    var newParams = params(after);
    var added = node.putArray("paramsAdded");
    var removed = node.putArray("paramsRemoved");
    var changed = node.putArray("paramsChanged");
    var usedRemoved = node.putArray("usedParamsRemoved");
    for (var name : newParams.keySet()) if (!oldParams.containsKey(name)) added.add(name);
    for (var e : oldParams.entrySet()) {
      var now = newParams.get(e.getKey());
      // Removals are recorded only when the target view exists, so a removed view does not also
      // list all its params. The view itself already counts as breaking.
      if (now == null && after != null) {
        removed.add(e.getKey());
        if (usage.params().contains(e.getKey())) usedRemoved.add(e.getKey());
      } else if (now != null && !now.equals(e.getValue())) changed.add(e.getKey());
    }
    node.put("breaking", after == null || !usedRemoved.isEmpty());
    return node;
  }

  private static JsonNode libraryView(Release release, UUID viewId) {
    for (var view : release.body().path("views")) {
      if (view.path("viewId").asText().equals(viewId.toString())) return view;
    }
    return null;
  }

  /**
   * Keys are param names in body order; a later duplicate name replaces the earlier one.
   */
  private static Map<String, JsonNode> params(JsonNode view) {
    var out = new LinkedHashMap<String, JsonNode>();
    if (view == null) return out;
    for (var param : view.path("body").path("params")) out.put(param.path("name").asText(), param);
    return out;
  }

  /**
   * Emits one entry per library id whose pinned version differs, sorted by id. For example A going
   * 1.0.0 to 1.1.0 gives from 1.0.0 and to 1.1.0, and a dependency only in the target gives from
   * null.
   */
  private static ArrayNode dependencyChanges(Optional<Release> from, Optional<Release> to) {
    var before = dependencyVersions(from);
    var after = dependencyVersions(to);
    var out = WireJson.array();
    var ids = new TreeSet<String>(before.keySet());
    ids.addAll(after.keySet());
    for (var id : ids) {
      var a = before.get(id);
      var b = after.get(id);
      if (Objects.equals(a, b)) continue;
      var node = out.addObject();
      node.put("libraryId", id);
      if (a == null) node.putNull("from");
      else node.put("from", a);
      if (b == null) node.putNull("to");
      else node.put("to", b);
    }
    return out;
  }

  /**
   * Empty when there is no release; a repeated libraryId keeps its last version.
   */
  private static Map<String, String> dependencyVersions(Optional<Release> release) {
    var out = new HashMap<String, String>();
    release.ifPresent(r -> {
      for (var dep : r.body().path("dependencies").path("libraries")) {
        out.put(dep.path("libraryId").asText(), dep.path("version").asText());
      }
    });
    return out;
  }

  /**
   * Reads all releases once and groups them by library instead of listing per library. Malformed
   * releases are dropped, and releases of libraries that are not live are left out.
   */
  public ArrayNode list(Invocation invocation) {
    var users = pinsByLibrary(invocation);
    var releases = new HashMap<UUID, List<Release>>();
    for (var head : all(invocation, RELEASE)) {
      var release = parse(head);
      if (release != null) releases.computeIfAbsent(release.libraryId(), k -> new ArrayList<>()).add(release);
    }
    var out = WireJson.array();
    for (var library : libraries(invocation)) {
      var own = releases.getOrDefault(library.resourceId(), new ArrayList<>());
      own.sort((a, b) -> Version.parse(b.version()).compareTo(Version.parse(a.version())));
      out.add(encode(library, own, users.getOrDefault(library.resourceId(), List.of())));
    }
    return out;
  }

  public ObjectNode detail(Invocation invocation, UUID libraryId) {
    var library = library(invocation, libraryId).orElseThrow(() ->
      new Failure(Failure.Code.NOT_FOUND, "Library not found"));
    var releases = releases(invocation, libraryId);
    var node = encode(library, releases, pinsByLibrary(invocation).getOrDefault(libraryId, List.of()));
    String draft = null;
    try {
      // Any Failure while snapshotting, such as a missing source project, is logged at debug level
      // and leaves draft null, so detail still returns.
      if (library.sourceProjectId() != null) draft = contentDigest(snapshot(invocation, library));
    } catch (Failure missing) {
      LOG.log(System.Logger.Level.DEBUG, "Library source project unavailable", missing);
    }
    if (draft == null) node.putNull("draftDigest");
    else node.put("draftDigest", draft);
    node.put("sourceAvailable", draft != null);
    // The draft counts as changed when a snapshot exists and either nothing was released yet or
    // its digest differs from the newest release's digest.
    node.put("draftChanged", draft != null
      && (releases.isEmpty() || !releases.getFirst().contentDigest().equals(draft)));
    return node;
  }

  /**
   * Collects pins from every live project. Pins whose libraryId is not a UUID are skipped, and
   * versions are copied as written.
   */
  private Map<UUID, List<ObjectNode>> pinsByLibrary(Invocation invocation) {
    var out = new HashMap<UUID, List<ObjectNode>>();
    for (var head : all(invocation, ProjectBundles.PROJECT)) {
      var body = CanonicalJson.object(head.content().bodyJson());
      for (var pin : body.path("libraries")) {
        var id = uuidOrNull(pin.path("libraryId"));
        if (id == null) continue;
        var user = WireJson.object();
        user.put("projectId", head.content().resourceId().toString());
        user.put("projectName", body.path("name").asText());
        user.put("version", pin.path("version").asText());
        out.computeIfAbsent(id, k -> new ArrayList<>()).add(user);
      }
    }
    return out;
  }

  /**
   * latest is the first release, which assumes the newest-first order both callers pass.
   */
  private ObjectNode encode(Library library, List<Release> releases, List<ObjectNode> usedBy) {
    var node = WireJson.object();
    node.put("resourceId", library.resourceId().toString());
    node.put("revision", library.revision().hex());
    node.put("name", library.name());
    putNullable(node, "title", library.title());
    putNullable(node, "description", library.description());
    if (library.sourceProjectId() == null) node.putNull("sourceProjectId");
    else node.put("sourceProjectId", library.sourceProjectId().toString());
    var array = node.putArray("releases");
    for (var release : releases) array.add(summary(release));
    if (releases.isEmpty()) node.putNull("latest");
    else node.put("latest", releases.getFirst().version());
    var users = node.putArray("usedBy");
    usedBy.forEach(users::add);
    return node;
  }

  /**
   * Counts are 0 for missing arrays, since size() of a missing node is 0. unavailableComponents is
   * judged against the modules installed now.
   */
  public ObjectNode summary(Release release) {
    var node = WireJson.object();
    node.put("resourceId", release.resourceId().toString());
    node.put("libraryId", release.libraryId().toString());
    node.put("version", release.version());
    node.put("releasedAt", release.releasedAt().toString());
    node.put("by", release.by());
    putNullable(node, "notes", release.notes());
    node.put("contentDigest", release.contentDigest());
    node.put("intact", release.intact());
    node.put("views", release.body().path("views").size());
    node.put("scripts", release.body().path("scripts").size());
    node.put("styles", release.body().path("styles").size());
    var dependencies = release.body().path("dependencies");
    node.set("dependencies", dependencies.isObject() ? dependencies : WireJson.object());
    var unavailable = node.putArray("unavailableComponents");
    unavailableComponents(release.body()).forEach(unavailable::add);
    return node;
  }

  /**
   * Extends the summary with the release's views, styles and scripts, using an empty array for any
   * missing or non-array value.
   */
  public ObjectNode full(Release release) {
    var node = summary(release);
    for (var key : List.of("views", "styles", "scripts")) {
      var value = release.body().path(key);
      node.set(key, value.isArray() ? value : WireJson.array());
    }
    return node;
  }

  /**
   * The release is looked up by normalized version and the library must be live; either missing
   * gives NOT_FOUND.
   */
  public ObjectNode exportBundle(Invocation invocation, UUID libraryId, String version) {
    var release = release(invocation, libraryId, Version.parse(version).toString()).orElseThrow(() ->
      new Failure(Failure.Code.NOT_FOUND, "Release not found"));
    var library = live(invocation, libraryId, LIBRARY).orElseThrow(() ->
      new Failure(Failure.Code.NOT_FOUND, "Library not found"));
    var out = WireJson.object();
    out.put("format", FORMAT);
    out.put("exportedAt", clock.instant().toString());
    var lib = out.putObject("library");
    lib.put("resourceId", libraryId.toString());
    lib.set("body", CanonicalJson.object(library.content().bodyJson()));
    var rel = out.putObject("release");
    rel.put("resourceId", release.resourceId().toString());
    rel.set("body", release.body());
    // This digest covers the whole release body, metadata included, unlike contentDigest;
    // importBundle recomputes it to detect any change.
    out.put("digest", CanonicalJson.digestObject(release.body().toString()).hex());
    var dependencies = out.putArray("dependencies");
    for (var dep : release.body().path("dependencies").path("libraries")) dependencies.add(dep);
    return out;
  }

  /**
   * Steps: format and shape checks, verify, then plans for library, release and dependencies, plus
   * warnings. A dry run stops there; otherwise the needed writes are applied together.
   */
  public ObjectNode importBundle(Invocation invocation, JsonNode bundle, boolean dryRun) {
    if (!FORMAT.equals(bundle.path("format").asText())) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Not an " + FORMAT + " bundle");
    }
    var libraryId = uuidOrNull(bundle.path("library").path("resourceId"));
    var libraryBody = bundle.path("library").path("body");
    var releaseBody = bundle.path("release").path("body");
    if (libraryId == null || !libraryBody.isObject() || !releaseBody.isObject()) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The bundle lacks its library or release");
    }
    verify(bundle, libraryId, releaseBody);
    var version = releaseBody.path("version").asText();
    var releaseId = releaseId(libraryId, version);
    var plan = WireJson.object();
    plan.put("dryRun", dryRun);
    var warnings = plan.putArray("warnings");
    // planLibrary throws CONFLICT for a taken library id even on a dry run.
    var libraryAction = planLibrary(invocation, libraryId, plan, libraryBody);
    var releaseAction = planRelease(invocation, releaseId, version, releaseBody, plan);
    planDependencies(invocation, releaseBody, plan, warnings);
    for (var component : unavailableComponents(releaseBody)) {
      warnings.add("Component " + component.path("type").asText() + " needs module "
        + component.path("moduleId").asText() + ", which is not installed");
    }
    var source = uuidOrNull(libraryBody.path("sourceProjectId"));
    if (source != null && live(invocation, source, ProjectBundles.PROJECT).isEmpty()) {
      warnings.add("The library's source project is not on this gateway; its releases can be used but no new release can be made here");
    }
    var conflict = releaseAction.equals("conflict");
    plan.put("conflict", conflict);
    // A dry run returns the plan even when conflict is true and writes nothing.
    if (dryRun) {
      plan.put("committed", false);
      return plan;
    }
    if (conflict) {
      throw new Failure(Failure.Code.CONFLICT, "Version " + version + " already exists here with different content");
    }
    var writes = new ArrayList<ResourceAdministration.WriteRequest>();
    // Actions "exists" and "identical" add no write, so re-importing the same bundle reports
    // committed with nothing written.
    if (libraryAction.equals("create")) {
      writes.add(new ResourceAdministration.WriteRequest(libraryId, LIBRARY, null, null,
        CanonicalJson.canonicalObject(libraryBody.toString())));
    }
    if (releaseAction.equals("create")) {
      writes.add(new ResourceAdministration.WriteRequest(releaseId, RELEASE, null, null,
        CanonicalJson.canonicalObject(releaseBody.toString())));
    }
    if (!writes.isEmpty()) {
      // Library and release writes go in one apply call. If it is not committed, the per-write
      // results are put into the CONFLICT message.
      var outcome = administration.apply(invocation, writes);
      if (!outcome.committed()) {
        throw new Failure(Failure.Code.CONFLICT, "Import refused: " + outcome.results());
      }
    }
    plan.put("committed", true);
    return plan;
  }

  /**
   * Order: whole-body digest, owning library, version syntax, optional claimed release id, then
   * contentDigest. Passing means resolveOne will see the release as intact.
   */
  private static void verify(JsonNode bundle, UUID libraryId, JsonNode releaseBody) {
    var digest = CanonicalJson.digestObject(releaseBody.toString()).hex();
    if (!digest.equals(bundle.path("digest").asText())) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The bundle's digest does not match its release");
    }
    if (!libraryId.toString().equals(releaseBody.path("libraryId").asText())) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The release belongs to another library");
    }
    var version = releaseBody.path("version").asText();
    Version.parse(version);
    var claimed = uuidOrNull(bundle.path("release").path("resourceId"));
    if (claimed != null && !claimed.equals(releaseId(libraryId, version))) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The release id does not match its version");
    }
    if (!releaseBody.path("contentDigest").asText().equals(contentDigest(releaseBody))) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The release content does not match its digest");
    }
  }

  /**
   * "exists" when the library is live. A retired or different-type resource under the same id is
   * "conflict" and throws. Otherwise "create".
   */
  private String planLibrary(Invocation invocation, UUID libraryId, ObjectNode plan, JsonNode libraryBody) {
    var node = plan.putObject("library");
    node.put("resourceId", libraryId.toString());
    node.put("name", libraryBody.path("name").asText());
    String action;
    if (live(invocation, libraryId, LIBRARY).isPresent()) action = "exists";
    else if (exists(invocation, libraryId)) action = "conflict";
    else action = "create";
    node.put("action", action);
    if (action.equals("conflict")) {
      throw new Failure(Failure.Code.CONFLICT, "The library id is taken by a removed or different resource");
    }
    return action;
  }

  /**
   * "identical" compares only contentDigest, so a release with the same content but other metadata
   * is kept as stored and not overwritten. An id held by a retired resource is "conflict".
   */
  private String planRelease(Invocation invocation, UUID releaseId, String version, JsonNode body, ObjectNode plan) {
    var node = plan.putObject("release");
    node.put("resourceId", releaseId.toString());
    node.put("version", version);
    node.put("views", body.path("views").size());
    node.put("scripts", body.path("scripts").size());
    var live = live(invocation, releaseId, RELEASE);
    String action;
    if (live.isPresent()) {
      var existing = CanonicalJson.object(live.get().content().bodyJson()).path("contentDigest").asText();
      action = existing.equals(body.path("contentDigest").asText()) ? "identical" : "conflict";
    } else {
      action = exists(invocation, releaseId) ? "conflict" : "create";
    }
    node.put("action", action);
    return action;
  }

  /**
   * A dependency is present only when a live release with that exact version exists here. An
   * unparseable id is reported as the text "null" and is never present.
   */
  private void planDependencies(Invocation invocation, JsonNode releaseBody, ObjectNode plan, ArrayNode warnings) {
    var out = plan.putArray("dependencies");
    for (var dep : releaseBody.path("dependencies").path("libraries")) {
      var id = uuidOrNull(dep.path("libraryId"));
      var version = dep.path("version").asText();
      var present = id != null && release(invocation, id, version).isPresent();
      var node = out.addObject();
      node.put("libraryId", String.valueOf(id));
      node.put("name", dep.path("name").asText(""));
      node.put("version", version);
      node.put("present", present);
      if (!present) {
        warnings.add("Dependency " + dep.path("name").asText(String.valueOf(id))
          + "@" + version + " is not on this gateway; import it too");
      }
    }
  }

  /**
   * Returns null for a missing or non-textual value instead of the empty-string default asText
   * would give.
   */
  private static String text(JsonNode body, String key) {
    var value = body.path(key);
    return value.isTextual() ? value.textValue() : null;
  }

  /**
   * Null for a missing or non-textual node or an invalid UUID string; never throws.
   */
  private static UUID uuidOrNull(JsonNode node) {
    if (!node.isTextual()) return null;
    try {
      return UUID.fromString(node.textValue());
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   * Writes JSON null instead of omitting the key, so output objects keep a fixed set of keys.
   */
  private static void putNullable(ObjectNode node, String key, String value) {
    if (value == null) node.putNull(key);
    else node.put(key, value);
  }
}
