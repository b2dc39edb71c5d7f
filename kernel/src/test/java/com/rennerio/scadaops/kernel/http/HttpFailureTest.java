package com.rennerio.scadaops.kernel.http;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.http.Context;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpFailureTest {

    /** HttpServer.fail uses none of the server's state, so the server is made without its constructor. */
    private static HttpServer server() throws Exception {
        var constructor = sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(HttpServer.class, Object.class.getDeclaredConstructor());
        return (HttpServer) constructor.newInstance();
    }

    /** The status, headers and body that fail writes. */
    private static Map<String, Object> answer(Exception ex) throws Exception {
        Map<String, Object> written = new HashMap<>();
        Context ctx = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "status" -> written.put("status", args[0]);
                        case "result" -> written.put("body", WireJson.MAPPER.readTree((String) args[0]));
                        case "header" -> written.put((String) args[0], args[1]);
                        case "method", "path" -> { return null; }
                        default -> { }
                    }
                    return method.getReturnType() == Context.class ? proxy : null;
                });
        server().fail(ctx, ex);
        return written;
    }

    @Test
    void refusalsKeepTheirOwnStatusAndFieldsAndFailuresMapByCode() throws Exception {
        Map<String, Object> stale = answer(new ApiRefusal(409, "CONFLICT", "stale", Map.of("revision", "r7")));
        assertEquals(409, stale.get("status"));
        JsonNode body = (JsonNode) stale.get("body");
        assertEquals("CONFLICT", body.path("code").asText());
        assertEquals("r7", body.path("revision").asText());

        var details = WireJson.object().put("head", "h1");
        assertEquals("h1", ((JsonNode) answer(new ApiRefusal(400, "LIMITS", "too many", Map.of(), details))
                .get("body")).path("head").asText());

        Map<Failure.Code, Integer> statuses = Map.of(Failure.Code.INVALID_CONFIGURATION, 400,
                Failure.Code.PERMISSION_DENIED, 403, Failure.Code.NOT_FOUND, 404, Failure.Code.CONFLICT, 409,
                Failure.Code.CAPACITY_EXHAUSTED, 429, Failure.Code.UNSUPPORTED, 501, Failure.Code.UNAVAILABLE, 503,
                Failure.Code.TIMEOUT, 504, Failure.Code.INDETERMINATE, 500);
        statuses.forEach((code, status) -> {
            try {
                Map<String, Object> failed = answer(new Failure(code, null));
                assertEquals(status, failed.get("status"), code.name());
                assertEquals(code.name(), ((JsonNode) failed.get("body")).path("message").asText());
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        assertEquals(500, answer(new IllegalStateException("secret")).get("status"));
    }
}
