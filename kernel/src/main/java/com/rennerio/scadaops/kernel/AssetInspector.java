/*
 * Identifies uploaded bytes by their leading signature bytes and enforces size and content limits
 * on them. inspect tries the signatures in a fixed order: images go to image, PDFs only get a size
 * check, and binary or JSON glTF models go to glb or gltf. Those two collect the model's buffers
 * and hand them to model, which checks required extensions, embedded textures, the triangle count
 * from triangles, and gathers node names. thumbnail and checkThumbnail work on their own, on an
 * already inspected image and on a supplied PNG picture. Every refusal is a Failure built by
 * refuse, and the only shared state is the read-only ObjectMapper.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennerio.scadaops.sdk.Failure;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Identifies and checks assets by their content: images, PDFs and glTF
 * models. PNG, GIF and WebP headers are parsed here; JPEG dimensions come
 * from the JDK's own image reader.
 */
public final class AssetInspector {

    /**
     * Limits are in bytes, written as shifts of mebibytes: 5L << 20 is 5,242,880, so mib renders
     * it as "5 MiB"; the PDF and model limits work out to 25 and 10 MiB.
     */
    public static final long MAX_IMAGE_BYTES = 5L << 20;
    public static final long MAX_PDF_BYTES = 25L << 20;
    public static final long MAX_MODEL_BYTES = 10L << 20;
    /** Per image, per side. */
    public static final int MAX_IMAGE_SIDE = 16_384;
    /**
     * Caps the area independently of MAX_IMAGE_SIDE: 10,000 x 6,000 is 60,000,000 pixels and is
     * refused even though both sides are under 16,384.
     */
    public static final long MAX_IMAGE_PIXELS = 50_000_000L;
    public static final int MAX_TEXTURE_SIDE = 2_048;
    /** Triangle budget of a model. */
    public static final long MAX_TRIANGLES = 200_000;
    /** Node names kept per model. */
    public static final int MAX_NODE_NAMES = 1_000;

    /** The largest side of a thumbnail, in pixels. */
    public static final int THUMBNAIL_SIDE = 256;
    /** A picture of an asset may be at most 512 KiB. */
    public static final long MAX_THUMBNAIL_BYTES = 512L << 10;

    /**
     * Shared by parse for every model; it is only used to read trees here, never reconfigured.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private AssetInspector() {
    }

    /** What the inspection found: the kind, the type and what the bytes hold. */
    public record Inspected(String kind, String contentType, String extension,
                            Integer width, Integer height,
                            Long triangles, List<String> nodes) {
        /**
         * Null becomes an empty list and anything else an unmodifiable copy, so callers of nodes()
         * never see null or a list that changes later.
         */
        public Inspected {
            nodes = nodes == null ? List.of() : List.copyOf(nodes);
        }
    }

