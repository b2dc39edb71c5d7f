/*
 * Keeps a project's uploaded files as asset resources whose JSON bodies describe a file, while the
 * bytes live in a Store keyed by lowercase SHA-256 hex, so identical files share one entry. Every
 * write checks names and ownership, inspects the bytes, and puts them in the store before
 * committing the body through ResourceAdministration. Each new file is checked against the
 * project's byte budget, read from the "assets" setting. Bundling reads the hashes named in asset
 * bodies and ships those files as base64, and restore writes them back after checking each hash.
 * Cleaning runs at most once per CLEAN_EVERY after writes and deletes store entries that no asset,
 * release or branding setting names and that are at least KEEP_UNREFERENCED old.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * A project's uploaded assets: images, PDFs and models. Each asset is a
 * resource holding its name, folder and a description of its file; the bytes
 * are stored once, addressed by SHA-256, in a {@link Store}. Files that no
 * asset, release or branding names are dropped once they are an hour old.
 */
public final class ProjectAssets {

  /**
   * Type id under which every asset is committed and listed; own() and files() compare against it.
   */
  public static final NamespacedId ASSET = new NamespacedId("com.rennerio.scadaops.views/asset");

  /**
   * Settings key whose stored JSON holds "projectMaxMiB".
   */
  public static final String SETTINGS = "assets";
  /**
   * Stored values outside 1..MAX_PROJECT_MAX_MIB fall back to this default.
   */
  public static final long DEFAULT_PROJECT_MAX_MIB = 200;
  public static final long MAX_PROJECT_MAX_MIB = 10240;

  /** A file no resource names stays this long; only then is its body dropped. */
  static final Duration KEEP_UNREFERENCED = Duration.ofHours(1);
  /**
   * Smallest gap between two automatic cleanings started by cleanMaybe.
   */
  static final Duration CLEAN_EVERY = Duration.ofHours(1);

