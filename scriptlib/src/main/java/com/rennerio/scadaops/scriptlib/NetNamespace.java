/*
 * Serves the "net" script namespace. call dispatches the four simple verbs to simple and the
 * general form to request. Both assemble a body, content type, headers and timeouts and pass them
 * to send. send validates the URL through target against the scheme and the Settings allow list,
 * then uses a one-off HttpClient that never follows redirects. It reads at most MAX_BODY bytes and
 * returns the status, lower-cased headers and decoded body. The simple verbs return only the body
 * and by default fail on 4xx/5xx, while request returns all three as a dict.
 */
package com.rennerio.scadaops.scriptlib;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.scripts.ScriptNamespace;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * HTTP requests from the gateway to hosts on an allow list.
 *
 * <p>Only http and https URLs whose host and port are on the allow list are called, and
 * redirects are not followed. Response bodies are bounded, and connection headers given by
 * a script are dropped.
 */
final class NetNamespace implements ScriptNamespace {

  static final String NAME = "net";

  /** The largest response body read in. */
  static final int MAX_BODY = 1_044_480;

  /** Connection headers a script may not set; they are skipped. */
  private static final Set<String> HOP_HEADERS =
      Set.of("connection", "content-length", "expect", "host", "upgrade");

  /**
   * Settings supplies both the host and port allow check and the upper bound for every timeout.
   */
  private final Settings settings;

  NetNamespace(Settings settings) {
    this.settings = settings;
  }

  private static ScriptNamespace.Parameter p(String name, String type, boolean required,
      String doc) {
    return new ScriptNamespace.Parameter(name, type, required, doc);
  }

  /**
   * The options shared by the four simple verbs, appended after each verb's own parameters so
   * those come first.
   */
  private static final List<ScriptNamespace.Parameter> TAIL = List.of(
      p("connectTimeout", "integer", false, "Connect timeout in milliseconds (10000)"),
      p("readTimeout", "integer", false, "Read timeout in milliseconds (60000)"),
      p("username", "string", false, "Basic authentication user"),
      p("password", "string", false, "Basic authentication password"),
      p("headerValues", "object", false, "Request headers by name"),
      p("throwOnError", "boolean", false, "Raise on a 4xx or 5xx status (true)"));

  private static List<ScriptNamespace.Parameter> with(List<ScriptNamespace.Parameter> head) {
    // Copied into a mutable list so the immutable TAIL itself is never changed.
    ArrayList<ScriptNamespace.Parameter> all = new ArrayList<>(head);
    all.addAll(TAIL);
    return all;
  }

  @Override
  public Descriptor descriptor() {
    return new Descriptor(NAME, "HTTP requests from the gateway to hosts on its allow list",
        List.of(
            new Function("httpGet", "GET a URL and return the body as text.",
                with(List.of(p("url", "string", true, "The URL (http or https)"))), "string"),
            new Function("httpPost",
                "POST to a URL and return the body as text. A dict as the second argument is"
                    + " sent form-encoded; otherwise contentType and postData are sent as"
                    + " given.", with(List.of(
                    p("url", "string", true, "The URL"),
                    p("contentType", "string", false, "Content type, or a dict of form fields"),
                    p("postData", "string", false, "The body text"))), "string"),
            new Function("httpPut", "PUT to a URL and return the body as text.",
                with(List.of(
                    p("url", "string", true, "The URL"),
                    p("contentType", "string", false, "Content type, or a dict of form fields"),
                    p("putData", "string", false, "The body text"))), "string"),
            new Function("httpDelete", "DELETE a URL and return the body as text.",
                with(List.of(p("url", "string", true, "The URL"),
                    p("contentType", "string", false, "Content type"))), "string"),
            new Function("request",
                "Any method; returns {status, headers, body} and never raises on the status.",
                List.of(
                    p("method", "string", true,
                        "GET, POST, PUT, PATCH, DELETE or HEAD"),
                    p("url", "string", true, "The URL"),
                    p("body", "string", false, "The body text"),
                    p("contentType", "string", false, "Content type of the body"),
                    p("headers", "object", false, "Request headers by name"),
                    p("timeout", "integer", false, "Read timeout in milliseconds (60000)"),
                    p("username", "string", false, "Basic authentication user"),
                    p("password", "string", false, "Basic authentication password")), "object")));
  }