    /**
     * Identifies {@code bytes} by content and validates it; throws a
     * {@link Failure} naming the limit otherwise.
     */
    public static Inspected inspect(byte[] bytes) {
        // Refused first so that every signature test below can assume at least one byte.
        if (bytes == null || bytes.length == 0) {
            throw refuse("The file is empty");
        }
        // Order matters: each branch returns or throws, so the first matching signature decides
        // the kind and later tests never see that file.
        if (startsWith(bytes, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) {
            return image(bytes, "image/png", "png", pngSize(bytes));
        }
        if (startsWith(bytes, 0xFF, 0xD8, 0xFF)) {
            return image(bytes, "image/jpeg", "jpg", readerSize(bytes));
        }
        // The length guard lets u16le read bytes 6..9, the little-endian width and height that
        // follow the six-byte header.
        if (startsWith(bytes, 'G', 'I', 'F', '8') && bytes.length > 10) {
            return image(bytes, "image/gif", "gif",
                    new int[] {u16le(bytes, 6), u16le(bytes, 8)});
        }
        // Needs more than 30 bytes, which covers the longest read webpSize makes (up to index 29)
        // for any of its frame kinds.
        if (startsWith(bytes, 'R', 'I', 'F', 'F') && bytes.length > 30
                && ascii(bytes, 8, 4).equals("WEBP")) {
            return image(bytes, "image/webp", "webp", webpSize(bytes));
        }
        if (startsWith(bytes, '%', 'P', 'D', 'F', '-')) {
            if (bytes.length > MAX_PDF_BYTES) {
                throw refuse("A PDF may be at most " + mib(MAX_PDF_BYTES)
                        + " (this one is " + mib(bytes.length) + ")");
            }
            // Not opened: only the magic bytes and the size are checked.
            return new Inspected("pdf", "application/pdf", "pdf", null, null, null, null);
        }
        // The binary container is tested before the JSON check, so a glTF binary file never
        // reaches looksLikeJson.
        if (startsWith(bytes, 'g', 'l', 'T', 'F')) {
            return glb(bytes);
        }
        // Only reached when no binary signature matched; a JSON file that is not a glTF 2.0 model
        // is refused inside gltf, not by the SVG or fallback checks below.
        if (looksLikeJson(bytes)) {
            return gltf(bytes);
        }
        // An SVG drawing is refused here; drawings are imported separately.
        if (startsWith(bytes, '<') || ascii(bytes, 0, Math.min(bytes.length, 256)).contains("<svg")) {
                throw refuse("This is an SVG drawing: import it as a drawing, "
                        + "which keeps only what is safe to show");
        }
        throw refuse("The file is no PNG, JPEG, GIF, WebP, PDF or glTF model");
    }

    /**
     * The byte limit is checked before the pixel limit, so an oversized file is refused on size
     * even when its header is damaged.
     */
    private static Inspected image(byte[] bytes, String type, String extension, int[] size) {
        if (bytes.length > MAX_IMAGE_BYTES) {
            throw refuse("An image may be at most " + mib(MAX_IMAGE_BYTES)
                    + " (this one is " + mib(bytes.length) + ")");
        }
        checkPixels(size, MAX_IMAGE_SIDE, "The image");
        return new Inspected("image", type, extension, size[0], size[1], null, null);
    }

    /**
     * A null size or a zero or negative side is refused first; a 32-bit PNG dimension with the
     * high bit set comes back from u32be as negative and is refused here.
     */
    private static void checkPixels(int[] size, int maxSide, String what) {
        if (size == null || size[0] <= 0 || size[1] <= 0) {
            throw refuse(what + " has no size that can be read");
        }
        if (size[0] > maxSide || size[1] > maxSide) {
            throw refuse(what + " is " + size[0] + " x " + size[1] + " pixels; "
                    + "at most " + maxSide + " on a side");
        }
        // The sides are already at most maxSide here, and the product is taken as a long so the
        // comparison never depends on int range.
        if ((long) size[0] * size[1] > MAX_IMAGE_PIXELS) {
            throw refuse(what + " has more than " + MAX_IMAGE_PIXELS + " pixels");
        }
    }

    /** PNG: the IHDR that follows the signature. */
    static int[] pngSize(byte[] b) {
        // Needs 24 bytes because the two 32-bit big-endian dimensions sit at offsets 16 and 20,
        // right after the chunk type read at 12; when b is too short, ascii returns an empty
        // string and the equals check fails.
        if (b.length < 24 || !ascii(b, 12, 4).equals("IHDR")) {
            throw refuse("The PNG has no header");
        }
        return new int[] {u32be(b, 16), u32be(b, 20)};
    }

    /** WebP: the {@code VP8 }, {@code VP8L} or {@code VP8X} frame that follows. */
    static int[] webpSize(byte[] b) {
        String chunk = ascii(b, 12, 4);
        switch (chunk) {
            case "VP8 " -> {
                if (b.length < 30) {
                    throw refuse("The WebP image is cut short");
                }
                // The two 16-bit fields each keep their low 14 bits as the dimension, so a stored
                // 0x4064 gives 100.
                return new int[] {u16le(b, 26) & 0x3FFF, u16le(b, 28) & 0x3FFF};
            }
            case "VP8L" -> {
                if (b.length < 25) {
                    throw refuse("The WebP image is cut short");
                }
                // Gathers four little-endian bytes into one word; byte 21 is the low byte.
                int bits = (b[21] & 0xFF) | ((b[22] & 0xFF) << 8)
                        | ((b[23] & 0xFF) << 16) | ((b[24] & 0xFF) << 24);
                // Width minus one sits in bits 0–13 and height minus one in bits 14–27, so a low
                // field of 99 means a width of 100.
                return new int[] {1 + (bits & 0x3FFF), 1 + ((bits >> 14) & 0x3FFF)};
            }
            case "VP8X" -> {
                if (b.length < 30) {
                    throw refuse("The WebP image is cut short");
                }
                // Each side is a 24-bit little-endian value stored minus one, at offsets 24 and
                // 27.
                return new int[] {1 + u24le(b, 24), 1 + u24le(b, 27)};
            }
            default -> throw refuse("The WebP image has no frame that can be read");
        }
    }

    /** Anything the JDK decodes on its own: JPEG. */
    static int[] readerSize(byte[] bytes) {
        // Used for JPEG at the top level and for JPEG textures in model; every IOException,
        // including one from closing the stream, becomes a Failure naming the cause.
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw refuse("The image cannot be read");
            }
            ImageReader reader = readers.next();
            try {
                // Forward-only seeking and ignored metadata: only the first image's header is
                // needed for getWidth and getHeight.
                reader.setInput(in, true, true);
                return new int[] {reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            throw refuse("The image cannot be read: " + e.getMessage());
        }
    }

    /**
     * A small PNG of an image, or {@code null} when it is no image, is WebP,
     * or cannot be converted.
     */
    public static byte[] thumbnail(byte[] bytes, Inspected inspected) {
        // Returns null instead of throwing, so a caller can store an asset without a picture; WebP
        // is left out before any reader is looked for.
        if (!"image".equals(inspected.kind()) || "image/webp".equals(inspected.contentType())) {
            return null;
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, true, true);
                int w = reader.getWidth(0);
                int h = reader.getHeight(0);
                // Subsample while reading, so a large original is never
                // decoded at full size; the result stays at least twice the
                // thumbnail side.
                int step = Math.max(1, Math.max(w, h) / (2 * THUMBNAIL_SIDE));
                ImageReadParam param = reader.getDefaultReadParam();
                // With a step of 7, a 4000 x 3000 JPEG is read as 572 x 429 pixels, because the
                // reader keeps every seventh pixel counted from the first.
                param.setSourceSubsampling(step, step, 0, 0);
                BufferedImage sampled = reader.read(0, param);
                // Only ever shrinks: continuing the example, the scale is 256/572, so the output
                // is 256 x 192; an image already within 256 keeps its size.
                double scale = Math.min(1.0, (double) THUMBNAIL_SIDE
                        / Math.max(sampled.getWidth(), sampled.getHeight()));
                int tw = Math.max(1, (int) Math.round(sampled.getWidth() * scale));
                int th = Math.max(1, (int) Math.round(sampled.getHeight() * scale));
                BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = out.createGraphics();
                try {
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(sampled, 0, 0, tw, th, null);
                } finally {
                    g.dispose();
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The ARGB image is always encoded as PNG, whatever the source format was.
                ImageIO.write(out, "png", png);
                return png.toByteArray();
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            // No thumbnail then.
            return null;
        }
    }

    /**
     * A picture of an asset: a real PNG within the size and dimension limits.
     */
    public static void checkThumbnail(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw refuse("The picture is empty");
        }
        if (bytes.length > MAX_THUMBNAIL_BYTES) {
            throw refuse("A picture of an asset may be at most 512 KiB");
        }
        if (!startsWith(bytes, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) {
            throw refuse("A picture of an asset is a PNG");
        }
        // Reuses the PNG header parser and pixel checks, with 1024 as the side limit for pictures
        // instead of MAX_IMAGE_SIDE.
        checkPixels(pngSize(bytes), 1024, "The picture");
    }

    private static Inspected glb(byte[] b) {
        if (b.length > MAX_MODEL_BYTES) {
            throw refuse("A model may be at most " + mib(MAX_MODEL_BYTES)
                    + " (this one is " + mib(b.length) + ")");
        }
        if (b.length < 20) {
            throw refuse("The model is cut short");
        }
        // The 12-byte header holds the signature, a version at offset 4 and the total length at 8,
        // and the first chunk header follows with its length at 12 and type at 16, all
        // little-endian.
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int version = buf.getInt(4);
        // Read as unsigned, so a header length above 2 GiB cannot turn negative and accidentally
        // match.
        long length = Integer.toUnsignedLong(buf.getInt(8));
        if (version != 2) {
            throw refuse("Only glTF 2.0 models are taken (this one says version " + version + ")");
        }
        // The declared length must equal the array length exactly, so trailing bytes after the
        // last chunk are refused too.
        if (length != b.length) {
            throw refuse("The model's length does not match its header");
        }
        int jsonLength = buf.getInt(12);
        // The length is widened to long before adding the 20-byte offset so the bound cannot
        // overflow; the type word must equal the constant used for the JSON chunk.
        if (buf.getInt(16) != 0x4E4F534A || jsonLength <= 0 || 20L + jsonLength > b.length) {
            throw refuse("The model has no JSON chunk first");
        }
        // JSON data starts at 20; with jsonLength 100 the next chunk header begins at 120 and its
        // data at 128.
        JsonNode gltf = parse(new String(b, 20, jsonLength, StandardCharsets.UTF_8));
        byte[] bin = null;
        int at = 20 + jsonLength;
        // The second chunk is optional: when its header, type or length does not fit, bin stays
        // null, and only buffers that rely on it fail below.
        if (at + 8 <= b.length) {
            int binLength = buf.getInt(at);
            // The type must match the binary-chunk constant and the length must fit in what
            // remains of the file, checked in long arithmetic.
            if (buf.getInt(at + 4) == 0x004E4942 && binLength >= 0
                    && at + 8L + binLength <= b.length) {
                bin = new byte[binLength];
                System.arraycopy(b, at + 8, bin, 0, binLength);
            }
        }
        List<byte[]> buffers = new ArrayList<>();
        JsonNode list = gltf.path("buffers");
        // Buffers keep their index order, since bufferViews refer to them by position in the list
        // passed to model.
        for (int i = 0; i < list.size(); i++) {
            JsonNode buffer = list.get(i);
            if (buffer.has("uri")) {
                buffers.add(dataUri(buffer.path("uri").asText(), "buffer"));
            } else if (i == 0 && bin != null) {
                buffers.add(bin);
            } else {
                throw refuse("Buffer " + i + " of the model has no data in the file");
            }
        }
        return model(gltf, buffers, "model/gltf-binary", "glb");
    }

    private static Inspected gltf(byte[] b) {
        if (b.length > MAX_MODEL_BYTES) {
            throw refuse("A model may be at most " + mib(MAX_MODEL_BYTES)
                    + " (this one is " + mib(b.length) + ")");
        }
        JsonNode gltf = parse(new String(b, StandardCharsets.UTF_8));
        // A missing version reads as the empty string and is refused, as is any version that does
        // not start with "2.".
        if (!gltf.path("asset").path("version").asText("").startsWith("2.")) {
            throw refuse("The file is JSON but no glTF 2.0 model");
        }
        List<byte[]> buffers = new ArrayList<>();
        for (JsonNode buffer : gltf.path("buffers")) {
            if (!buffer.has("uri")) {
                throw refuse("A buffer of the model has no data");
            }
            buffers.add(dataUri(buffer.path("uri").asText(), "buffer"));
        }
        return model(gltf, buffers, "model/gltf+json", "gltf");
    }

    /** Texture sizes and triangle count, over the buffers whatever their form. */
    private static Inspected model(JsonNode gltf, List<byte[]> buffers,
                                   String type, String extension) {
        // Only these required extensions are taken; any other is refused.
        for (String required : strings(gltf.path("extensionsRequired"))) {
            // Each required name is checked against the three accepted ones; optional extensions
            // in extensionsUsed are not looked at.
            if (!Set.of("KHR_materials_unlit", "KHR_texture_transform",
                    "KHR_mesh_quantization").contains(required)) {
                throw refuse("The model needs the extension " + required + ", which is not taken");
            }
        }
        JsonNode images = gltf.path("images");
        for (int i = 0; i < images.size(); i++) {
            JsonNode image = images.get(i);
            byte[] data;
            if (image.has("uri")) {
                String uri = image.path("uri").asText();
                data = dataUri(uri, "image");
            } else if (image.has("bufferView")) {
                data = view(gltf, buffers, image.path("bufferView").asInt(-1));
            } else {
                throw refuse("Image " + i + " of the model has no data");
            }
            int[] size;
            // Texture kinds are chosen by their signature bytes; a WebP texture only needs the
            // RIFF prefix and more than 30 bytes before webpSize reads its frame chunk.
            if (startsWith(data, 0x89, 'P', 'N', 'G')) {
                size = pngSize(data);
            } else if (startsWith(data, 0xFF, 0xD8, 0xFF)) {
                size = readerSize(data);
            } else if (startsWith(data, 'R', 'I', 'F', 'F') && data.length > 30) {
                size = webpSize(data);
            } else {
                throw refuse("Texture " + i + " of the model is no PNG, JPEG or WebP image");
            }
            checkPixels(size, MAX_TEXTURE_SIDE, "Texture " + i + " of the model");
        }
        // Counted after every texture has passed, so an oversized texture is reported before a
        // triangle excess.
        long triangles = triangles(gltf);
        if (triangles > MAX_TRIANGLES) {
            throw refuse("The model has " + triangles + " triangles; at most "
                    + MAX_TRIANGLES + " (a low-resolution model)");
        }
        // Distinct node names in file order, each cut to 128 characters.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (JsonNode node : gltf.path("nodes")) {
            String name = node.path("name").asText("");
            // Names are deduplicated before truncation, so two long names that share their first
            // 128 characters can end up as one entry; empty names are skipped and at most
            // MAX_NODE_NAMES are collected.
            if (!name.isEmpty() && names.size() < MAX_NODE_NAMES) {
                names.add(name.length() > 128 ? name.substring(0, 128) : name);
            }
        }
        return new Inspected("model", type, extension, null, null, triangles,
                new ArrayList<>(names));
    }

