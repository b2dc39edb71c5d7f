/*
 * Runs one gateway-to-gateway link from the handshake to shutdown. Inbound text enters through
 * message(), which checks the frame's size and parse, then sends every frame to hello() until a
 * peer is pinned and to serve() afterwards. Served calls and stream opens each run on their own
 * virtual thread and pass admit() before anything is dispatched to network.ops(). Every outbound
 * frame goes through enqueue() into the bounded outbound queue, which the writer thread started in
 * the constructor drains to the Transport. end() and closed() each set the ended flag once and run
 * release(), which stops streams and calls; the writer then closes the socket only if end()
 * recorded a reason.
 */
package com.rennerio.scadaops.kernel.network;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One live gateway link: the hello/welcome handshake, framing, the served-call table, the
 * served-stream table and the link's counters.
 *
 * <p>Every inbound frame is handled on the thread that delivers it, while a single writer thread
 * drains a bounded queue to the transport. Calls and stream opens run on virtual threads, so one slow
 * call or stream never stalls the link. If the queue fills because the peer stops reading, the link
 * is closed.
 */
public final class PeerSession {

    private static final System.Logger LOG = System.getLogger(PeerSession.class.getName());

    /** Outbound frames queued per link before the peer is treated as not reading. */
    static final int SEND_QUEUE = 10_000;

    /** Prefix of a failure message that carries a code named by a peer gateway. */
    static final String FORWARDED = "Remote gateway: ";

    private final GatewayNetwork network;
    private final Transport transport;
    private final String address;
    /**
     * Fresh per session and sent in our hello; the peer's hello signature is checked against it
     * together with the peer's id and ours.
     */
    private final String nonce;

    /**
     * Holds already serialized text, so serialization happens on the enqueuing thread and the
     * writer only sends. offer() failing on a full queue ends the link.
     */
    private final BlockingQueue<String> outbound = new ArrayBlockingQueue<>(SEND_QUEUE);
    /**
     * Caps concurrently served calls at 256; call() uses tryAcquire, so an extra call is answered
     * OVERLOADED at once instead of blocking the reading thread.
     */
    private final Semaphore slots = new Semaphore(256);
    /**
     * Call id to its worker thread. An id being present means the caller still wants the answer,
     * so cancel() and release() remove entries and serveCall checks for the id before replying.
     */
    private final Map<Long, Thread> running = new ConcurrentHashMap<>();
    /**
     * Stream id to its state. The Open instance is compared, not just the id, so a late thread for
     * a dropped stream cannot act on a newer stream that reuses the id.
     */
    private final Map<Long, Open> streams = new ConcurrentHashMap<>();
    /**
     * Flipped once by end() or closed(); compareAndSet in both keeps release() to a single run.
     */
    private final AtomicBoolean ended = new AtomicBoolean();
    private final Thread writer;

    /** Set once the hello is accepted. */
    private volatile PeerStore.Peer peer;
    /** The live link's counters. */
    private volatile LinkCounters counters = new LinkCounters();
    /** This link's epoch. */
    private volatile long epoch;

    /**
     * Recorded by end() and read by the writer after its loop. A null reason means closed() ran
     * because the socket had already gone, so the writer skips closing it.
     */
    private volatile int closeCode;
    private volatile String closeReason;

    PeerSession(GatewayNetwork network, Transport transport, String address) {
        this.network = network;
        this.transport = transport;
        this.address = address;
        this.nonce = NetworkIdentity.nonce(new SecureRandom());
        // The writer starts at construction, before opened(), so a hello or reject queued there is
        // drained as soon as it arrives.
        this.writer = Thread.ofVirtual()
                .name("scadaops-peer-writer")
                .start(this::write);
    }

    /** The pinned peer, once the handshake has completed. */
    PeerStore.Peer peer() {
        return peer;
    }

    /** This link's epoch. */
    long epoch() {
        return epoch;
    }

    /** This link's counters. */
    LinkCounters counters() {
        return counters;
    }

    /** The peer's address. */
    String address() {
        return address;
    }