  @Override
  public String call(ScriptNamespace.CallContext context, String function, String argsJson) {
    Args args = new Args("system.net." + function, argsJson);
    return switch (function) {
      // Null keys mean httpGet never sends a body or a content type.
      case "httpGet" -> Json.render(simple(args, "GET", null, null));
      case "httpPost" -> Json.render(simple(args, "POST", "contentType", "postData"));
      case "httpPut" -> Json.render(simple(args, "PUT", "contentType", "putData"));
      // httpDelete has no data key, so it sends a body only when a dict of form fields is given in
      // place of the content type.
      case "httpDelete" -> Json.render(simple(args, "DELETE", "contentType", null));
      case "request" -> Json.render(request(args));
      default -> throw new Failure(Failure.Code.UNSUPPORTED, "system.net." + function);
    };
  }

  /**
   * The four simple verbs: each returns the body as text and, unless {@code throwOnError}
   * is false, fails on a 4xx or 5xx status.
   */
  private Object simple(Args args, String method, String typeKey, String dataKey) {
    String contentType = null;
    String body = null;
    if (typeKey != null) {
      Object type = args.raw(typeKey);
      // A dict in the content-type position is the form itself. It fixes the content type and
      // becomes the body, and any postData or putData is ignored.
      if (type instanceof Map<?, ?> form) {
        contentType = "application/x-www-form-urlencoded";
        body = formEncode(form);
      } else {
        contentType = args.text(typeKey, null);
        body = dataKey == null ? null : bodyText(args, dataKey, contentType);
      }
    }
    // Timeouts default to 10 s to connect and 60 s to read. A given value must lie between 100 ms
    // and settings.maxTimeout(); one outside that range is refused, not clamped.
    Response response = send(args, method, args.requiredText("url"), body, contentType,
        args.textMap("headerValues"),
        args.integer("connectTimeout", 10_000, 100, settings.maxTimeout().toMillis()),
        args.integer("readTimeout", 60_000, 100, settings.maxTimeout().toMillis()));
    // The status is checked only after the body has been read. With throwOnError false, an error
    // page's body is returned as ordinary text. A redirect status is below 400, so its body is
    // returned too.
    if (response.status >= 400 && args.bool("throwOnError", true)) {
      throw new Failure(Failure.Code.UNAVAILABLE,
          args.label() + ": HTTP " + response.status + " from " + response.host);
    }
    return response.body;
  }

  /**
   * The body a simple verb sends: text as given; other values as JSON when the content type
   * says JSON, a dict otherwise form-encoded, anything else as JSON.
   */
  private static String bodyText(Args args, String dataKey, String contentType) {
    Object data = args.raw(dataKey);
    if (data == null) {
      return null;
    }
    if (data instanceof String text) {
      return text;
    }
    // Any content type mentioning json qualifies, case-insensitively, so
    // "application/vnd.api+json" also gets a JSON body.
    if (contentType != null && contentType.toLowerCase(java.util.Locale.ROOT).contains("json")) {
      return Json.render(data);
    }
    // For example, with "text/plain" a dict is form-encoded, while a list or number is still
    // rendered as JSON.
    if (data instanceof Map<?, ?> form) {
      return formEncode(form);
    }
    return Json.render(data);
  }