    /**
     * Triangles over the meshes that nodes use, counted once per using node;
     * when no node uses a mesh, over all meshes. Counts are structural:
     * triangle lists by division, strips and fans by their vertices less two.
     */
    static long triangles(JsonNode gltf) {
        JsonNode meshes = gltf.path("meshes");
        JsonNode accessors = gltf.path("accessors");
        // Holds one structural count per mesh, indexed like the meshes array, so a node's mesh
        // index can look it up directly.
        long[] perMesh = new long[meshes.size()];
        for (int m = 0; m < meshes.size(); m++) {
            long count = 0;
            for (JsonNode primitive : meshes.get(m).path("primitives")) {
                // A missing mode reads as 4, which counts as a triangle list.
                int mode = primitive.path("mode").asInt(4);
                // Uses the index accessor's count when indices exist, otherwise the POSITION
                // accessor's; a missing accessor or count reads as 0.
                long vertices = primitive.has("indices")
                        ? accessors.path(primitive.path("indices").asInt()).path("count").asLong(0)
                        : accessors.path(primitive.path("attributes").path("POSITION").asInt(-1))
                                .path("count").asLong(0);
                count += switch (mode) {
                    case 4 -> vertices / 3;
                    // A strip or fan of 10 vertices gives 8 triangles, and one with fewer than 2
                    // gives 0, while a list of 36 indices gives 12.
                    case 5, 6 -> Math.max(0, vertices - 2);
                    default -> 0; // points and lines: no surface
                };
            }
            perMesh[m] = count;
        }
        long total = 0;
        boolean anyNode = false;
        // A mesh used by three nodes is added three times; node mesh indices outside the array are
        // ignored but still mark anyNode.
        for (JsonNode node : gltf.path("nodes")) {
            if (node.has("mesh")) {
                anyNode = true;
                int m = node.path("mesh").asInt(-1);
                if (m >= 0 && m < perMesh.length) {
                    total += perMesh[m];
                }
            }
        }
        // anyNode is set by any node with a mesh entry, even an invalid one, and in that case
        // unused meshes are not added.
        if (!anyNode) {
            // No node uses a mesh, so every mesh counts.
            for (long t : perMesh) {
                total += t;
            }
        }
        return total;
    }

