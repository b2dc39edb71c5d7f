/*
 * Issues, looks up and consumes six-digit acknowledgement codes, each tied to a phone, an alarm
 * occurrence and a contact, in an ack_code table reached through the AlarmStore's transactions.
 * The constructor creates the table first, taking the integer column type from the store, so every
 * later call can rely on it. issue prunes long-expired rows, draws an unused code and inserts it
 * with used_at unset; find reads a row back, and use stamps it as used at most once. Expiry is
 * stored both as ISO-8601 text, which find parses back, and as epoch milliseconds, which prune
 * compares.
 */
package com.rennerio.scadaops.alarms;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

/** Database-backed phone acknowledgement codes. */
final class AckCodes {
  /**
   * One stored row; usedAt is null until use has succeeded for the code.
   */
  record Code(
      String code,
      String phone,
      UUID alarmId,
      UUID occurrenceId,
      String contact,
      Instant expires,
      Instant usedAt) {}

  /**
   * Grace period after expiry before prune deletes a row: 7 days, or 604,800,000 ms.
   */
  static final Duration KEEP_EXPIRED = Duration.ofDays(7);

  private final AlarmStore store;
  private final SecureRandom random = new SecureRandom();

  AckCodes(AlarmStore store) {
    this.store = store;
    store.transact(db -> createTable(db, store.integer()));
  }

  /**
   * Returns null as a Void only so the method fits the transact callback, which expects a result.
   */
  private static Void createTable(Connection db, String integer) throws SQLException {
    try (var s = db.createStatement()) {
      s.execute(
          "CREATE TABLE IF NOT EXISTS ack_code(code TEXT PRIMARY KEY,"
              + " phone TEXT NOT NULL, alarm_id TEXT NOT NULL, occurrence_id TEXT NOT NULL,"
              + " contact TEXT NOT NULL, expires TEXT NOT NULL,"
              + " expires_ms "
              + integer
              + " NOT NULL,"
              + " used_at TEXT)");
    }
    return null;
  }

  String issue(
      String phone, UUID alarmId, UUID occurrenceId, String contact, Instant expires, Instant now) {
    return store.transact(
        db -> {
          prune(db, now); // drops codes that expired more than KEEP_EXPIRED ago
          // Pruning first lets the codes of deleted rows be drawn again; the uniqueness check and
          // the insert run in the same transaction.
          var code = fresh(db);
          try (var st =
              db.prepareStatement(
                  "INSERT INTO ack_code VALUES(?,?,?,?,?,?,?,NULL)")) {
            st.setString(1, code);
            st.setString(2, phone);
            st.setString(3, alarmId.toString());
            st.setString(4, occurrenceId.toString());
            st.setString(5, contact);
            st.setString(6, expires.toString());
            // This millisecond copy is the column that prune compares against.
            st.setLong(7, expires.toEpochMilli());
            st.executeUpdate();
          }
          return code;
        });
  }

  private String fresh(Connection db) throws SQLException {
    try (var q = db.prepareStatement("SELECT 1 FROM ack_code WHERE code=?")) {
      for (; ; ) {
        // Zero-padded to six digits, so a draw of 42 becomes 000042; the loop redraws until the
        // SELECT finds no row with that code.
        var code = String.format("%06d", random.nextInt(1_000_000));
        q.setString(1, code);
        try (var r = q.executeQuery()) {
          if (!r.next()) {
            return code;
          }
        }
      }
    }
  }

  private static void prune(Connection db, Instant now) throws SQLException {
    try (var st = db.prepareStatement("DELETE FROM ack_code WHERE expires_ms<?")) {
      st.setLong(1, now.minus(KEEP_EXPIRED).toEpochMilli());
      st.executeUpdate();
    }
  }

  Optional<Code> find(String code) {
    return store.transact(
        db -> {
          try (var q = db.prepareStatement("SELECT * FROM ack_code WHERE code=?")) {
            q.setString(1, code);
            try (var r = q.executeQuery()) {
              if (!r.next()) {
                return Optional.empty();
              }
              var used = r.getString("used_at");
              return Optional.of(
                  new Code(
                      r.getString("code"),
                      r.getString("phone"),
                      UUID.fromString(r.getString("alarm_id")),
                      UUID.fromString(r.getString("occurrence_id")),
                      r.getString("contact"),
                      Instant.parse(r.getString("expires")),
                      used == null ? null : Instant.parse(used)));
            }
          }
        });
  }

  /**
   * The used_at IS NULL condition lets only the first call for a code update a row, so this
   * returns true once, then false, and false for an unknown code.
   */
  boolean use(String code, Instant now) {
    return store.transact(
        db -> {
          try (var u =
              db.prepareStatement(
                  "UPDATE ack_code SET used_at=? WHERE code=? AND used_at IS NULL")) {
            u.setString(1, now.toString());
            u.setString(2, code);
            return u.executeUpdate() == 1;
          }
        });
  }
}
