/*
 * Serves administrative requests one connection at a time over a Unix domain socket, using UTF-8
 * JSON frames prefixed by a four-byte length. The server reads a request naming a principal,
 * answers with a challenge bound to the request's digest, and checks the signed challenge through
 * the session authority. It then runs the request and replies with the result or a failure code.
 * The static request method is the client side of this exchange and checks the challenge's fields
 * before signing it. All socket I/O is non-blocking and bounded by absolute nanoTime deadlines;
 * close unblocks accept, aborts the active connection and removes the socket file.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/** Signed administrative requests over an owner-only local Unix domain socket. */
public final class LocalAdministration implements AutoCloseable {
    private static final System.Logger LOG = System.getLogger(LocalAdministration.class.getName());
    /**
     * Largest frame body accepted or sent in either direction, 1 MiB.
     */
    private static final int LIMIT = 1024 * 1024;
    private final GatewayService service;
    private final Path path;
    private final ServerSocketChannel server;
    /**
     * The connection being served, kept so that close on another thread can abort it.
     */
    private volatile SocketChannel current;
    private volatile boolean closed;

    public LocalAdministration(GatewayService service, Path path) throws IOException {
        this.service = service;
        this.path = path;
        // Unix domain socket paths have a small fixed length limit, so longer paths are rejected
        // here before bind is attempted.
        if (path.toString().getBytes(StandardCharsets.UTF_8).length > 100) {
            throw new IOException("Installation path is too long for the local administration socket");
        }
        // An existing entry is replaced only if it is a socket and not a symbolic link; any other
        // file makes the constructor fail.
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            if (WindowsNative.enabled()) WindowsAcl.removeSocket(path);
            else {
                // The 0xF000 mask selects the file-type bits of the POSIX mode, and 0xC000 is the
                // socket type.
                if (Files.isSymbolicLink(path)
                        || ((int) Files.getAttribute(path, "unix:mode",
                                LinkOption.NOFOLLOW_LINKS) & 0xF000) != 0xC000) {
                    throw new IOException("Refusing to replace a non-socket administration path");
                }
                Files.delete(path);
            }
        }
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            server.bind(UnixDomainSocketAddress.of(path));
            // Access is restricted right after bind, to the owner only on POSIX systems.
            if (WindowsNative.enabled()) WindowsAcl.protect(path);
            else Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
        } catch (IOException | RuntimeException ex) {
            // A failed bind or permission change closes the channel before rethrowing, so no
            // half-configured server stays open.
            server.close();
            throw ex;
        }
    }

    public void serve() throws IOException {
        while (!closed && !service.stopping()) {
            // Connections are handled one at a time, so a slow client delays the next until its
            // own deadlines expire.
            try (SocketChannel channel = server.accept()) {
                current = channel;
                // Non-blocking mode lets transfer enforce deadlines through a selector instead of
                // blocking indefinitely.
                channel.configureBlocking(false);
                // A one-element array lets handle pass the parsed action name to the catch blocks;
                // it stays "<unparsed>" if reading fails first.
                String[] action = {"<unparsed>"};
                try {
                    handle(channel, action);
                } catch (Failure ex) {
                    LOG.log(System.Logger.Level.WARNING,
                            "Local administration request failed: action=" + action[0]
                                    + " code=" + ex.code(), ex);
                    replyFailure(channel, ex.code());
                } catch (IllegalArgumentException | GeneralSecurityException ex) {
                    LOG.log(System.Logger.Level.WARNING,
                            "Local administration request rejected: action=" + action[0], ex);
                    replyFailure(channel, Failure.Code.INVALID_CONFIGURATION);
                } catch (IOException ex) {
                    LOG.log(System.Logger.Level.DEBUG,
                            "Local administration connection ended early: action=" + action[0], ex);
                } catch (RuntimeException ex) {
                    LOG.log(System.Logger.Level.ERROR,
                            "Local administration request failed unexpectedly: action="
                                    + action[0], ex);
                    replyFailure(channel, Failure.Code.UNAVAILABLE);
                } finally { current = null; }
            } catch (ClosedChannelException ex) { if (!closed) throw ex; }
        }
    }

    private void handle(SocketChannel channel, String[] action)
            throws IOException, GeneralSecurityException {
        // One 10-second deadline covers both reads and the challenge write, so the client's
        // signing time counts against it.
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        JsonNode hello = CanonicalJson.object(read(channel, deadline));
        GatewayService.fields(hello, "principalId", "request");
        UUID principal = GatewayService.uuid(hello, "principalId");
        // The request is canonicalized so that server and client compute the digest over the same
        // text.
        String request = CanonicalJson.canonicalObject(hello.path("request").toString());
        String requested = hello.path("request").path("action").asText("<missing>");
        // Only action names of 1 to 64 letters, digits, dots, underscores or hyphens are logged as
        // given; anything else is logged as "<invalid>".
        action[0] = requested.matches("[A-Za-z0-9._-]{1,64}") ? requested : "<invalid>";
        Digest digest = CanonicalJson.digestObject(request);
        SessionAuthority.Challenge challenge = service.authority.challenge(principal, digest);
        write(channel, CanonicalJson.encode(Map.of(
                "challengeId", challenge.id().toString(),
                "message", challenge.canonicalMessage())), deadline);
        JsonNode proof = CanonicalJson.object(read(channel, deadline));
        GatewayService.fields(proof, "signature");
        // The session and call are closed when the handler returns; the call expires after 60
        // seconds and reports cancellation once the server closes or the peer disconnects.
        try (SessionAuthority.Session session = service.authority.authenticate(challenge.id(),
                Base64.getDecoder().decode(SignedManifest.string(proof, "signature")));
                SessionAuthority.Call call = session.bind(
                        UUID.randomUUID(), Instant.now().plusSeconds(60),
                        () -> closed || !channel.isOpen())) {
            String result = service.execute(call.invocation(), request);
            // The result write gets a fresh five-second deadline, because execution may have
            // outlasted the original one.
            write(channel, CanonicalJson.encode(Map.of("ok", true, "result",
                    CanonicalJson.object(result))), System.nanoTime()
                    + Duration.ofSeconds(5).toNanos());
        }
    }

    /**
     * Best-effort reply with a two-second deadline; I/O errors are ignored because the connection
     * is being abandoned anyway.
     */
    private static void replyFailure(SocketChannel channel, Failure.Code code) {
        try {
            write(channel, CanonicalJson.encode(Map.of("ok", false,
                    "code", code.name())), System.nanoTime()
                    + Duration.ofSeconds(2).toNanos());
        } catch (IOException ignored) {
        }
    }

    public static String request(Path socket, UUID installation, UUID principal,
            PrivateKey key, String json) throws IOException, GeneralSecurityException {
        String request = CanonicalJson.canonicalObject(json);
        Digest digest = CanonicalJson.digestObject(request);
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        try (SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            channel.configureBlocking(false);
            channel.connect(UnixDomainSocketAddress.of(socket));
            while (!channel.finishConnect()) waitFor(channel, SelectionKey.OP_CONNECT, deadline);
            write(channel, CanonicalJson.encode(Map.of(
                    "principalId", principal.toString(),
                    "request", CanonicalJson.object(request))), deadline);
            JsonNode response = CanonicalJson.object(read(channel, deadline));
            // A response carrying ok before any challenge means the server rejected the first
            // frame, and it is returned as is.
            if (response.has("ok")) return response.toString();
            GatewayService.fields(response, "challengeId", "message");
            String message = SignedManifest.string(response, "message");
            JsonNode challenge = CanonicalJson.object(message);
            // The client signs only a challenge that matches the expected purpose, installation,
            // principal, challenge id and request digest and has not yet expired.
            if (!challenge.path("purpose").asText().equals("scadaops-service-login-v1")
                    || !challenge.path("installationId").asText().equals(installation.toString())
                    || !challenge.path("principalId").asText().equals(principal.toString())
                    || !challenge.path("challengeId").asText().equals(
                            response.path("challengeId").asText())
                    || !challenge.path("requestDigest").asText().equals(digest.hex())
                    || !Instant.now().isBefore(Instant.parse(challenge.path("expiresAt").asText()))) {
                throw new Failure(Failure.Code.PERMISSION_DENIED, "Server challenge binding mismatch");
            }
            write(channel, CanonicalJson.encode(Map.of("signature", Base64.getEncoder()
                    .encodeToString(GatewayService.sign(key, message)))), deadline);
            // Seventy seconds covers the server's 60-second call expiry plus a margin.
            return read(channel, System.nanoTime() + Duration.ofSeconds(70).toNanos());
        }
    }

    private static String read(SocketChannel channel, long deadline) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(4);
        transfer(channel, header, false, deadline); header.flip();
        int length = header.getInt();
        // Valid lengths run from 2, the size of "{}", up to LIMIT; a negative length read from the
        // header also fails here.
        if (length < 2 || length > LIMIT) throw new IOException("Invalid local frame length");
        ByteBuffer body = ByteBuffer.allocate(length);
        transfer(channel, body, false, deadline); body.flip();
        // Malformed UTF-8 throws CharacterCodingException, an IOException, instead of being
        // replaced silently.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).decode(body).toString();
    }

    private static void write(SocketChannel channel, String text, long deadline) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > LIMIT) throw new IOException("Local response exceeds capacity");
        ByteBuffer frame = ByteBuffer.allocate(4 + bytes.length);
        frame.putInt(bytes.length).put(bytes).flip();
        transfer(channel, frame, true, deadline);
    }

    /**
     * Loops until the buffer is fully read or written; end-of-stream raises EOFException, and zero
     * progress waits on the selector.
     */
    private static void transfer(SocketChannel channel, ByteBuffer buffer,
            boolean writing, long deadline) throws IOException {
        while (buffer.hasRemaining()) {
            if (System.nanoTime() >= deadline) {
                throw new SocketTimeoutException("Local administration deadline exceeded");
            }
            int n = writing ? channel.write(buffer) : channel.read(buffer);
            if (n < 0) throw new EOFException();
            if (n == 0) waitFor(channel, writing ? SelectionKey.OP_WRITE : SelectionKey.OP_READ, deadline);
        }
    }

    /**
     * Opens a fresh selector for each wait and closes it afterwards, which cancels the
     * registration.
     */
    private static void waitFor(SocketChannel channel, int operation, long deadline) throws IOException {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) throw new SocketTimeoutException("Local administration deadline exceeded");
        try (Selector selector = Selector.open()) {
            channel.register(selector, operation);
            // The wait is capped at one second and floored at one millisecond, since a select
            // timeout of zero would block with no limit: 2.5 s remaining gives 1000 ms, and 0.4 ms
            // remaining gives 1 ms.
            selector.select(Math.max(1, Math.min(1000, remaining / 1_000_000)));
        }
    }

    /**
     * Synchronized and guarded by the flag, so repeated calls do nothing; closing the server
     * unblocks accept, and closing the current channel aborts an in-flight read or write.
     */
    @Override
    public synchronized void close() throws IOException {
        if (closed) return;
        closed = true; server.close();
        SocketChannel channel = current; if (channel != null) channel.close();
        if (WindowsNative.enabled()) {
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) WindowsAcl.removeSocket(path);
        } else Files.deleteIfExists(path);
    }
}
