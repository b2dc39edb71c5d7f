/*
 * Creates and opens one gateway installation home. The home holds a canonical installation.json,
 * the owner's Ed25519 private key and a database password under secrets, and owner-only
 * directories. initialize builds the canonical record from a template plus two public key files
 * and passes it through the same constructor open uses, so nothing is written unless the record
 * validates and the key pair matches. Directories and files are then created with create-new
 * semantics and synced. open first checks that every expected path is a real, unlinked, owner-only
 * file or directory, then loads it; the constructor also configures a PostgreSQL data source.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.postgresql.ds.PGSimpleDataSource;

/** One installation home with canonical records and a verified owner key. */
public final class InstallationFiles {
  public final Path home;
  public final UUID installation;
  public final UUID owner;
  public final UUID admin;
  public final PublicKey ownerKey;
  public final PublicKey adminKey;
  public final PrivateKey privateKey;
  /**
   * The canonical JSON text exactly as read from, or written to, installation.json.
   */
  public final String canonical;
  /**
   * Configured only, with 5 s connect and 15 s socket timeouts; connections are opened by callers.
   */
  public final PGSimpleDataSource database;

  /**
   * Validates the canonical record, decodes its UUIDs and both public keys and the PKCS#8 private
   * key, and checks that the private key belongs to ownerKey. Malformed UUIDs, Base64 or key
   * encodings throw, and so does a key mismatch, before the data source is built.
   */
  private InstallationFiles(
      Path home, String canonical, byte[] privateBytes, String password)
      throws GeneralSecurityException {
    this.home = home;
    this.canonical = canonical;
    JsonNode value = CanonicalJson.object(canonical);
    validate((ObjectNode) value);
    installation = UUID.fromString(value.path("installationId").asText());
    owner = UUID.fromString(value.path("ownerId").asText());
    admin = UUID.fromString(value.path("adminId").asText());
    ownerKey = publicKey(value.path("ownerPublicKey").asText());
    adminKey = publicKey(value.path("adminPublicKey").asText());
    privateKey =
        KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(privateBytes));
    // Signs a fixed three-byte message with the private key and verifies it with the owner public
    // key; only a matching pair passes.
    Signature signer = Signature.getInstance("Ed25519");
    signer.initSign(privateKey);
    signer.update(new byte[] {1, 2, 3});
    byte[] proof = signer.sign();
    signer.initVerify(ownerKey);
    signer.update(new byte[] {1, 2, 3});
    if (!signer.verify(proof)) throw new GeneralSecurityException("Owner key mismatch");

