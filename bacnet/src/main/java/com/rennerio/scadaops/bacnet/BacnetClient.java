/*
 * Sends BACnet/IP requests over a single UDP socket and routes everything that comes back. Callers
 * block in request, find, whoIs or registerForeignDevice. Meanwhile the one receive thread,
 * started by open, parses each datagram in handle and completes the matching wait: confirmed
 * replies through the pending map keyed by invoke ID, I-Am messages through the discovery sinks
 * and BVLC results through bvlcResult. COV notifications go straight to the listener. Every wait
 * is bounded by the timeout and repeated up to retries more times; open must run before any send,
 * and close fails every outstanding request at once.
 */
package com.rennerio.scadaops.bacnet;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * BACnet/IP over UDP: the transport, the BVLL, correlation of replies to requests, discovery and the
 * subscription notifications.
 *
 * <p>One socket serves everything. Replies are matched to their request by the invoke ID; a datagram
 * whose invoke ID has no pending request is dropped. A daemon receive thread is started on
 * {@link #open()} and ends when {@link #close()} closes the socket.
 *
 * <p>This client does not use segmentation. A reply segmented by the device is answered with an Abort
 * and a clear error.
 */
final class BacnetClient implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(BacnetClient.class.getName());

    /** Notifications the transport hands upward. */
    interface Listener {
        /**
         * Called on the receive thread, so a slow implementation holds up every reply and
         * discovery behind it.
         */
        void notification(BacnetServices.CovNotification notification);
    }

    /** A failure carrying the protocol's own classification. */
    static final class ServiceException extends IOException {
        private static final long serialVersionUID = 1L;
        /**
         * The protocol classification a caller inspects after catching; the exception message is
         * its diagnostic text.
         */
        final transient BacnetStatus status;

        ServiceException(BacnetStatus status) {
            super(status.diagnostic());
            this.status = status;
        }
    }

    private final InetSocketAddress bind;
    /**
     * Applies to each single wait, not to a whole request, so a request may take up to (retries +
     * 1) times this before failing.
     */
    private final Duration timeout;
    /**
     * Number of repeats after the first attempt; 0 means one send.
     */
    private final int retries;
    private final Listener listener;

    /** Pending confirmed requests, keyed by invoke ID. */
    private final Map<Integer, CompletableFuture<BacnetFrames.Apdu>> pending = new ConcurrentHashMap<>();
    /** Discovery sinks, each handed every {@code I-Am} received. */
    private final List<Consumer<BacnetServices.IAm>> discoveries = new CopyOnWriteArrayList<>();
    /** The BVLC result awaited while registering as a foreign device. */
    private volatile CompletableFuture<Integer> bvlcResult;
    /** The BBMD to which broadcasts are forwarded, when registered. */
    private volatile InetSocketAddress bbmd;
    /** When a device last answered. */
    private volatile long lastResponseNanos = System.nanoTime();

    /**
     * Set by open and never cleared, because close leaves it in place; isOpen and send therefore
     * check isClosed as well as null.
     */
    private DatagramSocket socket;
    private Thread receiver;
    /**
     * Next invoke ID to try, always within 0..255, and changed only under this object's lock in
     * allocateInvokeId.
     */
    private int nextInvoke;

    BacnetClient(InetSocketAddress bind, Duration timeout, int retries, Listener listener) {
        this.bind = bind;
        this.timeout = timeout;
        this.retries = retries;
        this.listener = listener;
    }

    /** Binds the socket and starts the receiver. The port may be ephemeral. */
    synchronized void open() throws IOException {
        // Created unbound so that address reuse and broadcast are set before bind; address reuse
        // only takes effect when set before binding.
        DatagramSocket sock = new DatagramSocket(null);
        try {
            sock.setReuseAddress(true);
            sock.setBroadcast(true);
            sock.bind(bind);
        } catch (SocketException e) {
            // Closes the half-configured socket so a failed bind does not leak it; socket and
            // receiver stay unset.
            sock.close();
            throw e;
        }
        this.socket = sock;
        // The thread name carries the port actually bound, which differs from the requested one
        // when that was zero.
        this.receiver = new Thread(this::receive, "scadaops-bacnet-rx-" + sock.getLocalPort());
        // Daemon, so a client that is never closed does not keep the JVM running.
        receiver.setDaemon(true);
        receiver.start();
    }

    /** The local port actually bound, which matters when the requested port is zero. */
    int localPort() {
        DatagramSocket sock = socket;
        return sock == null ? 0 : sock.getLocalPort();
    }

    /** Whether the socket is open. */
    boolean isOpen() {
        DatagramSocket sock = socket;
        return sock != null && !sock.isClosed();
    }

    /** The monotonic time of the last answer from the device. */
    long lastResponseNanos() {
        return lastResponseNanos;
    }

    @Override
    public void close() {
        DatagramSocket sock;
        // Reads under the lock so it sees a socket set by a concurrent open.
        synchronized (this) {
            sock = socket;
        }
        if (sock != null) {
            // Closing the socket makes the blocked receive throw, and receive then returns because
            // the socket reports closed.
            sock.close();
        }
        IOException closed = new IOException("BACnet client closed");
        // Every waiting request is completed with the same exception, which await rethrows, so
        // callers fail at once instead of waiting out their timeout.
        pending.values().forEach(f -> f.completeExceptionally(closed));
        pending.clear();
    }

    /**
     * Registers with a BBMD as a foreign device, so broadcasts reach the network behind it.
     */
    void registerForeignDevice(InetSocketAddress bbmdAddress, int ttlSeconds) throws IOException {
        byte[] frame = BacnetFrames.registerForeignDevice(ttlSeconds);
        for (int attempt = 0; attempt <= retries; attempt++) {
            // A fresh future for each attempt. Any BVLC-Result that arrives completes whichever
            // future is current, and only the latest attempt's future is waited on.
            CompletableFuture<Integer> result = new CompletableFuture<>();
            bvlcResult = result;
            send(frame, bbmdAddress);
            Integer code = await(result);
            // A null code means the wait timed out, so the registration frame is sent again.
            if (code == null) {
                continue;
            }
            // A BVLC result of 0 is success.
            if (code != 0) {
                // A nonzero result ends the attempts at once without a retry, because the BBMD did
                // answer.
                throw new IOException("The BBMD refused the foreign device registration (result 0x"
                        + Integer.toHexString(code) + ")");
            }
            // Only a successful registration sets bbmd, and from then on broadcastWhoIs sends
            // through it.
            bbmd = bbmdAddress;
            return;
        }
        throw new SocketTimeoutException("The BBMD did not answer the foreign device registration");
    }

    /**
     * Sends a Who-Is and collects the I-Am replies for {@code wait}.
     *
     * <p>With no range, every device that answers is collected.
     */
    List<BacnetServices.IAm> whoIs(Long low, Long high, InetSocketAddress broadcast, Duration wait)
            throws IOException {
        // Keyed by device instance with putIfAbsent, so a device that answers twice is kept once
        // with its first I-Am; LinkedHashMap keeps arrival order.
        Map<Integer, BacnetServices.IAm> found = new LinkedHashMap<>();
        // Runs on the receive thread. With low 100 and high 200, an I-Am from device 150 is kept
        // and one from device 250 is dropped; with low null, every device object passes.
        Consumer<BacnetServices.IAm> collector = iAm -> {
            long instance = iAm.device().instance();
            boolean inRange = low == null || (instance >= low && instance <= high);
            // Object type 8 is the device object.
            if (iAm.device().type() == 8 && inRange) {
                // The map is shared with the receive thread, which may still be inside the
                // collector while the caller copies, hence the lock on both sides.
                synchronized (found) {
                    found.putIfAbsent(iAm.device().instance(), iAm);
                }
            }
        };
        // Registered before the Who-Is goes out, so an I-Am arriving immediately is not missed.
        discoveries.add(collector);
        try {
            broadcastWhoIs(low, high, broadcast);
            // Discovery always waits the full duration, even when answers stop early.
            sleep(wait);
        } finally {
            // Removed even when sending or sleeping fails, so a collector whose caller has gone
            // never stays in the list.
            discoveries.remove(collector);
        }
        synchronized (found) {
            return List.copyOf(found.values());
        }
    }

    /**
     * Finds the device with the given instance: a Who-Is naming that instance, repeated until an I-Am
     * arrives or the retries are spent, after which null is returned.
     */
    BacnetServices.IAm find(int instance, InetSocketAddress broadcast) throws IOException {
        // Completed at most once; later I-Am messages from the same device leave it unchanged.
        CompletableFuture<BacnetServices.IAm> answer = new CompletableFuture<>();
        Consumer<BacnetServices.IAm> collector = iAm -> {
            if (iAm.device().type() == 8
                    && iAm.device().instance() == instance) {
                answer.complete(iAm);
            }
        };
        discoveries.add(collector);
        try {
            for (int attempt = 0; attempt <= retries; attempt++) {
                // Low and high are both the instance, so the Who-Is asks only that device to
                // answer.
                broadcastWhoIs((long) instance, (long) instance, broadcast);
                // The same future serves every attempt, so an I-Am answering an earlier Who-Is
                // still ends the loop.
                BacnetServices.IAm iAm = await(answer);
                if (iAm != null) {
                    return iAm;
                }
            }
            // Reached after retries + 1 timeouts with no matching I-Am.
            return null;
        } finally {
            discoveries.remove(collector);
        }
    }

    private void broadcastWhoIs(Long low, Long high, InetSocketAddress broadcast) throws IOException {
        // Unconfirmed service 8 is Who-Is.
        byte[] apdu = BacnetFrames.unconfirmedRequest(8,
                BacnetServices.whoIs(low, high));
        byte[] npdu = BacnetFrames.globalBroadcastNpdu(apdu);
        // Read once into a local, so a concurrent registration cannot change the target between
        // the check and the send.
        InetSocketAddress registered = bbmd;
        if (registered != null) {
            // As a foreign device the broadcast goes to the BBMD (Distribute-Broadcast-To-Network),
            // which forwards it to the network.
            send(BacnetFrames.bvlc(9, npdu), registered);
            return;
        }
        // Original-Broadcast-NPDU
        send(BacnetFrames.bvlc(11, npdu), broadcast);
    }

    /** ReadProperty, returning the values the property holds. */
    List<BacnetValue> readProperty(BacnetFrames.Route route, BacnetServices.PropertyRef ref)
            throws IOException {
        // request retries and checks the reply type, so only a Simple-ACK or Complex-ACK for this
        // service gets here.
        BacnetFrames.Apdu ack = request(route, 12,
                BacnetServices.readProperty(ref));
        // The ack is decoded inside parse, so a malformed body surfaces as a ServiceException.
        BacnetServices.PropertyValue value = parse(() -> BacnetServices.readPropertyAck(ack.reader()));
        // Rejects an ack that decodes cleanly but names a different object or property than was
        // asked; the array index is not compared.
        if (!value.object().equals(ref.object()) || value.property() != ref.property()) {
            throw new ServiceException(BacnetStatus.protocol("ReadProperty answered another property"));
        }
        return value.values();
    }

    /**
     * ReadPropertyMultiple, returning per-property results.
     */
    List<BacnetServices.RpmResult> readPropertyMultiple(BacnetFrames.Route route,
                                                        List<BacnetServices.PropertyRef> refs) throws IOException {
        BacnetFrames.Apdu ack = request(route, 14,
                BacnetServices.readPropertyMultiple(refs));
        // Errors for single properties stay inside the returned results; only a failure of the
        // whole request throws.
        return parse(() -> BacnetServices.readPropertyMultipleAck(ack.reader()));
    }

    /** WriteProperty, at the given priority or without one when it is null. */
    void writeProperty(BacnetFrames.Route route, BacnetServices.PropertyRef ref, BacnetValue value,
                       Integer priority) throws IOException {
        request(route, 15,
                BacnetServices.writeProperty(ref, value, priority));
    }

    /** Subscribes, or renews, a change-of-value subscription. */
    void subscribeCov(BacnetFrames.Route route, long processId, BacnetValue.ObjectId object,
                      boolean confirmed, int lifetime) throws IOException {
        request(route, 5,
                BacnetServices.subscribeCov(processId, object, confirmed, lifetime));
    }

    /** Cancels a subscription. Best effort: the request is sent once and no reply is awaited. */
    void cancelCov(BacnetFrames.Route route, long processId, BacnetValue.ObjectId object) {
        // This invoke ID is never put in pending, so any reply the device sends finds no future in
        // reply and is dropped.
        byte[] apdu = BacnetFrames.confirmedRequest(allocateInvokeId(), 5,
                BacnetServices.subscribeCov(processId, object, false, null));
        try {
            // Sent once, with expecting-reply set. A failure is only logged, so cancellation never
            // throws to the caller.
            sendApdu(route, apdu, true);
        } catch (IOException e) {
            LOG.log(System.Logger.Level.DEBUG, "COV cancellation not sent", e);
        }
    }

    /** A reply body that turns out to be malformed is a protocol failure, not a crash. */
    private static <T> T parse(Parser<T> parser) throws ServiceException {
        try {
            // Decoding errors become a protocol status, so callers only ever see IOException
            // subclasses.
            return parser.parse();
        } catch (BacnetFormatException | IllegalArgumentException e) {
            throw new ServiceException(BacnetStatus.protocol("Malformed reply: " + e.getMessage()));
        }
    }

    /** Runs a confirmed request with retries, returning its reply APDU. */
    BacnetFrames.Apdu request(BacnetFrames.Route route, int service, byte[] data) throws IOException {
        int invokeId = allocateInvokeId();
        CompletableFuture<BacnetFrames.Apdu> reply = new CompletableFuture<>();
        // Registered before the first send, so a reply that arrives before await starts still
        // finds its future.
        pending.put(invokeId, reply);
        // Built once, so every retry resends the same bytes with the same invoke ID, and a late
        // answer to any attempt completes this request.
        byte[] apdu = BacnetFrames.confirmedRequest(invokeId, service, data);
        try {
            for (int attempt = 0; attempt <= retries; attempt++) {
                sendApdu(route, apdu, true);
                BacnetFrames.Apdu answer = await(reply);
                if (answer != null) {
                    // A reply that check rejects is thrown at once and is not retried.
                    return check(route, service, answer);
                }
            }
            throw new SocketTimeoutException("No answer after " + (retries + 1) + " attempts");
        } finally {
            // Always removed, whether the request succeeded, failed or timed out, so the ID
            // becomes free for allocateInvokeId and any later reply to it is dropped.
            pending.remove(invokeId);
        }
    }

    private BacnetFrames.Apdu check(BacnetFrames.Route route, int service, BacnetFrames.Apdu answer)
            throws IOException {
        return switch (answer.type()) {
            // Simple-ACK and Complex-ACK
            case 2, 3 -> {
                if (answer.segmented()) {
                    // A segmented reply needs segmented requests, which this client does not send:
                    // answer with an Abort (segmentation not supported) and say so, instead of
                    // leaving the device to time out.
                    sendApdu(route, BacnetFrames.abort(answer.invokeId(), 4),
                            false);
                    throw new ServiceException(BacnetStatus.SEGMENTATION);
                }
                // Rejects a reply whose invoke ID matches but which answers a different service.
                if (answer.service() != service) {
                    throw new ServiceException(BacnetStatus.protocol("Reply to another service"));
                }
                yield answer;
            }
            // Error
            case 5 -> {
                // An Error reply is not retried; its decoded body becomes the exception's status.
                int[] error = parse(() -> BacnetServices.error(answer.reader()));
                throw new ServiceException(BacnetStatus.error(error[0], error[1]));
            }
            // Reject
            case 6 -> throw new ServiceException(BacnetStatus.reject(answer.reason()));
            // Abort
            case 7 -> {
                // An Abort with reason 4 gets the same SEGMENTATION status as a segmented ACK, so
                // callers see one classification for both.
                if (answer.reason() == 4) {
                    throw new ServiceException(BacnetStatus.SEGMENTATION);
                }
                throw new ServiceException(BacnetStatus.abort(answer.reason()));
            }
            default -> throw new ServiceException(BacnetStatus.protocol("Unexpected reply type"));
        };
    }

    /**
     * Round-robin over 0..255, starting after the last ID handed out and skipping IDs still in
     * pending, with each ID tried at most once. Example: with nextInvoke at 255 and 255 pending,
     * 255 is skipped, nextInvoke wraps to 0, and 0 is returned if it is free.
     */
    private synchronized int allocateInvokeId() {
        for (int i = 0; i < 256; i++) {
            int candidate = nextInvoke;
            // The mask wraps 255 back to 0.
            nextInvoke = (nextInvoke + 1) & 0xFF;
            if (!pending.containsKey(candidate)) {
                return candidate;
            }
        }
        // All 256 invoke IDs are in use.
        throw new IllegalStateException("No free invoke ID");
    }

    private <T> T await(CompletableFuture<T> future) throws IOException {
        try {
            return future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // null tells the retry loops that this wait timed out and they should send again.
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into an IOException
            // subtype.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted waiting for the device");
        } catch (ExecutionException e) {
            // An IOException completed into the future, such as the one from close, is rethrown as
            // it is; any other cause is wrapped.
            if (e.getCause() instanceof IOException io) {
                throw io;
            }
            throw new IOException(e.getCause());
        }
    }

    private static void sleep(Duration wait) throws InterruptedIOException {
        try {
            Thread.sleep(wait.toMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted during discovery");
        }
    }

    private void sendApdu(BacnetFrames.Route route, byte[] apdu, boolean expectingReply) throws IOException {
        // expectingReply is false for the Abort, Simple-ACK and Reject this client sends as
        // answers.
        byte[] npdu = BacnetFrames.npdu(route, expectingReply, apdu);
        // Original-Unicast-NPDU
        send(BacnetFrames.bvlc(10, npdu), route.address());
    }

    private void send(byte[] datagram, InetSocketAddress to) throws IOException {
        DatagramSocket sock = socket;
        // A send before open or after close fails here with SocketException.
        if (sock == null || sock.isClosed()) {
            throw new SocketException("BACnet socket closed");
        }
        // An unresolved address is reported here, with its host name in the message, before any
        // attempt to send to it.
        if (to.isUnresolved()) {
            throw new IOException("Cannot resolve " + to.getHostString());
        }
        sock.send(new DatagramPacket(datagram, datagram.length, to));
    }

    private void receive() {
        DatagramSocket sock = socket;
        // One buffer is reused for every datagram; the socket truncates a datagram longer than the
        // buffer.
        byte[] buffer = new byte[1600];
        while (!sock.isClosed()) {
            // A new packet each time resets the length to the full buffer, because receive shrinks
            // the packet length to the last datagram's size.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                sock.receive(packet);
            } catch (IOException e) {
                // An exception after close is the normal way this loop ends.
                if (sock.isClosed()) {
                    return;
                }
                // A receive error while the socket stays open must not end the only receive thread:
                // that would strand every later reply and discovery.
                LOG.log(System.Logger.Level.DEBUG, "BACnet receive failed", e);
                continue;
            }
            // An empty or otherwise invalid datagram must not end the only receive thread:
            // that would strand every subsequent reply for the rest of the connection.
            byte[] data = Arrays.copyOf(buffer, packet.getLength());
            try {
                handle(data, (InetSocketAddress) packet.getSocketAddress());
            } catch (BacnetFormatException | IllegalArgumentException e) {
                LOG.log(System.Logger.Level.DEBUG, "Ignored a malformed BACnet datagram from {0}: {1}",
                        packet.getSocketAddress(), e.getMessage());
            } catch (IOException | RuntimeException e) {
                // Any other failure, including a send error while acknowledging a notification, is
                // logged at WARNING and the loop goes on.
                LOG.log(System.Logger.Level.WARNING, "BACnet datagram handling failed", e);
            }
        }
    }

    private void handle(byte[] data, InetSocketAddress from) throws IOException {
        BacnetFrames.Frame frame = BacnetFrames.parse(data, data.length, from);
        // BVLC function 0 is BVLC-Result.
        if (frame.function() == 0) {
            // Completes whichever registration attempt is current; with none under way the result
            // is discarded, and completing a future that is already done has no effect.
            CompletableFuture<Integer> result = bvlcResult;
            if (result != null) {
                result.complete(frame.bvlcResult());
            }
            return;
        }
        // Frames that carry no APDU are ignored.
        if (frame.apdu() == null) {
            return;
        }
        BacnetFrames.Apdu apdu = BacnetFrames.apdu(frame.apdu());
        switch (apdu.type()) {
            // Unconfirmed request
            case 1 -> unconfirmedRequest(frame, apdu);
            // Confirmed request
            case 0 -> confirmedRequest(frame, apdu);
            case 4 -> {
                // A SegmentAck: this client never segments, so it is dropped.
            }
            // Every other type, including the ACKs, Error, Reject and Abort, goes to reply for
            // matching by invoke ID.
            default -> reply(apdu);
        }
    }

    private void reply(BacnetFrames.Apdu apdu) {
        CompletableFuture<BacnetFrames.Apdu> future = pending.get(apdu.invokeId());
        if (future == null) {
            // No request awaits this reply: a retransmission of one that already arrived, or a
            // reply to something we have since stopped waiting for.
            return;
        }
        // Only a reply that matches a pending request counts as the device answering.
        lastResponseNanos = System.nanoTime();
        future.complete(apdu);
    }

    /**
     * Handles a confirmed request addressed to us. The only one that matters is a COV notification;
     * everything else is refused rather than ignored.
     */
    private void confirmedRequest(BacnetFrames.Frame frame, BacnetFrames.Apdu apdu) throws IOException {
        BacnetFrames.Route back = frame.replyRoute();
        // Confirmed service 1 is ConfirmedCOVNotification.
        if (apdu.service() == 1 && !apdu.segmented()) {
            // Decoded before the acknowledgement, so a malformed notification throws out to
            // receive and is never acknowledged.
            BacnetServices.CovNotification notification = BacnetServices.covNotification(apdu.reader());
            // Acknowledge before handling, so a handler cannot make the device retransmit.
            sendApdu(back, BacnetFrames.simpleAck(apdu.invokeId(), apdu.service()), false);
            lastResponseNanos = System.nanoTime();
            listener.notification(notification);
            return;
        }
        // Reject PDU with reason 9, unrecognized service.
        byte[] reject = {0x60, (byte) apdu.invokeId(), 9};
        // A segmented COV notification also ends here, because this client does not reassemble
        // segments.
        sendApdu(back, reject, false);
    }

    private void unconfirmedRequest(BacnetFrames.Frame frame, BacnetFrames.Apdu apdu) {
        // Unconfirmed service 0 is I-Am, 2 is UnconfirmedCOVNotification.
        if (apdu.service() == 0) {
            // The I-Am is built with the sender's reply route, taken from the incoming frame.
            BacnetServices.IAm iAm = BacnetServices.iAm(apdu.reader(), frame.replyRoute());
            // Every registered sink sees every I-Am, and each sink applies its own filter.
            discoveries.forEach(d -> d.accept(iAm));
        } else if (apdu.service() == 2) {
            BacnetServices.CovNotification notification = BacnetServices.covNotification(apdu.reader());
            lastResponseNanos = System.nanoTime();
            // No acknowledgement is sent for the unconfirmed form; other unconfirmed services are
            // ignored.
            listener.notification(notification);
        }
    }

    /** Parses a reply body. */
    private interface Parser<T> {
        T parse();
    }
}