    private static byte[] view(JsonNode gltf, List<byte[]> buffers, int index) {
        JsonNode view = gltf.path("bufferViews").path(index);
        int buffer = view.path("buffer").asInt(-1);
        long offset = view.path("byteOffset").asLong(0);
        long length = view.path("byteLength").asLong(-1);
        // After this check offset + length fits inside a Java array, so the int casts below cannot
        // lose bits; a missing byteLength reads as -1 and is refused.
        if (buffer < 0 || buffer >= buffers.size() || length < 0 || offset < 0
                || offset > buffers.get(buffer).length - length) {
            throw refuse("A buffer view of the model points outside its data");
        }
        // Copies the slice out, so the texture checks work on their own array rather than on the
        // shared buffer.
        byte[] out = new byte[(int) length];
        System.arraycopy(buffers.get(buffer), (int) offset, out, 0, (int) length);
        return out;
    }

    /** The one resource a model is allowed to carry, decoded. */
    static byte[] dataUri(String uri, String what) {
        if (!uri.startsWith("data:")) {
            throw refuse("A " + what + " of the model refers to '"
                    + (uri.length() > 80 ? uri.substring(0, 80) + "…" : uri)
                    + "': a model may not fetch anything from elsewhere; embed it (binary glTF)");
        }
        int comma = uri.indexOf(',');
        // Only the media-type part before the first comma is examined, case-insensitively, so
        // "data:image/png;BASE64,..." is accepted.
        if (comma < 0 || !uri.substring(0, comma).toLowerCase(Locale.ROOT).endsWith(";base64")) {
            throw refuse("A " + what + " of the model is no base64 data URI");
        }
        try {
            // The basic decoder throws on whitespace or characters outside the standard alphabet,
            // and that case is turned into a Failure.
            return Base64.getDecoder().decode(uri.substring(comma + 1));
        } catch (IllegalArgumentException e) {
            throw refuse("A " + what + " of the model holds no valid base64");
        }
    }