    database = new PGSimpleDataSource();
    database.setURL(value.path("jdbcUrl").asText());
    database.setUser(value.path("databaseUser").asText());
    database.setPassword(password);
    database.setConnectTimeout(5);
    database.setSocketTimeout(15);
  }

  public static void initialize(
      Path target,
      Path record,
      Path ownerKeyFile,
      Path ownerKeyPublic,
      Path adminKeyPublic,
      Path passwordFile)
      throws IOException, GeneralSecurityException {
    // Template of at most 16 KiB of strict UTF-8, checked against the six base field names; the
    // public keys come from files, not from the template.
    ObjectNode node = (ObjectNode) CanonicalJson.object(read(record, 16_384));
    SignedManifest.fields(
        node,
        "formatVersion",
        "installationId",
        "ownerId",
        "adminId",
        "jdbcUrl",
        "databaseUser");
    // Key files of at most 4096 bytes are stored as Base64 of their raw bytes; the constructor
    // decodes them as X.509 Ed25519 keys.
    node.put("ownerPublicKey", Base64.getEncoder().encodeToString(readBytes(ownerKeyPublic, 4_096)));
    node.put("adminPublicKey", Base64.getEncoder().encodeToString(readBytes(adminKeyPublic, 4_096)));
    String canonical = CanonicalJson.canonicalObject(node.toString());
    byte[] privateKey = readBytes(ownerKeyFile, 4_096);
    String password = password(passwordFile);
    Path home = target.toAbsolutePath().normalize();
    // Built only to validate and check the key pair, then discarded, so a bad record or mismatched
    // key stops initialization before any directory exists.
    new InstallationFiles(home, canonical, privateKey, password);
    // Windows calls WindowsAcl.local on the parent; elsewhere the parent's file store must support
    // POSIX attributes, which directory and write rely on for owner-only permissions.
    if (WindowsNative.enabled()) WindowsAcl.local(home.getParent());
    else if (!Files.getFileStore(home.getParent()).supportsFileAttributeView("posix"))
      throw new Failure(Failure.Code.UNSUPPORTED, "This installation adapter requires POSIX permissions");
    // createDirectory throws if the home already exists, so initialize never writes into an
    // existing home.
    directory(home);
    directory(home.resolve("secrets"));
    if (WindowsNative.enabled()) directory(home.resolve("workers"));
    for (String name : List.of("packages", "incoming")) directory(home.resolve(name));
    // Secrets are written and their directory synced before installation.json; the last two syncs
    // persist the new entries in the home and its parent.
    write(home.resolve("secrets/owner.pk8"), privateKey);
    write(home.resolve("secrets/database.password"), password.getBytes(StandardCharsets.UTF_8));
    sync(home.resolve("secrets"));
    write(home.resolve("installation.json"), canonical.getBytes(StandardCharsets.UTF_8));
    sync(home);
    sync(home.getParent());
  }

  /**
   * Throws CONFLICT for a home whose name starts with '.restore-' or that contains a
   * restore.pending entry.
   */
  public static void requirePublished(InstallationFiles files) {
    if (files.home.getFileName().toString().startsWith(".restore-")
        || Files.exists(files.home.resolve("restore.pending"), LinkOption.NOFOLLOW_LINKS))
      throw new Failure(Failure.Code.CONFLICT, "Incomplete restore is not admissible");
  }

  /**
   * Checks the home, secrets, the three files and the packages and incoming directories before
   * reading anything; the workers directory is not checked here.
   */
  public static InstallationFiles open(Path input) throws IOException, GeneralSecurityException {
    Path home = input.toAbsolutePath().normalize();
    privatePath(home, true, home);
    privatePath(home.resolve("secrets"), true, home);
    for (String name : List.of("installation.json", "secrets/owner.pk8", "secrets/database.password"))
      privatePath(home.resolve(name), false, home);
    for (String name : List.of("packages", "incoming"))
      privatePath(home.resolve(name), true, home);
    return new InstallationFiles(
        home,
        read(home.resolve("installation.json"), 16_384),
        readBytes(home.resolve("secrets/owner.pk8"), 4_096),
        password(home.resolve("secrets/database.password")));
  }

  private static void validate(ObjectNode value) {
    SignedManifest.fields(
        value,
        "formatVersion",
        "installationId",
        "ownerId",
        "adminId",
        "jdbcUrl",
        "databaseUser",
        "ownerPublicKey",
        "adminPublicKey");
    // formatVersion must be the JSON integer 1; e.g. 1.0 or "1" fails isInt.
    if (!value.path("formatVersion").isInt() || value.path("formatVersion").asInt() != 1)
      invalid();
    UUID installationId = UUID.fromString(SignedManifest.string(value, "installationId"));
    UUID ownerId = UUID.fromString(SignedManifest.string(value, "ownerId"));
    UUID adminId = UUID.fromString(SignedManifest.string(value, "adminId"));
    // The three identifiers must be pairwise distinct.
    if (ownerId.equals(adminId) || installationId.equals(ownerId) || installationId.equals(adminId))
      invalid();
    String jdbcUrl = SignedManifest.string(value, "jdbcUrl");
    String databaseUser = SignedManifest.string(value, "databaseUser");
    if (!jdbcUrl.startsWith("jdbc:postgresql://")
        || jdbcUrl.length() > 4_096
        || jdbcUrl.toLowerCase(Locale.ROOT).matches(".*[?&](password|user)=.*")
        || databaseUser.isBlank()
        || databaseUser.length() > 256) invalid();
  }

  public static PublicKey publicKey(String encoded) throws GeneralSecurityException {
    return KeyFactory.getInstance("Ed25519")
        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
  }

  /**
   * Size is checked from metadata and again by reading one byte past the limit, so a file that
   * grew after the check is still refused; with limit 4096, reading 4097 bytes throws. A symbolic
   * link fails the regular-file test.
   */
  public static byte[] readBytes(Path path, int limit) throws IOException {
    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
        || Files.size(path) > limit) throw new IOException("Missing, linked or oversized installation input");
    try (InputStream input = Files.newInputStream(path)) {
      byte[] bytes = input.readNBytes(limit + 1);
      if (bytes.length > limit) throw new IOException("Installation input too large");
      return bytes;
    }
  }

  /**
   * Strict UTF-8: malformed bytes throw an IOException instead of being replaced.
   */
  public static String read(Path path, int limit) throws IOException {
    return StandardCharsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(readBytes(path, limit)))
        .toString();
  }

  /**
   * One trailing LF is stripped, while empty content, CR or further lines throw; e.g. 'secret\n'
   * gives 'secret', but 'secret\r\n' fails.
   */
  private static String password(Path path) throws IOException {
    String value = read(path, 4_096);
    if (value.endsWith("\n")) value = value.substring(0, value.length() - 1);
    if (value.isEmpty() || value.contains("\n") || value.contains("\r"))
      throw new IOException("Password file must contain one nonempty UTF-8 line");
    return value;
  }

  /**
   * On POSIX, any group or others permission fails, and the path's owner must equal the home's
   * owner. On Windows the check goes to WindowsNative.local and WindowsAcl.check instead.
   */
  private static void privatePath(Path path, boolean directory, Path home) throws IOException {
    if (Files.isSymbolicLink(path)
        || (directory
            ? !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
            : !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)))
      throw new IOException("Missing or linked installation path");
    if (WindowsNative.enabled()) {
      WindowsNative.local(path);
      WindowsAcl.check(path);
      return;
    }
    Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
    if (permissions.stream()
        .anyMatch(
            permission ->
                permission.name().startsWith("GROUP_") || permission.name().startsWith("OTHERS_")))
      throw new IOException("Installation paths must be owner-only");
    if (!Files.getOwner(path).equals(Files.getOwner(home)))
      throw new IOException("Installation ownership mismatch");
  }

  /**
   * Ownership is compared with the file's parent directory.
   */
  public static void requirePrivateFile(Path path) throws IOException {
    privatePath(path, false, path.getParent());
  }

  /**
   * Permissions are set at creation (rwx------ on POSIX) rather than afterwards; an existing
   * directory makes createDirectory throw.
   */
  public static void directory(Path path) throws IOException {
    if (WindowsNative.enabled()) {
      WindowsNative.local(path.getParent());
      Files.createDirectory(path);
      WindowsAcl.protect(path);
      return;
    }
    Files.createDirectory(
        path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
  }

  /**
   * CREATE_NEW refuses any existing file, and force(true) flushes data and metadata before
   * returning. On Windows, WindowsAcl.protect runs right after opening, before any bytes are
   * written.
   */
  public static void write(Path path, byte[] bytes) throws IOException {
    if (WindowsNative.enabled()) {
      try (FileChannel output =
          FileChannel.open(
              path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
        WindowsAcl.protect(path);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) output.write(buffer);
        output.force(true);
      }
      return;
    }
    try (FileChannel output =
        FileChannel.open(
            path,
            Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))) {
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      while (buffer.hasRemaining()) output.write(buffer);
      output.force(true);
    }
  }

  /**
   * Forcing an opened directory persists newly created entries in it; on Windows only
   * WindowsNative.local is called.
   */
  public static void sync(Path path) throws IOException {
    if (WindowsNative.enabled()) {
      WindowsNative.local(path);
      return;
    }
    try (FileChannel directory = FileChannel.open(path, StandardOpenOption.READ)) {
      directory.force(true);
    }
  }

  /**
   * Always throws, with one message for every validation failure.
   */
  private static void invalid() {
    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid installation configuration");
  }
}
