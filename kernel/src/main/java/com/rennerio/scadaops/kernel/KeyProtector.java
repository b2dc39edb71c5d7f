/*
 * Chooses and applies the scheme that protects the secrets key at rest: the key bytes unchanged, a
 * blob sealed by Windows DPAPI through a PowerShell helper, or a credential sealed by
 * systemd-creds. parse normalises a configured name, and named maps that name and the environment
 * to an implementation. seal and unseal then move the key into and out of its protected form. Both
 * sealing schemes run an external helper through Tools.run, which feeds the bytes on stdin,
 * collects stdout and stderr concurrently, enforces a timeout and turns every failure into an
 * IOException.
 */
package com.rennerio.scadaops.kernel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * How the secrets key is protected at rest.
 *
 * <p>A protector never holds an own key: it seals and unseals the platform
 * key — via DPAPI or a systemd credential — or stores it unchanged
 * ({@code file}).
 */
interface KeyProtector {

    /**
     * These are the exact strings that named switches on and name() returns, so a configured name
     * matches them only after parse has lowercased it.
     */
    String FILE = "file";
    String DPAPI_MACHINE = "dpapi-machine";
    String DPAPI_USER = "dpapi-user";
    String SYSTEMD_CREDS = "systemd-creds";

    /** Stable identifier of the scheme. */
    String name();

    /** Whether the protected form is the key itself or a sealed blob. */
    boolean sealed();

    /** The raw key protected by this scheme. */
    byte[] seal(byte[] key, byte[] entropy) throws IOException;

    /** Reverses {@link #seal}. */
    byte[] unseal(byte[] blob, byte[] entropy) throws IOException;

    /** The schemes named in the configuration. */
    List<String> NAMES = List.of(
            FILE, DPAPI_MACHINE,
            DPAPI_USER, SYSTEMD_CREDS);

    /** Validates a configured scheme name. */
    static String parse(String name) {
        // Strips and lowercases before checking, so " DPAPI-User " comes back as "dpapi-user".
        // "auto" is accepted here although it is not in NAMES. A null name fails with a
        // NullPointerException on strip.
        var stripped = name.strip().toLowerCase(Locale.ROOT);
        if (!stripped.equals("auto") && !NAMES.contains(stripped)) {
            throw new IllegalArgumentException(
                    "secrets.protector must be auto, file, dpapi-machine, dpapi-user or systemd-creds");
        }
        return stripped;
    }

    /** The scheme named by {@code name}, with the environment at hand. */
    static KeyProtector named(String name, Map<String, String> env) {
        // Matches exactly, with no case folding, and has no case for auto, so "auto" or an
        // unnormalised name such as "FILE" throws IllegalArgumentException here.
        return switch (name) {
            case FILE -> Plain.INSTANCE;
            case DPAPI_MACHINE ->
                    new Dpapi(true, Dpapi.powershell(env));
            case DPAPI_USER ->
                    new Dpapi(false, Dpapi.powershell(env));
            case SYSTEMD_CREDS ->
                    new SystemdCreds(SystemdCreds.command(env));
            default -> throw new IllegalArgumentException(
                    "Unknown secrets key protector: " + name);
        };
    }

    /** {@code file}: no protection — the key bytes unchanged. */
    final class Plain implements KeyProtector {
        /**
         * The class holds no state, so one shared instance serves every caller.
         */
        static final Plain INSTANCE = new Plain();

        private Plain() {
        }

        @Override
        public String name() {
            return FILE;
        }

        @Override
        public boolean sealed() {
            return false;
        }

        @Override
        public byte[] seal(byte[] key, byte[] entropy) {
            // Returns a copy, so zeroing the returned array never touches the caller's key, and
            // the reverse also holds. Entropy is ignored.
            return key.clone();
        }

        @Override
        public byte[] unseal(byte[] blob, byte[] entropy) {
            return blob.clone();
        }
    }

    /**
     * DPAPI through a {@code powershell.exe} helper. The key material
     * crosses the helper's stdin and stdout as base64.
     */
    final class Dpapi implements KeyProtector {
        /**
         * Applies to each helper run: a helper still running after this many seconds is killed and
         * the call fails.
         */
        static final long TIMEOUT_SECONDS = 60;
        /**
         * A non-blank value in this variable replaces the PowerShell command entirely, and SCRIPT
         * is not appended to it.
         */
        static final String COMMAND_ENV = "SCADAOPS_DPAPI_COMMAND";

        /**
         * The script the helper runs: reads mode, scope, entropy and data
         * from stdin, writes the base64 result to stdout and clears both
         * buffers.
         */
        static final String SCRIPT = String.join("; ",
                "$ErrorActionPreference = 'Stop'",
                "Add-Type -AssemblyName System.Security",
                "$mode = [Console]::In.ReadLine()",
                "$scope = [System.Enum]::Parse("
                        + "[System.Security.Cryptography.DataProtectionScope], [Console]::In.ReadLine())",
                "$entropy = [Convert]::FromBase64String([Console]::In.ReadLine())",
                "$data = [Convert]::FromBase64String([Console]::In.ReadLine())",
                "if ($mode -eq 'protect') "
                        + "{ $out = [System.Security.Cryptography.ProtectedData]::Protect($data, $entropy, $scope) } "
                        + "else { $out = [System.Security.Cryptography.ProtectedData]::Unprotect($data, $entropy, $scope) }",
                "[Console]::Out.Write([Convert]::ToBase64String($out))",
                "[Array]::Clear($data, 0, $data.Length)",
                "[Array]::Clear($out, 0, $out.Length)");

