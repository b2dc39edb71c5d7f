/*
 * Checks an installation's branding and turns it into JSON, a manifest and icon images. parse
 * reads a nested settings body and refuses unknown keys, bad text, bad colours and file hashes. A
 * hash must be known to the caller's contentTypeOf lookup and be of a type typesOf allows for its
 * Role. inspect checks the raw bytes of an upload for a Role, and typesOf must accept every type
 * it returns, or a file that passed upload would later fail parse. toJson writes the same nested
 * shape parse reads, and manifest and iconPng build what an installed web app is offered. Every
 * refusal is a Failure with the INVALID_CONFIGURATION code.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The appearance of the install: the words, the logos, the colours, the typeface and what is shown while the
 * application loads. A branding carries the SHA-256 of every file it uses, so this model checks what each hash
 * is before it stores it: a file may be a logo, an icon, a favicon, a background or a font.
 *
 * @param font {@code inter}, {@code system}, {@code serif}, {@code rounded}, {@code mono} or {@code custom}
 * @param fontName the CSS family name of an uploaded font, or none
 */
public record Branding(
    String companyName,
    String logoLight,
    String logoDark,
    String favicon,
    String icon,
    String primary,
    String accent,
    String font,
    String fontFile,
    String fontName,
    String signInBackground,
    String signInBackgroundImage,
    String signInText,
    String signInButton,
    String signInWelcome,
    String loadingText,
    String loadingBackground,
    String titleTemplate) {

  /** The installation settings key the branding lives under. */
  public static final String SETTINGS = "branding";

  /** The branding an install starts from: no company name, the built-in colours, the Inter font. */
  public static final Branding NONE =
      new Branding(null, null, null, null, null, null, null, "inter", null, null, null, null, null, null, null, null, null, null);

  /** The font families a branding may pick; {@code custom} needs an uploaded WOFF2 file. */
  public static final List<String> FONTS = List.of("inter", "system", "serif", "rounded", "mono", "custom");

  /** A logo, a background or an icon. */
  public static final long MAX_PICTURE_BYTES = 5L * 1024 * 1024;

  /** The largest favicon file. */
  public static final long MAX_FAVICON_BYTES = 256L * 1024;

  /** The largest WOFF2 font file. */
  public static final long MAX_FONT_BYTES = 2L * 1024 * 1024;

  /** The largest side a PNG favicon may have. */
  public static final int MAX_FAVICON_SIDE = 512;

  /** The smallest side an uploaded icon may have. */
  public static final int MIN_ICON_SIDE = 192;

  /** The sizes, in pixels, the manifest offers the install icon in. */
  public static final List<Integer> ICON_SIZES = List.of(192, 512);

  /**
   * Used with matches(), so the whole value must be a hash sign and three or six hex digits:
   * "#2F6F4F" passes and is stored lower-cased, while "#2f6f4" fails.
   */
  static final Pattern HEX = Pattern.compile("#(?:[0-9a-fA-F]{3}|[0-9a-fA-F]{6})");
  /**
   * Only lower-case hex is accepted and text() does not lower-case, so a hash written in upper
   * case is refused.
   */
  static final Pattern SHA = Pattern.compile("[0-9a-f]{64}");
  /**
   * Only braces around lower-case letters are found, so "{Page}" is never matched and stays in the
   * title as literal text.
   */
  static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z]+)}");
  static final Set<String> PLACEHOLDERS = Set.of("page", "app", "company");

  /** The title an install shows when nobody wrote one: the page, the application, the installation. */
  public static final String DEFAULT_TITLE = "{page} · {app} · {company}";

  /**
   * Reads a branding off a settings body and checks it all: that every picture is a file that was uploaded
   * and that it is of the right kind, and that the colours are colours and the title a title the tab can show.
   *
   * @param contentTypeOf what a SHA-256 is, or {@code null} when no file has that hash
   */
  public static Branding parse(JsonNode body, Function<String, String> contentTypeOf) {
    // A null or non-object body is refused before any field is read.
    if (body == null || !body.isObject()) {
      throw invalid("The branding is an object");
    }
    // Unknown keys fail instead of being dropped, and the prefix names the full path in the
    // message, so a stray logo.size is reported as 'logo.size'.
    known(body, "", Set.of("companyName", "logo", "favicon", "icon", "colors", "font", "signIn", "loading", "titleTemplate"));
    // A missing or null section becomes an empty object, so the lookups below return null instead
    // of failing.
    JsonNode logo = object(body, "logo");
    known(logo, "logo.", Set.of("light", "dark"));
    JsonNode colors = object(body, "colors");
    known(colors, "colors.", Set.of("primary", "accent"));
    JsonNode font = object(body, "font");
    known(font, "font.", Set.of("family", "file", "name"));
    JsonNode signIn = object(body, "signIn");
    known(signIn, "signIn.", Set.of("background", "backgroundImage", "text", "button", "welcome"));
    JsonNode loading = object(body, "loading");
    known(loading, "loading.", Set.of("text", "background"));

    // A missing or blank family falls back to inter; anything longer than 16 characters is refused
    // before the list check.
    String family = text(font, "family", "font.family", 16);
    if (family == null) {
      family = "inter";
    }
    if (!FONTS.contains(family)) {
      throw invalid("font.family is one of " + String.join(", ", FONTS));
    }
    // The file is checked even for non-custom families, so a bad hash still fails here before it
    // is dropped below.
    String fontFile = file(font, "file", "font.file", Role.FONT, contentTypeOf);
    String fontName = text(font, "name", "font.name", 64);
    // text() has already stripped the name and limited it to 64 characters; this only limits which
    // characters it may hold.
    if (fontName != null && !fontName.matches("[A-Za-z0-9 _-]{1,64}")) {
      throw invalid("font.name is letters, digits, spaces, _ or -");
    }
    if ("custom".equals(family) && fontFile == null) {
      throw invalid("font.file is needed for a custom font (a WOFF2 file)");
    }
    // Dropping the file keeps files() and serves() from counting a font that is not in use.
    // fontName is kept either way.
    if (!"custom".equals(family)) {
      fontFile = null;
    }
    String template = text(body, "titleTemplate", "titleTemplate", 128);
    if (template != null) {
      checkTemplate(template, "titleTemplate");
    }
    // The arguments are all strings and follow the record's component order, so a swap would
    // compile and still store fields in the wrong place.
    return new Branding(
        text(body, "companyName", "companyName", 80),
        file(logo, "light", "logo.light", Role.LOGO, contentTypeOf),
        file(logo, "dark", "logo.dark", Role.LOGO, contentTypeOf),
        file(body, "favicon", "favicon", Role.FAVICON, contentTypeOf),
        file(body, "icon", "icon", Role.ICON, contentTypeOf),
        colour(colors, "primary", "colors.primary"),
        colour(colors, "accent", "colors.accent"),
        family,
        fontFile,
        fontName,
        colour(signIn, "background", "signIn.background"),
        file(signIn, "backgroundImage", "signIn.backgroundImage", Role.BACKGROUND, contentTypeOf),
        colour(signIn, "text", "signIn.text"),
        colour(signIn, "button", "signIn.button"),
        text(signIn, "welcome", "signIn.welcome", 500),
        text(loading, "text", "loading.text", 80),
        colour(loading, "background", "loading.background"),
        template);
  }

  /**
   * Checks that a title template uses only the placeholders {@code {page}}, {@code {app}} and
   * {@code {company}} and holds no control character.
   */
  public static void checkTemplate(String template, String where) {
    // Every brace-wrapped lower-case word must be a known name: "{page} - {site}" fails on site.
    Matcher m = PLACEHOLDER.matcher(template);
    while (m.find()) {
      if (!PLACEHOLDERS.contains(m.group(1))) {
        throw invalid(where + ": {" + m.group(1) + "} is no placeholder ({page}, {app}, {company})");
      }
    }
    // Unlike text(), this also refuses newline, so a template that passed text() with a line break
    // fails here.
    if (template.chars().anyMatch(c -> c < 32)) {
      throw invalid(where + " holds a control character");
    }
  }

  /** The SHA-256 of every file the branding refers to. */
  public Set<String> files() {
    // LinkedHashSet keeps field order and merges repeats, so one hash used for both logos counts
    // once.
    Set<String> out = new LinkedHashSet<>();
    for (String sha : new String[] {logoLight, logoDark, favicon, icon, fontFile, signInBackgroundImage}) {
      if (sha != null) {
        out.add(sha);
      }
    }
    return out;
  }

  /**
   * Whether a file with this hash may be served: because this branding uses it, or because it is in the
   * published set. Anything else is refused.
   */
  public boolean serves(String sha256, Set<String> published) {
    // A null hash is never served. files() is rebuilt on every call, so the check always follows
    // the current fields.
    return sha256 != null && (files().contains(sha256) || published.contains(sha256));
  }

  /**
   * Absent values are written as explicit JSON nulls and every section is always present, in the
   * same shape parse reads.
   */
  public ObjectNode toJson() {
    ObjectNode node = WireJson.object();
    put(node, "companyName", companyName);
    ObjectNode logo = node.putObject("logo");
    put(logo, "light", logoLight);
    put(logo, "dark", logoDark);
    put(node, "favicon", favicon);
    put(node, "icon", icon);
    ObjectNode colors = node.putObject("colors");
    put(colors, "primary", primary);
    put(colors, "accent", accent);
    ObjectNode f = node.putObject("font");
    // The family is written as it stands, since parse never leaves it null.
    f.put("family", font);
    put(f, "file", fontFile);
    put(f, "name", fontName);
    ObjectNode s = node.putObject("signIn");
    put(s, "background", signInBackground);
    put(s, "backgroundImage", signInBackgroundImage);
    put(s, "text", signInText);
    put(s, "button", signInButton);
    put(s, "welcome", signInWelcome);
    ObjectNode l = node.putObject("loading");
    put(l, "text", loadingText);
    put(l, "background", loadingBackground);
    put(node, "titleTemplate", titleTemplate);
    return node;
  }

  /** The branding in one line. */
  public String summary() {
    // Yields for example "company 'North Plant', 2 files, colours #2f6f4f/default, font inter".
    return "company "
        + (companyName == null ? "none" : "'" + companyName + "'")
        + ", "
        + files().size()
        + " files, colours "
        + (primary == null ? "default" : primary)
        + "/"
        + (accent == null ? "default" : accent)
        + ", font "
        + font;
  }

  /**
   * Builds the web application manifest for a published application from the developer's manifest and the
   * installation branding. The developer describes the application; the installation names and colours it.
   * The icons the manifest offers are only the ones the operator actually uploaded.
   *
   * @param iconSha the uploaded installation icon, or {@code null} when none was uploaded
   */
  public static ObjectNode manifest(JsonNode summary, JsonNode brand, String key, Branding gateway, String iconSha) {
    // The same path is the id, start_url and scope, so the installed app is tied to its own
    // application path.
    String start = "/app/" + key + "/";
    ObjectNode m = WireJson.object();
    m.put("id", start);
    // The key stands in for the name when the summary has no title.
    String title = summary.path("title").asText(key);
    m.put("name", title);
    String shortName = brand.path("shortName").asText(null);
    if (shortName == null) {
      // Without a brand shortName, titles over 12 characters are cut: "Boiler House Overview"
      // becomes "Boiler House". strip() drops a trailing space left by the cut.
      shortName = title.length() > 12 ? title.substring(0, 12).strip() : title;
    }
    m.put("short_name", shortName);
    if (summary.path("description").isTextual()) {
      m.put("description", summary.path("description").asText());
    }
    m.put("start_url", start);
    m.put("scope", start);
    m.put("display", "standalone");
    // The theme colour is taken from the brand's themeColor, else the gateway primary, else
    // #111315. The background colour never looks at the gateway.
    String fallback = gateway.primary() != null ? gateway.primary() : "#111315";
    m.put("theme_color", brand.path("themeColor").asText(fallback));
    m.put("background_color", brand.path("backgroundColor").asText("#111315"));
    ArrayNode icons = m.putArray("icons");
    // Without an uploaded icon the array stays empty. With one, each size gets its own generated
    // PNG URL, such as .../192.png with sizes "192x192".
    if (iconSha != null) {
      for (int size : ICON_SIZES) {
        icons.addObject()
            .put("src", "/api/v1/branding/icons/" + iconSha + "/" + size + ".png")
            .put("sizes", size + "x" + size)
            .put("type", "image/png")
            .put("purpose", "any");
      }
    }
    return m;
  }

  /**
   * Whether an uploaded file may be used for this role, and what it is. A favicon is PNG or ICO, a font is
   * WOFF2, an icon is PNG or JPEG, everything else is a picture; a file that is not of its role's kind is
   * refused.
   *
   * @return the content type, taken from the bytes and not from the filename
   */
  public static String inspect(Role role, byte[] bytes) {
    // Empty or null input is refused before any role check.
    if (bytes == null || bytes.length == 0) {
      throw invalid("The file is empty");
    }
    return switch (role) {
      // Logos and backgrounds take any type AssetInspector reports as an image, after picture()'s
      // size limit.
      case LOGO, BACKGROUND -> picture(bytes).contentType();
      case ICON -> {
        AssetInspector.Inspected icon = picture(bytes);
        if (!"image/png".equals(icon.contentType()) && !"image/jpeg".equals(icon.contentType())) {
          throw invalid("An icon is a PNG or a JPEG (the gateway makes its 192 and 512 pixel sizes)");
        }
        // The shorter side is compared, so a 300 by 150 image fails because 150 is under 192.
        if (Math.min(icon.width(), icon.height()) < MIN_ICON_SIDE) {
          throw invalid("An icon is at least " + MIN_ICON_SIDE + " pixels on a side");
        }
        yield icon.contentType();
      }
      case FAVICON -> {
        // The size is checked before any parsing. An ICO is recognised by its header alone and
        // gets no side check.
        if (bytes.length > MAX_FAVICON_BYTES) {
          throw invalid("A favicon may be at most 256 KiB");
        }
        if (isIco(bytes)) {
          yield "image/x-icon";
        }
        // A PNG favicon goes straight to AssetInspector instead of picture(); the 256 KiB limit
        // above is the only size bound.
        AssetInspector.Inspected png = AssetInspector.inspect(bytes);
        if (!"image/png".equals(png.contentType())) {
          throw invalid("A favicon is a PNG or an ICO file");
        }
        if (png.width() > MAX_FAVICON_SIDE || png.height() > MAX_FAVICON_SIDE) {
          throw invalid("A favicon is at most " + MAX_FAVICON_SIDE + " pixels on a side");
        }
        yield "image/png";
      }
      case FONT -> {
        if (bytes.length > MAX_FONT_BYTES) {
          throw invalid("A font file may be at most 2 MiB");
        }
        // The first four bytes must be the characters w, O, F and 2, and the file must be longer
        // than four bytes.
        if (bytes.length > 4 && bytes[0] == 'w' && bytes[1] == 'O' && bytes[2] == 'F' && bytes[3] == '2') {
          yield "font/woff2";
        }
        throw invalid("A font is a WOFF2 file");
      }
    };
  }

  /**
   * The 5 MiB limit is applied before the bytes are inspected.
   */
  private static AssetInspector.Inspected picture(byte[] bytes) {
    if (bytes.length > MAX_PICTURE_BYTES) {
      throw invalid("A picture may be at most 5 MiB");
    }
    AssetInspector.Inspected inspected = AssetInspector.inspect(bytes);
    if (!"image".equals(inspected.kind())) {
      throw invalid("The file is no picture (PNG, JPEG, WebP or GIF)");
    }
    return inspected;
  }

  /**
   * A header test only: it needs more than six bytes, fixed values in the first four and a
   * non-zero byte at position 4 or 5.
   */
  static boolean isIco(byte[] b) {
    return b.length > 6
        && b[0] == 0
        && b[1] == 0
        && b[2] == 1
        && b[3] == 0
        && (b[4] != 0 || b[5] != 0);
  }

  /**
   * These are the content types parse accepts for a hash in each role, and they match what inspect
   * can return for that role.
   */
  static Set<String> typesOf(Role role) {
    return switch (role) {
      case LOGO, BACKGROUND -> Set.of("image/png", "image/jpeg", "image/webp", "image/gif");
      case FAVICON -> Set.of("image/png", "image/x-icon");
      case ICON -> Set.of("image/png", "image/jpeg");
      case FONT -> Set.of("font/woff2");
    };
  }

  /** Scales an icon to fit a square PNG of the given side, centred on a transparent background. */
  public static byte[] iconPng(byte[] source, int size) {
    try {
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(source));
      if (image == null) {
        throw invalid("The icon cannot be read");
      }
      // The longer side fills the square. Scaling 400 by 200 to 192 gives 0.48, so the image is
      // 192 by 96 and is drawn 48 pixels down.
      double scale = Math.min((double) size / image.getWidth(), (double) size / image.getHeight());
      // Never below one pixel, so a very thin image still draws.
      int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
      int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
      // An ARGB canvas leaves the margins around a non-square image transparent.
      BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = out.createGraphics();
      try {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(image, (size - w) / 2, (size - h) / 2, w, h, null);
      } finally {
        // The graphics context is released even when drawing throws.
        g.dispose();
      }
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(out, "png", png);
      return png.toByteArray();
    } catch (IOException e) {
      throw invalid("The icon cannot be read");
    }
  }

  /**
   * A present value that is not an object is refused with the section name.
   */
  private static JsonNode object(JsonNode node, String key) {
    JsonNode v = node.path(key);
    if (v.isMissingNode() || v.isNull()) {
      return WireJson.object();
    }
    if (!v.isObject()) {
      throw invalid(key + " is an object");
    }
    return v;
  }

  private static void known(JsonNode node, String prefix, Set<String> names) {
    Iterator<String> it = node.fieldNames();
    while (it.hasNext()) {
      String name = it.next();
      if (!names.contains(name)) {
        throw invalid("'" + prefix + name + "' is no part of the branding");
      }
    }
  }

  /**
   * The value is stripped first, so blank text counts as absent and the length limit applies to
   * the stripped text. Newline is the only control character allowed.
   */
  private static String text(JsonNode node, String key, String where, int max) {
    JsonNode v = node.path(key);
    if (v.isMissingNode() || v.isNull()) {
      return null;
    }
    if (!v.isTextual()) {
      throw invalid(where + " is a text");
    }
    String s = v.asText().strip();
    if (s.isEmpty()) {
      return null;
    }
    if (s.length() > max) {
      throw invalid(where + " is at most " + max + " characters");
    }
    if (s.chars().anyMatch(c -> c < 32 && c != '\n')) {
      throw invalid(where + " holds a control character");
    }
    return s;
  }

  private static String colour(JsonNode node, String key, String where) {
    String s = text(node, key, where, 64);
    if (s != null && !HEX.matcher(s).matches()) {
      throw invalid(where + " is a colour such as #2f6f4f");
    }
    // Lower-casing stores a colour one way however it was typed.
    return s == null ? null : s.toLowerCase(Locale.ROOT);
  }

  private static String file(
      JsonNode node, String key, String where, Role role, Function<String, String> contentTypeOf) {
    // A 64-character limit plus the SHA pattern means only a full hash gets past here.
    String sha = text(node, key, where, 64);
    if (sha == null) {
      return null;
    }
    if (!SHA.matcher(sha).matches()) {
      throw invalid(where + " is the SHA-256 of an uploaded file");
    }
    // The lookup runs only for well-formed hashes, and a null answer means no such upload.
    String type = contentTypeOf.apply(sha);
    if (type == null) {
      throw invalid(where + ": no file was uploaded with that SHA-256");
    }
    // A JPEG hash given as favicon fails with "favicon is a image/jpeg file, which is no favicon".
    if (!typesOf(role).contains(type)) {
      throw invalid(where + " is a " + type + " file, which is no " + role.name().toLowerCase(Locale.ROOT));
    }
    return sha;
  }

  /**
   * Nulls are written explicitly, so a cleared field shows up as null and not as a missing key.
   */
  private static void put(ObjectNode node, String key, String value) {
    if (value == null) {
      node.putNull(key);
    } else {
      node.put(key, value);
    }
  }

  /**
   * The Failure is returned, not thrown; each caller throws it.
   */
  private static Failure invalid(String message) {
    return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
  }

  /** What an uploaded file is used for. */
  public enum Role { LOGO, FAVICON, ICON, FONT, BACKGROUND }
}
