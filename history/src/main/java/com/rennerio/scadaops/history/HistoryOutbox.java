/*
 * Keeps a durable, size-bounded queue of history point batches for one provider target in a local
 * SQLite file, together with the source checkpoint that was stored with each admitted batch. The
 * constructor takes an exclusive lock on a sidecar file, checks the file paths, the integrity and
 * the stored identity, then switches to WAL with full sync and creates the schema when the
 * database is new. Every public storage call goes through a non-blocking admission lock and the
 * actor/invocation check, and writes go through one immediate transaction. A batch moves through
 * append, then beginAttempt or beginAttempts, then either failAttempt/failAttempts or
 * confirm/confirmAll, which deletes the head row. Only the lowest sequence may be attempted alone
 * or confirmed, so delivery is strictly in order.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.history.HistoryEncoding;
import com.rennerio.scadaops.sdk.history.HistoryProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.sqlite.JDBC;

/** Durable, bounded and single-tenant queue for one add-only history target. */
public final class HistoryOutbox implements AutoCloseable {
  private static final System.Logger LOG = System.getLogger(HistoryOutbox.class.getName());

  /** Maximum source checkpoint persisted atomically with an admitted batch. */
  private static final int MAX_CHECKPOINT = 16 * 1024 * 1024;
  /**
   * Upper bound on a stored payload's byte length, checked before and after reading the blob in
   * decode.
   */
  private static final int MAX_PAYLOAD = 4 * 1024 * 1024 + 1028;

  /**
   * Bounds are checked here so that every instance's limits are positive and capped at 2^40 bytes
   * or one million batches; minFreeBytes may be zero.
   */
  public record Limits(long maxBytes, int maxBatches, long minFreeBytes) {
    public Limits {
      if (maxBytes < 1 || maxBytes > (1L << 40) || maxBatches < 1 || maxBatches > 1_000_000
          || minFreeBytes < 0 || minFreeBytes > (1L << 40))
        throw new IllegalArgumentException("Invalid outbox limits");
    }
  }

  /**
   * The checkpoint array is cloned on the way in and on every read, so callers can never change
   * the bytes held by a State.
   */
  public record State(long revision, byte[] checkpoint) {
    public State {
      checkpoint = checkpoint.clone();
    }

    @Override
    public byte[] checkpoint() {
      return checkpoint.clone();
    }
  }

  /**
   * duplicate is true only when the same request id and digest were replayed; the other values are
   * then read back from meta, not recomputed.
   */
  public record Admission(
      long revision, int queuedPoints, long pendingBatches, long pendingBytes, boolean duplicate) {}

  /**
   * QUEUED means never attempted; INFLIGHT means an attempt was committed; INDETERMINATE means an
   * attempt's outcome was reported lost. decode treats attempts == 0 as equivalent to QUEUED.
   */
  public enum Delivery {
    QUEUED,
    INFLIGHT,
    INDETERMINATE
  }

  /**
   * sequence is the outbox revision that admitted the batch, so sequences increase but skip
   * revisions whose append carried no points.
   */
  public record Batch(
      long sequence,
      UUID requestId,
      List<HistoryProvider.Point> points,
      long attempts,
      Delivery state) {
    public Batch {
      points = List.copyOf(points);
    }
  }

  public record Confirmation(long sequence, UUID requestId, HistoryProvider.Receipt receipt) {}

  public record Status(
      long revision, long pendingBatches, long pendingBytes, long confirmedPoints) {}

  /**
   * Lets transaction bodies throw SQLException, which Supplier cannot.
   */
  @FunctionalInterface
  private interface Work<T> {
    T run() throws SQLException;
  }

  /**
   * Serialises driver creation and DriverManager cleanup across all instances in this class
   * loader.
   */
  private static final Object DRIVER_LOCK = new Object();
  /**
   * True when the SQLite driver class is loaded by this class's loader but not by
   * HistoryProvider's loader. That driver's static registration in DriverManager is then removed
   * in the constructor, because connections here never go through DriverManager.
   */
  private static final boolean PRIVATE_DRIVER =
      JDBC.class.getClassLoader() == HistoryOutbox.class.getClassLoader()
          && JDBC.class.getClassLoader() != HistoryProvider.class.getClassLoader();

  private final Connection db;
  private final FileChannel ownership;
  private final FileLock lock;
  private final Path file;
  private final HistoryProvider.Provider target;
  private final UUID actor;
  private final Limits limits;
  private final Clock clock;
  /**
   * Volatile so that claimDispatcher and check see a close or a failed rollback from another
   * thread without holding the admission lock.
   */
  private volatile boolean closed;
  /**
   * Read and written only under the admission lock, inside closeInternal.
   */
  private boolean databaseClosed;
  // At most one dispatcher owner at a time.
  private final AtomicReference<Object> dispatcherOwner = new AtomicReference<>();
  /**
   * Taken with tryLock, never blocking: at most one storage operation runs at a time and a
   * competing or reentrant call fails fast.
   */
  private final java.util.concurrent.locks.ReentrantLock admission =
      new java.util.concurrent.locks.ReentrantLock();

  public HistoryOutbox(
      Path file,
      HistoryProvider.Provider target,
      UUID actor,
      Digest streamRevision,
      Limits limits,
      Clock clock)
      throws IOException {
    // Without a former actor, a stored actor that differs from the current one always fails the
    // open.
    this(file, target, actor, null, streamRevision, limits, clock);
  }