  /**
   * One letter, digit or underscore, then up to 127 more characters that may also be space, dot,
   * parentheses or hyphen, so names are 1 to 128 characters.
   */
  static final Pattern NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9 _.()-]{0,127}");
  /**
   * One to four segments joined by single slashes, each 1 to 64 characters of the NAME alphabet;
   * "a//b" fails because the empty segment does not match, and "a/b/c/d/e" fails for having five
   * segments.
   */
  static final Pattern FOLDER = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9 _.()-]{0,63}(/[A-Za-z0-9_][A-Za-z0-9 _.()-]{0,63}){0,3}");
  /**
   * Lowercase hex only, which is what sha256() produces; an uppercase hash is refused by file()
   * and restore.
   */
  static final Pattern SHA = Pattern.compile("[0-9a-f]{64}");
  /**
   * Matches "sha256":"<hex>" with no spaces around the colon, which covers both the file hash and
   * the thumbnail hash in an asset body.
   */
  private static final Pattern SHA_IN_TEXT = Pattern.compile("\"sha256\":\"([0-9a-f]{64})\"");

  /**
   * The bytes array is kept as given by the record; the memory store clones it on put.
   */
  public record File(String sha256, String contentType, byte[] bytes) {
  }

  /**
   * createdAt is when the hash was last put; clean compares it against the keep window.
   */
  public record Entry(String sha256, long size, Instant createdAt) {
  }

  /**
   * In both stores below, a put for a hash already held keeps the first copy and its content
   * type, and sets its creation time anew.
   */
  public interface Store {
    void put(String sha256, String contentType, byte[] bytes);

    Optional<File> get(String sha256);

    List<Entry> list();

    void delete(String sha256);
  }

  private final ResourceAdministration administration;
  private final SystemSettings settings;
  private final Store store;
  private final Clock clock;
  /**
   * When the last automatic cleaning started; EPOCH makes the first write after startup trigger
   * one.
   */
  private final AtomicReference<Instant> cleaned = new AtomicReference<>(Instant.EPOCH);

  public ProjectAssets(
      ResourceAdministration administration, SystemSettings settings, Store store, Clock clock) {
    this.administration = Objects.requireNonNull(administration);
    this.settings = Objects.requireNonNull(settings);
    this.store = Objects.requireNonNull(store);
    this.clock = Objects.requireNonNull(clock);
  }

  public Store store() {
    return store;
  }

  // -- the per-project capacity ------------------------------------------------

  public long projectMaxBytes() {
    // Long arithmetic: the default 200 MiB gives 209,715,200 bytes, and the ceiling 10240 MiB
    // gives 10,737,418,240, which would overflow an int.
    return projectMaxMib() * 1024L * 1024L;
  }

  public long projectMaxMib() {
    // Any failure reading or parsing the stored setting yields the default instead of an error.
    try {
      var stored = settings.get(SETTINGS);
      if (stored.isEmpty()) {
        return DEFAULT_PROJECT_MAX_MIB;
      }
      long v = CanonicalJson.object(stored.get()).path("projectMaxMiB").asLong(DEFAULT_PROJECT_MAX_MIB);
      // A stored 0 or 20000 yields 200.
      return v < 1 || v > MAX_PROJECT_MAX_MIB ? DEFAULT_PROJECT_MAX_MIB : v;
    } catch (RuntimeException e) {
      return DEFAULT_PROJECT_MAX_MIB;
    }
  }

  /**
   * Only projectMaxMiB is configurable; the other limits are fixed numbers reported to clients.
   */
  public ObjectNode settingsJson() {
    var node = WireJson.object();
    node.put("projectMaxMiB", projectMaxMib());
    node.put("imageMaxMiB", 5L);
    node.put("pdfMaxMiB", 25L);
    node.put("modelMaxMiB", 10L);
    node.put("modelMaxTriangles", 200000L);
    node.put("textureMaxSide", 2048);
    return node;
  }

  public static String parseSettings(JsonNode body) {
    var raw = body.path("projectMaxMiB");
    // A fractional value such as 12.5 or a string such as "12" is refused, as is anything outside
    // 1..10240.
    if (!raw.isIntegralNumber() || raw.asLong() < 1 || raw.asLong() > MAX_PROJECT_MAX_MIB) {
      throw AssetInspector.refuse("projectMaxMiB must be a whole number from 1 to " + MAX_PROJECT_MAX_MIB);
    }
    // The returned text holds only projectMaxMiB, so any other keys sent in the body are dropped.
    var node = WireJson.object();
    node.put("projectMaxMiB", raw.asLong());
    return node.toString();
  }

  // -- assets ------------------------------------------------------------------

  /** Store one asset under a (folder, name) that must be free to write. */
  public ObjectNode upload(
      Invocation invocation, UUID projectId, String name, String folder, byte[] bytes) {
    // Authorization comes before any read, so an unauthorized caller learns nothing about the
    // project.
    administration.authorizeEdit(invocation);
    requireProject(invocation, projectId);
    String cleanName = name(name);
    String cleanFolder = folder(folder);
    // A folder " /plans/ " and a name "Pump.png" give the path "plans/Pump.png".
    String path = path(cleanFolder, cleanName);

    var assets = assets(invocation, projectId);
    for (var asset : assets) {
      // Paths are compared ignoring case, so "PLANS/pump.png" conflicts with "plans/Pump.png".
      if (path.equalsIgnoreCase(pathOf(CanonicalJson.object(asset.content().bodyJson())))) {
        throw new Failure(Failure.Code.CONFLICT,
            "The project already has an asset " + path + ": replace it, or choose another name");
      }
    }

    var inspected = AssetInspector.inspect(bytes);
    byte[] thumbnail = AssetInspector.thumbnail(bytes, inspected);
    // No asset is left out (null), and the new file's size plus its thumbnail's counts toward the
    // budget.
    checkTotal(assets, null, bytes.length + (thumbnail == null ? 0 : thumbnail.length));

    ObjectNode body = WireJson.object();
    body.put("projectId", projectId.toString());
    body.put("name", cleanName);
    if (!cleanFolder.isEmpty()) {
      body.put("folder", cleanFolder);
    }
    // describe puts the bytes into the store before the commit; if the commit fails, the stored
    // file is named by nothing and clean removes it an hour later.
    describe(body, inspected, bytes, thumbnail);

    UUID id = UUID.randomUUID();
    // A fresh random id with no prior revision: the write creates a new resource at schema version
    // 1.
    var head = administration.commit(invocation, new ResourceAdministration.WriteRequest(
        id, ASSET, 1, null, CanonicalJson.canonicalObject(body.toString())));
    // Cleaning runs after the commit, so the hash just written is already named and survives.
    cleanMaybe(invocation);
    return answer(head);
  }

  /** Replace the asset at a "folder/name" path, or upload a new one there. */
  public ObjectNode putByPath(
      Invocation invocation, UUID projectId, String path, byte[] bytes) {
    // "/plans/pump.png/" gives folder "plans" and name "pump.png"; a path without a slash gives
    // folder null, which folder() turns into "".
    String clean = path == null ? "" : path.strip().replaceAll("^/+|/+$", "");
    int slash = clean.lastIndexOf('/');
    String folder = slash < 0 ? null : clean.substring(0, slash);
    String name = slash < 0 ? clean : clean.substring(slash + 1);
    var assets = assets(invocation, projectId);
    for (var head : assets) {
      if (pathOf(CanonicalJson.object(head.content().bodyJson()))
          .equalsIgnoreCase(path(folder(folder), name(name)))) {
        var replaced = replace(invocation, projectId, head.content().resourceId(), bytes);
        // "created" tells the caller whether an asset was replaced in place or newly made.
        replaced.put("created", false);
        return replaced;
      }
    }
    var made = upload(invocation, projectId, name, folder, bytes);
    made.put("created", true);
    return made;
  }

  /** Replace an asset's file, keeping its name, folder and identity. */
  public ObjectNode replace(
      Invocation invocation, UUID projectId, UUID assetId, byte[] bytes) {
    administration.authorizeEdit(invocation);
    var head = own(invocation, projectId, assetId);
    // The parsed body is edited in place and committed as the new revision.
    ObjectNode body = (ObjectNode) CanonicalJson.object(head.content().bodyJson());
    var inspected = AssetInspector.inspect(bytes);
    String kind = body.path("kind").asText("");
    // An asset keeps its kind: an image asset cannot take a PDF file.
    if (!kind.equals(inspected.kind())) {
      throw AssetInspector.refuse("The asset is a " + kind + " and the file a "
          + inspected.kind() + ": upload it as an asset of its own");
    }
    byte[] thumbnail = AssetInspector.thumbnail(bytes, inspected);
    // The replaced asset is left out, so swapping a 5 MiB file for a 6 MiB one counts only the 6
    // MiB.
    checkTotal(assets(invocation, projectId), assetId,
        bytes.length + (thumbnail == null ? 0 : thumbnail.length));
    // Drops every field describe may set, so that no field of the old file (such as a model's
    // triangles) survives onto a file that lacks it; describe then adds back what applies.
    for (String key : List.of("contentType", "sha256", "size", "width", "height", "thumbnail",
                              "triangles", "nodes")) {
      body.remove(key);
    }
    describe(body, inspected, bytes, thumbnail);
    // Commits under the same id, passing the revision that was read.
    var saved = administration.commit(invocation, new ResourceAdministration.WriteRequest(
        assetId, ASSET, 1, head.revision(),
        CanonicalJson.canonicalObject(body.toString())));
    cleanMaybe(invocation);
    return answer(saved);
  }

  /** A picture of a model or a PDF, supplied by the caller and stored beside it. */
  public ObjectNode picture(Invocation invocation, UUID projectId, UUID assetId, byte[] png) {
    administration.authorizeEdit(invocation);
    // The PNG is checked before anything is read or stored.
    AssetInspector.checkThumbnail(png);
    var head = own(invocation, projectId, assetId);
    ObjectNode body = (ObjectNode) CanonicalJson.object(head.content().bodyJson());
    // Only models and PDFs take a supplied picture; an image's thumbnail is produced during upload
    // and replace.
    if (!java.util.Set.of("model", "pdf").contains(body.path("kind").asText(""))) {
      throw AssetInspector.refuse("The gateway makes the picture of an image itself");
    }
    int[] size = AssetInspector.pngSize(png);
    String sha = sha256(png);
    store.put(sha, "image/png", png);
    // putObject replaces any earlier thumbnail object; the old picture file stays in the store
    // until cleaning finds it unnamed.
    ObjectNode picture = body.putObject("thumbnail");
    picture.put("sha256", sha);
    picture.put("contentType", "image/png");
    picture.put("size", png.length);
    picture.put("width", size[0]);
    picture.put("height", size[1]);
    var saved = administration.commit(invocation, new ResourceAdministration.WriteRequest(
        assetId, ASSET, 1, head.revision(),
        CanonicalJson.canonicalObject(body.toString())));
    return answer(saved);
  }

  /**
   * Writes the file and its thumbnail into the store and records their hashes, types, sizes and
   * the inspected properties on the body.
   */
  private void describe(
      ObjectNode body, AssetInspector.Inspected inspected, byte[] bytes, byte[] thumbnail) {
    // The body's sha256 field is what files() and clean() later find with SHA_IN_TEXT.
    String sha = sha256(bytes);
    store.put(sha, inspected.contentType(), bytes);
    body.put("kind", inspected.kind());
    body.put("contentType", inspected.contentType());
    body.put("sha256", sha);
    body.put("size", bytes.length);
    if (inspected.width() != null) {
      body.put("width", inspected.width());
    }
    if (inspected.height() != null) {
      body.put("height", inspected.height());
    }
    if (inspected.triangles() != null) {
      body.put("triangles", inspected.triangles());
    }
    // "nodes" is written only when the inspector found any.
    if (!inspected.nodes().isEmpty()) {
      var nodes = body.putArray("nodes");
      inspected.nodes().forEach(nodes::add);
    }
    if (thumbnail != null) {
      // The thumbnail is a separate store entry under its own hash.
      String tsha = sha256(thumbnail);
      store.put(tsha, "image/png", thumbnail);
      int[] size = AssetInspector.pngSize(thumbnail);
      ObjectNode picture = body.putObject("thumbnail");
      picture.put("sha256", tsha);
      picture.put("contentType", "image/png");
      picture.put("size", thumbnail.length);
      picture.put("width", size[0]);
      picture.put("height", size[1]);
    }
  }

  /**
   * Throws CAPACITY_EXHAUSTED when the project's asset storage plus the new bytes would exceed the
   * limit. Example: with a 200 MiB limit and 199 MiB already held, adding 2 MiB gives 201 MiB and
   * is refused, while a total of exactly 200 MiB is allowed.
   */
  private void checkTotal(List<ResourceRevision> assets, UUID leaving, long adding) {
    long total = adding;
    for (var asset : assets) {
      if (asset.content().resourceId().equals(leaving)) {
        continue;
      }
      total += sizeOf(CanonicalJson.object(asset.content().bodyJson()));
    }
    long max = projectMaxBytes();
    if (total > max) {
      throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
          "The project's assets would hold " + AssetInspector.mib(total) + ", more than the "
              + AssetInspector.mib(max) + " a project may (Settings › Assets)");
    }
  }

  /** What an asset's body stands for in storage: its file, its picture and any inline SVG. */
  static long sizeOf(JsonNode body) {
    // Missing fields count as 0; a body with no file and no thumbnail adds nothing.
    long size = body.path("size").asLong(0) + body.path("thumbnail").path("size").asLong(0);
    if (body.path("svg").isTextual()) {
      // Inline SVG counts by its character length.
      size += body.path("svg").asText().length();
    }
    return size;
  }

  // -- files ---------------------------------------------------------------------

  /** A stored file by its SHA-256. */
  public File file(String sha256) {
    // A malformed hash gets the same NOT_FOUND as an absent one.
    if (sha256 == null || !SHA.matcher(sha256).matches()) {
      throw new Failure(Failure.Code.NOT_FOUND, "No such file");
    }
    return store.get(sha256).orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "No such file"));
  }

  /**
   * Reads every asset page by page, 1000 at a time, keeping only those that are not retired and
   * whose body names this project, so the cost grows with the number of assets across all
   * projects.
   */
  public List<ResourceRevision> assets(Invocation invocation, UUID projectId) {
    List<ResourceRevision> out = new ArrayList<>();
    String project = projectId.toString();
    UUID after = null;
    while (true) {
      var page = administration.list(invocation, ASSET, null, after, 1000);
      for (var listed : page) {
        var head = listed.revision();
        if (!head.retired()
            && project.equals(CanonicalJson.object(head.content().bodyJson())
                .path("projectId").asText(null))) {
          out.add(head);
        }
      }
      // A short page ends the scan; a full page asks for one more after its last resource id,
      // which may come back empty.
      if (page.size() < 1000) {
        return out;
      }
      after = page.getLast().revision().content().resourceId();
    }
  }

  /** The asset's "folder/name" path, or just its name when it has no folder. */
  public static String pathOf(JsonNode body) {
    // A missing folder or name reads as "".
    String folder = body.path("folder").asText("");
    return path(folder, body.path("name").asText(""));
  }

  static String path(String folder, String name) {
    // A null or empty folder gives the bare name.
    return folder == null || folder.isEmpty() ? name : folder + "/" + name;
  }

  // -- packaging ----------------------------------------------------------------

  /**
   * An asset's body as the runtime sees it: an inline SVG is replaced by its
   * hash, content type and size.
   */
  public static ObjectNode runtimeBody(String bodyJson) {
    // The inline SVG's hash is computed here only; this method does not put the SVG into the
    // store.
    ObjectNode body = (ObjectNode) CanonicalJson.object(bodyJson);
    if (body.path("svg").isTextual()) {
      String svg = body.path("svg").asText();
      body.remove("svg");
      body.put("sha256", sha256(svg.getBytes(StandardCharsets.UTF_8)));
      body.put("contentType", "image/svg+xml");
      // size is the SVG's character length, as in sizeOf.
      body.put("size", svg.length());
    }
    return body;
  }

  /** The stored files the bundle's assets name, as base64 by SHA-256. */
  public ObjectNode files(List<ProjectBundles.Item> items) {
    ObjectNode node = WireJson.object();
    for (var item : items) {
      // Only asset items are scanned; other item types carry no files here.
      if (!item.typeId().equals(ASSET)) {
        continue;
      }
      var m = SHA_IN_TEXT.matcher(item.bodyJson());
      while (m.find()) {
        String sha = m.group(1);
        // A hash named by several assets or by both file and thumbnail fields is fetched once.
        if (node.has(sha)) {
          continue;
        }
        // A hash the store lacks is left out of the result without error.
        store.get(sha).ifPresent(f ->
            node.put(sha, Base64.getEncoder().encodeToString(f.bytes())));
      }
    }
    return node;
  }

  /** Store delivered files, each checked against its SHA-256 and re-inspected for its content type. */
  public int restore(Invocation invocation, JsonNode files) {
    // An absent or null field stores nothing and returns 0 before the authorization check.
    if (files == null || files.isMissingNode() || files.isNull()) {
      return 0;
    }
    if (!files.isObject()) {
      throw AssetInspector.refuse("files must be an object of base64 by SHA-256");
    }
    // Authorization is checked only when there is something to store.
    administration.authorizeEdit(invocation);
    int stored = 0;
    var names = files.fieldNames();
    // Entries are checked and stored one at a time, so a refusal part way through leaves the
    // earlier entries stored.
    while (names.hasNext()) {
      String sha = names.next();
      if (!SHA.matcher(sha).matches()) {
        throw AssetInspector.refuse("files: '" + sha + "' is no SHA-256");
      }
      byte[] bytes;
      try {
        bytes = Base64.getDecoder().decode(files.path(sha).asText(""));
      } catch (IllegalArgumentException e) {
        throw AssetInspector.refuse("files: " + sha + " is no base64");
      }
      // The decoded bytes must hash to the key they came under, so no entry can be stored under
      // another file's hash.
      if (!sha.equals(sha256(bytes))) {
        throw AssetInspector.refuse("files: " + sha + " does not hold what its SHA-256 says");
      }
      String type;
      try {
        type = AssetInspector.inspect(bytes).contentType();
      } catch (Failure notAsset) {
        // Not an asset file itself: only a valid PNG picture is accepted.
        AssetInspector.checkThumbnail(bytes);
        type = "image/png";
      }
      store.put(sha, type, bytes);
      stored++;
    }
    return stored;
  }

  // -- cleaning ----------------------------------------------------------------------

  void cleanMaybe(Invocation invocation) {
    // With the last cleaning at 10:00, a write at 10:30 skips and one at 11:00 runs; compareAndSet
    // lets only one of several concurrent callers win.
    Instant now = clock.instant();
    Instant last = cleaned.get();
    if (now.isBefore(last.plus(CLEAN_EVERY)) || !cleaned.compareAndSet(last, now)) {
      return;
    }
    try {
      // Errors are logged, not thrown, so the upload or replace that triggered cleaning still
      // returns its result.
      clean(invocation);
    } catch (RuntimeException ex) {
      System.getLogger(ProjectAssets.class.getName())
          .log(System.Logger.Level.WARNING, "Cleaning unused asset files failed", ex);
    }
  }

  /** Drop the bodies nothing names an hour since they were last put. */
  public int clean(Invocation invocation) {
    // Returns how many store entries were deleted.
    Set<String> named = new HashSet<>();
    // Releases are scanned too, so files of removed assets that a release still names are kept.
    for (NamespacedId type : List.of(ASSET, ProjectReleases.RELEASE)) {
      UUID after = null;
      while (true) {
        var page = administration.list(invocation, type, null, after, 1000);
        for (var listed : page) {
          var head = listed.revision();
          if (head.retired()) {
            continue;
          }
          // Hashes inside escaped JSON strings count too.
          String text = head.content().bodyJson().replace("\\\"", "\"");
          var m = SHA_IN_TEXT.matcher(text);
          while (m.find()) {
            named.add(m.group(1));
          }
        }
        if (page.size() < 1000) {
          break;
        }
        after = page.getLast().revision().content().resourceId();
      }
    }
    // Files the branding settings name are kept as well.
    settings.get("branding").ifPresent(branding -> {
      // Broader than SHA_IN_TEXT: any quoted 64-character lowercase hex in the branding setting is
      // kept.
      var m = Pattern.compile("\"([0-9a-f]{64})\"").matcher(branding);
      while (m.find()) {
        named.add(m.group(1));
      }
    });
    // With now 12:00 the cutoff is 11:00: an unnamed entry created at 11:00 is deleted, one
    // created at 11:01 is kept.
    Instant before = clock.instant().minus(KEEP_UNREFERENCED);
    int removed = 0;
    for (var e : store.list()) {
      if (!named.contains(e.sha256()) && !e.createdAt().isAfter(before)) {
        store.delete(e.sha256());
        removed++;
      }
    }
    return removed;
  }

  // -- helpers ----------------------------------------------------------------------

  private void requireProject(Invocation invocation, UUID projectId) {
    // A retired resource or one of another type answers NOT_FOUND, the same as a missing project.
    var head = administration.read(invocation, projectId);
    if (head.retired() || !head.content().typeId().equals(ProjectBundles.PROJECT)) {
      throw new Failure(Failure.Code.NOT_FOUND, "Project not found");
    }
  }

  private ResourceRevision own(Invocation invocation, UUID projectId, UUID assetId) {
    // A wrong type, a retired asset or an asset of another project all answer NOT_FOUND, so assets
    // of other projects are indistinguishable from missing ones.
    var head = administration.read(invocation, assetId);
    if (head.retired() || !head.content().typeId().equals(ASSET)
        || !projectId.toString().equals(
            CanonicalJson.object(head.content().bodyJson()).path("projectId").asText(null))) {
      throw new Failure(Failure.Code.NOT_FOUND, "No such asset in this project");
    }
    return head;
  }

  /**
   * The answer sent back to clients after a write: resource id, type, schema version, revision hex
   * and the parsed body.
   */
  private static ObjectNode answer(ResourceRevision head) {
    var node = WireJson.object();
    node.put("resourceId", head.content().resourceId().toString());
    node.put("typeId", head.content().typeId().value());
    node.put("schemaVersion", head.content().schemaVersion());
    node.put("revision", head.revision().hex());
    node.set("body", CanonicalJson.object(head.content().bodyJson()));
    return node;
  }

  static String name(String name) {
    if (name == null || !NAME.matcher(name.strip()).matches()) {
      throw AssetInspector.refuse(
          "An asset's name is letters, digits, spaces, _ . ( ) or - (at most 128)");
    }
    // The stripped name is what gets stored, so " pump.png " is saved as "pump.png".
    return name.strip();
  }

  static String folder(String folder) {
    // A null or blank folder means the asset sits at the top level.
    if (folder == null || folder.isBlank()) {
      return "";
    }
    // Leading and trailing slashes are removed before matching, so "/plans/" is stored as "plans".
    String clean = folder.strip().replaceAll("^/+|/+$", "");
    if (!FOLDER.matcher(clean).matches()) {
      throw AssetInspector.refuse(
          "A folder is up to 4 names joined by /, each letters, digits, spaces, _ . ( ) or -");
    }
    return clean;
  }

  public static String sha256(byte[] bytes) {
    try {
      // HexFormat.of() gives lowercase hex, the form SHA requires.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  // -- stores -------------------------------------------------------------------------

  public static Store memory(Clock clock) {
    // Two maps share the hash as their key: one holds the files, the other when each hash was
    // last put.
    Map<String, File> files = new ConcurrentHashMap<>();
    Map<String, Instant> at = new ConcurrentHashMap<>();
    return new Store() {
      @Override
      public void put(String sha256, String contentType, byte[] bytes) {
        // The time is set before the file and on every put; putIfAbsent keeps the first copy,
        // and the array is cloned so later changes by the caller do not reach the stored file.
        at.put(sha256, clock.instant());
        files.putIfAbsent(sha256, new File(sha256, contentType, bytes.clone()));
      }

      @Override
      public Optional<File> get(String sha256) {
        return Optional.ofNullable(files.get(sha256));
      }

      @Override
      public List<Entry> list() {
        List<Entry> out = new ArrayList<>();
        // Sizes come from the stored arrays, and times from the second map.
        files.forEach((k, v) -> out.add(new Entry(k, v.bytes().length, at.get(k))));
        return out;
      }

      @Override
      public void delete(String sha256) {
        files.remove(sha256);
        at.remove(sha256);
      }
    };
  }

  public static final class Postgres implements Store {
    /**
     * created_at comes from the database's clock_timestamp(), not from any Clock passed to this
     * class.
     */
    static final String TABLE = "CREATE TABLE IF NOT EXISTS ih_asset_file (sha256 text PRIMARY KEY, content_type text NOT NULL, size bigint NOT NULL, bytes bytea NOT NULL, created_at timestamptz NOT NULL DEFAULT clock_timestamp())";

    private final DataSource source;
    /**
     * Set once table creation has succeeded; until then every call runs CREATE TABLE IF NOT
     * EXISTS, which is harmless to repeat.
     */
    private volatile boolean ensured;

    public Postgres(DataSource source) {
      this.source = Objects.requireNonNull(source);
    }

    private <T> T run(PostgresResourceStore.Work<T> work) {
      if (!ensured) {
        PostgresResourceStore.run(source, c -> {
          try (Statement s = c.createStatement()) {
            s.execute(TABLE);
          }
          return null;
        }, false, false);
        ensured = true;
      }
      return PostgresResourceStore.run(source, work, false, false);
    }

    @Override
    public void put(String sha256, String contentType, byte[] bytes) {
      run((Connection c) -> {
        // On conflict the first row for a hash is kept with a new created_at, matching the memory
        // store.
        try (PreparedStatement s = c.prepareStatement(
            "INSERT INTO ih_asset_file (sha256, content_type, size, bytes) VALUES (?,?,?,?) "
                + "ON CONFLICT (sha256) DO UPDATE SET created_at = clock_timestamp()")) {
          s.setString(1, sha256);
          s.setString(2, contentType);
          s.setLong(3, bytes.length);
          s.setBytes(4, bytes);
          s.executeUpdate();
        }
        return null;
      });
    }

    @Override
    public Optional<File> get(String sha256) {
      return run((Connection c) -> {
        try (PreparedStatement s = c.prepareStatement(
            "SELECT content_type, bytes FROM ih_asset_file WHERE sha256=?")) {
          s.setString(1, sha256);
          try (var r = s.executeQuery()) {
            // An unknown hash gives an empty Optional rather than an error.
            return r.next() ? Optional.of(new File(sha256, r.getString(1), r.getBytes(2)))
                            : Optional.empty();
          }
        }
      });
    }

    @Override
    public List<Entry> list() {
      return run((Connection c) -> {
        List<Entry> out = new ArrayList<>();
        try (Statement s = c.createStatement();
             var r = s.executeQuery("SELECT sha256, size, created_at FROM ih_asset_file")) {
          while (r.next()) {
            // The timestamptz column is read as a Timestamp and converted to an Instant for
            // clean's comparison.
            var t = r.getTimestamp(3);
            out.add(new Entry(r.getString(1), r.getLong(2), t.toInstant()));
          }
        }
        return out;
      });
    }

    @Override
    public void delete(String sha256) {
      run((Connection c) -> {
        // Deleting a hash that is absent changes nothing.
        try (PreparedStatement s = c.prepareStatement("DELETE FROM ih_asset_file WHERE sha256=?")) {
          s.setString(1, sha256);
          s.executeUpdate();
        }
        return null;
      });
    }
  }
}