        private final boolean machine;
        private final List<String> command;

        /** The command for a test double or one known scheme. */
        Dpapi(boolean machine, List<String> command) {
            this.machine = machine;
            // The command is copied into an immutable list, so later changes to the caller's list
            // do not alter what runs.
            this.command = List.copyOf(command);
        }

        /** The {@code powershell.exe} that ships with current Windows. */
        static List<String> powershell(Map<String, String> env) {
            var override = env.get(COMMAND_ENV);
            if (override != null && !override.isBlank()) {
                // Whitespace-split arguments for a runner script — not a
                // command line handed to a shell.
                return List.of(override.strip().split("\\s+"));
            }
            // Tries SystemRoot, then the all-caps spelling, then C:\Windows, and builds the path
            // of Windows PowerShell under System32. The whole script is passed as the single
            // -Command argument.
            var root = env.getOrDefault("SystemRoot",
                    env.getOrDefault("SYSTEMROOT", "C:\\Windows"));
            return List.of(root + "\\System32\\WindowsPowerShell\\v1.0\\powershell.exe",
                    "-NoLogo", "-NoProfile", "-NonInteractive", "-Command", SCRIPT);
        }

        @Override
        public String name() {
            return machine ? DPAPI_MACHINE : DPAPI_USER;
        }

        @Override
        public boolean sealed() {
            return true;
        }

        @Override
        public byte[] seal(byte[] key, byte[] entropy) throws IOException {
            return call("protect", key, entropy);
        }

        @Override
        public byte[] unseal(byte[] blob, byte[] entropy) throws IOException {
            return call("unprotect", blob, entropy);
        }

        private byte[] call(String mode, byte[] data, byte[] entropy) throws IOException {
            // The helper reads four lines in the order SCRIPT expects: mode, scope, base64 entropy
            // and base64 data. For example, sealing on the machine scope sends "protect", then
            // "LocalMachine", then the two base64 lines, each ending in a newline. Base64 keeps
            // the binary key on one ASCII line.
            var input = (mode + "\n"
                    + (machine ? "LocalMachine" : "CurrentUser") + "\n"
                    + Base64.getEncoder().encodeToString(entropy) + "\n"
                    + Base64.getEncoder().encodeToString(data) + "\n")
                    .getBytes(StandardCharsets.US_ASCII);
            try {
                var out = Tools.run(command, input, TIMEOUT_SECONDS, "DPAPI (" + name() + ")");
                try {
                    // The script writes base64 with no trailing newline, and strip removes any
                    // stray whitespace before decoding. Output that is not valid base64 becomes an
                    // IOException instead of the decoder's unchecked exception.
                    return Base64.getDecoder().decode(
                            new String(out, StandardCharsets.US_ASCII).strip());
                } catch (IllegalArgumentException invalid) {
                    throw new IOException("DPAPI (" + name() + ") returned no result");
                }
            } finally {
                // Runs on success and failure alike, so the ASCII buffer holding the encoded key
                // is zeroed before the call returns or throws.
                Arrays.fill(input, (byte) 0);
            }
        }
    }

    /**
     * {@code systemd-creds}: the key sealed as a credential named
     * {@link #CREDENTIAL}.
     */
    final class SystemdCreds implements KeyProtector {
        /** The credential name, bound into the sealed blob. */
        static final String CREDENTIAL = "scadaops-secrets-key";
        static final long TIMEOUT_SECONDS = 60;

        private final List<String> command;

        SystemdCreds(List<String> command) {
            this.command = List.copyOf(command);
        }

        /** The explicit override, else the tool in {@code /usr/bin}. */
        static List<String> command(Map<String, String> env) {
            // Follows the same override rule as the DPAPI helper, read from
            // SCADAOPS_SYSTEMD_CREDS. Otherwise it uses the absolute path when that file is
            // executable, and else the bare name, which the process launcher resolves through
            // PATH.
            var override = env.get("SCADAOPS_SYSTEMD_CREDS");
            if (override != null && !override.isBlank()) {
                // Whitespace-split arguments for a runner script — not a
                // command line handed to a shell.
                return List.of(override.strip().split("\\s+"));
            }
            return List.of(Files.isExecutable(Path.of("/usr/bin/systemd-creds"))
                    ? "/usr/bin/systemd-creds" : "systemd-creds");
        }

        @Override
        public String name() {
            return SYSTEMD_CREDS;
        }

        @Override
        public boolean sealed() {
            return true;
        }