  public HistoryOutbox(
      Path file,
      HistoryProvider.Provider target,
      UUID actor,
      UUID formerActor,
      Digest streamRevision,
      Limits limits,
      Clock clock)
      throws IOException {
    // The path is made absolute and normalised so that the symlink walk and the sidecar names
    // below are derived from one canonical string.
    this.file = file.toAbsolutePath().normalize();
    this.target = Objects.requireNonNull(target);
    this.actor = Objects.requireNonNull(actor);
    this.limits = Objects.requireNonNull(limits);
    this.clock = Objects.requireNonNull(clock);
    Objects.requireNonNull(streamRevision);
    // Walks every ancestor up to the root and rejects a symbolic link at any level, not only the
    // last component.
    for (Path path = this.file; path != null; path = path.getParent())
      if (Files.isSymbolicLink(path)) throw new IOException("Outbox symlink rejected");
    if (!Files.isDirectory(this.file.getParent(), LinkOption.NOFOLLOW_LINKS))
      throw new IOException("Outbox parent required");
    // Covers the database, the lock sidecar and the two SQLite WAL companions; a missing file is
    // allowed because SQLite or the open below creates it.
    for (String suffix : List.of("", ".owner", "-wal", "-shm")) {
      var path = Path.of(this.file + suffix);
      if (Files.exists(path, LinkOption.NOFOLLOW_LINKS))
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
          throw new IOException("Outbox requires regular local files");
        else
          try {
            // A link count other than 1 means another hard link names the same inode, so the file
            // would be reachable under a second path.
            if (((Number)
                        Files.getAttribute(path, "unix:nlink", LinkOption.NOFOLLOW_LINKS))
                    .longValue()
                != 1) throw new IOException("Outbox shared file rejected");
          } catch (UnsupportedOperationException ignored) {
            // Non-POSIX filesystems do not expose hard-link counts.
          }
    }
    // The sidecar is opened for writing only so that it can carry an exclusive lock; its contents
    // are never used.
    ownership =
        FileChannel.open(
            Path.of(this.file + ".owner"),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS);
    Connection db = null;
    FileLock lock = null;
    try {
      // A second process must fail before its connection can open or repair the WAL.
      try {
        // tryLock returns null when another process holds the lock, and throws
        // OverlappingFileLockException when this JVM already does; both are reported as already
        // owned.
        lock = ownership.tryLock();
      } catch (OverlappingFileLockException busy) {
        throw new IOException("Outbox already owned");
      }
      if (lock == null) throw new IOException("Outbox already owned");
      JDBC driver;
      synchronized (DRIVER_LOCK) {
        // With a private driver copy, drop its DriverManager registrations.
        driver = new JDBC();
        if (PRIVATE_DRIVER)
          for (var registered = DriverManager.getDrivers(); registered.hasMoreElements(); ) {
            var candidate = registered.nextElement();
            // Matching on the exact class removes only this loader's driver, leaving registrations
            // from other loaders untouched.
            if (candidate.getClass() == JDBC.class) DriverManager.deregisterDriver(candidate);
          }
      }
      db = driver.connect("jdbc:sqlite:" + this.file, new Properties());
      this.db = db;
      this.lock = lock;
      try (var s = db.createStatement()) {
        // A short busy timeout makes lock contention surface quickly as an SQLException instead of
        // a long wait.
        s.execute("PRAGMA busy_timeout=100");
        // quick_check returns a single "ok" row when no problems are found; anything else,
        // including no row, aborts the open.
        try (var rs = s.executeQuery("PRAGMA quick_check")) {
          if (!rs.next() || !"ok".equals(rs.getString(1)))
            throw new IOException("Outbox integrity check failed");
        }
        boolean initialized;
        boolean rebindActor = false;
        try (var rs =
            s.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table'")) {
          rs.next();
          // Any table at all counts as initialised; the meta row check below then decides whether
          // it belongs to this target.
          initialized = rs.getInt(1) > 0;
        }
        if (initialized) {
          try (var rs = s.executeQuery("SELECT * FROM meta WHERE id=1")) {
            // The stored target, its revision, a SHA-256 of its body JSON and the stream revision
            // must all equal the current ones; any difference aborts the open.
            if (!rs.next()
                || rs.getInt("version") != 1
                || !target.resourceId().toString().equals(rs.getString("target"))
                || !target.revision().hex().equals(rs.getString("target_revision"))
                || !hash(target.bodyJson().getBytes(StandardCharsets.UTF_8))
                    .equals(rs.getString("target_body"))
                || !streamRevision.hex().equals(rs.getString("stream")))
              throw new IOException("Outbox identity mismatch");
            var stored = rs.getString("actor");
            // The actor may differ only when the caller names the stored actor as formerActor; the
            // rewrite is deferred until WAL and synchronous settings are in place.
            if (!actor.toString().equals(stored)) {
              if (formerActor == null || !formerActor.toString().equals(stored))
                throw new IOException("Outbox identity mismatch");
              rebindActor = true;
            }
          }
          // Validate stored state before changing the journal mode.
          validate();
        }
        // journal_mode returns the mode actually in effect, so a filesystem that cannot use WAL is
        // detected here instead of silently keeping rollback journaling.
        try (var rs = s.executeQuery("PRAGMA journal_mode=WAL")) {
          if (!rs.next() || !"wal".equalsIgnoreCase(rs.getString(1)))
            throw new IOException("Outbox WAL unavailable");
        }
        // FULL syncs on every commit, so a committed transaction survives power loss; fullfsync
        // additionally asks for a full flush on platforms that support it.
        s.execute("PRAGMA synchronous=FULL");
        s.execute("PRAGMA fullfsync=ON");
        // Bound WAL growth.
        s.execute("PRAGMA wal_autocheckpoint=64");
        s.execute("PRAGMA journal_size_limit=1048576");
        // The quota counts live bytes; allow 64 MiB of headroom plus 1 KiB per batch.
        long pageSize;
        try (var rs = s.executeQuery("PRAGMA page_size")) {
          rs.next();
          pageSize = rs.getLong(1);
        }
        // Rounds the byte budget up to whole pages. Example: maxBytes 10 MiB, maxBatches 1000,
        // page size 4096 gives 10485760 + 67108864 + 1024000 = 78618624 bytes, exactly 19194
        // pages. Writes past max_page_count fail inside SQLite, which transaction reports as
        // unavailable.
        long pageBudget =
            (limits.maxBytes()
                    + 64L * 1024 * 1024
                    + (long) limits.maxBatches() * 1024
                    + pageSize
                    - 1)
                / pageSize;
        s.execute("PRAGMA max_page_count=" + pageBudget);
        // Reading synchronous back as 2 (FULL) confirms the setting took effect.
        try (var rs = s.executeQuery("PRAGMA synchronous")) {
          if (!rs.next() || rs.getInt(1) != 2) throw new IOException("Outbox FULL unavailable");
        }
        if (!initialized) {
          // Creating both tables and the meta row in one immediate transaction means a crash
          // leaves either no tables or a complete initial state.
          s.execute("BEGIN IMMEDIATE");
          try {
            // meta is a single-row table (id is forced to 1) holding identity, the current
            // revision and checkpoint, the idempotency record of the last append, and the running
            // confirmation totals.
            s.execute(
                "CREATE TABLE meta(id INTEGER PRIMARY KEY CHECK(id=1),version INTEGER NOT NULL,"
                    + "target TEXT NOT NULL,target_revision TEXT NOT NULL,target_body TEXT NOT NULL,"
                    + "actor TEXT NOT NULL,stream TEXT NOT NULL,revision INTEGER NOT NULL,"
                    + "checkpoint BLOB NOT NULL,checkpoint_digest TEXT NOT NULL,"
                    + "latest_request TEXT,latest_digest TEXT,latest_points INTEGER,"
                    + "latest_batches INTEGER,latest_bytes INTEGER,"
                    + "confirmed INTEGER NOT NULL,last_commit INTEGER NOT NULL,"
                    + "confirmed_sequence INTEGER,confirmed_request TEXT,"
                    + "confirmed_admitted INTEGER,confirmed_duplicates INTEGER)");
            s.execute(
                "CREATE TABLE queue(sequence INTEGER PRIMARY KEY,request TEXT NOT NULL,"
                    + "payload BLOB NOT NULL,digest TEXT NOT NULL,points INTEGER NOT NULL,"
                    + "attempts INTEGER NOT NULL,state TEXT NOT NULL CHECK(state IN "
                    + "('QUEUED','INFLIGHT','INDETERMINATE')))");
            // The initial row has revision 0, an empty checkpoint with its digest, zero confirmed
            // points and last_commit 0, and all latest_ and confirmed_ detail columns NULL, which
            // is exactly what validate expects when revision and confirmed are zero.
            try (var insert =
                db.prepareStatement(
                    "INSERT INTO meta VALUES(1,1,?,?,?,?,?,0,?,?,NULL,NULL,NULL,NULL,NULL,"
                        + "0,0,NULL,NULL,NULL,NULL)")) {
              insert.setString(1, target.resourceId().toString());
              insert.setString(2, target.revision().hex());
              insert.setString(3, hash(target.bodyJson().getBytes(StandardCharsets.UTF_8)));
              insert.setString(4, actor.toString());
              insert.setString(5, streamRevision.hex());
              insert.setBytes(6, new byte[0]);
              insert.setString(7, hash(new byte[0]));
              insert.executeUpdate();
            }
            s.execute("COMMIT");
          } catch (Exception creation) {
            s.execute("ROLLBACK");
            throw creation;
          }
        }
        if (rebindActor) {
          s.execute("BEGIN IMMEDIATE");
          // The statement is prepared after BEGIN, so a failure in preparing it also reaches the
          // rollback below.
          try (var update = db.prepareStatement("UPDATE meta SET actor=? WHERE id=1")) {
            update.setString(1, actor.toString());
            update.executeUpdate();
            s.execute("COMMIT");
          } catch (Exception rebind) {
            s.execute("ROLLBACK");
            throw rebind;
          }
          LOG.log(
              System.Logger.Level.INFO,
              "History outbox " + this.file.getFileName() + " rebound to the current actor");
        }
      }
    } catch (Exception e) {
      // Every failure, including identity mismatch and a busy lock, is logged with its cause and
      // rethrown as one generic IOException after the connection, lock and channel are released.
      LOG.log(
          System.Logger.Level.ERROR,
          "Cannot open history outbox: file=" + this.file.getFileName() + " target=" + target,
          e);
      if (db != null)
        try {
          db.close();
        } catch (SQLException ignored) {
        }
      if (lock != null) lock.release();
      ownership.close();
      throw new IOException("Cannot open history outbox");
    }
  }

