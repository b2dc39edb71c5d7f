/*
 * Runs one Python worker process and speaks a length-prefixed JSON frame protocol over its stdin
 * and stdout. start launches the process with a cleared environment, starts a reader thread that
 * parses frames into a shared queue and a drain thread that keeps a short stderr tail, then
 * completes the hello/ready handshake. load, check and invoke each claim the worker through enter,
 * send one frame and take replies from the queue via await; invoke's exchange loop also serves the
 * worker's service calls, logs and snapshots until a result or error arrives. Timeouts, crashes,
 * write failures and foreign frames close the worker, since its stream can no longer be trusted to
 * stay in step.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Failure;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One Python worker process.
 * <p>
 * Frames are a 4-byte big-endian length plus UTF-8 JSON.
 * <p>
 * A worker is <b>single-flight</b>: only one thread may talk to it at a time, which
 * {@link #enter} enforces. A crash or a deadline makes the worker useless, so it is closed.
 */
final class Worker implements AutoCloseable {

    /**
     * The ready frame must echo exactly this version, or start rejects the worker.
     */
    static final String PROTOCOL = "0.1";

    /** Worker-to-engine call: {@code {type:"call", service, args}} → {@code {type:"reply"}}. */
    interface Broker {

        /**
         * The returned object becomes the reply's result; a Failure thrown here becomes the
         * reply's error text, prefixed by its code.
         */
        Object call(String service, Map<String, Object> args);

        void log(String level, String logger, String message);

        /**
         * Receives a snapshot frame sent by the worker during a call.
         */
        default void snapshot(Map<String, Object> snapshot) {
        }
    }

    /**
     * @param frames the frames reported with an error, if any
     */
    record Outcome(Object result, String error, String traceback, double durationMs,
            List<Object> frames) {

        /**
         * A successful result carries no frames, so this form defaults them to an empty list.
         */
        Outcome(Object result, String error, String traceback, double durationMs) {
            this(result, error, traceback, durationMs, List.of());
        }

        /**
         * Only error decides failure; a successful call may still have a null result.
         */
        boolean failed() {
            return error != null;
        }
    }

    /**
     * 4 MiB, or 4,194,304 bytes, checked on both outgoing and incoming frames.
     */
    static final int FRAME_LIMIT = 4 * 1024 * 1024;

    private static final System.Logger LOG = System.getLogger(Worker.class.getName());

    record Launch(List<String> command, Path workDirectory) {

    }

    private final Process process;

    private final DataOutputStream out;

    /**
     * Filled only by the reader thread with parsed Map frames, or with one Throwable when reading
     * stops.
     */
    private final LinkedBlockingQueue<Object> frames;

    /**
     * The last stderr lines, guarded by the deque's own monitor because the drain thread appends
     * to it.
     */
    private final Deque<String> stderr;

    private final Thread reader;

    private final Thread drain;

    private final String pythonVersion;

    /**
     * The thread currently inside load, check or invoke, or null when the worker is idle.
     */
    private final AtomicReference<Thread> busy = new AtomicReference<>();

    /**
     * Once set, alive reports false even if the process is still running, so send refuses new
     * frames.
     */
    private volatile boolean closed;

    private Worker(Process process, DataOutputStream out, LinkedBlockingQueue<Object> frames,
            Deque<String> stderr, Thread reader, Thread drain, String pythonVersion) {
        this.process = process;
        this.out = out;
        this.frames = frames;
        this.stderr = stderr;
        this.reader = reader;
        this.drain = drain;
        this.pythonVersion = pythonVersion;
    }