        @Override
        public byte[] seal(byte[] key, byte[] entropy) throws IOException {
            // The two dashes make systemd-creds read the plaintext from stdin and write the sealed
            // credential to stdout. Entropy is ignored. The name given here is bound into the
            // blob, so unseal must pass the same name.
            return Tools.run(with("encrypt", "--name=" + CREDENTIAL, "-", "-"),
                    key, TIMEOUT_SECONDS, "systemd-creds encrypt");
        }

        @Override
        public byte[] unseal(byte[] blob, byte[] entropy) throws IOException {
            // Mirrors seal with the same credential name. A non-zero exit from the tool surfaces
            // as an IOException naming the exit code.
            return Tools.run(with("decrypt", "--name=" + CREDENTIAL, "-", "-"),
                    blob, TIMEOUT_SECONDS, "systemd-creds decrypt");
        }

        /** Whether the node's TPM{@code 2} can take the seal. */
        boolean tpm2() {
            // Any IOException from Tools.run, whether the tool is missing, exits non-zero or times
            // out, reads as no TPM2. Only a zero exit counts as available.
            try {
                Tools.run(with("has-tpm2", "--quiet"), new byte[0],
                        TIMEOUT_SECONDS, "has-tpm2");
                return true;
            } catch (IOException unavailable) {
                return false;
            }
        }

        private List<String> with(String... args) {
            // Builds a fresh list per call, so the stored command stays unchanged between
            // invocations.
            var all = new ArrayList<>(command);
            all.addAll(List.of(args));
            return all;
        }
    }

    /**
     * Best-effort helper runner: stdin in, stdout collected on a virtual
     * thread, stderr kept for the error text, a timeout, and the plaintext
     * output of a failed run zeroed before anything is thrown.
     */
    final class Tools {
        private Tools() {
        }

        static byte[] run(List<String> command, byte[] input, long timeoutSeconds,
                          String what) throws IOException {
            Process process;
            try {
                // stderr stays separate, so stdout carries only the result and stderr's first line
                // can go into the error message.
                process = new ProcessBuilder(command)
                        .redirectErrorStream(false)
                        .start();
            } catch (IOException notStartable) {
                // Rewraps the start failure under the helper's label. The original exception is
                // not chained.
                throw new IOException(what + " could not start: "
                        + notStartable.getMessage());
            }
            try {
                // Both output pipes are drained on their own threads before stdin is written, so a
                // helper that fills a pipe while still reading input cannot stall the write.
                var out = drain(process.getInputStream());
                var err = drain(process.getErrorStream());
                // Closing stdin after the write signals end of input, which the helper needs
                // before its reads can finish.
                try (var stdin = process.getOutputStream()) {
                    stdin.write(input);
                } catch (IOException closedEarly) {
                    // The helper may exit before reading; its verdict is
                    // the exit code.
                }
                if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    throw new IOException(what + " did not finish within "
                            + timeoutSeconds + " s");
                }
                // The process has already exited at this point, and the extra five seconds bound
                // the wait for the stdout drain thread to finish.
                var result = out.get(5, TimeUnit.SECONDS);
                if (process.exitValue() != 0) {
                    // A failed run may still have written plaintext to stdout, so that output is
                    // zeroed before the exception is thrown with only the exit code and the first
                    // stderr line.
                    Arrays.fill(result, (byte) 0);
                    throw new IOException(what + " failed (exit "
                            + process.exitValue() + "): " + firstLine(err.get()));
                }
                return result;
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag for the caller and kills the helper so it does not
                // outlive the call.
                Thread.currentThread().interrupt();
                process.destroyForcibly();
                throw new IOException(what + " interrupted");
            } catch (ExecutionException | TimeoutException broken) {
                // Both exceptions come from out.get. The helper is killed and the output is
                // treated as unusable.
                process.destroyForcibly();
                throw new IOException(what + " output unreadable");
            }
        }

        private static CompletableFuture<byte[]> drain(InputStream in) {
            // Runs on a new virtual thread per stream. Reading stops at end of stream or once the
            // buffer holds 1 << 20 (1,048,576) bytes or more, so it can overrun by less than one
            // 8192-byte chunk. try-with-resources closes the stream in either case.
            return CompletableFuture.supplyAsync(() -> {
                var buffer = new ByteArrayOutputStream();
                try (in) {
                    var chunk = new byte[8192];
                    int n;
                    while ((n = in.read(chunk)) > 0 && buffer.size() < 1 << 20) {
                        buffer.write(chunk, 0, n);
                    }
                } catch (IOException closed) {
                    // Whatever arrived before is the output.
                }
                return buffer.toByteArray();
            }, Thread::startVirtualThread);
        }

        private static String firstLine(byte[] err) {
            // Decodes stderr as UTF-8 and keeps the first non-blank line, or "no message" when
            // there is none. The regex drops every character outside printable ASCII, tabs and
            // non-ASCII letters included, and the result is cut to 300 characters.
            var text = new String(err, StandardCharsets.UTF_8).strip();
            var line = text.lines().filter(l -> !l.isBlank())
                    .findFirst().orElse("no message");
            // One printable line, bounded in length.
            line = line.replaceAll("[^\\p{Print}]", "");
            return line.length() > 300 ? line.substring(0, 300) : line;
        }
    }
}