  /**
   * Rejects the call instead of waiting when another operation is active on any thread, or when an
   * operation calls back into the outbox from inside its own supplier.
   */
  private <T> T admitted(Invocation invocation, Supplier<T> operation) {
    if (admission.isHeldByCurrentThread() || !admission.tryLock())
      throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Outbox operation already active");
    try {
      check(invocation);
      return operation.get();
    } finally {
      admission.unlock();
    }
  }

  public State state(Invocation invocation) {
    return admitted(invocation, () -> stateInternal(invocation));
  }

  public Status status(Invocation invocation) {
    return admitted(invocation, () -> statusInternal(invocation));
  }

  public long pendingPoints(Invocation invocation) {
    // Sums point counts over every queued row whatever its delivery state; an empty queue yields 0
    // through coalesce.
    return admitted(invocation, () -> {
      try (var statement = db.createStatement();
          var found = statement.executeQuery("SELECT coalesce(sum(points),0) FROM queue")) {
        found.next();
        return found.getLong(1);
      } catch (SQLException e) {
        throw unavailable();
      }
    });
  }

  public Admission append(
      Invocation invocation,
      UUID requestId,
      long expectedRevision,
      List<HistoryProvider.Point> points,
      byte[] checkpoint) {
    return admitted(invocation, () -> appendInternal(
        invocation, requestId, expectedRevision, points, checkpoint));
  }

