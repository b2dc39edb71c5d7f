/*
 * Defines the AI completion capability. A Request checks its messages and response format when it
 * is built, goes through complete with a connection id, and comes back as a Completion carrying
 * Usage. disclosure returns per-connection limits on what may be sent. Failures travel as the
 * SDK's Failure. Code maps its own closed names onto the coarser Failure.Code and writes its name
 * as a message prefix, so of can recover the exact name later. The toString overrides print sizes
 * and models only, never prompt or answer text.
 */
package com.rennerio.scadaops.sdk.ai;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The capability service the AI connector registers: a text completion,
 * bounded by a closed vocabulary of named failures.
 *
 * <p>The caller is not a parameter: who asked is carried by the
 * invocation.</p>
 */
public interface AiService {

    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/ai");
    NamespacedId USE = new NamespacedId("com.rennerio.scadaops/ai.use");

    /** Bounds the number of messages in one request. */
    int MAX_MESSAGES = 64;

    /** The largest schema accepted, in characters. */
    int MAX_SCHEMA_CHARS = 64 * 1024;

    enum Role { USER, ASSISTANT }

    /**
     * How the model is told to answer. {@code JSON_SCHEMA} requires a
     * {@code jsonSchema} on the request; the other formats forbid one.
     */
    enum ResponseFormat { TEXT, JSON, JSON_SCHEMA }

    /** The closed vocabulary a caller branches on. */
    enum Code {
        TIMEOUT,
        RATE_LIMITED,
        CAPACITY_EXHAUSTED,
        MALFORMED_OUTPUT,
        PERMISSION_DENIED,
        INVALID_CONFIGURATION,
        UNAVAILABLE;

        /**
         * MALFORMED_OUTPUT becomes INDETERMINATE, and RATE_LIMITED and UNAVAILABLE share one
         * coarse code, so only the message prefix from failure tells those two apart.
         */
        public Failure.Code failureCode() {
            return switch (this) {
                case TIMEOUT -> Failure.Code.TIMEOUT;
                case CAPACITY_EXHAUSTED -> Failure.Code.CAPACITY_EXHAUSTED;
                case MALFORMED_OUTPUT -> Failure.Code.INDETERMINATE;
                case PERMISSION_DENIED -> Failure.Code.PERMISSION_DENIED;
                case INVALID_CONFIGURATION -> Failure.Code.INVALID_CONFIGURATION;
                // No finer coarse code exists; the message still names the kind.
                case RATE_LIMITED, UNAVAILABLE -> Failure.Code.UNAVAILABLE;
            };
        }

        public Failure failure(String message) {
            // RATE_LIMITED.failure("quota") yields coarse UNAVAILABLE with message "RATE_LIMITED:
            // quota", and of reads the prefix back as RATE_LIMITED.
            return new Failure(failureCode(), name() + ": " + message);
        }

        /**
         * The closed reading of a failure. The message's prefix before the
         * first colon is tried first as a code name; otherwise the coarse
         * {@code Failure.Code} is mapped.
         */
        public static Code of(Failure failure) {
            String message = failure.getMessage();
            if (message != null) {
                int colon = message.indexOf(':');
                // colon > 0 skips messages with no colon or a leading one; the prefix must match a
                // name exactly, so "RATE_LIMITED : x" with a space falls through to the coarse
                // mapping.
                if (colon > 0) {
                    for (Code candidate : values()) {
                        if (candidate.name().equals(message.substring(0, colon))) return candidate;
                    }
                }
            }
            // Without a prefix, NOT_FOUND and UNSUPPORTED read as INVALID_CONFIGURATION and every
            // other code, INDETERMINATE included, reads as UNAVAILABLE, so an unprefixed
            // MALFORMED_OUTPUT does not round-trip.
            return switch (failure.code()) {
                case TIMEOUT -> TIMEOUT;
                case CAPACITY_EXHAUSTED -> CAPACITY_EXHAUSTED;
                case PERMISSION_DENIED -> PERMISSION_DENIED;
                case INVALID_CONFIGURATION, NOT_FOUND, UNSUPPORTED -> INVALID_CONFIGURATION;
                default -> UNAVAILABLE;
            };
        }
    }

    record Message(Role role, String text) {
        public Message {
            Objects.requireNonNull(role);
            Objects.requireNonNull(text);
        }

        // Prints the length only, never the text.
        @Override
        public String toString() {
            return "Message[" + role + ", " + text.length() + " chars]";
        }
    }

    /**
     * One completion.
     */
    record Request(
            String model,
            /** The system prompt; null for none. */
            String instructions,
            List<Message> messages,
            ResponseFormat responseFormat,
            /** Required for {@code JSON_SCHEMA}, and only for it. */
            String jsonSchema,
            Integer maxOutputTokens,
            Double temperature,
            Long timeoutMs) {

        public Request {
            // Copying first means the size check runs on the stored list; a null list or null
            // element throws NullPointerException.
            messages = List.copyOf(messages);
            Objects.requireNonNull(responseFormat);
            if (messages.isEmpty() || messages.size() > MAX_MESSAGES) {
                throw new IllegalArgumentException("1 to " + MAX_MESSAGES + " messages");
            }
            // The two sides must agree: JSON with a schema, or JSON_SCHEMA with none, both throw.
            if ((responseFormat == ResponseFormat.JSON_SCHEMA) != (jsonSchema != null)) {
                throw new IllegalArgumentException("jsonSchema goes with JSON_SCHEMA only");
            }
            // The limit is 65536 UTF-16 chars, counted by String.length.
            if (jsonSchema != null && jsonSchema.length() > MAX_SCHEMA_CHARS) {
                throw new IllegalArgumentException("jsonSchema is too long");
            }
        }

        /** The common shape: one system prompt, one user message. */
        public static Request of(String instructions, String prompt, ResponseFormat format) {
            // jsonSchema is always null here, so passing JSON_SCHEMA throws; a null prompt throws
            // in Message.
            return new Request(null, instructions, List.of(new Message(Role.USER, prompt)), format, null, null, null, null);
        }

        /** Characters of the instructions and all message texts. */
        public long chars() {
            // Summed as long; instructions of 10 chars plus messages of 5 and 7 give 22.
            long total = instructions == null ? 0 : instructions.length();
            for (var message : messages) total += message.text().length();
            return total;
        }

        @Override
        public String toString() {
            // Instructions, schema and message texts are left out.
            return "Request[" + model + ", " + messages.size() + " messages, " + responseFormat + "]";
        }
    }

    record Usage(long inputTokens, long outputTokens) {
        public Usage {
            // Zero is allowed; only negative counts throw.
            if (inputTokens < 0 || outputTokens < 0) throw new IllegalArgumentException("Negative");
        }
    }

    record Completion(
            String text,
            String json,
            String stopReason,
            Usage usage,
            String model,
            long latencyMs) {
        /**
         * text is required even when json carries the answer; json, stopReason and model may be
         * null.
         */
        public Completion {
            Objects.requireNonNull(text);
            Objects.requireNonNull(usage);
        }

        @Override
        public String toString() {
            return "Completion[" + model + ", " + usage + ", " + latencyMs + " ms]";
        }
    }

    /**
     * Completes a request over the given connection.
     */
    Completion complete(Invocation as, UUID connectionId, Request request);

    /**
     * What is admissible toward the AI provider for the given connection.
     */
    Disclosure disclosure(Invocation as, UUID connectionId);

    record Disclosure(boolean allowEventData, List<String> redactPaths) {
        public Disclosure {
            // Copied like Drained.calls, so a null list or null path throws.
            redactPaths = List.copyOf(redactPaths);
        }
    }
}
