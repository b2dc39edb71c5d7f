package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Project release versioning. Each released version is one
 * {@code projectRelease} resource holding the full {@link ProjectBundles.Bundle}
 * and its metadata (version, by, comment, source, digest, pins).
 * <p>A project body carrying {@code publishMode: MANUAL} is served from its
 * latest release; other projects are served from their live resources.
 * <p>On release, every pinnable resource (a query, or an enabled library
 * script) is copied into a pin under a deterministic id; released views are
 * served with the original ids replaced by the pin ids. Only the newest
 * {@value #MAX_CHAIN} releases are kept.
 */
public final class ProjectReleases {

  private static final System.Logger LOG = System.getLogger(ProjectReleases.class.getName());

  /** Type of release resources. */
  public static final NamespacedId RELEASE =
      new NamespacedId("com.rennerio.scadaops.views/projectRelease");

  /** Type of view resources. */
  static final NamespacedId VIEW = new NamespacedId("com.rennerio.scadaops.views/view");

  static final NamespacedId TRANSLATIONS = new NamespacedId(
      "com.rennerio.scadaops.views/translations");
  static final int MAX_RELEASES = 10;
  static final int MAX_RELEASE_BYTES = 900_000;
  static final int MAX_COMMENT = 512;

  /** Script type; enabled library scripts are pinned. */
  static final NamespacedId SCRIPT = new NamespacedId("com.rennerio.scadaops.scripts/script");

  /** Query type; queries are always pinned. */
  static final NamespacedId QUERY = new NamespacedId("com.rennerio.scadaops.sql/query");

  // ---- release pins

  /** Description prefix that marks pin resources. */
  public static final String PIN_MARKER = "Release pin of ";

  /** Suffix appended to a pinned resource's name. */
  public static final String PIN_SUFFIX = "_release";

  /**
   * Number of releases kept on a new release, and the longest parent chain
   * walked.
   */
  static final int MAX_CHAIN = 9;

  /** How a release came to be. */
  public enum Source {
    LOCAL,
    PUBLISH,
    REVERT;

    String wire() {
      return name().toLowerCase();
    }
  }

  /** One pinned copy of a released resource. */
  public record Pin(UUID originalId, UUID pinnedId, NamespacedId typeId, String name) {}

  /** One released version, parsed from its resource. */
  public record Release(
      UUID resourceId,
      UUID projectId,
      String projectName,
      int version,
      Instant releasedAt,
      String by,
      String comment,
      String source,
      Integer revertedFrom,
      /** Digest of the bundle this version was cut from. */
      String bundleDigest,
      int resources,
      // The released bundle.
      ProjectBundles.Bundle bundle,
      // Pins written for this release.
      List<Pin> pins) {

    public Release {
      pins = pins == null ? List.of() : List.copyOf(pins);
    }
  }

  private final ResourceAdministration administration;
  private final ProjectBundles bundles;
  private final Clock clock;

  // Resource id → parsed release, together with the revision it was parsed from.
  private final Map<UUID, Map.Entry<Digest, Release>> parsed = new ConcurrentHashMap<>();

  public ProjectReleases(ResourceAdministration administration, Clock clock) {
    this.administration = Objects.requireNonNull(administration);
    this.bundles = new ProjectBundles(administration, clock);
    this.clock = Objects.requireNonNull(clock);
  }

  /** The deterministic release resource id of a project's version. */
  public static UUID releaseId(UUID projectId, int version) {
    return UUID.nameUUIDFromBytes(("release:" + projectId + ":" + version).getBytes(
        StandardCharsets.UTF_8));
  }

  /**
   * The deterministic pin resource id of a project's resource, namespaced
   * apart from {@link #releaseId(UUID, int)}.
   */
  public static UUID pinId(UUID projectId, UUID originalId) {
    return UUID.nameUUIDFromBytes(
        ("release-pin:" + projectId + ":" + originalId).getBytes(StandardCharsets.UTF_8));
  }

  /** Whether a body's description starts with the pin marker. */
  public static boolean isPin(String bodyJson) {
    var description = CanonicalJson.object(bodyJson).path("description");
    return description.isTextual() && description.textValue().startsWith(PIN_MARKER);
  }

  /** Exports the project's draft and stores it as the next version. */
  public Release release(
      Invocation invocation, UUID projectId, String comment, String actor, Source source) {
    var bundle = bundles.export(invocation, projectId);
    return store(invocation, bundle, comment, actor, source, null);
  }

  /**
   * Stores a copy of an earlier release's bundle as a new version. Without a
   * comment, the comment names the restored version.
   */
  public Release revert(
      Invocation invocation, UUID projectId, UUID fromReleaseId, String comment, String actor) {
    var from = read(invocation, fromReleaseId)
        .filter(r -> r.projectId().equals(projectId))
        .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Release not found"));
    var text = comment != null && !comment.isBlank()
        ? comment : "Revert to v" + from.version();
    return store(invocation, from.bundle(), text, actor, Source.REVERT, from.version());
  }

  /**
   * The shared write path: writes the pins and the release, then retires
   * stale pins and releases beyond the kept ones.
   */
  private Release store(
      Invocation invocation,
      ProjectBundles.Bundle bundle,
      String comment,
      String actor,
      Source source,
      Integer revertedFrom) {
    if (comment != null && comment.length() > MAX_COMMENT) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION,
          "comment is longer than " + MAX_COMMENT + " characters");
    }
    var projectId = bundle.project().resourceId();
    var bundleJson = ProjectBundles.encode(bundle);
    if (bundleJson.toString().length() > MAX_RELEASE_BYTES) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION,
          "The project is too large to release (" + (MAX_RELEASE_BYTES / 1000) + " KB)");
    }
    var existing = releases(invocation, projectId);
    var version = existing.isEmpty() ? 1 : existing.getFirst().version() + 1;
    var id = releaseId(projectId, version);
    var now = clock.instant();
    // Pins are written before the release row.
    var pins = pin(invocation, bundle, version);
    var body = WireJson.object();
    body.put("projectId", projectId.toString());
    body.put("projectName", bundle.project().name());
    body.put("version", version);
    body.put("releasedAt", now.toString());
    body.put("by", actor == null ? "" : actor);
    if (comment != null && !comment.isBlank()) {
      body.put("comment", comment);
    }
    body.put("source", source.wire());
    if (revertedFrom == null) {
      body.putNull("revertedFrom");
    } else {
      body.put("revertedFrom", revertedFrom);
    }
    // Compared against the draft's digest to detect changes since this release.
    body.put("bundleDigest", ProjectPublisher.digest(bundle));
    body.put("resources", bundle.resources().size());
    body.set("bundle", bundleJson);
    var pinsJson = body.putArray("pins");
    for (var pin : pins) {
      var p = pinsJson.addObject();
      p.put("originalId", pin.originalId().toString());
      p.put("pinnedId", pin.pinnedId().toString());
      p.put("typeId", pin.typeId().value());
      p.put("name", pin.name());
    }
    try {
      administration.commit(invocation, new ResourceAdministration.WriteRequest(
          id, RELEASE, null, null, CanonicalJson.canonicalObject(body.toString())));
    } catch (Failure failed) {
      // No release was stored: the shared pins go back to the release still served, and the
      // ones it does not have are retired.
      current(invocation, projectId).ifPresent(served -> {
        pin(invocation, served.bundle(), served.version());
        retireStalePins(invocation, pins, served.pins());
      });
      throw failed;
    }
    // Pins of the previous release that this one no longer has are retired.
    if (!existing.isEmpty()) {
      retireStalePins(invocation, existing.getFirst().pins(), pins);
    }
    // Retention: older releases beyond the kept ones are retired. A retire
    // that fails is only logged and left for the next release.
    for (var n = MAX_CHAIN; n < existing.size(); n++) {
      var old = existing.get(n);
      try {
        var head = administration.read(invocation, old.resourceId());
        administration.retire(invocation, old.resourceId(), head.revision());
        parsed.remove(old.resourceId());
      } catch (Failure ex) {
        LOG.log(System.Logger.Level.WARNING, "Could not retire an old project release", ex);
      }
    }
    return read(invocation, id).orElseThrow();
  }

  /**
   * Writes a pin copy of every pinnable resource of {@code bundle} for
   * {@code version}. A pin that cannot be written is logged and left out of
   * the release; a failed read of an existing pin other than NOT_FOUND is
   * thrown.
   */
  private List<Pin> pin(Invocation invocation, ProjectBundles.Bundle bundle, int version) {
    var projectId = bundle.project().resourceId();
    var pins = new ArrayList<Pin>();
    for (var item : bundle.resources()) {
      if (!pinnable(item)) {
        continue;
      }
      var body = (ObjectNode) CanonicalJson.object(item.bodyJson());
      var name = body.path("name").asText("");
      body.put("name", name + PIN_SUFFIX);
      body.put("description", PIN_MARKER + item.resourceId()
          + " (released as v" + version + "); written by the gateway on release, "
          + "replaced by the next one. Do not edit.");
      var pinnedId = pinId(projectId, item.resourceId());
      // The existing pin revision, if any; a retired pin is restored.
      Digest base = null;
      boolean retired = false;
      try {
        var head = administration.read(invocation, pinnedId);
        base = head.revision();
        retired = head.retired();
      } catch (Failure missing) {
        if (missing.code() != Failure.Code.NOT_FOUND) {
          throw missing;
        }
      }
      try {
        var request = new ResourceAdministration.WriteRequest(pinnedId,
            item.typeId(), item.schemaVersion(), base, CanonicalJson.canonicalObject(body.toString()));
        if (retired) {
          // A retired pin is restored through apply; a refused restore is
          // treated as a failed pin.
          var outcome = administration.apply(invocation, List.of(request), Set.of(pinnedId));
          if (!outcome.committed()) {
            throw new Failure(Failure.Code.CONFLICT, "pin restore refused: " + outcome.results());
          }
        } else {
          administration.commit(invocation, request);
        }
        pins.add(new Pin(item.resourceId(), pinnedId, item.typeId(), name));
      } catch (Failure failure) {
        // The release goes ahead without this pin; its views keep the original id.
        LOG.log(System.Logger.Level.WARNING, "Release pin of " + item.resourceId()
            + " could not be written; the released views call the saved revision", failure);
      }
    }
    return pins;
  }

  /** What gets a pin: any query, or an enabled library script; never a pin itself. */
  private static boolean pinnable(ProjectBundles.Item item) {
    if (isPin(item.bodyJson())) {
      return false;
    }
    if (item.typeId().equals(QUERY)) {
      return true;
    }
    if (!item.typeId().equals(SCRIPT)) {
      return false;
    }
    var body = CanonicalJson.object(item.bodyJson());
    return "LIBRARY".equals(body.path("kind").asText(null))
        && body.path("enabled").asBoolean(true);
  }

  /** Retires pins of the previous release that the current one no longer has. */
  private void retireStalePins(
      Invocation invocation, List<Pin> previous, List<Pin> current) {
    var kept = new HashSet<UUID>();
    for (var pin : current) {
      kept.add(pin.pinnedId());
    }
    for (var pin : previous) {
      if (kept.contains(pin.pinnedId())) {
        continue;
      }
      try {
        var head = administration.read(invocation, pin.pinnedId());
        if (!head.retired()) {
          administration.retire(invocation, pin.pinnedId(), head.revision());
        }
      } catch (Failure ex) {
        if (ex.code() != Failure.Code.NOT_FOUND) {
          LOG.log(System.Logger.Level.WARNING, "Could not retire a stale release pin", ex);
        }
      }
    }
  }

  /**
   * Replaces every quoted occurrence of a pin's original id in the body with
   * the pin's id. The replacement is textual, without parsing the body.
   */
  static String pinned(String viewBody, List<Pin> pins) {
    var out = viewBody;
    for (var pin : pins) {
      out = out.replace(
          "\"" + pin.originalId() + "\"", "\"" + pin.pinnedId() + "\"");
    }
    return out;
  }

  /** All live releases of a project, newest first. */
  public List<Release> releases(Invocation invocation, UUID projectId) {
    var result = new ArrayList<Release>();
    var project = projectId.toString();
    UUID after = null;
    while (true) {
      var page = administration.list(invocation, RELEASE, null, after, 1000);
      for (var listed : page) {
        var head = listed.revision();
        if (head.retired()) {
          continue;
        }
        var release = parse(head);
        if (release != null && project.equals(release.projectId().toString())) {
          result.add(release);
        }
      }
      if (page.size() < 1000) {
        break;
      }
      after = page.getLast().revision().content().resourceId();
    }
    // Highest version first.
    result.sort((a, b) -> Integer.compare(b.version(), a.version()));
    return result;
  }

  /** The current release of a project, if any. */
  public Optional<Release> current(Invocation invocation, UUID projectId) {
    var all = releases(invocation, projectId);
    return all.isEmpty() ? Optional.empty() : Optional.of(all.getFirst());
  }

  private Optional<Release> read(Invocation invocation, UUID id) {
    try {
      var head = administration.read(invocation, id);
      if (head.retired() || !head.content().typeId().equals(RELEASE)) {
        return Optional.empty();
      }
      return Optional.ofNullable(parse(head));
    } catch (Failure ex) {
      if (ex.code() == Failure.Code.NOT_FOUND) {
        return Optional.empty();
      }
      throw ex;
    }
  }

  /**
   * Parses a release row, cached per revision. A malformed row is skipped
   * with a warning rather than failing the read.
   */
  private Release parse(ResourceRevision head) {
    var id = head.content().resourceId();
    var cached = parsed.get(id);
    if (cached != null && cached.getKey().equals(head.revision())) {
      return cached.getValue();
    }
    try {
      var body = CanonicalJson.object(head.content().bodyJson());
      var release = new Release(
          id,
          java.util.UUID.fromString(body.path("projectId").asText()),
          body.path("projectName").asText(null),
          body.path("version").asInt(),
          Instant.parse(body.path("releasedAt").asText()),
          body.path("by").asText(""),
          body.path("comment").isTextual() ? body.path("comment").textValue() : null,
          body.path("source").asText("local"),
          body.path("revertedFrom").canConvertToInt()
              ? body.path("revertedFrom").intValue() : null,
          body.path("bundleDigest").asText(),
          body.path("resources").asInt(),
          ProjectBundles.parse(body.path("bundle")),
          pins(body.path("pins")));
      parsed.put(id, Map.entry(head.revision(), release));
      return release;
    } catch (RuntimeException ex) {
      LOG.log(System.Logger.Level.WARNING, "Skipping a malformed project release " + id, ex);
      return null;
    }
  }

  private static List<Pin> pins(JsonNode array) {
    var out = new ArrayList<Pin>();
    if (!array.isArray()) {
      return out; // no pins recorded
    }
    for (var p : array) {
      out.add(new Pin(
          java.util.UUID.fromString(p.path("originalId").asText()),
          java.util.UUID.fromString(p.path("pinnedId").asText()),
          new NamespacedId(p.path("typeId").asText()),
          p.path("name").asText("")));
    }
    return out;
  }

  /** Whether the project body sets {@code publishMode} to MANUAL. */
  public static boolean manual(String projectBodyJson) {
    return "MANUAL".equals(CanonicalJson.object(projectBodyJson).path("publishMode").asText());
  }

  /**
   * The runtime model of a project and its parent chain. Unless {@code draft}
   * is set, a MANUAL project in the chain is served from its current release;
   * every other project from its live resources.
   *
   * @param draft serve every project of the chain from its live resources
   * @throws Failure NOT_FOUND when the project itself does not exist
   */
  public ObjectNode runtime(
      Invocation invocation, UUID projectId, boolean draft) {
    var node = WireJson.object();
    node.put("projectId", projectId.toString());
    node.put("draft", draft);
    var chain = node.putArray("chain");
    var seen = new HashSet<UUID>();
    UUID current = projectId;
    while (current != null && seen.add(current) && seen.size() <= MAX_CHAIN) {
      ResourceRevision head;
      try {
        head = administration.read(invocation, current);
      } catch (Failure ex) {
        if (ex.code() == Failure.Code.NOT_FOUND && !current.equals(projectId)) {
          // A missing parent ends the chain; the entries so far stand.
          break;
        }
        throw ex;
      }
      if (head.retired() || !head.content().typeId().equals(ProjectBundles.PROJECT)) {
        // A retired or non-project parent ends the chain.
        if (current.equals(projectId)) {
          throw new Failure(Failure.Code.NOT_FOUND, "Project not found");
        }
        break;
      }
      var entry = chain.addObject();
      entry.put("resourceId", current.toString());
      String body;
      if (!draft && manual(head.content().bodyJson())) {
        var release = current(invocation, current);
        if (release.isPresent()) {
          // Served from the release; views get the pinned ids.
          body = release.get().bundle().project().bodyJson();
          entry.set("body", CanonicalJson.object(body));
          entry.set("release", encode(release.get()));
          entry.put("unreleased", false);
          var views = entry.putArray("views");
          var assets = entry.putArray("assets");
          var translations = entry.putArray("translations");
          for (var item : release.get().bundle().resources()) {
            if (item.typeId().equals(VIEW)) {
              views.add(view(item.resourceId(), pinned(item.bodyJson(), release.get().pins())));
            }
            if (item.typeId().equals(ProjectAssets.ASSET)) {
              assets.add(asset(item.resourceId(), item.bodyJson()));
            }
            if (item.typeId().equals(TRANSLATIONS)) {
              translations.add(view(item.resourceId(), item.bodyJson()));
            }
          }
        } else {
          // MANUAL with nothing released yet: marked unreleased, no resources served.
          body = head.content().bodyJson();
          entry.set("body", CanonicalJson.object(body));
          entry.putNull("release");
          entry.put("unreleased", true);
          entry.putArray("views");
          entry.putArray("assets");
          entry.putArray("translations");
        }
      } else {
        body = head.content().bodyJson();
        entry.set("body", CanonicalJson.object(body));
        entry.putNull("release");
        entry.put("unreleased", false);
        var views = entry.putArray("views");
        var assets = entry.putArray("assets");
        var translations = entry.putArray("translations");
        for (var item : bundles.export(invocation, current).resources()) {
          if (item.typeId().equals(VIEW)) {
            views.add(view(item.resourceId(), item.bodyJson()));
          }
          if (item.typeId().equals(ProjectAssets.ASSET)) {
            assets.add(asset(item.resourceId(), item.bodyJson()));
          }
          if (item.typeId().equals(TRANSLATIONS)) {
            translations.add(view(item.resourceId(), item.bodyJson()));
          }
        }
      }
      // Continue with the parent project named in the served body.
      var parent = com.rennerio.scadaops.kernel.CanonicalJson.object(body).path("parentId");
      current = parent.isTextual() ? UUID.fromString(parent.textValue()) : null;
    }
    return node;
  }

  /**
   * The asset bodies of the project and its parent chain, nearest project
   * first, chosen the same way as in {@link #runtime}.
   */
  public List<String> assetBodies(Invocation invocation, UUID projectId, boolean draft) {
    var out = new ArrayList<String>();
    var seen = new HashSet<UUID>();
    UUID current = projectId;
    while (current != null && seen.add(current) && seen.size() <= MAX_CHAIN) {
      ResourceRevision head;
      try {
        head = administration.read(invocation, current);
      } catch (Failure ex) {
        if (ex.code() == Failure.Code.NOT_FOUND && !current.equals(projectId)) {
          // A missing parent ends the walk.
          break;
        }
        throw ex;
      }
      if (head.retired() || !head.content().typeId().equals(ProjectBundles.PROJECT)) {
        break;
      }
      var body = head.content().bodyJson();
      var items = java.util.List.<ProjectBundles.Item>of();
      if (!draft && manual(body)) {
        var release = current(invocation, current);
        if (release.isPresent()) {
          body = release.get().bundle().project().bodyJson();
          items = release.get().bundle().resources();
        }
      } else {
        items = bundles.export(invocation, current).resources();
      }
      for (var item : items) {
        if (item.typeId().equals(ProjectAssets.ASSET)) {
          out.add(item.bodyJson());
        }
      }
      var parent = com.rennerio.scadaops.kernel.CanonicalJson.object(body).path("parentId");
      current = parent.isTextual() ? UUID.fromString(parent.textValue()) : null;
    }
    return out;
  }

  private static ObjectNode asset(UUID id, String body) {
    var asset = com.rennerio.scadaops.kernel.http.WireJson.object();
    asset.put("resourceId", id.toString());
    asset.set("body", ProjectAssets.runtimeBody(body));
    return asset;
  }

  private static ObjectNode view(UUID id, String body) {
    var view = WireJson.object();
    view.put("resourceId", id.toString());
    view.set("body", com.rennerio.scadaops.kernel.CanonicalJson.object(body));
    return view;
  }

  /** A release's metadata and pins, without its bundle. */
  public static ObjectNode encode(Release release) {
    var node = WireJson.object();
    node.put("resourceId", release.resourceId().toString());
    node.put("projectId", release.projectId().toString());
    node.put("version", release.version());
    node.put("releasedAt", release.releasedAt().toString());
    node.put("by", release.by());
    if (release.comment() == null) {
      node.putNull("comment");
    } else {
      node.put("comment", release.comment());
    }
    node.put("source", release.source());
    if (release.revertedFrom() == null) {
      node.putNull("revertedFrom");
    } else {
      node.put("revertedFrom", release.revertedFrom());
    }
    node.put("bundleDigest", release.bundleDigest());
    node.put("resources", release.resources());
    var pins = node.putArray("pins");
    for (var pin : release.pins()) {
      var p = pins.addObject();
      p.put("originalId", pin.originalId().toString());
      p.put("pinnedId", pin.pinnedId().toString());
      p.put("typeId", pin.typeId().value());
      p.put("name", pin.name());
    }
    return node;
  }

  /**
   * A project's publish mode, draft digest, whether the draft changed since
   * the current release, the current release and all releases.
   */
  public ObjectNode summary(Invocation invocation, UUID projectId) {
    var head = administration.read(invocation, projectId);
    if (head.retired() || !head.content().typeId().equals(ProjectBundles.PROJECT)) {
      throw new Failure(Failure.Code.NOT_FOUND, "Project not found");
    }
    var draft = ProjectPublisher.digest(bundles.export(invocation, projectId));
    var all = releases(invocation, projectId);
    var node = WireJson.object();
    node.put("publishMode", manual(head.content().bodyJson()) ? "MANUAL" : "AUTO");
    node.put("draftDigest", draft);
    node.put("draftChanged", all.isEmpty() || !all.getFirst().bundleDigest().equals(draft));
    if (all.isEmpty()) {
      node.putNull("current");
    } else {
      node.set("current", encode(all.getFirst()));
    }
    var releases = node.putArray("releases");
    for (var r : all) {
      releases.add(encode(r));
    }
    return node;
  }
}