  public java.util.Optional<Batch> peek(Invocation invocation) {
    return admitted(invocation, () -> peekInternal(invocation));
  }

  /** Atomically commits one attempt number without contacting the provider. */
  public Batch beginAttempt(Invocation invocation, long sequence) {
    return admitted(invocation, () -> beginAttemptInternal(invocation, sequence));
  }

  /** Records that a previously started request outcome is no longer known. */
  public void failAttempt(Invocation invocation, long sequence) {
    admitted(invocation, () -> {
      failAttemptInternal(invocation, sequence);
      return null;
    });
  }

  /** Atomically advances confirmation and removes the attempted head batch. */
  public void confirm(
      Invocation invocation, long sequence, HistoryProvider.Receipt receipt) {
    admitted(invocation, () -> {
      confirmInternal(invocation, sequence, receipt);
      return null;
    });
  }

  /** Durably marks a bounded head prefix in-flight in one local transaction. */
  public List<Batch> beginAttempts(
      Invocation invocation, int maxBatches, int maxPoints) {
    // The bounds are checked before the admission lock, so invalid arguments fail without touching
    // storage.
    if (maxBatches < 1 || maxPoints < 1) throw new IllegalArgumentException("Invalid drain bound");
    return admitted(invocation, () -> transaction(invocation, () -> {
      var started = new ArrayList<Batch>();
      int points = 0;
      // Rows are read in sequence order, capped at maxBatches, whatever their state, so INFLIGHT
      // and INDETERMINATE batches are attempted again along with new ones.
      try (var select =
          db.prepareStatement(
              "SELECT *,length(payload) AS payload_size FROM queue "
                  + "ORDER BY sequence LIMIT ?")) {
        select.setInt(1, maxBatches);
        try (var rows = select.executeQuery()) {
          while (rows.next()) {
            var batch = decode(rows);
            // The first batch is always taken even if it alone exceeds maxPoints. Example:
            // maxPoints 300 with batches of 200 and 150 points takes only the first, since 350 >
            // 300; a lone first batch of 400 points is still taken.
            if (!started.isEmpty() && points + batch.points().size() > maxPoints) break;
            // An attempt counter at Long.MAX_VALUE would overflow on increment, so the whole drain
            // fails as capacity before anything is written.
            if (batch.attempts() == Long.MAX_VALUE) throw capacity();
            started.add(batch);
            points += batch.points().size();
          }
        }
      }
      if (started.isEmpty()) return List.of();
      // WAL may retain old and new pages until automatic checkpointing catches up.
      reserve(4096L * started.size());
      var result = new ArrayList<Batch>();
      try (var update =
          db.prepareStatement(
              "UPDATE queue SET attempts=attempts+1,state='INFLIGHT' WHERE sequence=?")) {
        for (var batch : started) {
          update.setLong(1, batch.sequence());
          update.executeUpdate();
          // The returned batches carry the incremented attempt count and INFLIGHT state, matching
          // what the UPDATE wrote, without a second read.
          result.add(
              new Batch(
                  batch.sequence(),
                  batch.requestId(),
                  batch.points(),
                  batch.attempts() + 1,
                  Delivery.INFLIGHT));
        }
      }
      return List.copyOf(result);
    }));
  }

  /** Transfers any attempted in-flight request to indeterminate. */
  public void failAttempts(Invocation invocation, List<Long> sequences) {
    admitted(invocation, () -> transaction(invocation, () -> {
      // The state guard makes unknown sequences and batches that are no longer INFLIGHT silent
      // no-ops, so a stale or repeated list does no harm.
      try (var update =
          db.prepareStatement(
              "UPDATE queue SET state='INDETERMINATE' WHERE sequence=? AND state='INFLIGHT'")) {
        for (long sequence : sequences) {
          update.setLong(1, sequence);
          update.executeUpdate();
        }
      }
      return null;
    }));
  }

  /**
   * Durably commits every validated receipt in one local transaction, in prefix order.
   */
  public void confirmAll(
      Invocation invocation,
      List<Long> sequences,
      List<HistoryProvider.Receipt> receipts) {
    // Mismatched or empty lists fail with a conflict before the admission lock is taken.
    if (sequences.size() != receipts.size() || sequences.isEmpty()) throw conflict();
    admitted(invocation, () -> transaction(invocation, () -> {
      // Each step deletes the head it confirmed, so the sequences must be the current head
      // followed by the next ones in ascending order; any gap fails with a conflict and the
      // transaction rolls back every earlier step.
      for (int i = 0; i < sequences.size(); i++)
        confirmStep(sequences.get(i), receipts.get(i));
      return null;
    }));
  }

  public java.util.Optional<Confirmation> lastConfirmation(Invocation invocation) {
    return admitted(invocation, () -> {
      try (var statement = db.createStatement();
          var result =
              statement.executeQuery(
                  "SELECT confirmed_sequence,confirmed_request,last_commit,"
                      + "confirmed_admitted,confirmed_duplicates "
                      + "FROM meta WHERE id=1")) {
        if (!result.next()) throw corrupt();
        // A NULL confirmed_sequence means nothing has been confirmed yet.
        if (result.getObject(1) == null) return java.util.Optional.empty();
        try {
          // The receipt is rebuilt from the last stored commit sequence and counts, using the
          // current target's id as provider id.
          return java.util.Optional.of(
              new Confirmation(
                  result.getLong(1),
                  UUID.fromString(result.getString(2)),
                  new HistoryProvider.Receipt(
                      target.resourceId(),
                      result.getLong(3),
                      result.getInt(4),
                      result.getInt(5))));
        } catch (IllegalArgumentException | NullPointerException invalid) {
          throw corrupt();
        }
      } catch (SQLException e) {
        throw unavailable();
      }
    });
  }

