/*
 * Decides once, at construction, whether anything would start the gateway again, then turns a
 * restart request into a delayed process exit. forProcess gathers the environment, the command and
 * the parent process handle and passes them to detect, which returns the Supervisor decision.
 * request refuses unless that decision is supported, lets only the first call through via an
 * atomic flag, and runs a background thread that sleeps, writes the optional marker, logs and
 * calls the injected Exit. The flag is never reset, so an instance can schedule at most one exit.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks the service manager that started the gateway to start it again by exiting with
 * {@link #EXIT_CODE}, and refuses with a reason when no supervisor would bring it back.
 *
 * <p>The supervisor is either stated in the environment ({@link #SUPERVISOR}) or detected: the
 * {@code run-service} command means the Windows service, and {@code INVOCATION_ID} together with a
 * systemd parent process means systemd. An optional marker file ({@link #MARKER}) is written just
 * before the exit.
 */
public final class ServiceRestart
{
    /**
     * Used only on the exit thread: for the restart announcement and for a failed marker write.
     */
    private static final System.Logger LOG = System.getLogger(ServiceRestart.class.getName());

    /** Exit status used for a requested restart. */
    public static final int EXIT_CODE = 75;

    /** Environment variable stating the supervisor by name. */
    public static final String SUPERVISOR = "SCADAOPS_SUPERVISOR";

    /** Environment variable naming the file the restart marker is written to. */
    public static final String MARKER = "SCADAOPS_RESTART_MARKER";

    /** Delay between a restart request and the exit. */
    static final Duration EXIT_DELAY = Duration.ofMillis(750);

    /**
     * Whether a restart will start the gateway again, and who does it. {@link #reason} explains the
     * decision; it is the failure message when {@link #supported} is false.
     */
    public record Supervisor(boolean supported, String name, String reason)
    {
        /**
         * Only reason is required; name may be null, as in NONE, whose name is never logged
         * because request refuses unsupported decisions first.
         */
        public Supervisor
        {
            Objects.requireNonNull(reason);
        }
    }

    /** How the process exits. */
    @FunctionalInterface
    public interface Exit
    {
        /**
         * request passes EXIT_CODE here; forProcess binds System::exit, while UNSUPERVISED binds
         * an exit that throws.
         */
        void exit(int code);
    }

    /**
     * Fallback returned by detect when no rule matches; UNSUPERVISED reuses its reason for both
     * its refusal and its exit.
     */
    static final Supervisor NONE = new Supervisor(false, null,
        "No service manager would start this gateway again; run it under systemd, as the Windows "
            + "service or with tools/dev.sh up, or restart it by hand");

    /** A restart facility without a supervisor: every request is refused. */
    public static final ServiceRestart UNSUPERVISED = new ServiceRestart(NONE, code ->
    {
        // Not reached through request, which throws on the unsupported NONE before any exit is
        // scheduled.
        throw new Failure(Failure.Code.CONFLICT, NONE.reason());
    }, null);

    private final Supervisor supervisor;
    private final Exit exit;
    private final Path marker;
    /**
     * Set by the first supported request and never cleared; also what requested() reports.
     */
    private final AtomicBoolean requested = new AtomicBoolean();

    public ServiceRestart(Supervisor supervisor, Exit exit, Path marker)
    {
        this.supervisor = Objects.requireNonNull(supervisor);
        this.exit = Objects.requireNonNull(exit);
        // A null marker means writeMarker does nothing.
        this.marker = marker;
    }

    /** Detects the supervisor of this process and reads the marker path from the environment. */
    public static ServiceRestart forProcess(String command, Map<String, String> env)
    {
        // A missing or blank value yields a null marker path, so no file is written.
        String marker = env.get(MARKER);
        // The parent may be empty; detect then treats the systemd rule as unmatched.
        Optional<ProcessHandle> parent = ProcessHandle.current().parent();
        return new ServiceRestart(detect(command, env, parent), System::exit,
            marker == null || marker.isBlank() ? null : Path.of(marker));
    }

