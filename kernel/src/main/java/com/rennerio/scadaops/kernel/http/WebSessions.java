package com.rennerio.scadaops.kernel.http;

import com.rennerio.scadaops.kernel.DisplayLinks;
import com.rennerio.scadaops.kernel.SessionAuthority;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Keeps the live browser sessions, keyed by a random token, and the short-lived single-use tickets
 * that hand a session to a stream connection. Each web session wraps a SessionAuthority session
 * and a workspace. When that authority stops being open, find, redeem and sweep end the web
 * session through close. close removes the session and its tickets, closes the authority and
 * workspace, then notifies the close listeners. Tickets are dropped when used, when expired or
 * when their session closes.
 */
final class WebSessions implements AutoCloseable {

    static final Duration TICKET_TTL = Duration.ofSeconds(30);
    /**
     * One shared SecureRandom produces session tokens, CSRF values and ticket ids alike.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAX_TICKETS = 10_000;

    static final class WebSession {

        final String token;
        final String csrf;

        /**
         * Volatile because replaceSession swaps it under an existing token while other threads
         * read it.
         */
        private volatile SessionAuthority.Session session;
        final WebBackend.Workspace workspace;
        final UUID user;
        final boolean bearer;
        private volatile boolean closed;

        /** A provider resume credential for this session. */
        volatile String resume;

        /** Display proxy state: the provider this session browses, its
         * session on that provider, the mediated link and when it was
         * last checked. */
        volatile UUID provider;
        volatile String providerSession;
        volatile DisplayLinks.Link display;
        volatile Instant displayChecked;

        /** Whether the session is locked. */
        volatile boolean locked;

        WebSession(SessionAuthority.Session authority, WebBackend.Workspace workspace) {
            this(authority, workspace, false);
        }

        WebSession(SessionAuthority.Session authority, WebBackend.Workspace workspace, boolean bearer) {
            this.bearer = bearer;
            // 256 bits, URL-safe base64 without padding.
            this.token = random();
            this.csrf = random();
            this.session = authority;
            this.workspace = workspace;
            // The user comes from the first authority and never changes, so closeUserExcept still
            // matches it after replaceSession.
            this.user = authority.principal();
        }

        boolean csrfMatches(String presented) {
            if (presented == null) {
                return false;
            }
            // MessageDigest.isEqual does not return at the first differing byte, unlike
            // String.equals; a null presentation fails before any comparison.
            return MessageDigest.isEqual(
                    presented.getBytes(StandardCharsets.UTF_8),
                    csrf.getBytes(StandardCharsets.UTF_8));
        }

        boolean closed() {
            return closed;
        }

        SessionAuthority.Session session() {
            return session;
        }
    }

    private record Ticket(WebSession session, Instant expires) {
    }

    private final Map<String, WebSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final List<Consumer<WebSession>> closeListeners = new CopyOnWriteArrayList<>();
    private final Clock clock;

    WebSessions(Clock clock) {
        this.clock = clock;
    }

    static String random() {
        // 32 random bytes encode to 43 URL-safe characters once padding is removed.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    void onClose(Consumer<WebSession> listener) {
        closeListeners.add(listener);
    }

    WebSession add(SessionAuthority.Session authority, WebBackend.Workspace workspace) {
        WebSession session = new WebSession(authority, workspace);
        sessions.put(session.token, session);
        return session;
    }

    /** An ephemeral bearer-scoped web session; it is not registered here,
     * so the caller owns its lifetime. */
    WebSession bearer(SessionAuthority.Session authority, WebBackend.Workspace workspace) {
        // It never enters the map, so find and redeem cannot return it; closing it still closes
        // its authority and workspace and notifies listeners.
        return new WebSession(authority, workspace, true);
    }

    Optional<WebSession> find(String token) {
        if (token == null) {
            return Optional.empty();
        }
        WebSession session = sessions.get(token);
        if (session == null) {
            return Optional.empty();
        }
        // A delegate that is no longer open ends the web session with it.
        if (!session.session().open()) {
            close(session);
            return Optional.empty();
        }
        return Optional.of(session);
    }

    void close(WebSession session) {
        // A call made after the flag is set returns without closing or notifying again.
        synchronized (session) {
            if (session.closed) {
                return;
            }
            session.closed = true;
        }
        // The session leaves the map and loses its tickets before its authority is closed, so
        // lookups stop finding it first.
        sessions.remove(session.token);
        tickets.values().removeIf(ticket -> ticket.session() == session);
        session.session().close();
        session.workspace.close();
        closeListeners.forEach(listener -> listener.accept(session));
    }

    List<WebSession> closeWhere(Predicate<WebSession> test) {
        List<WebSession> closed = new ArrayList<>();
        // Iterates over a snapshot because close removes entries from the live map.
        for (WebSession session : List.copyOf(sessions.values())) {
            if (test.test(session)) {
                close(session);
                closed.add(session);
            }
        }
        return closed;
    }

    void closeUserExcept(UUID user, WebSession keep) {
        for (WebSession session : List.copyOf(sessions.values())) {
            if (session.user.equals(user) && session != keep) {
                close(session);
            }
        }
    }

    /** Swap a session's authority under its own token: the old authority
     * is closed, and so are the user's other web sessions. */
    void replaceSession(WebSession session, SessionAuthority.Session authority) {
        SessionAuthority.Session old = session.session;
        // The new authority is stored before the old one is closed, so a concurrent find sees an
        // open delegate and does not end the session.
        session.session = authority;
        old.close();
        closeUserExcept(session.user, session);
    }

    record IssuedTicket(String ticket, Instant expiresAt) {
    }

    IssuedTicket ticket(WebSession session) {
        Instant now = clock.instant();
        // Expired tickets are pruned first so only live ones count toward MAX_TICKETS; a ticket is
        // dead at exactly its expiry instant.
        tickets.values().removeIf(ticket -> !now.isBefore(ticket.expires()));
        if (tickets.size() >= MAX_TICKETS) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Too many pending stream tickets");
        }
        String ticket = random();
        Instant expires = now.plus(TICKET_TTL);
        tickets.put(ticket, new Ticket(session, expires));
        return new IssuedTicket(ticket, expires);
    }

    /**
     * Single use and short-lived: the redeemed session must still be open,
     * so a ticket cannot outlive its session.
     */
    Optional<WebSession> redeem(String ticket) {
        if (ticket == null) {
            return Optional.empty();
        }
        // Removing before the expiry check makes every ticket single use, even one presented too
        // late.
        Ticket issued = tickets.remove(ticket);
        if (issued == null || !clock.instant().isBefore(issued.expires())) {
            return Optional.empty();
        }
        // Going through find checks again that the session is still registered and its authority
        // still open.
        return find(issued.session().token);
    }

    /** Close sessions whose delegate died and forget expired tickets. */
    void sweep() {
        for (WebSession session : List.copyOf(sessions.values())) {
            if (!session.session().open()) {
                close(session);
            }
        }
        Instant now = clock.instant();
        tickets.values().removeIf(ticket -> !now.isBefore(ticket.expires()));
    }

    int size() {
        return sessions.size();
    }

    @Override
    public void close() {
        // Works over a snapshot, as closeWhere does; every close notifies the listeners.
        for (WebSession session : List.copyOf(sessions.values())) {
            close(session);
        }
    }
}