  /** Reserves the single dispatcher slot for the given owner. */
  public void claimDispatcher(Object owner) {
    Objects.requireNonNull(owner);
    if (closed) throw unavailable();
    // compareAndSet from null means a second claimant fails with a conflict even when it passes
    // the same owner object.
    if (!dispatcherOwner.compareAndSet(null, owner)) throw conflict();
    // Close a narrow race with close(): do not leave a closed engine dispatchable.
    if (closed) {
      dispatcherOwner.compareAndSet(owner, null);
      throw unavailable();
    }
  }

  /**
   * Only the object that claimed the slot can release it; any other object fails with a conflict.
   */
  public void releaseDispatcher(Object owner) {
    Objects.requireNonNull(owner);
    if (!dispatcherOwner.compareAndSet(owner, null)) throw conflict();
  }

  public HistoryProvider.Provider target() {
    return target;
  }

  private State stateInternal(Invocation invocation) {
    check(invocation);
    try (var statement = db.createStatement();
        var result =
            statement.executeQuery(
                "SELECT revision,checkpoint,checkpoint_digest,length(checkpoint) AS checkpoint_size "
                    + "FROM meta WHERE id=1")) {
      // The blob length is checked in SQL before the bytes are fetched, so an oversized checkpoint
      // is rejected without loading it; the digest check then catches bytes that no longer match
      // their stored hash.
      if (!result.next() || result.getLong("checkpoint_size") > MAX_CHECKPOINT) throw corrupt();
      byte[] checkpoint = result.getBytes(2);
      if (checkpoint.length > MAX_CHECKPOINT || !hash(checkpoint).equals(result.getString(3)))
        throw corrupt();
      return new State(result.getLong(1), checkpoint);
    } catch (SQLException e) {
      LOG.log(
          System.Logger.Level.WARNING,
          "History outbox state read failed: target=" + target,
          e);
      throw unavailable();
    }
  }

  private Status statusInternal(Invocation invocation) {
    check(invocation);
    try {
      return statusInternal();
    } catch (SQLException e) {
      LOG.log(
          System.Logger.Level.WARNING,
          "History outbox status read failed: target=" + target,
          e);
      throw unavailable();
    }
  }

  /**
   * Pending bytes count stored payload lengths only; the checkpoint size is added separately
   * during admission.
   */
  private Status statusInternal() throws SQLException {
    try (var statement = db.createStatement();
        var result =
            statement.executeQuery(
                "SELECT revision,(SELECT count(*) FROM queue),"
                    + "(SELECT coalesce(sum(length(payload)),0) FROM queue),confirmed "
                    + "FROM meta WHERE id=1")) {
      if (!result.next()) throw corrupt();
      return new Status(
          result.getLong(1), result.getLong(2), result.getLong(3), result.getLong(4));
    }
  }

  private Admission appendInternal(
      Invocation invocation,
      UUID requestId,
      long expectedRevision,
      List<HistoryProvider.Point> points,
      byte[] checkpoint) {
    check(invocation);
    Objects.requireNonNull(requestId);
    Objects.requireNonNull(checkpoint);
    // The size limit is checked before cloning, and the clone is what gets hashed and stored, so
    // later changes to the caller's array cannot make the stored bytes differ from the digest.
    if (checkpoint.length > MAX_CHECKPOINT) throw capacity();
    byte[] savedCheckpoint = checkpoint.clone();
    List<HistoryProvider.Point> canonicalPoints = HistoryProvider.points(points);
    byte[] payload = encode(canonicalPoints);
    int pointCount = canonicalPoints.size();
    // The digest identifies one request's full content: the revision it expected, the encoded
    // points and the checkpoint. A replay is accepted only when all three match.
    String digest = hash(join(expectedRevision, payload, savedCheckpoint));
    return transaction(invocation, () -> {
      try (var statement = db.createStatement();
          var result = statement.executeQuery("SELECT * FROM meta WHERE id=1")) {
        if (!result.next()) throw corrupt();
        // Only the most recent request id is remembered; a repeat of it with the same digest
        // returns the stored admission marked duplicate, while a repeat with other content is a
        // conflict.
        if (requestId.toString().equals(result.getString("latest_request"))) {
          if (!digest.equals(result.getString("latest_digest"))) throw conflict();
          return new Admission(
              result.getLong("revision"),
              result.getInt("latest_points"),
              result.getLong("latest_batches"),
              result.getLong("latest_bytes"),
              true);
        }
        // Optimistic concurrency: the caller must name the current revision. Long.MAX_VALUE is
        // refused so that revision + 1 below cannot overflow.
        if (expectedRevision != result.getLong("revision") || expectedRevision == Long.MAX_VALUE)
          throw conflict();
      }
      var previous = statusInternal();
      // An append with no points stores no row, so it adds neither bytes nor a batch, but still
      // advances the revision and replaces the checkpoint. addExact overflow becomes capacity
      // through transaction.
      long nextBytes =
          Math.addExact(previous.pendingBytes(), pointCount == 0 ? 0 : payload.length);
      long nextBatches = previous.pendingBatches() + (pointCount == 0 ? 0 : 1);
      // The new checkpoint counts against maxBytes together with all pending payloads. Example: 3
      // MiB pending, a 1 MiB payload and a 0.5 MiB checkpoint is 4.5 MiB, over a 4 MiB limit, so
      // the append fails.
      if (nextBytes + savedCheckpoint.length > limits.maxBytes()
          || nextBatches > limits.maxBatches())
        throw capacity();
      // Checked only after the limits, so a request that is over quota is reported as capacity
      // without a filesystem query.
      reserve(payload.length + savedCheckpoint.length);
      long revision = expectedRevision + 1;
      // The new revision becomes the batch sequence, which keeps queue order equal to admission
      // order.
      if (pointCount > 0)
        try (var insert = db.prepareStatement("INSERT INTO queue VALUES(?,?,?,?,?,0,'QUEUED')")) {
          insert.setLong(1, revision);
          insert.setString(2, requestId.toString());
          insert.setBytes(3, payload);
          insert.setString(4, hash(payload));
          insert.setInt(5, pointCount);
          insert.executeUpdate();
        }
      // Revision, checkpoint and idempotency record change in the same transaction as the queue
      // insert, so a crash keeps either all of them or none.
      try (var update =
          db.prepareStatement(
              "UPDATE meta SET revision=?,checkpoint=?,checkpoint_digest=?,latest_request=?,"
                  + "latest_digest=?,latest_points=?,latest_batches=?,latest_bytes=? WHERE id=1")) {
        update.setLong(1, revision);
        update.setBytes(2, savedCheckpoint);
        update.setString(3, hash(savedCheckpoint));
        update.setString(4, requestId.toString());
        update.setString(5, digest);
        update.setInt(6, pointCount);
        update.setLong(7, nextBatches);
        update.setLong(8, nextBytes);
        update.executeUpdate();
      }
      return new Admission(revision, pointCount, nextBatches, nextBytes, false);
    });
  }