    /**
     * The decision, separated from the environment it reads. An explicit declaration always wins;
     * otherwise the command and the parent process decide.
     */
    static Supervisor detect(String command, Map<String, String> env, Optional<ProcessHandle> parent)
    {
        String named = env.get(SUPERVISOR);
        // A blank value counts as unset and detection continues with the command.
        if (named != null && !named.isBlank())
        {
            String name = named.strip();
            // Compared after stripping and ignoring case, so " None " or "FALSE" turns restart
            // off; any other value, such as "supervisord", is accepted as the supervisor's name.
            if (name.equalsIgnoreCase("none") || name.equalsIgnoreCase("false"))
            {
                return new Supervisor(false, null, "Restart is turned off (" + SUPERVISOR + "=none)");
            }
            return new Supervisor(true, name, "Restarted by " + name + " (" + SUPERVISOR + ")");
        }
        // Checked before INVOCATION_ID, so run-service wins even when systemd variables are
        // present.
        if ("run-service".equals(command))
        {
            return new Supervisor(true, "windows-service",
                "Restarted by the Windows service control manager's failure actions");
        }
        // INVOCATION_ID alone is not enough; the parent process must be systemd as well.
        String invocation = env.get("INVOCATION_ID");
        // Example: INVOCATION_ID set but a parent such as a shell with pid 4321 and command
        // /bin/bash fails the parent test and yields NONE.
        if (invocation != null && !invocation.isBlank() && parent.map(ServiceRestart::systemd).orElse(false))
        {
            return new Supervisor(true, "systemd", "Restarted by systemd (Restart=on-failure)");
        }
        return NONE;
    }

    private static boolean systemd(ProcessHandle parent)
    {
        // Pid 1 is accepted as systemd without inspecting its command.
        if (parent.pid() == 1)
        {
            return true;
        }
        Optional<String> command = parent.info().command();
        // Matches a command path ending in "/systemd", such as /usr/lib/systemd/systemd; an
        // unavailable command counts as not systemd.
        return command.map(c -> c.endsWith("/systemd")).orElse(false);
    }

    public Supervisor supervisor()
    {
        return supervisor;
    }

    public boolean requested()
    {
        return requested.get();
    }

    /**
     * Exits after {@link #EXIT_DELAY} on a separate thread so the supervisor starts the gateway
     * again. Refuses with the supervisor's reason when restart is not supported; only the first
     * request schedules the exit. Returns before the exit happens.
     */
    public void request()
    {
        // The refusal comes before the flag, so refused requests never mark the instance as
        // requested.
        if (!supervisor.supported())
        {
            throw new Failure(Failure.Code.CONFLICT, supervisor.reason());
        }
        // Later or concurrent callers return silently without scheduling a second exit.
        if (!requested.compareAndSet(false, true))
        {
            return;
        }
        // A separate thread lets request return to its caller while the exit waits EXIT_DELAY.
        Thread.ofPlatform().name("scadaops-restart").start(() ->
        {
            try
            {
                Thread.sleep(EXIT_DELAY);
            }
            catch (InterruptedException interrupted)
            {
                // An interrupted sleep still exits, only sooner; the interrupt status is restored
                // first.
                Thread.currentThread().interrupt();
            }
            // The marker is written before the exit call, so it exists whenever Exit terminates
            // the process.
            writeMarker();
            LOG.log(System.Logger.Level.INFO, "Gateway restarting on request: exit="
                + EXIT_CODE + " supervisor=" + supervisor.name());
            exit.exit(EXIT_CODE);
        });
    }

    private void writeMarker()
    {
        if (marker == null)
        {
            return;
        }
        try
        {
            // Files.writeString with default options creates the file or truncates an existing
            // one.
            Files.writeString(marker, "restart\n", StandardCharsets.UTF_8);
        }
        catch (IOException out)
        {
            // A failed write is logged and the exit still proceeds.
            LOG.log(System.Logger.Level.WARNING, "Restart marker not written: " + marker, out);
        }
    }
}