  /** The general request: never raises on the status, hands headers and body back. */
  private Object request(Args args) {
    // Upper-cased first, so "patch" is accepted as PATCH.
    String method = args.requiredText("method").toUpperCase(java.util.Locale.ROOT);
    if (!Set.of("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD").contains(method)) {
      throw args.invalid("method must be GET, POST, PUT, PATCH, DELETE or HEAD");
    }
    Object raw = args.raw("body");
    String body = raw == null ? null : raw instanceof String text ? text : Json.render(raw);
    String contentType = args.text("contentType", null);
    // A non-text body without a content type is labelled application/json. A text body without one
    // is sent with no Content-Type header.
    if (contentType == null && raw != null && !(raw instanceof String)) {
      contentType = "application/json";
    }
    long timeout = args.integer("timeout", 60_000, 100, settings.maxTimeout().toMillis());
    Response response = send(args, method, args.requiredText("url"), body, contentType,
        args.textMap("headers"), Math.min(10_000, timeout), timeout);
    Map<String, Object> out = new java.util.LinkedHashMap<>();
    out.put("status", response.status);
    out.put("headers", response.headers);
    out.put("body", response.body);
    return out;
  }

  /**
   * host is kept only so failure messages can name the server.
   */
  private record Response(int status, Map<String, String> headers, String body, String host) {}

  private Response send(Args args, String method, String url, String body, String contentType,
      Map<String, String> headers, long connectMs, long readMs) {
    URI uri = target(args, url);
    HttpRequest.Builder request = HttpRequest.newBuilder(uri)
        .timeout(Duration.ofMillis(readMs));
    for (Map.Entry<String, String> e : headers.entrySet()) {
      // Names are compared lower-cased, so "Host" and "HOST" are both dropped silently rather than
      // refused.
      if (HOP_HEADERS.contains(e.getKey().toLowerCase(java.util.Locale.ROOT))) {
        continue;
      }
      try {
        // The builder refuses names and values it considers invalid or restricted with
        // IllegalArgumentException, which is reported as invalid configuration.
        request.header(e.getKey(), e.getValue());
      } catch (IllegalArgumentException invalid) {
        throw args.invalid("header " + e.getKey() + " is not valid");
      }
    }
    // A content type is only sent along with a body.
    if (contentType != null && body != null) {
      request.header("Content-Type", contentType);
    }
    String username = args.text("username", null);
    if (username != null) {
      // The password defaults to empty, so a username alone sends "user:" Base64-encoded from
      // UTF-8.
      String token = username + ":" + args.text("password", "");
      request.header("Authorization", "Basic "
          + java.util.Base64.getEncoder().encodeToString(
              token.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }
    // A text body is always encoded as UTF-8, whatever charset the content type names.
    request.method(method, body == null
        ? HttpRequest.BodyPublishers.noBody()
        : HttpRequest.BodyPublishers.ofString(body, java.nio.charset.StandardCharsets.UTF_8));

    // A fresh client per request lets each call carry its own connect timeout. It is closed in the
    // finally block on every path.
    HttpClient client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofMillis(connectMs))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();
    CompletableFuture<Void> deadline = new CompletableFuture<>();
    try {
      HttpResponse<InputStream> response =
          client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
      byte[] bytes;
      // The read timeout also bounds reading the body: once it passes, the client is shut down,
      // which ends a stalled read.
      deadline.orTimeout(readMs, TimeUnit.MILLISECONDS).whenComplete((done, late) -> {
        if (late != null) {
          client.shutdownNow();
        }
      });
      // Bounded: one byte past the limit is read only to detect the overrun.
      try (InputStream in = response.body()) {
        // Reads at most MAX_BODY + 1 bytes, so a body of exactly 1,044,480 bytes passes and one of
        // 1,044,481 is refused.
        bytes = in.readNBytes(MAX_BODY + 1);
      }
      if (bytes.length > MAX_BODY) {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
            args.label() + ": the response is larger than " + MAX_BODY + " bytes");
      }
      Map<String, String> responseHeaders = new java.util.LinkedHashMap<>();
      // Repeated headers are joined with ", ". Names are lower-cased so lookups ignore case, and
      // names differing only in case overwrite each other.
      response.headers().map().forEach(
          (k, v) -> responseHeaders.put(k.toLowerCase(java.util.Locale.ROOT),
              String.join(", ", v)));
      // Decoded with the charset the response declares, UTF-8 otherwise.
      java.nio.charset.Charset charset = charset(responseHeaders.get("content-type"));
      return new Response(response.statusCode(), responseHeaders,
          new String(bytes, charset), uri.getHost());
    } catch (HttpTimeoutException timeout) {
      throw new Failure(Failure.Code.TIMEOUT, args.label() + ": " + uri.getHost() + " timed out");
    } catch (IOException failure) {
      if (deadline.isCompletedExceptionally()) {
        throw new Failure(Failure.Code.TIMEOUT, args.label() + ": " + uri.getHost() + " timed out");
      }
      throw new Failure(Failure.Code.UNAVAILABLE,
          args.label() + ": " + uri.getHost() + " " + failure.getClass().getSimpleName());
    } catch (InterruptedException interrupted) {
      // Restores the interrupt flag before failing, so callers further up still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new Failure(Failure.Code.CANCELED, args.label() + ": interrupted");
    } finally {
      deadline.complete(null);
      client.close();
    }
  }