  private java.util.Optional<Batch> peekInternal(Invocation invocation) {
    check(invocation);
    try {
      return head();
    } catch (SQLException e) {
      throw unavailable();
    }
  }

  /**
   * The admission lock and check run in the public wrapper, and transaction repeats the check
   * before BEGIN and before COMMIT.
   */
  private Batch beginAttemptInternal(Invocation invocation, long sequence) {
    return transaction(invocation, () -> {
      // Only the current head may be attempted, in any state, so a batch is never sent ahead of an
      // earlier one.
      var head = requireHead(sequence);
      if (head.attempts() == Long.MAX_VALUE) throw capacity();
      reserve(4096); // Headroom for the attempt update.
      try (var update =
          db.prepareStatement("UPDATE queue SET attempts=attempts+1,state='INFLIGHT' WHERE sequence=?")) {
        update.setLong(1, sequence);
        update.executeUpdate();
      }
      return new Batch(
          head.sequence(),
          head.requestId(),
          head.points(),
          head.attempts() + 1,
          Delivery.INFLIGHT);
    });
  }

  /**
   * Valid only while the head is INFLIGHT; calling it twice, or on a batch never attempted, is a
   * conflict.
   */
  private void failAttemptInternal(Invocation invocation, long sequence) {
    transaction(invocation, () -> {
      var head = requireHead(sequence);
      if (head.state() != Delivery.INFLIGHT) throw conflict();
      try (var update =
          db.prepareStatement("UPDATE queue SET state='INDETERMINATE' WHERE sequence=?")) {
        update.setLong(1, sequence);
        update.executeUpdate();
      }
      return null;
    });
  }

  private void confirmInternal(
      Invocation invocation, long sequence, HistoryProvider.Receipt receipt) {
    Objects.requireNonNull(receipt);
    transaction(invocation, () -> {
      confirmStep(sequence, receipt);
      return null;
    });
  }

  private void confirmStep(long sequence, HistoryProvider.Receipt receipt) throws SQLException {
    Objects.requireNonNull(receipt);
    var head = requireHead(sequence);
    // A receipt is accepted only for the INFLIGHT head, from this target's provider, with a
    // positive commit sequence and counts that add up to the batch size. The long cast keeps
    // admitted + duplicates from overflowing int.
    if (head.state() != Delivery.INFLIGHT
        || !target.resourceId().equals(receipt.providerId())
        || receipt.commitSequence() < 1
        || (long) receipt.admitted() + receipt.duplicates() != head.points().size()) throw conflict();
    try (var statement = db.createStatement();
        var state =
            statement.executeQuery("SELECT last_commit,confirmed FROM meta WHERE id=1")) {
      if (!state.next()) throw corrupt();
      // Commit sequences may repeat but must not go backwards relative to the last confirmed one.
      if (receipt.commitSequence() < state.getLong(1)) throw conflict();
      Math.addExact(state.getLong(2), head.points().size()); // Fail before durable mutation.
    }
    // Totals and the last-confirmation details are updated before the head row is deleted; both
    // writes share the caller's transaction.
    try (var meta =
        db.prepareStatement(
            "UPDATE meta SET last_commit=?,confirmed=confirmed+?,confirmed_sequence=?,"
                + "confirmed_request=?,confirmed_admitted=?,confirmed_duplicates=? WHERE id=1")) {
      meta.setLong(1, receipt.commitSequence());
      meta.setInt(2, head.points().size());
      meta.setLong(3, head.sequence());
      meta.setString(4, head.requestId().toString());
      meta.setInt(5, receipt.admitted());
      meta.setInt(6, receipt.duplicates());
      meta.executeUpdate();
    }
    try (var delete = db.prepareStatement("DELETE FROM queue WHERE sequence=?")) {
      delete.setLong(1, sequence);
      delete.executeUpdate();
    }
  }

  /**
   * length(payload) is selected so that decode can reject an oversized blob before reading it.
   */
  private java.util.Optional<Batch> head() throws SQLException {
    try (var statement = db.createStatement();
        var result =
            statement.executeQuery(
                "SELECT *,length(payload) AS payload_size FROM queue ORDER BY sequence LIMIT 1")) {
      return result.next() ? java.util.Optional.of(decode(result)) : java.util.Optional.empty();
    }
  }

  private Batch requireHead(long sequence) throws SQLException {
    // An empty queue and a head with another sequence both fail as conflicts.
    var head = head().orElseThrow(HistoryOutbox::conflict);
    if (head.sequence() != sequence) throw conflict();
    return head;
  }

