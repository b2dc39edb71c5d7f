/*
 * Serves the "file" script namespace. call wraps the arguments, picks the project's subdirectory
 * of the root by project id, and dispatches to read, write, exists or temp-file creation. Every
 * script path goes through resolve, which confines it to that subdirectory. Reads, writes and
 * appends are capped at MAX_BYTES. I/O errors come back as UNAVAILABLE failures naming only the
 * exception type, and all results are rendered as JSON text.
 */
package com.rennerio.scadaops.scriptlib;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.scripts.ScriptNamespace;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Reading and writing text files inside the project's own directory on the gateway.
 *
 * <p>Every path is resolved against the project's files and refused when it leads out of
 * them, ".." included. Binary files are not offered: everything is read and written as
 * text.
 */
final class FileNamespace implements ScriptNamespace {

  static final String NAME = "file";

  /** The largest file read, written or returned. */
  static final int MAX_BYTES = 1_044_480;

  /**
   * Stored absolute and normalized, so the prefix checks in resolve compare paths of the same
   * form.
   */
  private final java.nio.file.Path root;

  FileNamespace(java.nio.file.Path root) {
    this.root = root.toAbsolutePath().normalize();
  }

  @Override
  public Descriptor descriptor() {
    return new Descriptor(NAME, "Text files in the project's own directory on the gateway",
        List.of(
            new Function("readFileAsString", "The file's text.", List.of(
                new Parameter("filepath", "string", true, "Path within the project's files"),
                new Parameter("encoding", "string", false, "Character set (UTF-8)")), "string"),
            new Function("writeFile", "Writes text to a file, creating folders as needed.",
                List.of(
                    new Parameter("filepath", "string", true, "Path within the project's files"),
                    new Parameter("data", "string", true, "The text to write"),
                    new Parameter("append", "boolean", false, "Append instead of replace (false)"),
                    new Parameter("encoding", "string", false, "Character set (UTF-8)")), "null"),
            new Function("fileExists", "Whether a file or folder exists.", List.of(
                new Parameter("filepath", "string", true, "Path within the project's files")),
                "boolean"),
            new Function("getTempFile",
                "A new empty file in the project's tmp folder; returns its path.", List.of(
                    new Parameter("extension", "string", false, "Extension without the dot")),
                "string")));
  }

  @Override
  public String call(CallContext context, String function, String argsJson) {
    Args args = new Args("system.file." + function, argsJson);
    // Each project sees only the subtree named by its id; directory() computes the same path.
    Path project = root.resolve(context.projectId().toString());
    return switch (function) {
      case "readFileAsString" -> Json.render(read(args, project));
      // writeFile answers with the JSON literal null.
      case "writeFile" -> { write(args, project); yield "null"; }
      // This also goes through resolve, so asking about a path outside the project raises
      // PERMISSION_DENIED instead of returning false.
      case "fileExists" -> Json.render(Files.exists(resolve(args, project, "filepath")));
      case "getTempFile" -> Json.render(temp(args, project));
      default -> throw new Failure(Failure.Code.UNSUPPORTED, "system.file." + function);
    };
  }

  /**
   * The absolute path for a script-given one, refusing anything outside the project.
   *
   * @param parameter the argument holding the path, for the error message
   */
  Path resolve(Args args, Path project, String parameter) {
    String text = args.requiredText(parameter);
    Path path;
    try {
      Path given = Path.of(text);
      // Relative paths are joined to the project, and absolute ones are taken as given.
      // Normalizing removes ".." segments, so "a/../../x" collapses to a sibling of the project
      // and is then refused below.
      path = (given.isAbsolute() ? given : project.resolve(given)).toAbsolutePath().normalize();
    } catch (InvalidPathException invalid) {
      throw args.invalid(parameter + " is not a valid path");
    }
    // startsWith compares whole path elements, so a sibling folder whose name merely begins with
    // the project id is outside. The project directory itself, for example ".", is refused as
    // well.
    if (!path.startsWith(project) || path.equals(project)) {
      throw new Failure(Failure.Code.PERMISSION_DENIED,
          args.label() + ": " + text + " is outside the project's files");
    }
    return path;
  }

