/*
 * Reads one named file, or a set of files matched by a glob, from an input directory, decodes each
 * by the configured format and emits the result. The result may be wrapped with the file's name or
 * written into a copy of the incoming event. accept picks the files through named or matching,
 * then calls read, parse, after and shape on each file in that order, so a file is deleted or
 * moved only after it has been read and parsed. Paths are checked twice: by their text when a name
 * is resolved or listed, and on the real path in read.
 */
package com.rennerio.scadaops.pipelines;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads a file from the pipelines input directory and emits its content as an event. Paths are
 * confined to the input directory so a pipeline cannot read arbitrary files.
 */
final class FileReadStage extends Stage {

    private static final System.Logger LOG = System.getLogger(FileReadStage.class.getName());
    /**
     * Files over this size, 16 MiB, fail in read before any bytes are loaded.
     */
    static final long MAX_BYTES = 16L * 1024 * 1024;
    /**
     * Caps how many walked entries matching inspects, directories included, so a very large tree
     * cannot stall the stage.
     */
    static final int MAX_SCAN = 10_000;
    /**
     * Subdirectory of the input directory that MOVE fills; matching skips it, so moved files are
     * not read again.
     */
    static final String PROCESSED = "processed";
    final Template fileName;
    final String glob;
    final PathMatcher matcher;
    final int maxFiles;
    final String format;
    final Csv.Options csv;
    final XmlCodec.Options xml;
    final boolean each;
    final boolean withName;
    final String afterRead;
    final String target;

    FileReadStage(Graph.StageNode node, Cfg c) {
        super(node.id(), node.kind());
        fileName = c.template("fileName", false);
        glob = c.string("glob", null, 1024);
        // Exactly one of the two must be set: both null or both present compare equal and fail.
        if ((fileName == null) == (glob == null)) {
            throw c.bad("fileName", "set fileName or glob");
        }
        matcher = glob == null ? null : matcher(c, glob);
        maxFiles = (int) c.integer("maxFiles", 10, 1, 1000);
        format = c.choice("format", "JSON", "JSON", "CSV", "XML", "PARQUET", "TEXT", "BINARY");
        csv = Csv.options(c);
        xml = XmlCodec.parseOptions(c);
        each = c.choice("emit", "VALUE", "VALUE", "EACH").equals("EACH");
        withName = c.bool("withName", false);
        afterRead = c.choice("afterRead", "KEEP", "KEEP", "DELETE", "MOVE");
        target = c.path("target", false);
        c.done();
    }

    private static PathMatcher matcher(Cfg c, String glob) {
        if (glob.isBlank() || glob.startsWith("/") || glob.startsWith("\\") || glob.contains("..")) {
            throw c.bad("glob", "must be a relative pattern without ..");
        }
        try {
            return FileSystems.getDefault().getPathMatcher("glob:" + glob);
        } catch (IllegalArgumentException e) {
            throw c.bad("glob", "is not a valid pattern: " + e.getMessage());
        }
    }

