/*
 * Parses a stored tag-provider body into a RemoteProvider, returning empty for unreadable JSON,
 * any kind other than REMOTE, or a missing or malformed link or provider UUID. Optional settings
 * fall back to defaults, and the raw body and revision are kept next to the parsed fields.
 */
package com.rennerio.scadaops.kernel.network.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennerio.scadaops.sdk.Digest;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * A tag provider bound to a remote gateway, parsed from its body.
 *
 * <p>Body shape: {@code {"kind":"REMOTE", "name":..., "remote":{ "linkId":..,
 * "providerId":.., "alarms":{..}, "history":{..}}}}.
 */
public record RemoteProvider(UUID id, String name, UUID linkId, UUID remoteProviderId,
                             boolean alarmsEnabled, boolean alarmsSubscribed, boolean historyEnabled,
                             Digest revision, String bodyJson) {

   private static final ObjectMapper MAPPER = new ObjectMapper();
   private static final System.Logger LOG = System.getLogger(RemoteProvider.class.getName());

   /**
    * Every reference field must be non-null; parse always passes a non-null name by defaulting it
    * to an empty string, while direct callers get a NullPointerException.
    */
   public RemoteProvider {
      Objects.requireNonNull(id);
      Objects.requireNonNull(name);
      Objects.requireNonNull(linkId);
      Objects.requireNonNull(remoteProviderId);
      Objects.requireNonNull(revision);
      Objects.requireNonNull(bodyJson);
   }

   public static Optional<RemoteProvider> parse(UUID id, Digest revision, String bodyJson) {
      final JsonNode body;
      try {
         body = MAPPER.readTree(bodyJson);
      } catch (IOException | RuntimeException ex) {
         LOG.log(System.Logger.Level.DEBUG, "Tag provider body not readable", ex);
         return Optional.empty();
      }
      // A body with no kind field gives null from asText(null), so it is treated as a different
      // kind of provider as well.
      if (body == null || !"REMOTE".equals(body.path("kind").asText(null))) {
         return Optional.empty(); // a different kind of provider
      }
      final JsonNode remote = body.path("remote");
      final UUID linkId = uuid(remote.path("linkId"));
      final UUID remoteProviderId = uuid(remote.path("providerId"));
      // Both UUIDs are required; if either is absent, not a string or not in UUID form, the whole
      // body is rejected rather than partly parsed.
      if (linkId == null || remoteProviderId == null) {
         return Optional.empty();
      }
      final JsonNode alarms = remote.path("alarms");
      // Defaults for absent fields: alarms and history enabled, and alarmsSubscribed is true
      // unless mode is exactly "QUERIED", so an unrecognised mode such as "POLL" still counts as
      // subscribed.
      return Optional.of(new RemoteProvider(id, body.path("name").asText(""), linkId, remoteProviderId,
         alarms.path("enabled").asBoolean(true),
         !"QUERIED".equals(alarms.path("mode").asText("SUBSCRIBED")),
         remote.path("history").path("enabled").asBoolean(true),
         revision, bodyJson));
   }

   private static UUID uuid(JsonNode node) {
      // Numbers, objects and missing nodes give null, which parse treats as a rejected body.
      if (!node.isTextual()) {
         return null;
      }
      try {
         return UUID.fromString(node.textValue());
      } catch (IllegalArgumentException ex) {
         return null;
      }
   }
}