  /**
   * Rebuilds a Batch from a queue row and rejects, as corrupt, any mismatch between the stored
   * digest, point count, sequence, attempt count and state.
   */
  private Batch decode(ResultSet result) throws SQLException {
    try {
      if (result.getLong("payload_size") > MAX_PAYLOAD) throw corrupt();
      byte[] payload = result.getBytes("payload");
      if (payload.length > MAX_PAYLOAD || !hash(payload).equals(result.getString("digest")))
        throw corrupt();
      var points = decode(payload);
      if (points.size() != result.getInt("points")
          || points.isEmpty()
          || result.getLong("sequence") < 1
          || result.getLong("attempts") < 0) throw corrupt();
      var state = Delivery.valueOf(result.getString("state"));
      // Attempts of zero must go with QUEUED and a positive count with any other state; an unknown
      // state name fails in valueOf and is mapped to corrupt.
      if ((result.getLong("attempts") == 0) != (state == Delivery.QUEUED)) throw corrupt();
      return new Batch(
          result.getLong("sequence"),
          UUID.fromString(result.getString("request")),
          points,
          result.getLong("attempts"),
          state);
    } catch (IllegalArgumentException | NullPointerException invalid) {
      throw corrupt();
    }
  }

  /**
   * Runs only at open time on an existing database. Any failure, including exceptions from UUID,
   * Digest or Receipt parsing, propagates to the constructor, which aborts the open.
   */
  private void validate() throws SQLException {
    try (var statement = db.createStatement();
        var result =
            statement.executeQuery(
                "SELECT revision,checkpoint,checkpoint_digest,confirmed,last_commit,"
                    + "length(checkpoint) AS checkpoint_size FROM meta WHERE id=1")) {
      // Checks the checkpoint size and digest and that revision, confirmed and last_commit are not
      // negative.
      if (!result.next()
          || result.getLong(1) < 0
          || result.getLong("checkpoint_size") > MAX_CHECKPOINT
          || result.getBytes(2).length > MAX_CHECKPOINT
          || !hash(result.getBytes(2)).equals(result.getString(3))
          || result.getLong(4) < 0
          || result.getLong(5) < 0) throw corrupt();
    }
    try (var statement = db.createStatement();
        var result =
            statement.executeQuery(
                "SELECT revision,latest_request,latest_digest,latest_points,latest_batches,"
                    + "latest_bytes,confirmed,last_commit,confirmed_sequence,confirmed_request,"
                    + "confirmed_admitted,confirmed_duplicates FROM meta WHERE id=1")) {
      if (!result.next()) throw corrupt();
      long revision = result.getLong(1);
      long confirmed = result.getLong(7);
      long lastCommit = result.getLong(8);
      // At revision 0 no append has happened, so the idempotency columns must still be NULL;
      // afterwards they must parse and hold sane counts.
      if (revision == 0) {
        if (result.getObject(2) != null || result.getObject(3) != null) throw corrupt();
      } else {
        UUID.fromString(result.getString(2));
        new Digest(result.getString(3));
        if (result.getInt(4) < 0
            || result.getInt(4) > 256
            || result.getLong(5) < 0
            || result.getLong(6) < 0) throw corrupt();
      }
      // Zero confirmed points requires the untouched initial confirmation columns; otherwise the
      // last confirmation must name a sequence between 1 and the current revision.
      if (confirmed == 0) {
        if (lastCommit != 0 || result.getObject(9) != null || result.getObject(10) != null)
          throw corrupt();
      } else {
        if (lastCommit < 1
            || result.getLong(9) < 1
            || result.getLong(9) > revision) throw corrupt();
        UUID.fromString(result.getString(10));
        // Built only so that the Receipt constructor runs its own checks on the stored values.
        new HistoryProvider.Receipt(
            target.resourceId(),
            lastCommit,
            result.getInt(11),
            result.getInt(12));
      }
    }
    long revision;
    try (var statement = db.createStatement();
        var result = statement.executeQuery("SELECT revision FROM meta WHERE id=1")) {
      result.next();
      revision = result.getLong(1);
    }
    // Every queued row must decode and have a sequence no later than the current revision.
    try (var statement = db.createStatement();
        var queue =
            statement.executeQuery(
                "SELECT *,length(payload) AS payload_size FROM queue ORDER BY sequence")) {
      while (queue.next()) {
        var batch = decode(queue);
        if (batch.sequence() > revision) throw corrupt();
      }
    }
  }

  /**
   * Fails as unavailable after close, as permission denied for another actor, and then lets the
   * invocation check itself against this outbox's clock.
   */
  private void check(Invocation invocation) {
    Objects.requireNonNull(invocation);
    if (closed) throw unavailable();
    if (!actor.equals(invocation.actorId()))
      throw new Failure(Failure.Code.PERMISSION_DENIED, "Outbox actor mismatch");
    invocation.check(clock);
  }

  /**
   * Requires room for three times the new bytes plus 64 KiB above the configured floor. Example:
   * minFreeBytes 0 and 1000 new bytes need at least 68536 usable bytes.
   */
  private void reserve(long newBytes) {
    try {
      if (Files.getFileStore(file.getParent()).getUsableSpace()
          < limits.minFreeBytes() + newBytes * 3L + 64L * 1024L)
        throw capacity();
    } catch (IOException e) {
      LOG.log(
          System.Logger.Level.WARNING,
          "History outbox free-space check failed: target=" + target,
          e);
      throw unavailable();
    }
  }

