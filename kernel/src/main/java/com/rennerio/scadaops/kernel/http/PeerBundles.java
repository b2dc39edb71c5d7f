/*
 * Fetches a support bundle from one peer node over HTTP and unpacks the zip it returns into
 * memory. fetch checks the URL and ticket, posts the request JSON, and hands the response to
 * answer. answer maps the status code, reads the body under MAX_BYTES and passes the bytes to
 * unpack. unpack enforces the name pattern, the file count and a second byte budget on the
 * uncompressed members, and it requires a manifest.json. Every failure along the path becomes a
 * Result with a Status and a reason, so each peer is reported on its own. The client and timeout
 * are fixed per instance, and the two-argument constructor takes both from the caller.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Asks a peer node for its own support bundle and unpacks the answer.
 *
 * <p>What travels to the peer is a ticket, not the caller's credentials. The
 * archive the peer returns is bounded in size and in file count, and its
 * member names are checked before anything reads them. A peer that cannot be
 * reached or answers badly yields a result with a reason, never an exception.
 */
final class PeerBundles {

  private static final System.Logger LOG = System.getLogger(PeerBundles.class.getName());

  /** The peer-side intake. */
  static final String PATH = "/api/v1/redundancy/support-bundle";

  /** The most a peer's archive may cost. */
  static final long MAX_BYTES = 32L * 1024 * 1024;

  /** The most files one archive may carry. */
  static final int MAX_ENTRIES = 500;

  /** Reaching a peer is bounded apart from asking it. */
  static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

  /** Collecting is slower than one probe: the peer reads and zips first. */
  static final Duration TIMEOUT = Duration.ofSeconds(20);

  /**
   * What a member of a peer's archive may be called: relative, ASCII. What
   * does not match is refused whole.
   */
  private static final Pattern ENTRY = Pattern.compile("[A-Za-z0-9._-]+(/[A-Za-z0-9._-]+)*");

  /**
   * Every Result carries one of these. Only INCLUDED comes with entries and a manifest; missing()
   * gives an empty list and a null manifest.
   */
  enum Status {
    /** The bundle was not asked for. */
    NOT_REQUESTED,
    /** No address is configured for the peer. */
    NOT_CONFIGURED,
    /** It answered, with a bundle. */
    INCLUDED,
    /** A timeout, a refusal to connect, or an answer that is not a bundle. */
    UNREACHABLE,
    /** The peer refused the request, or its bundle holds an unsafe path. */
    REFUSED,
    /** It answered, and its archive was not one this node would carry. */
    TOO_LARGE
  }

  /** One member of a peer's archive, uninterpreted. */
  record Entry(String path, byte[] bytes) {}

  /** What asking one peer yielded, carried or refused rather than returned bare. */
  record Result(
      Status status, String node, String reason, List<Entry> entries, JsonNode manifest) {

    Result {
      // List.copyOf makes the entries unmodifiable and rejects a null list or null elements.
      entries = List.copyOf(entries);
    }

    static Result missing(Status status, String node, String reason) {
      return new Result(status, node, reason, List.of(), null);
    }
  }

  /** The part of the ask this collector carries from the operator to a peer. */
  record Request(String token, int windowMinutes, boolean includeLogs, boolean includeAudit) {}

  private final HttpClient client;
  private final Duration timeout;

  /**
   * Redirects are never followed, so the request body with its ticket is posted only to the given
   * base URL. Connecting is bounded by CONNECT_TIMEOUT and each request by TIMEOUT.
   */
  PeerBundles() {
    this(
        HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build(),
        TIMEOUT);
  }

  PeerBundles(HttpClient client, Duration timeout) {
    this.client = client;
    this.timeout = timeout;
  }

  /**
   * Ask {@code baseUrl}'s node for its part of the bundle {@code request}
   * scopes. A peer with no public URL, or no ticket for it, is not asked.
   */
  Result fetch(String node, String baseUrl, Request request) {
    // Both early returns are UNREACHABLE and send nothing. A blank URL or a null token never
    // reaches the client.
    if (baseUrl == null || baseUrl.isBlank()) {
      return Result.missing(
          Status.UNREACHABLE, node, "The peer registered no public URL");
    }
    if (request.token() == null) {
      return Result.missing(
          Status.UNREACHABLE,
          node,
          "No ticket for the peer (the arbiter is unreachable)");
    }
    HttpResponse<InputStream> response;
    // The body is taken as a stream, so readBounded can stop at the size bound instead of
    // buffering a whole oversize answer.
    try {
      response =
          client.send(
              httpRequest(baseUrl, request), HttpResponse.BodyHandlers.ofInputStream());
    } catch (HttpTimeoutException timedOut) {
      // HttpTimeoutException is an IOException, so it must be caught before the broader clause
      // below.
      LOG.log(
          System.Logger.Level.WARNING,
          "Peer support bundle timed out: node=" + node,
          timedOut);
      // The reason names the configured timeout in whole seconds, for example "No answer within 20
      // s" with the default.
      return Result.missing(
          Status.UNREACHABLE, node, "No answer within " + timeout.toSeconds() + " s");
    } catch (IOException | IllegalArgumentException unreachable) {
      // Connection failures and malformed URLs both make the peer unreachable.
      LOG.log(
          System.Logger.Level.WARNING,
          "Peer support bundle unreachable: node=" + node,
          unreachable);
      // URI.create throws IllegalArgumentException for a malformed base URL. The reason is only
      // the exception's class name, for example ConnectException.
      return Result.missing(
          Status.UNREACHABLE, node, unreachable.getClass().getSimpleName());
    } catch (InterruptedException interrupted) {
      // Restores the interrupt flag so the calling thread still sees the interrupt.
      Thread.currentThread().interrupt();
      return Result.missing(Status.UNREACHABLE, node, "Interrupted");
    }
    return answer(node, response);
  }

