/*
 * Issues, lists, revokes and authenticates bearer tokens that give a display read access to one
 * project, keeping persistence behind a Store with an in-memory and a PostgreSQL implementation.
 * create validates label, expiry, network and params, checks the project's link count, then
 * generates a prefixed random token and stores its ApiKeys.sha256 hash together with the token's
 * first characters for display. authenticate checks the token's shape, looks it up by hash, checks
 * expiry and the source network in that order, and records last use at most once per
 * TOUCH_INTERVAL. Network turns IP literals and CIDR blocks into bytes and matches remote
 * addresses by prefix bits.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

/**
 * Display links: bearer tokens that let a display read a project without logging in.
 *
 * <p>Only the token's SHA-256 is stored. A link belongs to one project, is revocable, may expire
 * at a given instant and may be confined to a source network.
 */
public final class DisplayLinks {

  /** Marks a display link token. */
  public static final String PREFIX = "ihd_";

  /** 32 bytes of entropy: a credential, not a name. */
  private static final int RANDOM_BYTES = 32;

  /**
   * 32 bytes are 256 bits, and (256 + 5) / 6 = 43 rounds up to whole 6-bit characters, so a token
   * is 4 + 43 = 47 characters long.
   */
  private static final int ENCODED = (RANDOM_BYTES * 8 + 5) / 6; // unpadded base64 characters

  /** How many links one project may hold. */
  public static final int MAX_PER_PROJECT = 50;

  /** Longest label, after stripping. */
  static final int MAX_LABEL = 64;

  /** The token's shown length: the prefix and six characters of the random part. */
  static final int SHOWN = PREFIX.length() + 6;

  /** Last use is recorded at most once per interval, not on every authentication. */
  static final Duration TOUCH_INTERVAL = Duration.ofMinutes(1);

  /**
   * One shared generator; generate is its only user.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  public record Link(
      UUID id,
      UUID projectId,
      String label,
      String prefix,
      UUID viewId,
      String params,
      String network,
      UUID createdBy,
      Instant createdAt,
      Instant expiresAt,
      Instant lastUsedAt) {
    /**
     * viewId, params, network, expiresAt and lastUsedAt may be null; every other component must be
     * present.
     */
    public Link {
      Objects.requireNonNull(id);
      Objects.requireNonNull(projectId);
      Objects.requireNonNull(label);
      Objects.requireNonNull(prefix);
      Objects.requireNonNull(createdBy);
      Objects.requireNonNull(createdAt);
    }

