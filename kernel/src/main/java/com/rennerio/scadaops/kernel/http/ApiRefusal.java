/*
 * A refusal that carries its own HTTP answer: the status, the code, the message, extra top-level
 * fields and an optional details object. HttpServer.fail hands it to refused, which writes
 * {code, message, ...fields, ...details} with this status.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/** An API answer other than the mapping of a Failure: a status and a body shape of its own. */
final class ApiRefusal extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int status;
    private final String code;
    private final Map<String, String> fields;
    private final transient ObjectNode details;

    ApiRefusal(int status, String code, String message, Map<String, String> fields) {
        this(status, code, message, fields, null);
    }

    ApiRefusal(int status, String code, String message, Map<String, String> fields, ObjectNode details) {
        super(message);
        this.status = status;
        this.code = code;
        this.fields = Map.copyOf(fields);
        this.details = details;
    }

    int status() {
        return status;
    }

    String code() {
        return code;
    }

    /** Top-level fields put after code and message. */
    Map<String, String> fields() {
        return fields;
    }

    /** Merged into the body last; null when there are none. */
    ObjectNode details() {
        return details;
    }
}
