/*
 * Records which local user each external identity-provider subject maps to, behind one Store
 * contract with an in-memory and a PostgreSQL implementation. A link is keyed by the pair of
 * provider id and subject, so the same subject text may name different users under different
 * providers, while one user may hold many links. Callers look a subject up with find, create it
 * once with insert, which reports a repeat as a CONFLICT Failure, and then stamp later sign-ins
 * with touch. byUser lists a user's links in provider, then subject, order.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * The links between external identity provider subjects and local users: each row maps
 * "this identity provider's subject" onto a local user.
 */
public final class FederatedUsers {

    /** A named external identity tied to a local user. */
    public record Link(UUID providerId, String subject, UUID userId,
                       Instant createdAt, Instant lastLoginAt) {
    }

    /** The links data session. */
    public interface Store {
        /** The link of one subject, if there is one. */
        Optional<Link> find(UUID providerId, String subject);

        /** Links a never-seen subject; a second link of one subject is a conflict. */
        void insert(UUID providerId, String subject, UUID userId, Instant at);

        /** Notes a repeat sign-in. */
        void touch(UUID providerId, String subject, Instant at);

        /** Every identity linked to one user. */
        List<Link> byUser(UUID userId);
    }

    /** Links in a map. */
    public static final class Memory implements Store {

        /**
         * Keyed by the composite string from key, so the map holds at most one link per provider
         * and subject, matching the primary key of the PostgreSQL table.
         */
        private final Map<String, Link> links = new ConcurrentHashMap<>();

        /**
         * The provider part is a UUID's fixed 36-character text, so the subject always starts at
         * character 37 and two different pairs can never build the same key, even when a subject
         * contains a newline.
         */
        private static String key(UUID providerId, String subject) {
            return providerId + "\n" + subject;
        }

        @Override
        public Optional<Link> find(UUID providerId, String subject) {
            return Optional.ofNullable(links.get(key(providerId, subject)));
        }

        @Override
        public void insert(UUID providerId, String subject, UUID userId, Instant at) {
            // putIfAbsent checks and stores in one atomic map step, so of two concurrent inserts
            // of one subject exactly one succeeds and the other gets the conflict. A new link
            // starts with lastLoginAt equal to createdAt.
            if (links.putIfAbsent(key(providerId, subject),
                    new Link(providerId, subject, userId, at, at)) != null) {
                throw new Failure(Failure.Code.CONFLICT, "The subject is linked already");
            }
        }

        @Override
        public void touch(UUID providerId, String subject, Instant at) {
            // Links are immutable records, so a sign-in replaces the entry with a copy that
            // differs only in lastLoginAt. An unknown subject is silently ignored, as an UPDATE
            // matching no row is in the PostgreSQL store.
            links.computeIfPresent(key(providerId, subject),
                    (k, l) -> new Link(l.providerId(), l.subject(), l.userId(), l.createdAt(), at));
        }

        @Override
        public List<Link> byUser(UUID userId) {
            List<Link> out = new ArrayList<>();
            // A full scan of every link. The PostgreSQL store answers the same query through the
            // index on user_id.
            for (Link link : links.values()) {
                if (link.userId().equals(userId)) {
                    out.add(link);
                }
            }
            // The provider is compared by its text form, then by subject, so the result order does
            // not depend on map iteration order.
            out.sort(Comparator.comparing((Link l) -> l.providerId().toString())
                    .thenComparing(Link::subject));
            return List.copyOf(out);
        }
    }

    /** Links in PostgreSQL. */
    public static final class Postgres implements Store {

        /** The links table; the subject is unique only with its provider. */
        static final String TABLE = "CREATE TABLE IF NOT EXISTS ih_user_link "
                + "(provider_id uuid NOT NULL, subject text NOT NULL, user_id uuid NOT NULL "
                + "REFERENCES ih_user(id), "
                + "created_at timestamptz NOT NULL DEFAULT clock_timestamp(), "
                + "last_login_at timestamptz, PRIMARY KEY(provider_id, subject))";

        /** The user's side of the relation. */
        static final String INDEX = "CREATE INDEX IF NOT EXISTS ih_user_link_user "
                + "ON ih_user_link(user_id)";

        /**
         * The column order here is the order decode reads by position, 1 to 5; the two must change
         * together.
         */
        private static final String SELECT =
                "SELECT provider_id,subject,user_id,created_at,last_login_at FROM ih_user_link";

        private final DataSource source;

        public Postgres(DataSource source) {
            this.source = Objects.requireNonNull(source);
        }

        @Override
        public Optional<Link> find(UUID providerId, String subject) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        SELECT + " WHERE provider_id=? AND subject=?")) {
                    s.setObject(1, providerId);
                    s.setString(2, subject);
                    try (ResultSet r = s.executeQuery()) {
                        if (!r.next()) {
                            return Optional.empty();
                        }
                        return Optional.of(decode(r));
                    }
                }
            });
        }

        @Override
        public void insert(UUID providerId, String subject, UUID userId, Instant at) {
            run(c -> {
                // ON CONFLICT DO NOTHING turns a duplicate primary key into zero affected rows
                // instead of an SQL error, so the duplicate can be reported below with the same
                // Failure the in-memory store raises.
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO ih_user_link"
                                + "(provider_id,subject,user_id,created_at,last_login_at) "
                                + "VALUES (?,?,?,?,?) ON CONFLICT DO NOTHING")) {
                    s.setObject(1, providerId);
                    s.setString(2, subject);
                    s.setObject(3, userId);
                    s.setTimestamp(4, Timestamp.from(at));
                    s.setTimestamp(5, Timestamp.from(at));
                    // One row means the link was created; zero means the provider and subject pair
                    // already existed.
                    if (s.executeUpdate() != 1) {
                        throw new Failure(Failure.Code.CONFLICT, "The subject is linked already");
                    }
                }
                return null;
            });
        }

        @Override
        public void touch(UUID providerId, String subject, Instant at) {
            run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "UPDATE ih_user_link SET last_login_at=? "
                                + "WHERE provider_id=? AND subject=?")) {
                    s.setTimestamp(1, Timestamp.from(at));
                    s.setObject(2, providerId);
                    s.setString(3, subject);
                    // The affected-row count is ignored, so touching a subject that was never
                    // linked is a no-op.
                    s.executeUpdate();
                }
                return null;
            });
        }

        @Override
        public List<Link> byUser(UUID userId) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        SELECT + " WHERE user_id=? ORDER BY provider_id,subject")) {
                    s.setObject(1, userId);
                    List<Link> out = new ArrayList<>();
                    try (ResultSet r = s.executeQuery()) {
                        while (r.next()) {
                            out.add(decode(r));
                        }
                    }
                    return List.copyOf(out);
                }
            });
        }

        private static Link decode(ResultSet r) throws SQLException {
            // last_login_at is the only nullable column, so a null timestamp is passed through as
            // a null lastLoginAt instead of being converted. created_at is NOT NULL and is
            // converted directly.
            Timestamp last = r.getTimestamp(5);
            return new Link(r.getObject(1, UUID.class), r.getString(2),
                    r.getObject(3, UUID.class), r.getTimestamp(4).toInstant(),
                    last == null ? null : last.toInstant());
        }

        /**
         * Every statement of this store runs through the shared helper with the same flag
         * arguments; the lambda receives a connection and its result is returned unchanged.
         */
        private <T> T run(PostgresResourceStore.Work<T> work) {
            return PostgresResourceStore.run(source, work, true, false);
        }
    }

    private FederatedUsers() {
    }
}