    /** Sends our hello. */
    public void opened() {
        // reject() queues its frame before calling end(), and the writer keeps draining until the
        // queue is empty, so the reason still reaches the peer before the socket closes.
        if (!network.settings().allowIncoming()) {
            reject("INCOMING_DISABLED");
            return;
        }
        NetworkIdentity identity = network.identity();
        // Our nonce goes out here; the peer signs it in its own hello, and its own nonce comes
        // back for us to sign in welcome().
        ObjectNode hello = Frames.frame("hello").put("protocol", 1)
                .put("gatewayId", identity.gatewayId().toString())
                .put("name", identity.name())
                .put("version", network.version())
                .put("publicKey", identity.publicKey())
                .put("nonce", nonce);
        ArrayNode capabilities = hello.putArray("capabilities");
        Frames.CAPABILITIES.forEach(capabilities::add);
        enqueue(hello);
    }

    /** Reads one inbound frame. */
    public void message(String text) {
        // Frames arriving after the link has ended are ignored rather than counted.
        if (ended.get()) {
            return;
        }
        // Size is measured in UTF-8 bytes, not characters, and counted as received even when the
        // frame is then refused; 600,000 two-byte characters make 1,200,000 bytes and end the
        // link.
        int bytes = text.getBytes(StandardCharsets.UTF_8).length;
        counters.bytesIn.addAndGet(bytes);
        if (bytes > 1048576) {
            counters.refused("FRAME_TOO_LARGE");
            end(1009, "Frames are limited to 1 MiB");
            return;
        }
        // A null result means the text did not parse into a JSON object frame.
        ObjectNode frame = Frames.parse(text);
        if (frame == null) {
            end(1008, "Malformed frame");
            return;
        }
        // peer stays null until welcome() accepts the hello, so any other frame before approval
        // ends the link.
        if (peer == null) {
            hello(frame);
            return;
        }
        serve(frame);
    }

    /** Cleanup only; the socket has already closed. */
    public void closed() {
        // Only flags the link and releases; no close reason is recorded, so the writer does not
        // close a socket that is already gone.
        if (!ended.compareAndSet(false, true)) {
            return;
        }
        release();
    }

    private void hello(ObjectNode frame) {
        if (!"hello".equals(frame.path("type").asText())) {
            end(1008, "Expected hello");
            return;
        }
        if (frame.path("protocol").asInt(-1) != 1) {
            reject("INCOMPATIBLE");
            return;
        }
        // uuid() returns null for an id that does not parse, which the check below turns into
        // BAD_SIGNATURE.
        UUID client = uuid(frame.path("gatewayId").asText(""));
        String publicKey = frame.path("publicKey").asText("");
        String fingerprint = NetworkIdentity.fingerprintOf(publicKey);
        UUID self = network.identity().gatewayId();
        // A malformed id, an unreadable key (no fingerprint) and a signature that fails over our
        // nonce and both ids all get the same BAD_SIGNATURE reason.
        if (client == null
                || fingerprint == null
                || !NetworkIdentity.verifyChallenge(publicKey,
                        frame.path("signature").asText(""),
                        nonce,
                        client,
                        self)) {
            reject("BAD_SIGNATURE");
            return;
        }
        // The name is stripped and cut to 128 characters, falling back to the peer's id when
        // blank.
        String name = text(frame.path("name").asText(""), client.toString());
        // The peer is looked up or recorded by key fingerprint, and its stored state decides
        // admission.
        PeerStore.Peer seen = network.seen(fingerprint, client, name, address);
        switch (seen.state()) {
        case PENDING -> reject("PENDING_APPROVAL");
        case DENIED -> reject("DENIED");
        case APPROVED -> welcome(seen, frame.path("nonce").asText(""), client);
        default -> {
        }
        }
    }

    /** Answers an approved peer: proves our identity and offers what we speak. */
    private void welcome(PeerStore.Peer approved, String clientNonce, UUID client) {
        // The peer's nonce must be 1 to 256 characters before we sign it.
        if (clientNonce.isEmpty() || clientNonce.length() > 256) {
            reject("BAD_SIGNATURE");
            return;
        }
        // Swaps the throwaway counters for the peer's shared ones, so the hello's bytesIn and any
        // earlier refusals stay on the throwaway instance.
        this.counters = network.peerCounters(approved.id());
        this.epoch = network.nextEpoch();
        counters.epoch.set(epoch);
        counters.connected(network.clock().instant());
        counters.missedPings.set(0);
        ObjectNode welcome = Frames.frame("welcome").put("epoch", epoch)
                .put("signature", network.identity().signChallenge(clientNonce, client));
        ArrayNode capabilities = welcome.putArray("capabilities");
        Frames.CAPABILITIES.forEach(capabilities::add);
        welcome.set("policy", approved.policy().summary());
        // Setting peer switches message() from hello() to serve() for every later frame; the
        // counters and epoch that admit() copies into each Served are already in place.
        this.peer = approved;
        network.attach(this);
        enqueue(welcome);
    }

