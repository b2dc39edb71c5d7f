/*
 * The exchange with one worker process over its standard streams. Each message is a frame: a
 * 4-byte big-endian length, then that many bytes of UTF-8 JSON, at most 1 MiB, as on the admin
 * socket. The gateway writes one request frame
 * {protocol: 1, operationId, packageDigest, input} and closes the worker's input; the worker
 * answers with one frame, {ok: true, result: {...}} or {ok: false, code: "<Failure code>"}.
 * While it waits, the gateway checks cancellation and re-runs the authorization every second; the
 * deadline itself is enforced by the caller, which closes the worker's capsule.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

final class WorkerProtocol {

    static final int PROTOCOL = 1;
    static final int LIMIT = 1 << 20;
    private static final long RECHECK_MS = 1_000;

    private WorkerProtocol() {
    }

    /** Runs one invocation and answers the worker's result object as JSON text. */
    static String invoke(Process process, UUID operation, Digest packageDigest, String input,
            long timeoutMs, Runnable reauthorize, AtomicBoolean canceled) throws IOException {
        // Standard error is drained so a chatty worker cannot block on a full pipe.
        Thread.ofVirtual().start(() -> drain(process.getErrorStream()));
        try (OutputStream out = process.getOutputStream()) {
            write(out, CanonicalJson.encode(Map.of("protocol", PROTOCOL, "operationId", operation.toString(),
                    "packageDigest", packageDigest.hex(), "input", CanonicalJson.object(input))));
        }
        CompletableFuture<String> answer = new CompletableFuture<>();
        Thread.ofVirtual().start(() -> {
            try {
                answer.complete(read(process.getInputStream()));
            } catch (IOException | RuntimeException ex) {
                answer.completeExceptionally(ex);
            }
        });
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        String text;
        while (true) {
            if (canceled.get()) {
                throw new Failure(Failure.Code.CANCELED, "Worker canceled");
            }
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                throw new Failure(Failure.Code.TIMEOUT, "Worker deadline passed");
            }
            try {
                text = answer.get(Math.min(TimeUnit.NANOSECONDS.toMillis(left) + 1, RECHECK_MS), TimeUnit.MILLISECONDS);
                break;
            } catch (TimeoutException waiting) {
                reauthorize.run();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new Failure(Failure.Code.CANCELED, "Worker wait interrupted");
            } catch (ExecutionException ex) {
                if (ex.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                throw ex.getCause() instanceof IOException io ? io : new IOException(ex.getCause());
            }
        }
        reauthorize.run();
        JsonNode reply = CanonicalJson.object(text);
        if (reply.path("ok").asBoolean(false)) {
            JsonNode result = reply.path("result");
            if (!result.isObject()) {
                throw new Failure(Failure.Code.UNAVAILABLE, "Worker result is not an object");
            }
            return CanonicalJson.canonicalObject(result.toString());
        }
        Failure.Code code = Arrays.stream(Failure.Code.values())
                .filter(c -> c.name().equals(reply.path("code").asText()))
                .findFirst().orElse(Failure.Code.UNAVAILABLE);
        throw new Failure(code, "Worker reported " + code);
    }

    private static void write(OutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > LIMIT) {
            throw new IOException("Worker request exceeds capacity");
        }
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(bytes.length);
        data.write(bytes);
        data.flush();
    }

    /** One frame; the end of the stream before a whole frame means the worker gave no answer. */
    private static String read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int length = data.readInt();
        if (length < 2 || length > LIMIT) {
            throw new IOException("Invalid worker frame length");
        }
        byte[] body = new byte[length];
        data.readFully(body);
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body)).toString();
    }

    private static void drain(InputStream err) {
        try (err) {
            err.transferTo(OutputStream.nullOutputStream());
        } catch (IOException ignored) {
            // The stream closes when the worker is stopped.
        }
    }
}