  private String read(Args args, Path project) {
    Path path = resolve(args, project, "filepath");
    java.nio.charset.Charset charset = charset(args);
    try {
      // A folder and a missing path both end up as NOT_FOUND.
      if (!Files.isRegularFile(path)) {
        throw new Failure(Failure.Code.NOT_FOUND,
            args.label() + ": no file " + relative(project, path));
      }
      // The size is checked before reading, so an oversized file is never loaded into memory.
      if (Files.size(path) > MAX_BYTES) {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
            args.label() + ": " + relative(project, path) + " is larger than " + MAX_BYTES
                + " bytes");
      }
      return new String(Files.readAllBytes(path), charset);
    } catch (IOException failure) {
      throw unavailable(args, failure);
    }
  }

  private void write(Args args, Path project) {
    Path path = resolve(args, project, "filepath");
    Object raw = args.raw("data");
    // Missing data writes an empty file, and non-text data such as a dict or number is written as
    // its JSON rendering.
    String data = raw == null ? "" : raw instanceof String text ? text : Json.render(raw);
    // The limit applies to the encoded bytes, so the same text can pass in one encoding and fail
    // in another.
    byte[] bytes = data.getBytes(charset(args));
    if (bytes.length > MAX_BYTES) {
      throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
          args.label() + ": data is larger than " + MAX_BYTES + " bytes");
    }
    boolean append = args.bool("append", false);
    try {
      // The parent always exists because resolve only returns paths strictly inside the project.
      Files.createDirectories(path.getParent());
      // For an append, the limit covers the existing size plus the new bytes. A 1,000,000-byte
      // file can take at most 44,480 more.
      if (append && Files.exists(path) && Files.size(path) + bytes.length > MAX_BYTES) {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
            args.label() + ": the file would grow beyond " + MAX_BYTES + " bytes");
      }
      if (append) {
        Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      } else {
        // Without options, Files.write creates the file or truncates an existing one.
        Files.write(path, bytes);
      }
    } catch (IOException failure) {
      throw unavailable(args, failure);
    }
  }

  private String temp(Args args, Path project) {
    // Drops everything but ASCII letters and digits, so "tar.gz" becomes "targz". An extension
    // like "." becomes empty and falls back to "tmp".
    String extension = args.text("extension", "tmp").replaceAll("[^A-Za-z0-9]", "");
    if (extension.isEmpty()) {
      extension = "tmp";
    }
    try {
      Path tmp = project.resolve("tmp");
      Files.createDirectories(tmp);
      // createTempFile chooses a fresh unique name, so repeated calls never hand out the same
      // file.
      Path file = Files.createTempFile(tmp, "script-", "." + extension);
      // Returned relative to the project, so the script can pass it straight back as filepath.
      return relative(project, file);
    } catch (IOException failure) {
      throw unavailable(args, failure);
    }
  }

  private static java.nio.charset.Charset charset(Args args) {
    String name = args.text("encoding", "UTF-8");
    try {
      // Unknown and malformed charset names both raise subclasses of IllegalArgumentException, so
      // one catch covers both.
      return java.nio.charset.Charset.forName(name);
    } catch (IllegalArgumentException unknown) {
      throw args.invalid("unknown encoding " + name);
    }
  }

  private static String relative(Path project, Path path) {
    // Separators are normalized to '/' so scripts see the same form on every platform.
    return project.relativize(path).toString().replace('\\', '/');
  }

  private static Failure unavailable(Args args, IOException failure) {
    return new Failure(Failure.Code.UNAVAILABLE,
        args.label() + ": " + failure.getClass().getSimpleName());
  }

  /** The project's own files directory, named by its id. */
  java.nio.file.Path directory(java.util.UUID projectId) {
    // The same per-project path that call computes from the context.
    return root.resolve(projectId.toString());
  }

  static java.nio.charset.Charset utf8() {
    return StandardCharsets.UTF_8;
  }
}