    /** Refuses admission: say why, then close. */
    private void reject(String reason) {
        // Counted on whichever counters are current: the throwaway set before welcome, the peer's
        // set after.
        counters.refused(reason);
        enqueue(Frames.rejected(reason));
        end(1008, reason);
    }

    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Strips, falls back when empty, and truncates: "  plant-a  " becomes "plant-a", and a
     * 200-character name keeps its first 128 characters.
     */
    private static String text(String value, String fallback) {
        String stripped = value.strip();
        if (stripped.isEmpty()) {
            return fallback;
        }
        return stripped.length() > 128 ? stripped.substring(0, 128) : stripped;
    }

    private void serve(ObjectNode frame) {
        switch (frame.path("type").asText()) {
        // Answers a ping with a pong carrying the same n; an absent n echoes as 0.
        case "ping" -> enqueue(Frames.frame("pong").put("n", frame.path("n").asLong()));
        case "pong" -> {
        }
        case "call" -> call(frame);
        case "cancel" -> cancel(frame.path("id").asLong(-1));
        case "open" -> open(frame);
        case "close" -> closeStream(frame.path("id").asLong(-1));
        // Any type outside this set ends the link rather than being skipped.
        default -> end(1008, "Unknown frame");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Served calls
    // ---------------------------------------------------------------------------------------------

    private void call(ObjectNode frame) {
        // A missing id reads as -1 and is still used as the key for the reply.
        long id = frame.path("id").asLong(-1);
        if (!slots.tryAcquire()) {
            result(id, new NetworkException(NetworkException.Code.OVERLOADED, "Too many calls"));
            return;
        }
        // The finally block below undoes the slot, the running entry and this count whether
        // serveCall returns or throws.
        counters.inflight.incrementAndGet();
        Thread thread = Thread.ofVirtual().name("scadaops-peer-call").unstarted(() -> {
            try {
                serveCall(id, frame);
            } finally {
                running.remove(id);
                slots.release();
                counters.inflight.decrementAndGet();
            }
        });
        // Registered before start so the worker's finally cannot remove the id before it is put,
        // which would leave a stale entry.
        running.put(id, thread);
        thread.start();
    }

    private void serveCall(long id, ObjectNode frame) {
        String op = frame.path("op").asText("");
        try {
            NetworkOps.Served served = admit(frame, op, Frames.CALL_OPS);
            JsonNode args = frame.path("args");
            // Runs the dispatch with the admitted route in effect; args that are not an object are
            // replaced by an empty object.
            JsonNode value = NetworkRoute.with(served.route(),
                    () -> dispatch(served, op, args.isObject() ? args : Frames.object()));
            if (Thread.currentThread().isInterrupted() || !running.containsKey(id)) {
                return; // cancelled; the caller has forgotten the id
            }
            ObjectNode result = Frames.frame("result").put("id", id).put("ok", true);
            // A null value from the op is sent as an empty object, so ok results always carry a
            // value.
            result.set("value", value == null ? Frames.object() : value);
            enqueue(result);
        } catch (RuntimeException ex) {
            // A cancelled call's failure is dropped, just as its success is.
            if (!running.containsKey(id)) {
                return;
            }
            result(id, translate(ex, op));
        }
    }

    private JsonNode dispatch(NetworkOps.Served served, String op, JsonNode args) {
        // Handled here rather than by network.ops() because it needs this link's stream table;
        // admit() has already required the op to be in CALL_OPS.
        if (op.equals("signals.subscribe.set")) {
            return setSubscription(served, args);
        }
        return network.ops().call(served, op, args);
    }

    private JsonNode setSubscription(NetworkOps.Served served, JsonNode args) {
        Open stream = streams.get(args.path("streamId").asLong(-1));
        // A stream still opening has no handle yet and a non-subscription stream has the wrong
        // one; both answer NOT_FOUND.
        if (stream == null || !(stream.handle instanceof NetworkOps.Subscription subscription)) {
            throw new NetworkException(NetworkException.Code.NOT_FOUND, "No such subscription stream");
        }
        List<UUID> ids = new ArrayList<>();
        // One unparsable id fails the whole request before set() is called; an absent ids field
        // iterates as empty and yields an empty list.
        for (JsonNode id : args.path("ids")) {
            UUID parsed = uuid(id.asText(""));
            if (parsed == null) {
                throw new NetworkException(NetworkException.Code.BAD_REQUEST, "ids");
            }
            ids.add(parsed);
        }
        subscription.set(served, ids);
        return Frames.object();
    }

    /** Checks the op and the route before any source is touched. */
    private NetworkOps.Served admit(ObjectNode frame, String op, Set<String> ops) {
        // Checks run in order: op served, route well formed, no loop, hop limit; the first failure
        // is the one reported.
        if (!ops.contains(op)) {
            throw new NetworkException(NetworkException.Code.UNSUPPORTED, op + " is not served");
        }
        List<UUID> path = Frames.path(frame.get("path"));
        int hops = frame.path("hops").asInt(-1);
        if (path == null || hops < 0) {
            throw new NetworkException(NetworkException.Code.BAD_REQUEST, "Malformed route");
        }
        // Our own id already on the path means the call has come back around.
        if (path.contains(network.identity().gatewayId())) {
            throw new NetworkException(NetworkException.Code.LOOP, "The call has already passed through this gateway");
        }
        int max = network.settings().maxHops();
        // Equality passes: with maxHops 3, hops 3 is served and hops 4 is refused.
        if (hops > max) {
            throw new NetworkException(NetworkException.Code.HOPS_EXCEEDED, "The call took more than " + max + " hops");
        }
        Caller caller = Frames.caller(frame.get("caller"));
        // Defaults to 10,000 ms and is clamped to 1..300,000, so 0 becomes 1 and 900,000 becomes
        // 300,000; the deadline is receipt time plus this.
        long timeout = frame.path("timeoutMs").asLong(10000L);
        timeout = Math.max(1, Math.min(timeout, 300000L));
        Instant received = network.clock().instant();
        return new NetworkOps.Served(peer,
                caller,
                new NetworkRoute(hops, path, caller),
                received,
                received.plusMillis(timeout),
                epoch);
    }

    /**
     * Names a failure to send back. A {@link NetworkException} is passed on as it is, kernel codes map
     * onto the network ones, and anything unexpected is reported without its detail.
     */
    private NetworkException translate(RuntimeException ex, String op) {
        if (ex instanceof NetworkException network) {
            return network;
        }
        if (ex instanceof Failure failure) {
            return translate(failure);
        }
        // The full exception is logged locally, while the peer only sees a generic INTERNAL error.
        LOG.log(System.Logger.Level.ERROR, "Served network call " + op + " failed", ex);
        return new NetworkException(NetworkException.Code.INTERNAL, "Internal error");
    }

    static NetworkException translate(Failure failure) {
        // A code named by a gateway further along is kept as it is, so it survives every hop back
        // to the caller.
        NetworkException.Code forwarded = forwarded(failure.getMessage());
        if (forwarded != null) {
            return new NetworkException(forwarded, failure.getMessage());
        }
        NetworkException.Code code = switch (failure.code()) {
        case PERMISSION_DENIED -> NetworkException.Code.DENIED;
        case NOT_FOUND -> NetworkException.Code.NOT_FOUND;
        case INVALID_CONFIGURATION, CONFLICT -> NetworkException.Code.BAD_REQUEST;
        case TIMEOUT, CANCELED -> NetworkException.Code.DEADLINE_EXCEEDED;
        case UNAVAILABLE -> NetworkException.Code.UNAVAILABLE;
        case UNSUPPORTED -> NetworkException.Code.UNSUPPORTED;
        case CAPACITY_EXHAUSTED -> NetworkException.Code.OVERLOADED;
        default -> NetworkException.Code.INTERNAL;
        };
        // A failure without a message sends its code name as the message.
        String message = failure.getMessage() == null ? code.name() : failure.getMessage();
        return new NetworkException(code, message);
    }

    /** Recovers the code a peer gateway named, if its message carries one. */
    private static NetworkException.Code forwarded(String message) {
        // "Remote gateway: LOOP" yields LOOP; a name that is not a code (valueOf is
        // case-sensitive) yields null, and the code mapping is used instead.
        if (message == null || !message.startsWith(FORWARDED)) {
            return null;
        }
        try {
            return NetworkException.Code.valueOf(message.substring(FORWARDED.length()).strip());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private void result(long id, NetworkException error) {
        // Every error result, including OVERLOADED refusals, is counted under its code name.
        counters.refused(error.code().name());
        ObjectNode result = Frames.frame("result").put("id", id).put("ok", false);
        result.set("error", Frames.error(error.code(), error.getMessage()));
        enqueue(result);
    }

    private void cancel(long id) {
        // Removing first makes serveCall's containsKey check fail, so the interrupted call sends
        // nothing.
        Thread thread = running.remove(id);
        if (thread != null) {
            // Cancelled, not failed: there is no one left to tell.
            thread.interrupt();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Served streams
    // ---------------------------------------------------------------------------------------------

    private void open(ObjectNode frame) {
        long id = frame.path("id").asLong(-1);
        String op = frame.path("op").asText("");
        // At 256 open streams a new open is refused with an end frame under its own id.
        if (streams.size() >= 256) {
            streamEnd(id, new NetworkException(NetworkException.Code.OVERLOADED, "Too many streams"));
            return;
        }
        Open stream = new Open();
        // A duplicate id is refused without touching the stream already registered under it.
        if (streams.putIfAbsent(id, stream) != null) {
            streamEnd(id, new NetworkException(NetworkException.Code.BAD_REQUEST, "Duplicate stream"));
            return;
        }
        counters.streams.incrementAndGet();
        // The stream is registered before its thread starts, so a close frame arriving while the
        // source opens can still drop it.
        Thread.ofVirtual().name("scadaops-peer-open").start(() -> openStream(id, op, frame, stream));
    }

    private void openStream(long id, String op, ObjectNode frame, Open stream) {
        try {
            NetworkOps.Served served = admit(frame, op, Frames.STREAM_OPS);
            JsonNode args = frame.path("args");
            AutoCloseable handle = NetworkRoute.with(served.route(),
                    () -> network.ops().open(served, op, args.isObject() ? args : Frames.object(), emitter(id, stream)));
            // The handle is stored before the re-check, so a close that ran while it was still
            // null is caught below and the handle closed here.
            stream.handle = handle;
            if (streams.get(id) != stream || ended.get()) {
                // Closed while the source was opening.
                quietly(handle);
            }
        } catch (RuntimeException ex) {
            // A refused or failed open is removed from the table and answered with an end frame
            // carrying the translated error.
            dropStream(id, stream);
            streamEnd(id, translate(ex, op));
        }
    }

    /** Feeds one stream. */
    private NetworkOps.Emitter emitter(long id, Open stream) {
        return new NetworkOps.Emitter() {
            @Override
            public void event(JsonNode value) {
                // Events from a source whose stream was closed or replaced are discarded.
                if (streams.get(id) != stream) {
                    return;
                }
                ObjectNode frame = Frames.frame("event")
                        .put("id", id)
                        .put("seq", stream.seq.incrementAndGet());
                frame.set("value", value);
                enqueue(frame);
            }

            @Override
            public void end(NetworkException error) {
                // dropStream() succeeds at most once per stream, so only one end frame is sent
                // however many times end is called.
                if (!dropStream(id, stream)) {
                    return;
                }
                quietly(stream.handle);
                streamEnd(id, error);
            }

            @Override
            public boolean signals(int count) {
                return reserve(stream, count);
            }
        };
    }

    /** Books a stream's new signal count against the link; refuses it if the link's budget is exceeded. */
    private synchronized boolean reserve(Open stream, int count) {
        // A stream already dropped has returned its signals and books nothing more; its open is
        // closed by the re-check in openStream rather than answered as overloaded.
        if (!streams.containsValue(stream)) {
            return true;
        }
        // With 9,000 booked and this stream holding 500, asking 2,000 gives 10,500 and is refused;
        // asking 1,400 gives 9,900, is booked, and the stream now holds 1,400.
        int total = counters.subscribedSignals.get() - stream.signals + count;
        if (total > 10000) {
            counters.refused("SIGNAL_LIMIT");
            return false;
        }
        counters.subscribedSignals.addAndGet(count - stream.signals);
        stream.signals = count;
        return true;
    }

    private void streamEnd(long id, NetworkException error) {
        ObjectNode frame = Frames.frame("end").put("id", id);
        // A null error marks a normal end; only an error is counted and attached.
        if (error != null) {
            counters.refused(error.code().name());
            frame.set("error", Frames.error(error.code(), error.getMessage()));
        }
        enqueue(frame);
    }

    private void closeStream(long id) {
        Open stream = streams.get(id);
        // Closing an unknown or already dropped id does nothing.
        if (stream == null) {
            return;
        }
        if (dropStream(id, stream)) {
            quietly(stream.handle);
        }
    }

    private boolean dropStream(long id, Open stream) {
        // Removes only while the id still maps to this instance; the boolean tells callers whether
        // they won the drop.
        if (!streams.remove(id, stream)) {
            return false;
        }
        counters.streams.decrementAndGet();
        // Same monitor as reserve(), so returning a stream's signals cannot interleave with
        // another stream's booking.
        synchronized (this) {
            counters.subscribedSignals.addAndGet(-stream.signals);
            stream.signals = 0;
        }
        return true;
    }

    /**
     * A null handle (a stream that never finished opening) is skipped; close failures are only
     * logged.
     */
    private static void quietly(AutoCloseable handle) {
        if (handle == null) {
            return;
        }
        try {
            handle.close();
        } catch (Exception ex) {
            LOG.log(System.Logger.Level.WARNING, "Served stream did not close", ex);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The writer
    // ---------------------------------------------------------------------------------------------

    private void enqueue(ObjectNode frame) {
        // After the link ends, frames are dropped silently.
        if (ended.get()) {
            return;
        }
        // offer() never blocks; with 10,000 frames already waiting, this frame is discarded and
        // the link ends.
        if (!outbound.offer(Frames.write(frame))) {
            LOG.log(System.Logger.Level.WARNING, "Peer link send queue overflowed; closing the link");
            end(1008, "Send queue overflowed");
        }
    }

    private void write() {
        while (true) {
            String text;
            try {
                // The 200 ms timeout lets an idle writer notice that the link has ended; an
                // interrupt stops it at once.
                text = outbound.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                break;
            }
            // The loop exits only once the link has ended and the queue is empty, so frames queued
            // before end() are still sent.
            if (text == null) {
                if (ended.get()) {
                    break;
                }
                continue;
            }
            if (!send(text)) {
                break;
            }
        }
        if (closeReason != null) {
            transport.close(closeCode, closeReason);
        }
    }

    private boolean send(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // An oversized outgoing frame is dropped, but the link stays up and the writer continues.
        if (bytes.length > 1048576) {
            LOG.log(System.Logger.Level.WARNING, "Served frame over 1 MiB dropped");
            return true;
        }
        try {
            transport.send(text);
            counters.bytesOut.addAndGet(bytes.length);
            return true;
        } catch (Exception ex) {
            LOG.log(System.Logger.Level.DEBUG, "Peer link send failed", ex);
            end(1008, "Send failed");
            return false;
        }
    }

    /** Closes the link. Idempotent. */
    public void end(int code, String reason) {
        if (!ended.compareAndSet(false, true)) {
            return;
        }
        this.closeCode = code;
        this.closeReason = reason;
        release();
    }

    /** Stops what the peer was being served. The writer closes the socket. */
    private void release() {
        // Iterates a copy because dropStream() removes entries; its result keeps a stream already
        // ended by its emitter from being closed twice.
        for (Map.Entry<Long, Open> entry : List.copyOf(streams.entrySet())) {
            if (dropStream(entry.getKey(), entry.getValue())) {
                quietly(entry.getValue().handle);
            }
        }
        for (Thread thread : running.values()) {
            thread.interrupt();
        }
        // Clearing makes any call still finishing skip its reply, since its id is gone.
        running.clear();
        // Runs after the link's own streams and calls are stopped.
        network.detach(this);
    }

    boolean ended() {
        return ended.get();
    }

    /** The transport a link runs against. */
    public interface Transport {

        /** Sends one text frame. Called only from the link's writer thread. */
        void send(String text) throws Exception;

        /** Closes the socket. */
        void close(int code, String reason);
    }

    /** One served stream. */
    private static final class Open {
        /**
         * Null until the source has opened.
         */
        volatile AutoCloseable handle;
        final AtomicLong seq = new AtomicLong();
        /** Signals this stream holds against the link's budget. */
        volatile int signals;
    }
}
