/*
 * Chooses how the script interpreter is launched: wrapped by an explicitly given launcher, wrapped
 * by the packaged launcher script when the host is Linux and bwrap is executable, run unconfined
 * when that is accepted explicitly or in dev mode, or refused. The caller first computes
 * packagedLauncher from the OS name, the distribution directory and BWRAP. It then passes the
 * result, together with the raw setting values, to decide, which reads nothing else. refusal gives
 * the Failure to report for a REFUSED decision, and absoluteInterpreter resolves the interpreter
 * path on its own.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Failure;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Decides which OS-level launcher wraps the script interpreter, or whether the interpreter runs
 * unconfined or is refused.
 */
final class ScriptSandbox {

    static final String MODE_PROPERTY = "scadaops.scripts.mode";

    /**
     * Carried as the message of the UNSUPPORTED Failure that refusal builds.
     */
    static final String REFUSED_MESSAGE = "Scripts need a sandbox: set SCADAOPS_SCRIPTS_LAUNCHER (on Linux install bubblewrap for the packaged workers/linux/scripts-sandbox), or set SCADAOPS_SCRIPTS_UNCONFINED=true to accept unconfined execution";

    /** Fixed location where bubblewrap is expected. */
    static final Path BWRAP = Path.of("/usr/bin/bwrap");

    /**
     * Resolved against the distribution directory in packagedLauncher; decide runs it through
     * /bin/sh, so it only has to be a regular file, not an executable one.
     */
    static final String PACKAGED = "workers/linux/scripts-sandbox";

    private ScriptSandbox() {}

    /**
     * Only REFUSED blocks execution (see Decision.allowed); the two unconfined modes differ only
     * in how describe labels them.
     */
    enum Mode { SANDBOX, UNCONFINED_EXPLICIT, UNCONFINED_DEV, REFUSED }

    /** The chosen mode, the launcher command that wraps the interpreter, and whether it is the packaged one. */
    record Decision(Mode mode, List<String> launcher, boolean packaged) {
        /**
         * The copy makes the launcher list immutable and throws NullPointerException for a null
         * list or a null element.
         */
        Decision { launcher = List.copyOf(launcher); }
        static Decision sandbox(List<String> launcher, boolean packaged) {
            return new Decision(Mode.SANDBOX, launcher, packaged);
        }
        static Decision of(Mode mode) {
            return new Decision(mode, List.of(), false);
        }
        boolean allowed() {
            return mode != Mode.REFUSED;
        }

        String describe() {
            return switch (mode) {
                // For example, a launcher of [/bin/sh, /opt/app/workers/linux/scripts-sandbox]
                // describes as "sandbox:/bin/sh /opt/app/workers/linux/scripts-sandbox".
                case SANDBOX -> "sandbox:" + String.join(" ", launcher);
                case UNCONFINED_EXPLICIT -> "unconfined:explicit";
                case UNCONFINED_DEV -> "unconfined:dev";
                case REFUSED -> "refused";
            };
        }
    }

    /** Pure: every input is a parameter, nothing is read from the process environment. */
    static Decision decide(String launcher, String unconfined, boolean dev, Path packaged) {
        // An explicit launcher wins over everything else, even an unconfined opt-in; it is split
        // on runs of whitespace, so " wrap --quiet " becomes [wrap, --quiet], and an argument
        // containing a space cannot be expressed.
        if (launcher != null && !launcher.isBlank()) {
            return Decision.sandbox(List.of(launcher.trim().split("\\s+")), false);
        }
        // The packaged launcher's presence and bubblewrap's executability are checked by
        // packagedLauncher before it is passed in here.
        if (packaged != null) {
            // toAbsolutePath resolves a relative distribution directory against the working
            // directory.
            return Decision.sandbox(List.of("/bin/sh", packaged.toAbsolutePath().toString()), true);
        }
        if (unconfined != null && !unconfined.isBlank()) {
            // Any other non-blank value refuses outright, even in dev mode: " TRUE " accepts,
            // while "yes" or "1" refuses.
            return unconfined.trim().equalsIgnoreCase("true")
                    ? Decision.of(Mode.UNCONFINED_EXPLICIT)
                    : Decision.of(Mode.REFUSED);
        }
        // With nothing configured, only dev mode runs unconfined.
        return Decision.of(dev ? Mode.UNCONFINED_DEV : Mode.REFUSED);
    }

    /**
     * The packaged launcher inside {@code distribution}, or null when the host is not Linux, the
     * launcher file is missing, or {@code bwrap} is not executable.
     */
    static Path packagedLauncher(String osName, String distribution, Path bwrap) {
        if (distribution == null || distribution.isBlank()) {
            return null;
        }
        // Substring match ignoring case, so "Linux" matches; osName must be non-null once a
        // distribution is given.
        if (!osName.toLowerCase(Locale.ROOT).contains("linux")) {
            return null;
        }
        Path launcher = Path.of(distribution).resolve(PACKAGED);
        if (!Files.isRegularFile(launcher)) {
            return null;
        }
        // bwrap is only checked for executability at the path passed in, normally BWRAP.
        if (!Files.isExecutable(bwrap)) {
            return null;
        }
        return launcher;
    }

    static Failure refusal() {
        return new Failure(Failure.Code.UNSUPPORTED, REFUSED_MESSAGE);
    }

    /**
     * Resolves the interpreter to its real absolute path, looking relative names up on
     * {@code searchPath}; returns the name unchanged when it cannot be found.
     */
    static String absoluteInterpreter(String python, String searchPath) {
        Path candidate = Path.of(python);
        if (!candidate.isAbsolute()) {
            // A relative name, even one with a directory part, is looked up only on the search
            // path and never against the working directory; when it is not found there, candidate
            // becomes null.
            candidate = onPath(python, searchPath);
        }
        if (candidate == null) {
            return python;
        }
        try {
            // toRealPath follows symlinks, so an interpreter reached through a link is reported by
            // its target; if that fails, the unresolved candidate is returned.
            return candidate.toRealPath().toString();
        } catch (IOException missing) {
            return candidate.toString();
        }
    }

    private static Path onPath(String name, String searchPath) {
        if (searchPath == null) {
            return null;
        }
        // Directories are tried in order and the first regular executable file wins; empty entries
        // are skipped rather than read as the working directory.
        for (String directory : searchPath.split(File.pathSeparator)) {
            if (directory.isBlank()) {
                continue;
            }
            Path candidate = Path.of(directory, name);
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                return candidate;
            }
        }
        return null;
    }
}