    private static JsonNode parse(String text) {
        try {
            // readTree returns null for input with no content, which the check below refuses
            // together with arrays and scalars.
            JsonNode node = JSON.readTree(text);
            if (node == null || !node.isObject()) {
                throw refuse("The model's JSON is no object");
            }
            return node;
        } catch (IOException e) {
            throw refuse("The model's JSON cannot be read");
        }
    }

    private static List<String> strings(JsonNode list) {
        List<String> out = new ArrayList<>();
        for (JsonNode n : list) {
            out.add(n.asText());
        }
        return out;
    }

    private static boolean looksLikeJson(byte[] b) {
        // Skips leading whitespace and the three bytes tested alongside it, in any order and
        // number; the first other byte decides, and a file made only of them is not JSON.
        for (byte x : b) {
            if (x != ' ' && x != '\n' && x != '\r' && x != '\t'
                    && x != (byte) 0xEF && x != (byte) 0xBB && x != (byte) 0xBF) {
                return x == '{';
            }
        }
        return false;
    }

    private static boolean startsWith(byte[] b, int... prefix) {
        // A shorter array simply does not match, so callers need no separate length check.
        if (b.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if ((b[i] & 0xFF) != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static String ascii(byte[] b, int from, int length) {
        // Returns an empty string instead of throwing when the range runs past the end, so equals
        // checks on short input just fail.
        if (from + length > b.length) {
            return "";
        }
        return new String(b, from, length, StandardCharsets.ISO_8859_1);
    }

    private static int u16le(byte[] b, int at) {
        return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8);
    }

    private static int u24le(byte[] b, int at) {
        return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8) | ((b[at + 2] & 0xFF) << 16);
    }

    /**
     * The result is a signed int: a top byte of 0x80 or above gives a negative value.
     */
    private static int u32be(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16)
                | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    static String mib(long bytes) {
        // The Locale.ROOT decimal point keeps the ".0 MiB" replacement reliable: 1,572,864 bytes
        // gives "1.5 MiB", and 10,485,760 gives "10 MiB".
        return String.format(Locale.ROOT, "%.1f MiB", bytes / (1024.0 * 1024)).replace(".0 MiB", " MiB");
    }

    /**
     * Builds but does not throw the Failure; callers write "throw refuse(...)" so the compiler
     * sees that the branch ends.
     */
    static Failure refuse(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
