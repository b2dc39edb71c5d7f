/*
 * Tracks a fixed trial window persisted as JSON beside the secrets: deadline, last accepted time
 * and the highest wall time seen. status advances the accepted time using the later of the wall
 * clock and the monotonic time elapsed since a base, capped at the deadline, and a wall clock
 * behind the high mark counts as expired. State is saved at most once per second of progress and
 * always on expiry. A missing file means ready; any load or save failure makes the trial
 * unavailable for the life of this object, and start opens a window from ready, or from expired
 * when reset.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.InstallationFiles;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** A two-hour download trial clock based on wall and monotonic time. */
final class DownloadTrial {

    /**
     * 7,200,000 ms.
     */
    static final long DURATION_MILLIS = TimeUnit.SECONDS.toMillis(2 * 60 * 60);

    private static final System.Logger LOG = System.getLogger(DownloadTrial.class.getName());
    private final Path file;
    private final Clock clock;
    private final LongSupplier nanos;
    private final Consumer<String> report;
    private long deadline;
    private long persistedTime;
    /**
     * baseTime is the accepted time at the moment nanos read baseNanos; monotonic progress is
     * measured from this pair.
     */
    private long wallHigh, baseTime, baseNanos;
    /**
     * Set by fail and never cleared, so status keeps reporting unavailable.
     */
    private boolean unavailable;

    record Status(String state, long remainingSeconds) {}

    DownloadTrial(Path secrets, Clock clock, LongSupplier nanos) {
        this(secrets, clock, nanos, ignored -> {});
    }

    DownloadTrial(Path secrets, Clock clock, LongSupplier nanos, Consumer<String> report) {
        file = secrets.resolve("download-trial.json");
        this.report = report;
        this.clock = clock;
        this.nanos = nanos;
        // NOFOLLOW_LINKS makes a symbolic link count as an existing file.
        if (Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) {
            return; // Ready: no trial has been started yet.
        }
        try {
            InstallationFiles.requirePrivateFile(file);
            JsonNode state = WebsiteLicenseProtocol.JSON.readTree(InstallationFiles.readBytes(file, 1024));
            WebsiteLicenseProtocol.exact(state, "version deadline time wall");
            if (millis(state.path("version")) != 1) throw new IOException("Unknown trial state version");
            deadline = millis(state.path("deadline"));
            persistedTime = millis(state.path("time"));
            wallHigh = millis(state.path("wall"));
            // Example: a deadline of 10,000,000 requires time between 2,800,000 and 10,000,000 and
            // wall of at least 1.
            if (deadline < DURATION_MILLIS
                    || persistedTime < deadline - DURATION_MILLIS
                    || persistedTime > deadline
                    || wallHigh < 1)
                throw new IOException("Invalid trial clock state");
            // Monotonic progress restarts at the persisted time, so time while the process was
            // down counts only if the wall clock shows it.
            baseTime = persistedTime;
            baseNanos = nanos.getAsLong();
        } catch (IOException | RuntimeException ex) {
            fail(ex);
        }
    }

    void resume() {
        if ("running".equals(status().state())) report.accept("trial_resumed");
    }

    private static long millis(JsonNode node) throws IOException {
        // Rejects non-integers, values outside long range and negatives.
        if (!node.isIntegralNumber() || !node.canConvertToLong() || node.longValue() < 0)
            throw new IOException("Invalid trial clock value");
        return node.longValue();
    }

    synchronized Status status() {
        // Checked in this order, so a load failure outranks every other state.
        if (unavailable) return new Status("unavailable", 0);
        if (deadline == 0) return new Status("ready", 0);
        if (persistedTime == deadline) return new Status("expired", 0);
        long wall = clock.millis(), tick = nanos.getAsLong();
        long elapsed = TimeUnit.NANOSECONDS.toMillis(tick - baseNanos);
        // Elapsed monotonic time is clamped to between zero and the time left, so a backward tick
        // adds nothing.
        long monotonic = baseTime + Math.min(deadline - baseTime, Math.max(0L, elapsed));
        // Example: wallHigh 5,000 and wall 4,000 give the deadline, which expires the trial; wall
        // 6,000 with monotonic 5,500 gives 6,000.
        long now = wall < wallHigh ? deadline : Math.min(deadline, Math.max(wall, monotonic));
        if (wall > monotonic) {
            // Discontinuous wall advances cannot bypass the observed monotonic interval.
            baseTime = now;
            baseNanos = tick;
        }
        // Keeps the highest raw wall time, even past the deadline, for the rollback check.
        wallHigh = Math.max(wallHigh, wall);
        // Example: persisted 5,000 and now 5,400 saves nothing, while now 6,000 or the deadline
        // saves.
        if (now == deadline || now - persistedTime >= 1000) {
            try {
                save(deadline, now, wallHigh);
                if (now == deadline) report.accept("trial_expired");
            } catch (IOException ex) {
                fail(ex);
                return new Status("unavailable", 0);
            }
        }
        long remaining = deadline - now;
        // Rounds up: 1 ms left shows 1 second, so a running trial never shows 0.
        return remaining == 0
                ? new Status("expired", 0)
                : new Status("running", (remaining + 999) / 1000);
    }

    synchronized void start(boolean reset) {
        // A reset is allowed only after expiry, a first start only from ready.
        String expected = reset ? "expired" : "ready";
        if (!expected.equals(status().state()))
            throw new Failure(Failure.Code.CONFLICT, "Trial cannot start in its current state");
        long wall = clock.millis();
        // Refuses a clock behind the high mark, a non-positive clock, or one whose deadline would
        // overflow a long.
        if (wall < wallHigh || wall <= 0 || wall > Long.MAX_VALUE - DURATION_MILLIS)
            throw new Failure(Failure.Code.CONFLICT, "Correct the gateway clock before starting a trial");
        try {
            // save sets deadline and persistedTime itself; the base fields change only once the
            // save succeeded.
            save(wall + DURATION_MILLIS, wall, wall);
            wallHigh = wall;
            baseTime = wall;
            baseNanos = nanos.getAsLong();
            report.accept(reset ? "trial_reset" : "trial_started");
        } catch (IOException ex) {
            fail(ex);
            throw new Failure(Failure.Code.UNAVAILABLE, "Trial state could not be saved");
        }
    }

    private void save(long end, long time, long wall) throws IOException {
        // The temporary file sits in the same directory so the move can be atomic; the random name
        // keeps concurrent writers apart.
        Path temp = file.resolveSibling(".download-trial-" + UUID.randomUUID());
        try {
            ObjectNode state = WebsiteLicenseProtocol.JSON
                    .createObjectNode()
                    .put("version", 1)
                    .put("deadline", end)
                    .put("time", time)
                    .put("wall", wall);
            InstallationFiles.write(temp, WebsiteLicenseProtocol.JSON.writeValueAsBytes(state));
            // An atomic replace leaves either the old or the new state on disk, never a partial
            // file.
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // Syncing the directory makes the rename durable.
            InstallationFiles.sync(file.getParent());
            // Fields change only after the write, move and sync all succeeded.
            deadline = end;
            persistedTime = time;
        } finally {
            // Removes the temporary file when the move did not happen; after a successful move
            // nothing is left to delete.
            Files.deleteIfExists(temp);
        }
    }

    private void fail(Exception ex) {
        unavailable = true;
        LOG.log(System.Logger.Level.ERROR, "Trial state could not be loaded or saved", ex);
    }
}