  /**
   * The URL when it is http(s), has a host and is on the allow list.
   */
  URI target(Args args, String url) {
    URI uri;
    try {
      uri = new URI(url);
    } catch (URISyntaxException invalid) {
      throw args.invalid("url is not valid");
    }
    // A URL without a scheme yields "" and is refused along with every scheme other than http and
    // https.
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
    if (!scheme.equals("http") && !scheme.equals("https")) {
      throw args.invalid("url must be http or https");
    }
    if (uri.getHost() == null || uri.getHost().isEmpty()) {
      throw args.invalid("url needs a host");
    }
    int port = uri.getPort() >= 0 ? uri.getPort() : scheme.equals("https") ? 443 : 80;
    // The check uses the host text exactly as written in the URL together with the resolved port.
    if (!settings.allows(uri.getHost(), port)) {
      throw new Failure(Failure.Code.PERMISSION_DENIED,
          args.label() + ": " + uri.getHost()
              + " is not on the gateway's allow list (scadaops.scriptlib.netAllow)");
    }
    return uri;
  }

  /** A dict of fields form-encoded, the way an HTML form posts them. */
  static String formEncode(Map<?, ?> form) {
    // Keys and values are URL-encoded as UTF-8 in the map's iteration order, and null values
    // become empty. For example, a with "x y" and b with null gives "a=x+y&b=".
    StringBuilder out = new StringBuilder();
    for (Map.Entry<?, ?> e : form.entrySet()) {
      if (out.length() > 0) {
        out.append('&');
      }
      out.append(java.net.URLEncoder.encode(String.valueOf(e.getKey()),
              java.nio.charset.StandardCharsets.UTF_8))
          .append('=')
          .append(java.net.URLEncoder.encode(
              e.getValue() == null ? "" : e.getValue() instanceof String
                  ? (String) e.getValue() : Json.render(e.getValue()),
              java.nio.charset.StandardCharsets.UTF_8));
    }
    return out.toString();
  }

  /** The charset a response declares, defaulting to UTF-8. */
  static java.nio.charset.Charset charset(String contentType) {
    if (contentType == null) {
      return java.nio.charset.StandardCharsets.UTF_8;
    }
    // Parameters are split on ';' and lower-cased. For example, text/html; charset="ISO-8859-1"
    // gives iso-8859-1 once the quotes are stripped, and the name lookup ignores case.
    for (String part : contentType.split(";")) {
      String p = part.trim().toLowerCase(java.util.Locale.ROOT);
      if (p.startsWith("charset=")) {
        try {
          // substring(8) skips the eight characters of "charset=".
          return java.nio.charset.Charset.forName(
              p.substring(8).replace("\"", ""));
        } catch (IllegalArgumentException unknown) {
          // An unknown or malformed charset falls back to UTF-8 rather than failing the request.
          return java.nio.charset.StandardCharsets.UTF_8;
        }
      }
    }
    return java.nio.charset.StandardCharsets.UTF_8;
  }
}