    /**
     * The input directory: an explicit override when one is set, else the directory named
     * "input" beside the output directory.
     */
    static Path inputDirectory(Run.Env env) {
        // The system property is checked first, then the environment variable, and the fallback is
        // used only when both are unset or blank; a blank property does not hide a set variable.
        String configured = System.getProperty("scadaops.pipelines.inputDir");
        if (configured == null || configured.isBlank()) {
            configured = System.getenv("SCADAOPS_PIPELINES_INPUT_DIR");
        }
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured).toAbsolutePath().normalize();
        }
        // For an output directory of /srv/out this yields /srv/input.
        return env.outputDirectory().toAbsolutePath().normalize().resolveSibling("input");
    }

    @Override
    void accept(Run run, String from, Object event, Stage.Out out) {
        Path root = inputDirectory(run.env);
        // named returns a list of exactly one file or throws, so the list can only be empty in
        // glob mode.
        List<Path> files =
                glob == null ? List.of(named(run, event, root)) : matching(root);
        if (files.isEmpty()) {
            run.note(id, "no file matched " + glob);
            return;
        }
        for (Path file : files) {
            String name = relative(root, file);
            // Because parsing comes before after(), a file that fails to decode stays where it is
            // and nothing is deleted or moved.
            Object content = parse(name, read(root, file, name));
            if (!run.dryRun) {
                after(root, file, name);
            } else if (!afterRead.equals("KEEP")) {
                run.note(id, "afterRead " + afterRead + " is not applied in a test");
            }
            List<Object> results = new ArrayList<>();
            // With emit EACH, only a parsed list is split into one event per element; any other
            // value, such as TEXT content, is emitted once.
            if (each && content instanceof List<?> list) {
                for (Object r : list) {
                    results.add(shape(name, r));
                }
            } else {
                results.add(shape(name, content));
            }
            for (Object result : results) {
                out.emit("out", target == null
                        ? result : Paths.set(Paths.copy(event), target, result));
            }
        }
    }

    private Object shape(String name, Object value) {
        if (!withName) {
            return value;
        }
        Map<String, Object> wrapped = new LinkedHashMap<>();
        wrapped.put("file", name);
        wrapped.put("value", value);
        return wrapped;
    }

    private Path named(Run run, Object event, Path root) {
        // Values substituted into the template pass through safe, so event data cannot add
        // separators or wildcards to the name.
        String name = fileName.render(event, run.meta(), FileReadStage::safe);
        String problem = WriteStages.WriteFile.problem(name);
        if (problem != null) {
            throw new StageFailure("file name '" + name + "' " + problem);
        }
        Path file = root.resolve(name).normalize();
        // Normalizing first turns a name such as "a/../../x" into a path outside root, which then
        // fails this check.
        if (!file.startsWith(root)) {
            throw new StageFailure("the file is outside the input directory");
        }
        // The check does not follow links, so a dangling link counts as present here; read
        // resolves it later and reports it.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new StageFailure("no file " + name + " in the input directory");
        }
        return file;
    }

    private static String safe(String value) {
        // Separators, wildcards, quotes, angle brackets, pipes, colons and control characters
        // become "_", so "north/line" becomes "north_line".
        return value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    private List<Path> matching(Path root) {
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        record Candidate(Path path, FileTime modified) {
        }
        List<Candidate> candidates = new ArrayList<>();
        Path processed = root.resolve(PROCESSED);
        try (var walk = Files.walk(root, 16)) {
            var iterator = walk.limit(MAX_SCAN).iterator();
            while (iterator.hasNext()) {
                Path path = iterator.next();
                // Entries under processed are skipped one at a time rather than pruned, so they
                // still count toward MAX_SCAN.
                if (path.startsWith(processed)) {
                    continue;
                }
                // Attributes are read without following links, so a symbolic link is never a
                // regular file here and is left out.
                var attributes = Files.readAttributes(
                        path, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
                if (!attributes.isRegularFile()
                        || !matcher.matches(root.relativize(path))) {
                    continue;
                }
                candidates.add(new Candidate(path, attributes.lastModifiedTime()));
            }
        } catch (IOException | UncheckedIOException e) {
            // The stream may surface iteration failure while it is closed.
            LOG.log(System.Logger.Level.WARNING,
                    "Cannot list the pipelines input directory " + root, e);
            throw new StageFailure("cannot list the input directory: " + e.getMessage(), e);
        }
        // Files are ordered newest first by modification time, and ties are broken by path text so
        // the order repeats; maxFiles then keeps the newest.
        candidates.sort(Comparator
                .comparing(Candidate::modified).reversed()
                .thenComparing(c -> c.path().toString()));
        return candidates.stream().limit(maxFiles).map(Candidate::path).toList();
    }

    private static String relative(Path root, Path file) {
        // Backslashes become "/", so "sub\a.csv" is reported as "sub/a.csv" on every platform.
        return root.relativize(file).toString().replace('\\', '/');
    }

    private static byte[] read(Path root, Path file, String name) {
        try {
            // Resolving the real path of both sides follows every link, so a link that points
            // outside the directory fails here even if the name looked fine.
            Path real = file.toRealPath();
            if (!real.startsWith(root.toRealPath())) {
                throw new StageFailure("file " + name + " links outside the input directory");
            }
            if (!Files.isRegularFile(real)) {
                throw new StageFailure(name + " is not a file");
            }
            if (Files.size(real) > MAX_BYTES) {
                throw new StageFailure(name + " is larger than 16 MiB");
            }
            return Files.readAllBytes(real);
        } catch (NoSuchFileException e) {
            throw new StageFailure("no file " + name + " in the input directory");
        } catch (IOException e) {
            LOG.log(System.Logger.Level.WARNING, "Cannot read pipeline input file " + file, e);
            throw new StageFailure("cannot read " + name + ": " + e.getMessage(), e);
        }
    }

    private Object parse(String name, byte[] bytes) {
        try {
            // PARQUET and BINARY work on the raw bytes, and BINARY emits them as one Base64
            // string; every other format is decoded as UTF-8 text first.
            return switch (format) {
                case "PARQUET" -> ParquetCodec.read(bytes);
                case "BINARY" -> Base64.getEncoder().encodeToString(bytes);
                default -> parseText(new String(bytes, StandardCharsets.UTF_8));
            };
        } catch (StageFailure | IllegalArgumentException e) {
            // The error is rethrown with the file name in front, so the run shows which file
            // failed to decode.
            throw new StageFailure(name + ": " + e.getMessage(), e);
        }
    }

    private Object parseText(String text) {
        return switch (format) {
            case "CSV" -> Csv.parse(text, csv);
            case "XML" -> XmlCodec.parse(text, xml);
            case "TEXT" -> text;
            default -> Json.parse(text);
        };
    }

    private void after(Path root, Path file, String name) {
        try {
            switch (afterRead) {
                // deleteIfExists treats a file that is already gone as done instead of failing.
                case "DELETE" -> Files.deleteIfExists(file);
                case "MOVE" -> move(root, file);
                default -> {
                    // Keep.
                }
            }
        } catch (IOException e) {
            LOG.log(System.Logger.Level.WARNING,
                    "Cannot " + afterRead + " pipeline input " + file, e);
            // This throws before accept's emit loop runs, so a file that cannot be deleted or
            // moved produces no event.
            throw new StageFailure("cannot " + afterRead.toLowerCase(Locale.ROOT)
                    + " " + name + ": " + e, e);
        }
    }

    private static void move(Path root, Path file) throws IOException {
        // The moved file keeps its relative layout under processed: "a/b.csv" goes to
        // "processed/a/b.csv" before unique is applied.
        Path destination = root.resolve(PROCESSED)
                .resolve(root.relativize(file)).normalize();
        Files.createDirectories(destination.getParent());
        Path unique = WriteStages.FileDestination.unique(destination);
        try {
            Files.move(file, unique, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(file, unique);
        }
    }

}
