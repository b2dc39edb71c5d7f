/*
 * Loads gateway.json from the installation directory into an ObjectNode, treating a missing or
 * blank file as an empty object. read() refuses anything but a plain file of at most 64 KiB before
 * parsing it. parse() turns malformed or non-object JSON into INVALID_CONFIGURATION, and section()
 * then picks out one object-valued member.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * Reads {@code gateway.json} from the installation directory, defensively, into a plain JSON object
 * that sections can be picked out of.
 */
public final class GatewayJson {
  public static final String FILE = "gateway.json";
  public static final int MAX_BYTES = 64 * 1024;

  private GatewayJson() {}

  /** Read {@code gateway.json} from the installation directory, or an empty object when absent. */
  public static ObjectNode read(Path home) throws IOException {
    var file = home.resolve(FILE);
    // With NOFOLLOW_LINKS a dangling symlink still counts as present, so it is refused below
    // rather than read as absent.
    if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
      return WireJson.object();
    }
    if (Files.isSymbolicLink(file)
        || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
        || Files.size(file) > MAX_BYTES) {
      // Only files larger than MAX_BYTES are refused, so a file of exactly 65536 bytes is
      // accepted.
      throw new IOException(FILE + " must be a regular file under 64 KiB");
    }
    return parse(Files.readString(file, StandardCharsets.UTF_8));
  }

  /** Parses text to a JSON object. */
  public static ObjectNode parse(String text) {
    if (text.isBlank()) {
      return WireJson.object();
    }
    JsonNode root;
    try {
      root = WireJson.MAPPER.readTree(text);
    } catch (IOException ex) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, FILE + " is not valid JSON");
    }
    // Covers readTree returning null or a missing node when the text holds no value.
    if (root == null || root.isMissingNode()) {
      return WireJson.object();
    }
    if (!root.isObject()) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, FILE + " must be a JSON object");
    }
    return (ObjectNode) root;
  }

  /** The named section, or an empty object when the document does not carry it. */
  public static JsonNode section(JsonNode root, String name) {
    var node = root.path(name);
    // An explicit JSON null is treated like an absent section; the empty object returned is not
    // attached to the root.
    if (node.isMissingNode() || node.isNull()) {
      return WireJson.object();
    }
    if (!node.isObject()) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, FILE + " " + name + " must be an object");
    }
    return node;
  }
}
