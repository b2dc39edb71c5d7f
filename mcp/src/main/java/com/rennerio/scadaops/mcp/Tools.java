/*
 * Converts MCP protocol maps into the store's and SDK's types. listed validates one tools/list
 * entry, renders its schemas, sets size limits and hint flags, and computes the definition hash
 * that ToolStore compares against approvals. result turns a tools/call reply into a ToolResult
 * whose content is capped by a shared character budget. Invalid tool entries give null instead of
 * throwing.
 */
package com.rennerio.scadaops.mcp;

import com.rennerio.scadaops.sdk.mcp.McpToolProvider;
import com.rennerio.scadaops.sdk.mcp.McpToolProvider.Content;
import com.rennerio.scadaops.sdk.mcp.McpToolProvider.ToolResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Protocol-to-contract conversion and stable definition identity. */
final class Tools {
  /**
   * Character limits: descriptions are cut to this length, while tools whose rendered input or
   * output schema exceeds MAX_SCHEMA are rejected outright.
   */
  static final int MAX_DESCRIPTION = 16 * 1024;
  static final int MAX_SCHEMA = 256 * 1024;

  private Tools() {
  }

  /**
   * Returns null when the name is not a String matching McpToolProvider.NAME, when inputSchema is
   * not an object, or when either rendered schema is too long.
   */
  static ToolStore.Listed listed(Map<String, Object> tool) {
    if (!(tool.get("name") instanceof String name) || !McpToolProvider.NAME.matcher(name).matches())
      return null;
    if (!(tool.get("inputSchema") instanceof Map<?, ?> input))
      return null;
    Object output = tool.get("outputSchema") instanceof Map<?, ?> schema ? schema : null;
    // The top-level title wins; an annotations title is used only when the top-level one is
    // missing or not a String.
    var annotations = tool.get("annotations") instanceof Map<?, ?> values ? values : Map.<String, Object>of();
    String title = tool.get("title") instanceof String text
        ? text
        : annotations.get("title") instanceof String legacy ? legacy : null;
    String description = tool.get("description") instanceof String text ? text : "";
    String inputText = Json.render(input);
    String outputText = output == null ? null : Json.render(output);
    if (inputText.length() > MAX_SCHEMA || outputText != null && outputText.length() > MAX_SCHEMA)
      return null;
    // Hints default toward caution: a tool counts as destructive unless it is marked read-only or
    // sets destructiveHint to false. No annotations gives readOnly false and destructive true, and
    // readOnlyHint true with destructiveHint true still gives destructive false.
    boolean readOnly = Boolean.TRUE.equals(annotations.get("readOnlyHint"));
    // The hash below takes the raw title and annotations and the description before cutting, so
    // any change in these, even past the stored limits, gives a new hash.
    boolean destructive = !readOnly && !Boolean.FALSE.equals(annotations.get("destructiveHint"));
    return new ToolStore.Listed(
        name,
        title == null ? null : bounded(title, 256),
        bounded(description, MAX_DESCRIPTION),
        inputText,
        outputText,
        readOnly,
        destructive,
        hash(name, tool.get("title"), description, input, output, tool.get("annotations")));
  }

  /** Hashes the canonical form of the tool's definition fields. */
  static String hash(String name, Object title, String description, Object input, Object output, Object annotations) {
    // A fixed key set is hashed through Json.canonical, so equal definitions give the same hex
    // digest; absent fields are put as null.
    var identity = new LinkedHashMap<String, Object>();
    identity.put("name", name);
    identity.put("title", title);
    identity.put("description", description);
    identity.put("inputSchema", input);
    identity.put("outputSchema", output);
    identity.put("annotations", annotations);
    return sha256(Json.canonical(identity));
  }

  static String sha256(String text) {
    try {
      return HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Content blocks share a 100000-character budget, and once it reaches 0 every later block is
   * skipped. Text is cut to what remains. Image or audio data is kept whole only if it fits;
   * otherwise the block is rendered as JSON text and cut. With 80000 chars of text, a 30000-char
   * image becomes 20000 chars of JSON, and later blocks are skipped.
   */
  static ToolResult result(Map<String, Object> result) {
    var content = new ArrayList<Content>();
    int budget = 100000;
    var blocks = result.get("content") instanceof List<?> values ? values : List.of();
    for (var value : blocks) {
      // Non-object blocks are skipped.
      if (!(value instanceof Map<?, ?> block) || budget <= 0)
        continue;
      String type = block.get("type") instanceof String text ? text : "";
      Content c;
      if (type.equals("text") && block.get("text") instanceof String text) {
        c = Content.text(cut(text, budget));
        budget -= c.text().length();
      } else if ((type.equals("image") || type.equals("audio"))
          && block.get("data") instanceof String data
          && block.get("mimeType") instanceof String mime
          && data.length() <= budget) {
        c = new Content(type, null, bounded(mime, 128), data);
        budget -= data.length();
      } else {
        c = Content.text(cut(Json.render(block), budget));
        budget -= c.text().length();
      }
      content.add(c);
    }
    String structured = null;
    // Structured content has its own limit and is dropped entirely when its rendering is longer
    // than 100000 characters.
    if (result.get("structuredContent") instanceof Map<?, ?> map) {
      String rendered = Json.render(map);
      if (rendered.length() <= 100000)
        structured = rendered;
    }
    boolean error = Boolean.TRUE.equals(result.get("isError"));
    return new ToolResult(content, structured, error);
  }

  /**
   * Clamps a negative max to 0.
   */
  private static String cut(String text, int max) {
    return text.length() <= max ? text : text.substring(0, Math.max(0, max));
  }

  /**
   * Cuts by UTF-16 char count, not by code points.
   */
  static String bounded(String text, int max) {
    return text.length() <= max ? text : text.substring(0, max);
  }
}