  private HttpRequest httpRequest(String baseUrl, Request request) {
    // The ticket travels in the JSON body, not in a header, alongside the window and the two
    // include flags.
    var body = WireJson.object();
    body.put("token", request.token());
    body.put("windowMinutes", request.windowMinutes());
    body.put("includeLogs", request.includeLogs());
    body.put("includeAudit", request.includeAudit());
    return HttpRequest.newBuilder(URI.create(baseUrl + PATH))
        .timeout(timeout)
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(WireJson.write(body)))
        .build();
  }

  private static Result answer(String node, HttpResponse<InputStream> response) {
    // try-with-resources closes the body stream on every return path, including the early refusals
    // that never read it.
    try (var body = response.body()) {
      int code = response.statusCode();
      // 401 and 403 are REFUSED. Every other non-200 answer, including a 3xx that is not followed,
      // is UNREACHABLE.
      if (code == 401 || code == 403) {
        return Result.missing(
            Status.REFUSED, node, "The peer refused the request (HTTP " + code + ")");
      }
      if (code != 200) {
        return Result.missing(
            Status.UNREACHABLE, node, "The peer answered HTTP " + code);
      }
      // A null from readBounded means the stream went past MAX_BYTES. The peer answered 200, but
      // nothing is unpacked.
      byte[] zip = readBounded(body);
      if (zip == null) {
        return Result.missing(
            Status.TOO_LARGE,
            node,
            "The peer's bundle is larger than " + MAX_BYTES + " bytes");
      }
      return unpack(node, zip);
    } catch (IOException unreadable) {
      LOG.log(
          System.Logger.Level.WARNING,
          "Peer support bundle unreadable: node=" + node,
          unreadable);
      return Result.missing(Status.UNREACHABLE, node, unreadable.getClass().getSimpleName());
    }
  }

  private static byte[] readBounded(InputStream body) throws IOException {
    var out = new ByteArrayOutputStream();
    byte[] buffer = new byte[64 * 1024];
    long total = 0;
    // The loop ends at end of stream (-1). read on a non-empty buffer blocks for at least one
    // byte, so it does not return 0 here.
    for (int read; (read = body.read(buffer)) > 0; ) {
      total += read;
      // The check runs before writing, so at most MAX_BYTES bytes are kept. A stream of exactly
      // 33554432 bytes passes, and one more byte returns null.
      if (total > MAX_BYTES) {
        return null;
      }
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }

  /** Read the archive the peer returned, under the size and count bounds. */
  static Result unpack(String node, byte[] zip) throws IOException {
    var entries = new ArrayList<Entry>();
    JsonNode manifest = null;
    long total = 0;
    // Names are decoded as UTF-8. A ZipException is mapped below to UNREACHABLE, while other
    // IOExceptions propagate to the caller.
    try (var in = new ZipInputStream(new ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        // Directory entries carry no bytes and are skipped without counting toward MAX_ENTRIES.
        if (entry.isDirectory()) {
          continue;
        }
        String path = entry.getName();
        // The pattern already excludes absolute paths, backslashes and empty segments. The ".."
        // test also rejects any name with two dots in a row, such as a..b. One bad name refuses
        // the whole bundle.
        if (!ENTRY.matcher(path).matches() || path.contains("..")) {
          return Result.missing(
              Status.REFUSED, node, "The peer's bundle holds an unsafe path");
        }
        // The count is checked before reading the entry, so 500 files pass and the 501st refuses
        // the bundle.
        if (entries.size() >= MAX_ENTRIES) {
          return Result.missing(
              Status.TOO_LARGE, node, "The peer's bundle has too many files");
        }
        // Reads at most one byte past the remaining budget, which detects overflow without
        // inflating further. With 10 bytes already used, it asks for 33554423 bytes. This budget
        // covers uncompressed content, apart from the archive's own size.
        byte[] bytes = in.readNBytes((int) (MAX_BYTES - total + 1));
        total += bytes.length;
        if (total > MAX_BYTES) {
          return Result.missing(
              Status.TOO_LARGE,
              node,
              "The peer's bundle is larger than " + MAX_BYTES + " bytes");
        }
        // Only a root-level manifest.json is parsed. A repeated one replaces the earlier manifest,
        // while both stay in entries.
        if (path.equals("manifest.json")) {
          manifest = WireJson.parse(new String(bytes, StandardCharsets.UTF_8));
        }
        entries.add(new Entry(path, bytes));
      }
    } catch (ZipException notABundle) {
      // A peer that answered with something other than a zip is not a bundle
      // this node will unpack on its behalf.
      LOG.log(
          System.Logger.Level.WARNING,
          "Peer support bundle is not a zip: node=" + node,
          notABundle);
      return Result.missing(
          Status.UNREACHABLE, node, "The peer's answer is not a support bundle");
    }
    // An archive with no manifest, an empty one included, does not count as a bundle.
    if (manifest == null) {
      return Result.missing(
          Status.UNREACHABLE, node, "The peer's answer has no manifest");
    }
    return new Result(Status.INCLUDED, node, null, entries, manifest);
  }
}