  /**
   * Runs work inside BEGIN IMMEDIATE, taking the write lock at the start so that a conflicting
   * writer fails during BEGIN, not halfway through the work.
   */
  private <T> T transaction(Invocation invocation, Work<T> work) {
    check(invocation);
    boolean open = false;
    boolean commitStarted = false;
    try (var statement = db.createStatement()) {
      statement.execute("BEGIN IMMEDIATE");
      open = true;
      var result = work.run();
      // A close or an expired invocation during the work still aborts before COMMIT.
      check(invocation); // Recheck closure and the invocation before committing.
      commitStarted = true;
      statement.execute("COMMIT");
      return result;
    } catch (SQLException e) {
      LOG.log(
          commitStarted ? System.Logger.Level.ERROR : System.Logger.Level.WARNING,
          (commitStarted
                  ? "History outbox commit outcome unknown: target="
                  : "History outbox transaction failed: target=")
              + target,
          e);
      // A failure during COMMIT leaves the outcome unknown.
      if (open) rollback();
      // Once COMMIT was issued the changes may or may not be durable, so the caller gets
      // INDETERMINATE instead of a plain unavailable.
      if (commitStarted)
        throw new Failure(Failure.Code.INDETERMINATE, "Outbox commit outcome unknown");
      throw unavailable();
    } catch (ArithmeticException overflow) {
      if (open) rollback();
      throw capacity();
    } catch (RuntimeException e) {
      if (open) rollback();
      throw e;
    }
  }

  private void rollback() {
    try (var statement = db.createStatement()) {
      statement.execute("ROLLBACK");
    } catch (SQLException e) {
      // An uncertain ROLLBACK must not be hidden by returning this same connection to service.
      LOG.log(
          System.Logger.Level.ERROR,
          "History outbox rollback failed; outbox closed: target=" + target,
          e);
      // Marking the outbox closed makes every later call fail in check instead of reusing a
      // connection whose transaction state is unknown.
      closed = true;
    }
  }

  /**
   * Layout: a point count, then each point as a length-prefixed encoding. Example: two points of
   * 10 and 12 encoded bytes give 4 + (4 + 10) + (4 + 12) = 34 bytes.
   */
  private static byte[] encode(List<HistoryProvider.Point> points) {
    try {
      var bytes = new ByteArrayOutputStream();
      var out = new DataOutputStream(bytes);
      out.writeInt(points.size());
      for (var point : points) {
        byte[] encoded = HistoryEncoding.encode(point);
        out.writeInt(encoded.length);
        out.write(encoded);
      }
      return bytes.toByteArray();
    } catch (IOException impossible) {
      throw new AssertionError(impossible);
    }
  }

  /**
   * Accepts 1 to 256 points, each with a positive length that fits in the remaining bytes, and
   * rejects trailing bytes; the result goes through the same HistoryProvider.points call used on
   * admission.
   */
  private static List<HistoryProvider.Point> decode(byte[] payload) {
    try {
      var in = new DataInputStream(new ByteArrayInputStream(payload));
      int count = in.readInt();
      if (count < 1 || count > 256) throw corrupt();
      var points = new ArrayList<HistoryProvider.Point>();
      for (int i = 0; i < count; i++) {
        int size = in.readInt();
        if (size < 1 || size > in.available()) throw corrupt();
        points.add(HistoryEncoding.decode(in.readNBytes(size)));
      }
      if (in.available() != 0) throw corrupt();
      return HistoryProvider.points(points);
    } catch (IOException | IllegalArgumentException e) {
      throw corrupt();
    }
  }

  /**
   * The payload length prefix fixes where the payload ends and the checkpoint begins, so two
   * inputs that split the same bytes differently produce different digests.
   */
  private static byte[] join(long expectedRevision, byte[] payload, byte[] checkpoint) {
    try {
      var bytes = new ByteArrayOutputStream();
      var out = new DataOutputStream(bytes);
      out.writeLong(expectedRevision);
      out.writeInt(payload.length);
      out.write(payload);
      out.write(checkpoint);
      return bytes.toByteArray();
    } catch (IOException impossible) {
      throw new AssertionError(impossible);
    }
  }

  /**
   * Returns the SHA-256 of the bytes as lowercase hex, the form every stored digest column is
   * compared against.
   */
  private static String hash(byte[] value) {
    try {
      return HexFormat.of()
          .formatHex(MessageDigest.getInstance("SHA-256").digest(value));
    } catch (NoSuchAlgorithmException impossible) {
      throw new AssertionError(impossible);
    }
  }

  private static Failure conflict() {
    return new Failure(Failure.Code.CONFLICT, "Outbox state conflict");
  }

  private static Failure capacity() {
    return new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Outbox capacity exhausted");
  }

  /**
   * Stored state that fails any check is reported with the INVALID_CONFIGURATION code.
   */
  private static Failure corrupt() {
    return new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid durable outbox state");
  }

  private static Failure unavailable() {
    return new Failure(Failure.Code.UNAVAILABLE, "Outbox storage unavailable");
  }

  /** Fails while a storage call is active; after closing, every later call on this object fails. */
  @Override
  public void close() {
    // Closing while an operation holds the lock, or from inside one, fails instead of closing the
    // connection under it.
    if (admission.isHeldByCurrentThread() || !admission.tryLock())
      throw unavailable();
    try {
      closeInternal();
    } finally {
      admission.unlock();
    }
  }

  private void closeInternal() {
    // closed is set first, so concurrent claimDispatcher calls and later checks fail even if the
    // steps below throw.
    closed = true;
    if (!databaseClosed) {
      try {
        db.close();
        // databaseClosed is set only after a successful close, so a failed close can be retried by
        // calling close again.
        databaseClosed = true;
      } catch (SQLException e) {
        LOG.log(
            System.Logger.Level.WARNING,
            "History outbox close failed: target=" + target,
            e);
        throw unavailable();
      }
    }
    try {
      // The lock and channel are released only if still valid or open, so a repeated close does
      // not fail on resources already freed.
      if (lock.isValid()) lock.release();
      if (ownership.isOpen()) ownership.close();
    } catch (IOException e) {
      LOG.log(
          System.Logger.Level.WARNING,
          "History outbox ownership release failed: target=" + target,
          e);
      throw unavailable();
    }
  }
}
