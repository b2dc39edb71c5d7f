/*
 * The module's HTTP client calls: a form POST to the token endpoint and GETs of discovery, keys and
 * UserInfo. Each answer keeps its status and body; json parses the body when it is JSON, object
 * insists on an object. Transport errors become UNAVAILABLE, an elapsed timeout TIMEOUT.
 */
package com.rennerio.scadaops.oidc;

import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/** HTTP for OpenID Connect: JSON answers, form posts, no redirects followed. */
final class Http {

  /** One answer: the status and the body text. */
  record Answer(int status, String body) {
    /** The parsed body, or null when it is not JSON. */
    Object json() {
      try {
        return body == null || body.isBlank() ? null : Json.parse(body);
      } catch (IllegalArgumentException notJson) {
        return null;
      }
    }

    /** The body as a JSON object; anything else fails as UNAVAILABLE. */
    Map<?, ?> object() {
      if (json() instanceof Map<?, ?> map) {
        return map;
      }
      throw new Failure(Failure.Code.UNAVAILABLE, "The provider's answer is not a JSON object");
    }
  }

  private final HttpClient client;

  Http(HttpClient client) {
    this.client = client;
  }

  static HttpClient defaultClient() {
    return HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(10))
        .build();
  }

  /** application/x-www-form-urlencoded encoding, also used for Basic client credentials. */
  static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  Answer postForm(URI uri, Duration timeout, Map<String, String> form, String basicOrNull) {
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> e : form.entrySet()) {
      if (body.length() > 0) {
        body.append('&');
      }
      body.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
    }
    HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(timeout)
        .header("Content-Type", "application/x-www-form-urlencoded")
        .header("Accept", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
    if (basicOrNull != null) {
      request.header("Authorization", "Basic " + basicOrNull);
    }
    return send(request.build());
  }

  Answer get(URI uri, Duration timeout, String bearerOrNull) {
    HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(timeout)
        .header("Accept", "application/json").GET();
    if (bearerOrNull != null) {
      request.header("Authorization", "Bearer " + bearerOrNull);
    }
    return send(request.build());
  }

  private Answer send(HttpRequest request) {
    try {
      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
      return new Answer(response.statusCode(), response.body());
    } catch (HttpTimeoutException timeout) {
      throw new Failure(Failure.Code.TIMEOUT, "The provider did not answer in time: " + request.uri());
    } catch (IOException failure) {
      throw new Failure(Failure.Code.UNAVAILABLE, "The provider cannot be reached: " + request.uri());
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw new Failure(Failure.Code.CANCELED, "Interrupted while calling the provider");
    }
  }
}