    /** A null instant is no expiry. */
    public boolean expired(Instant now) {
      // !isBefore makes the expiry instant itself count as expired.
      return expiresAt != null && !now.isBefore(expiresAt);
    }
  }

  /**
   * params arrives as raw JSON and network as text; create validates both and turns them into the
   * stored strings.
   */
  public record Request(
      String label, UUID viewId, JsonNode params, Instant expiresAt, String network) {}

  /** A new link with its raw token; {@code toString} redacts the token. */
  public record Created(Link link, String token) {
    @Override
    public String toString() {
      // Prints only the link id, so logging a Created never shows the raw token.
      return "Created[link=" + link.id() + ", token=redacted]";
    }
  }

  /**
   * MALFORMED and UNKNOWN are decided before any link is found; EXPIRED and NETWORK come after,
   * with the link attached.
   */
  public enum Refusal {
    MALFORMED,
    UNKNOWN,
    EXPIRED,
    NETWORK
  }

  /** A refused authentication, with its category and the link when known. */
  public static final class Refused extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final Refusal reason;
    // Not serialised.
    private final transient Link link;

    Refused(Refusal reason, Link link) {
      // Suppression and stack-trace capture are turned off, so throwing a refusal stays cheap.
      super("Display link refused: " + reason, null, false, false);
      this.reason = reason;
      // Null for MALFORMED and UNKNOWN, where no link was found.
      this.link = link;
    }

    public Refusal reason() {
      return reason;
    }

    public Optional<Link> link() {
      return Optional.ofNullable(link);
    }
  }

  /**
   * Persistence for links; implementations keep the token hash beside the link, and the hash is
   * not part of Link.
   */
  public interface Store {
    /** Stores the link with the SHA-256 of its token. */
    void insert(Link link, String sha256);

    List<Link> list(UUID projectId);

    Optional<Link> bySha256(String sha256);

    Optional<Link> byId(UUID id);

    /** {@code false} when no such link belongs to the project. */
    boolean delete(UUID projectId, UUID id);

    /** Records the link's last use. */
    void touch(UUID id, Instant at);
  }

  private final Store store;
  private final Clock clock;

  public DisplayLinks(Store store, Clock clock) {
    this.store = Objects.requireNonNull(store);
    this.clock = Objects.requireNonNull(clock);
  }

  /**
   * Mints a link. The raw token is returned once; the store keeps only its SHA-256, so it cannot
   * be recovered afterwards.
   */
  public Created create(UUID projectId, UUID createdBy, Request request) {
    String label = label(request.label());
    Instant now = clock.instant();
    // An expiry equal to now is refused as well as a past one, matching expired, which already
    // treats that instant as expired.
    if (request.expiresAt() != null && !request.expiresAt().isAfter(now)) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "expiresAt must be in the future");
    }
    // Validated, and stored with the prefix length as parsed.
    String network = request.network() == null ? null : Network.parse(request.network()).text();
    String params = params(request.params());
    // A capacity failure, not an input one.
    if (store.list(projectId).size() >= MAX_PER_PROJECT) {
      throw new Failure(
          Failure.Code.CAPACITY_EXHAUSTED, "A project holds at most " + MAX_PER_PROJECT + " display links");
    }
    // The token is drawn only after every validation has passed.
    String token = generate();
    var link =
        new Link(
            UUID.randomUUID(),
            projectId,
            label,
            token.substring(0, SHOWN),
            request.viewId(),
            params,
            network,
            createdBy,
            now,
            request.expiresAt(),
            null);
    // authenticate hashes the presented token the same way to find the link; the raw token leaves
    // only inside Created.
    store.insert(link, ApiKeys.sha256(token));
    return new Created(link, token);
  }

  public List<Link> list(UUID projectId) {
    return store.list(projectId);
  }

  /** Returns the link as it was before revoking. */
  public Link revoke(UUID projectId, UUID id) {
    // A link of another project is reported as NOT_FOUND, exactly like a missing one.
    Link link =
        store
            .byId(id)
            .filter(l -> l.projectId().equals(projectId))
            .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "No such display link"));
    // The store re-checks the project: a link deleted between the read and here is NOT_FOUND.
    if (!store.delete(projectId, id)) {
      throw new Failure(Failure.Code.NOT_FOUND, "No such display link");
    }
    // The snapshot read before the delete, so the caller can still report the revoked link's
    // details.
    return link;
  }

  /**
   * Resolves a presented token. Every refusal arrives as {@link Refused} carrying its category and
   * the link when known.
   */
  public Link authenticate(String token, String remoteAddress) {
    // Malformed input is refused before hashing, so it never reaches the store.
    if (!wellFormed(token)) throw new Refused(Refusal.MALFORMED, null);
    Link link =
        store
            .bySha256(ApiKeys.sha256(token))
            .orElseThrow(() -> new Refused(Refusal.UNKNOWN, null));
    Instant now = clock.instant();
    // Expiry is checked before the network, so an expired link used from a foreign address reports
    // EXPIRED.
    if (link.expired(now)) throw new Refused(Refusal.EXPIRED, link);
    // The stored network text is parsed again on every authentication; a remote address that is
    // not an IP literal makes contains return false and is refused.
    if (link.network() != null && !Network.parse(link.network()).contains(remoteAddress)) {
      throw new Refused(Refusal.NETWORK, link);
    }
    // Last use is recorded only after every check has passed.
    touch(link, now);
    return link;
  }

  /** The link by id, unless it has expired. */
  public Optional<Link> current(UUID id) {
    Instant now = clock.instant();
    // Applies only expiry: no network check and no last-use update, unlike authenticate.
    return store.byId(id).filter(link -> !link.expired(now));
  }

  private void touch(Link link, Instant now) {
    // Example: last used at t, a call at t+40s writes nothing, and a call at t+60s records a new
    // last use.
    if (link.lastUsedAt() != null && now.isBefore(link.lastUsedAt().plus(TOUCH_INTERVAL))) return;
    // Only Failure is caught here; any other exception from the store propagates out of
    // authenticate.
    try {
      store.touch(link.id(), now);
    } catch (Failure ex) {
      // Recording the last use is best effort: a failure is logged and does not refuse the link.
      System.getLogger(DisplayLinks.class.getName())
          .log(System.Logger.Level.WARNING, "Display link last use not recorded", ex);
    }
  }

  /** True for a well-formed token shape; never a credential check. */
  public static boolean wellFormed(String token) {
    // Length first: exactly 4 + 43 = 47 characters.
    if (token == null || token.length() != PREFIX.length() + ENCODED) return false;
    if (!token.startsWith(PREFIX)) return false;
    for (int i = PREFIX.length(); i < token.length(); i++) {
      // Only the URL-safe base64 alphabet, with no '=' padding, matching what generate produces.
      if (!base64url(token.charAt(i))) return false;
    }
    return true;
  }

  private static boolean base64url(char c) {
    return (c >= 'A' && c <= 'Z')
        || (c >= 'a' && c <= 'z')
        || (c >= '0' && c <= '9')
        || c == '-'
        || c == '_';
  }

  static String generate() {
    byte[] bytes = new byte[RANDOM_BYTES];
    RANDOM.nextBytes(bytes);
    // The URL-safe encoder without padding gives the 43 characters that wellFormed accepts.
    return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String label(String label) {
    // Checked before stripping, so a whitespace-only label gets the "required" message rather than
    // the length one.
    if (label == null || label.isBlank()) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "label is required");
    }
    String stripped = label.strip();
    // Length counts UTF-16 chars after stripping; characters below 0x20 and 0x7f are refused.
    if (stripped.length() > MAX_LABEL
        || stripped.chars().anyMatch(c -> c < 0x20 || c == 0x7f)) {
      throw new Failure(
          Failure.Code.INVALID_CONFIGURATION, "label must be 1 to " + MAX_LABEL + " printable characters");
    }
    return stripped;
  }

  /**
   * The display's constant arguments: a flat object of at most 32 text, number or boolean values,
   * or {@code null} when there are none.
   */
  private static String params(JsonNode params) {
    // Absent, JSON null and a missing node all mean no params.
    if (params == null || params.isNull() || params.isMissingNode()) return null;
    if (!params.isObject()) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "params must be an object");
    }
    if (params.size() > 32) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "params has more than 32 entries");
    }
    // Nested objects, arrays and null values fail the scalar test; text longer than 1024
    // characters is refused too.
    for (var entry : params.properties()) {
      JsonNode value = entry.getValue();
      boolean scalar = value.isTextual() || value.isNumber() || value.isBoolean();
      if (!scalar || (value.isTextual() && value.textValue().length() > 1024)) {
        throw new Failure(
            Failure.Code.INVALID_CONFIGURATION, "params values are text of at most 1024 characters, numbers or booleans");
      }
    }
    // An empty object is stored as null, the same as no params; otherwise the object's compact
    // JSON text is kept.
    return params.isEmpty() ? null : params.toString();
  }

  /** An IP address or CIDR block. */
  record Network(byte[] address, int bits, String text) {

    static Network parse(String text) {
      String value = text == null ? "" : text.strip();
      int slash = value.indexOf('/');
      String host = slash < 0 ? value : value.substring(0, slash);
      byte[] address = literal(host);
      if (address == null) {
        throw new Failure(
            Failure.Code.INVALID_CONFIGURATION,
            "network must be an IP address or a CIDR block such as 10.20.0.0/16");
      }
      // 32 for a 4-byte IPv4 address, 128 for a 16-byte IPv6 one.
      int max = address.length * 8;
      int bits = max;
      if (slash >= 0) {
        try {
          bits = Integer.parseInt(value.substring(slash + 1));
        } catch (NumberFormatException ex) {
          // An unparsable suffix becomes -1 so it fails the same range check.
          bits = -1;
        }
        if (bits < 0 || bits > max) {
          throw new Failure(
              Failure.Code.INVALID_CONFIGURATION, "network prefix must be 0 to " + max + " bits");
        }
      }
      // The prefix is reprinted from the parsed number, so "/016" is stored as "/16"; the host is
      // kept as typed, brackets included.
      return new Network(address, bits, slash < 0 ? host : host + "/" + bits);
    }

    boolean contains(String remote) {
      byte[] other = literal(remote);
      // An unreadable remote address, or one of a different byte length than the network, never
      // matches.
      if (other == null || other.length != address.length) return false;
      // Example: for /20, bytes 0 and 1 must match exactly, then rest 4 gives mask 0xf0 on byte 2.
      // For /32, rest is 0 and the method returns before indexing past the end; for /0, everything
      // matches.
      int full = bits / 8;
      for (int i = 0; i < full; i++) {
        if (other[i] != address[i]) return false;
      }
      int rest = bits % 8;
      if (rest == 0) return true;
      // & 0xff trims the bits shifted above the low byte.
      int mask = (0xff << (8 - rest)) & 0xff;
      return (other[full] & mask) == (address[full] & mask);
    }

    /**
     * An IP literal and nothing else: anything with characters other than hex digits, dots and
     * colons, or a dotted form that is not four groups of digits, is rejected before {@code
     * InetAddress.getByName} sees it, so no host name is resolved.
     */
    static byte[] literal(String host) {
      if (host == null || host.isEmpty() || host.length() > 45) return null;
      // Brackets around an IPv6 literal are stripped before the character checks.
      String bare = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
      for (char c : bare.toCharArray()) {
        boolean ok = Character.digit(c, 16) >= 0 || c == '.' || c == ':';
        if (!ok) return null;
      }
      // A host with a colon is passed on as an IPv6 candidate; without one, it must be four dotted
      // groups of one to three digits.
      if (bare.indexOf(':') < 0 && !bare.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return null;
      try {
        return InetAddress.getByName(bare).getAddress();
      } catch (UnknownHostException ex) {
        return null;
      }
    }
  }

  /**
   * Keeps links by id, plus a second map from token hash to link id.
   */
  public static Store memory() {
    Map<UUID, Link> links = new ConcurrentHashMap<>();
    Map<String, UUID> hashes = new ConcurrentHashMap<>();
    return new Store() {
      @Override
      public void insert(Link link, String sha256) {
        links.put(link.id(), link);
        hashes.put(sha256, link.id());
      }

      @Override
      public List<Link> list(UUID projectId) {
        return links.values().stream()
            .filter(l -> l.projectId().equals(projectId))
            .sorted(Comparator.comparing(Link::createdAt).thenComparing(Link::id))
            .toList();
      }

      @Override
      public Optional<Link> bySha256(String sha256) {
        UUID id = hashes.get(sha256);
        // ofNullable covers a hash whose link has just been removed from links.
        return id == null ? Optional.empty() : Optional.ofNullable(links.get(id));
      }

      @Override
      public Optional<Link> byId(UUID id) {
        return Optional.ofNullable(links.get(id));
      }

      @Override
      public boolean delete(UUID projectId, UUID id) {
        Link link = links.get(id);
        if (link == null || !link.projectId().equals(projectId)) return false;
        links.remove(id);
        // Scans the whole hash map, since the link itself does not carry its hash.
        hashes.values().removeIf(id::equals);
        return true;
      }

      @Override
      public void touch(UUID id, Instant at) {
        // A missing id is ignored; Link is immutable, so a copy with the new last use replaces it.
        links.computeIfPresent(
            id,
            (key, l) ->
                new Link(l.id(), l.projectId(), l.label(), l.prefix(), l.viewId(), l.params(),
                    l.network(), l.createdBy(), l.createdAt(), l.expiresAt(), at));
      }
    };
  }

  /** Links in the PostgreSQL table {@code ih_display_link}, created on first use. */
  public static final class Postgres implements Store {

    /**
     * UNIQUE on token_sha256 means bySha256 finds at most one row.
     */
    static final String TABLE =
        "CREATE TABLE IF NOT EXISTS ih_display_link (id uuid PRIMARY KEY,"
            + " project_id uuid NOT NULL, label text NOT NULL, prefix text NOT NULL,"
            + " token_sha256 text NOT NULL UNIQUE, view_id uuid, params text, network text,"
            + " created_by uuid NOT NULL, created_at timestamptz NOT NULL, expires_at timestamptz,"
            + " last_used_at timestamptz)";

    static final String INDEX =
        "CREATE INDEX IF NOT EXISTS ih_display_link_project"
            + " ON ih_display_link(project_id, created_at)";

    private static final String SELECT =
        "SELECT id,project_id,label,prefix,view_id,params,network,created_by,"
            + "created_at,expires_at,last_used_at FROM ih_display_link";

    private final DataSource source;
    /**
     * Set only after the DDL succeeds; a failure leaves it false, so the next call tries again,
     * and IF NOT EXISTS makes repeated or concurrent attempts harmless.
     */
    private final AtomicBoolean ensured = new AtomicBoolean();

    public Postgres(DataSource source) {
      this.source = Objects.requireNonNull(source);
    }

    private <T> T run(PostgresResourceStore.Work<T> work) {
      if (!ensured.get()) {
        PostgresResourceStore.run(
            source,
            c -> {
              try (Statement s = c.createStatement()) {
                s.execute(TABLE);
                s.execute(INDEX);
              }
              return null;
            },
            false,
            false);
        ensured.set(true);
      }
      return PostgresResourceStore.run(source, work, false, false);
    }

    @Override
    public void insert(Link link, String sha256) {
      run(
          c -> {
            // last_used_at is left out, so a new link starts with no recorded use.
            try (PreparedStatement s =
                c.prepareStatement(
                    "INSERT INTO ih_display_link"
                        + "(id,project_id,label,prefix,token_sha256,view_id,params,network,"
                        + "created_by,created_at,expires_at) VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
              s.setObject(1, link.id());
              s.setObject(2, link.projectId());
              s.setString(3, link.label());
              s.setString(4, link.prefix());
              s.setString(5, sha256);
              s.setObject(6, link.viewId());
              s.setString(7, link.params());
              s.setString(8, link.network());
              s.setObject(9, link.createdBy());
              s.setTimestamp(10, Timestamp.from(link.createdAt()));
              s.setTimestamp(
                  11, link.expiresAt() == null ? null : Timestamp.from(link.expiresAt()));
              s.executeUpdate();
            }
            return null;
          });
    }

    @Override
    public List<Link> list(UUID projectId) {
      return run(
          c -> {
            try (PreparedStatement s =
                c.prepareStatement(SELECT + " WHERE project_id=? ORDER BY created_at, id")) {
              s.setObject(1, projectId);
              var links = new ArrayList<Link>();
              try (ResultSet r = s.executeQuery()) {
                while (r.next()) links.add(decode(r));
              }
              return List.copyOf(links);
            }
          });
    }

    @Override
    public Optional<Link> bySha256(String sha256) {
      return one(SELECT + " WHERE token_sha256=?", sha256);
    }

    @Override
    public Optional<Link> byId(UUID id) {
      return one(SELECT + " WHERE id=?", id);
    }

    private Optional<Link> one(String sql, Object key) {
      return run(
          c -> {
            try (PreparedStatement s = c.prepareStatement(sql)) {
              s.setObject(1, key);
              try (ResultSet r = s.executeQuery()) {
                return r.next() ? Optional.of(decode(r)) : Optional.empty();
              }
            }
          });
    }

    @Override
    public boolean delete(UUID projectId, UUID id) {
      return run(
          c -> {
            try (PreparedStatement s =
                c.prepareStatement("DELETE FROM ih_display_link WHERE id=? AND project_id=?")) {
              s.setObject(1, id);
              s.setObject(2, projectId);
              // true only when exactly one row was removed; id is the primary key and the project
              // must match as well.
              return s.executeUpdate() == 1;
            }
          });
    }

    @Override
    public void touch(UUID id, Instant at) {
      run(
          c -> {
            try (PreparedStatement s =
                c.prepareStatement("UPDATE ih_display_link SET last_used_at=? WHERE id=?")) {
              s.setTimestamp(1, Timestamp.from(at));
              s.setObject(2, id);
              // An id with no row updates nothing and raises no error.
              s.executeUpdate();
            }
            return null;
          });
    }

    private static Link decode(ResultSet r) throws SQLException {
      // Column positions follow the order of SELECT.
      return new Link(
          r.getObject(1, UUID.class),
          r.getObject(2, UUID.class),
          r.getString(3),
          r.getString(4),
          r.getObject(5, UUID.class),
          r.getString(6),
          r.getString(7),
          r.getObject(8, UUID.class),
          r.getTimestamp(9).toInstant(),
          instant(r.getTimestamp(10)),
          instant(r.getTimestamp(11)));
    }

    /**
     * Maps the nullable expiry and last-use columns to null.
     */
    private static Instant instant(Timestamp value) {
      return value == null ? null : value.toInstant();
    }
  }
}