    /**
     * Starts a worker and completes the {@code hello → ready} handshake.
     *
     * @param launch       command and working directory
     * @param startTimeout how long the runtime has to come up
     * @throws Failure if the process cannot start or does not answer
     */
    static Worker start(Launch launch, Duration startTimeout) {
        ProcessBuilder builder = new ProcessBuilder(launch.command());
        builder.directory(launch.workDirectory().toFile());
        // Start from an empty environment with only the variables set here.
        builder.environment().clear();
        builder.environment().put("LANG", "C.UTF-8");
        builder.environment().put("PYTHONDONTWRITEBYTECODE", "1");
        builder.environment().put("PYTHONHASHSEED", "0");
        builder.environment().put("PYTHONIOENCODING", "utf-8");
        // SystemRoot is copied through when the host defines it, since clearing the environment
        // would otherwise drop it.
        String root = System.getenv("SystemRoot");
        if (root != null) {
            builder.environment().put("SystemRoot", root);
        }
        Process process;
        try {
            // The working directory must exist before start, or ProcessBuilder fails with an
            // IOException.
            Files.createDirectories(launch.workDirectory());
            process = builder.start();
        } catch (IOException failure) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Cannot start the Python worker: " + failure.getMessage());
        }
        LinkedBlockingQueue<Object> frames = new LinkedBlockingQueue<>();
        Deque<String> stderr = new ArrayDeque<>();
        // The reader starts before hello is sent, so the ready frame is queued as soon as it
        // arrives.
        Thread reader = Thread.ofPlatform().name("scadaops-scripts-reader-" + process.pid())
                .daemon(true).start(() -> readFrames(process.getInputStream(), frames));
        // Draining stderr continuously keeps that pipe from filling up and stalling the process.
        Thread drain = Thread.ofPlatform().name("scadaops-scripts-stderr-" + process.pid())
                .daemon(true).start(() -> drainStderr(process.getErrorStream(), stderr));
        DataOutputStream out = new DataOutputStream(process.getOutputStream());
        try {
            // Handshake: send hello, then expect ready with the same protocol version.
            write(out, Map.of("type", "hello", "version", PROTOCOL));
            // On timeout or crash await throws a Failure, which the catch below turns into a
            // forced kill.
            Map<String, Object> ready = await(frames, startTimeout, process, stderr);
            if (!"ready".equals(ready.get("type")) || !PROTOCOL.equals(ready.get("version"))) {
                throw new Failure(Failure.Code.UNAVAILABLE,
                        "Python worker spoke an unsupported protocol");
            }
            // A ready frame without a python entry stores the text "null".
            return new Worker(process, out, frames, stderr, reader, drain,
                    String.valueOf(ready.get("python")));
        } catch (Failure failure) {
            // No Worker exists yet to close the process, so it is killed here before the Failure
            // propagates.
            process.destroyForcibly();
            throw failure;
        }
    }

    String pythonVersion() {
        return pythonVersion;
    }

    boolean alive() {
        return !closed && process.isAlive();
    }

    /**
     * The last lines the worker wrote to stderr.
     */
    synchronized List<String> recentStderr() {
        synchronized (stderr) {
            return List.copyOf(stderr);
        }
    }

    /**
     * Compiles the loadable set, returning per-script compile errors.
     */
    Map<String, String> load(List<Map<String, Object>> libraries, List<Map<String, Object>> scripts,
            Duration timeout) {
        return load(libraries, scripts, Map.of(), timeout);
    }

    /**
     * Compiles the loadable set with the given context entries added to the load frame.
     */
    Map<String, String> load(List<Map<String, Object>> libraries, List<Map<String, Object>> scripts,
            Map<String, Object> context, Duration timeout) {
        // The context is copied first so that type, libraries and scripts always override
        // same-named context keys.
        Map<String, Object> frame = new LinkedHashMap<>(context);
        frame.put("type", "load");
        frame.put("libraries", libraries);
        frame.put("scripts", scripts);
        enter();
        Map<String, Object> loaded;
        try {
            send(frame);
            loaded = next(timeout);
        } finally {
            // The worker is released before the reply is checked, so a protocol error leaves it
            // unclaimed.
            busy.set(null);
        }
        if (!"loaded".equals(loaded.get("type"))) {
            throw protocol("expected 'loaded', got '" + loaded.get("type") + "'");
        }
        Map<String, String> errors = new LinkedHashMap<>();
        // A missing or non-map errors entry means no compile errors and yields an empty map.
        if (loaded.get("errors") instanceof Map<?, ?> map) {
            map.forEach((k, v) -> errors.put(String.valueOf(k), String.valueOf(v)));
        }
        return errors;
    }

    /**
     * Runs one call, resolving any {@code call} frames the script makes on the way.
     */
    Outcome invoke(UUID scriptId, String function, Object args, Object event, Duration timeout,
            Broker broker) {
        return invoke(scriptId, function, args, event, timeout, broker, List.of());
    }

    /**
     * Runs a call with the given breakpoints; a failure carries the worker's frames in the
     * outcome.
     */
    Outcome invoke(UUID scriptId, String function, Object args, Object event, Duration timeout,
            Broker broker, List<Integer> breakpoints) {
        // A fresh id per call; every frame of this exchange must echo it back.
        String callId = UUID.randomUUID().toString();
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("type", "invoke");
        frame.put("callId", callId);
        frame.put("scriptId", scriptId.toString());
        frame.put("function", function);
        frame.put("args", args);
        frame.put("event", event);
        // The breakpoints key is omitted entirely when there are none.
        if (!breakpoints.isEmpty()) {
            frame.put("breakpoints", breakpoints);
        }
        // Only one thread may talk to the worker at a time.
        enter();
        try {
            return exchange(callId, frame, timeout, broker);
        } finally {
            busy.set(null);
        }
    }

    /**
     * Claims the worker for the current thread; another thread already inside is an error.
     */
    private void enter() {
        // getAndSet claims the worker atomically; the same thread may pass again, while a
        // different thread puts the previous owner back and fails.
        Thread other = busy.getAndSet(Thread.currentThread());
        if (other != null && other != Thread.currentThread()) {
            busy.set(other);
            throw new IllegalStateException("Worker used concurrently by " + other.getName()
                    + " and " + Thread.currentThread().getName());
        }
    }

    private Outcome exchange(String callId, Map<String, Object> frame, Duration timeout,
            Broker broker) {
        send(frame);
        // One deadline covers the whole exchange, including time spent serving service calls and
        // logs.
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            long remaining = deadline - System.nanoTime();
            // The script may still be running, so the worker is closed instead of being reused.
            if (remaining <= 0) {
                close();
                throw new Failure(Failure.Code.TIMEOUT,
                        "Script did not finish within " + timeout.toMillis() + " ms");
            }
            Map<String, Object> message;
            try {
                message = next(Duration.ofNanos(remaining));
            } catch (Failure failure) {
                // A worker that stopped talking cannot be reused.
                close();
                throw failure;
            }
            String type = String.valueOf(message.get("type"));
            // The call id is checked before the type, so even a matching result frame from a stale
            // call is refused.
            if (!callId.equals(message.get("callId"))) {
                close();
                throw protocol("frame for another call: " + Json.render(message));
            }
            switch (type) {
            // The worker waits for this reply, so the broker runs synchronously within the
            // deadline.
            case "call" -> reply(callId, message, broker);
            case "log" -> broker.log(String.valueOf(message.get("level")),
                    String.valueOf(message.get("logger")), String.valueOf(message.get("message")));
            case "snapshot" -> broker.snapshot(message);
            case "result" -> {
                return new Outcome(message.get("result"), null, null, duration(message));
            }
            case "error" -> {
                Object trace = message.get("traceback");
                // A missing traceback stays null instead of becoming the text "null".
                return new Outcome(null, String.valueOf(message.get("error")), trace == null
                        ? null : String.valueOf(trace), duration(message), list(message.get("frames")));
            }
            default -> throw protocol("unexpected frame '" + type + "'");
            }
        }
    }

    private void reply(String callId, Map<String, Object> message, Broker broker) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("type", "reply");
        reply.put("callId", callId);
        // requestId is echoed unchanged so the worker can match the reply to its request.
        reply.put("requestId", message.get("requestId"));
        Map<String, Object> args = new LinkedHashMap<>();
        // Arguments that are not a map reach the broker as an empty map, with keys stringified.
        if (message.get("args") instanceof Map<?, ?> given) {
            given.forEach((k, v) -> args.put(String.valueOf(k), v));
        }
        try {
            reply.put("result", broker.call(String.valueOf(message.get("service")), args));
        } catch (Failure failure) {
            // The service's reason travels back to the script.
            reply.put("error", failure.code() + ": " + failure.getMessage());
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Script service call failed", failure);
            // Other exceptions are logged here, and the script only receives a generic UNAVAILABLE
            // message.
            reply.put("error", "UNAVAILABLE: the service call failed");
        }
        send(reply);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List<?> items ? List.copyOf(items) : List.of();
    }

    /**
     * Sends a check request and returns the worker's diagnostics.
     */
    @SuppressWarnings("unchecked")
    List<Object> check(Map<String, Object> request, Duration timeout) {
        // The request is copied so that the added type key never touches the caller's map.
        Map<String, Object> frame = new LinkedHashMap<>(request);
        frame.put("type", "check");
        enter();
        Map<String, Object> checked;
        try {
            send(frame);
            checked = next(timeout);
        } finally {
            busy.set(null);
        }
        if (!"checked".equals(checked.get("type"))) {
            throw protocol("expected 'checked', got '" + checked.get("type") + "'");
        }
        return list(checked.get("diagnostics"));
    }

    private static double duration(Map<String, Object> message) {
        // A missing or non-decimal durationMs reports 0.0.
        return message.get("durationMs") instanceof BigDecimal number
                ? number.doubleValue() : 0.0;
    }

    private void send(Map<String, Object> frame) {
        // A closed or exited worker fails fast without writing.
        if (!alive()) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The Python worker is not running");
        }
        try {
            write(out, frame);
        } catch (Failure failure) {
            // Any write Failure closes the worker, including an oversized frame.
            close();
            throw failure;
        }
    }

    private Map<String, Object> next(Duration timeout) {
        return await(frames, timeout, process, stderr);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> await(LinkedBlockingQueue<Object> frames, Duration timeout,
            Process process, Deque<String> stderr) {
        Object frame;
        try {
            // Sub-millisecond budgets round up: 400 µs becomes 0 ms, then 1 ms, so poll still
            // waits briefly instead of returning at once.
            frame = frames.poll(Math.max(1, timeout.toMillis()), TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "Interrupted while waiting for the worker");
        }
        if (frame == null) {
            // With no frame, a dead process is reported as a crash with its exit code; otherwise
            // it is a plain timeout.
            if (!process.isAlive()) {
                throw crashed(process, stderr);
            }
            throw new Failure(Failure.Code.TIMEOUT, "The Python worker did not answer in time");
        }
        // A Throwable in the queue is the reader's final marker, and no more frames will follow
        // it.
        if (frame instanceof Throwable failure) {
            if (!process.isAlive()) {
                throw crashed(process, stderr);
            }
            throw new Failure(Failure.Code.UNAVAILABLE, "Worker pipe failed: " + failure.getMessage());
        }
        return (Map<String, Object>) frame;
    }

    private static Failure crashed(Process process, Deque<String> stderr) {
        String tail;
        synchronized (stderr) {
            // The stderr tail is joined with " | " so it fits on one line of the failure message.
            tail = String.join(" | ", stderr);
        }
        return new Failure(Failure.Code.UNAVAILABLE, "The Python worker exited with code "
                + process.exitValue() + (tail.isEmpty() ? "" : ": " + tail));
    }

    private static Failure protocol(String what) {
        return new Failure(Failure.Code.UNAVAILABLE, "Worker protocol violation: " + what);
    }

    private static void write(DataOutputStream out, Map<String, Object> frame) {
        // The limit is checked on UTF-8 bytes, not characters, since the length prefix counts
        // bytes.
        byte[] data = Json.render(frame).getBytes(StandardCharsets.UTF_8);
        if (data.length > FRAME_LIMIT) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Frame exceeds the worker limit");
        }
        try {
            // Locking the stream keeps the length and the body of one frame together, even when
            // close writes shutdown from another thread.
            synchronized (out) {
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
        } catch (IOException failure) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot write to the Python worker");
        }
    }

    private static void readFrames(InputStream in, LinkedBlockingQueue<Object> frames) {
        DataInputStream data = new DataInputStream(in);
        try {
            while (true) {
                int size = data.readInt();
                // Two bytes is the smallest possible JSON object, "{}"; smaller or oversized
                // lengths end the reader.
                if (size < 2 || size > FRAME_LIMIT) {
                    throw new IOException("frame size " + size);
                }
                byte[] bytes = new byte[size];
                data.readFully(bytes);
                Object parsed = Json.parse(new String(bytes, StandardCharsets.UTF_8));
                if (!(parsed instanceof Map)) {
                    throw new IOException("frame is not an object");
                }
                frames.add(parsed);
            }
        } catch (EOFException eof) {
            // A clean end of stream is still queued as an IOException, so await reports it like
            // any other pipe failure.
            frames.add(new IOException("worker closed its pipe"));
        } catch (IOException | RuntimeException failure) {
            frames.add(failure);
        }
    }

    private static void drainStderr(InputStream in, Deque<String> tail) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                LOG.log(System.Logger.Level.DEBUG, "worker: " + line);
                synchronized (tail) {
                    // Each line is kept to 512 characters and only the newest 20 lines are kept.
                    tail.addLast(line.length() > 512 ? line.substring(0, 512) : line);
                    while (tail.size() > 20) {
                        tail.removeFirst();
                    }
                }
            }
        } catch (IOException ignored) {
            // Process death is observed through the process handle anyway.
        }
    }

    @Override
    public void close() {
        // A repeated close returns at once; closed is set before anything else so concurrent sends
        // are refused.
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (process.isAlive()) {
                // A polite shutdown frame comes first, with two seconds to exit before a forced
                // kill.
                write(out, Map.of("type", "shutdown"));
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            }
        } catch (Failure | InterruptedException ignored) {
            // A failed write or an interrupted wait falls back to a forced kill, and the interrupt
            // flag is restored.
            process.destroyForcibly();
            if (ignored instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            OutputStream stream = process.getOutputStream();
            // Closing stdin gives the worker end-of-file if it is still reading.
            stream.close();
        } catch (IOException ignored) {
            // Already gone.
        }
        // Both helper threads are daemons blocked on pipe reads; the interrupts only ask them to
        // stop.
        reader.interrupt();
        drain.interrupt();
    }
}
