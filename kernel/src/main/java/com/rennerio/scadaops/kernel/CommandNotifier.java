/*
 * Sends approval notices for held commands and, once they end, one notice of how they ended. Each
 * pass reads the commands awaiting notice and sends each staged notice that is due before the
 * command expires. It then sends outcome notices for commands that ended within the last day.
 * Every send writes twice: the stage is first appended to the command's list as SENDING, then the
 * Channel is called, then the list is rewritten with the result. recover() turns entries left
 * SENDING by a crash into UNKNOWN, and message text is built from store and channel lookups
 * clipped to fixed lengths.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications.Delivery;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications.Notice;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Tells an approver's channel that a held command needs action, and later how it ended.
 *
 * <p>Sending goes through the {@link AlarmNotifications} SPI. This class only decides <em>when</em> a
 * notice is due, and never sends a stage once the command has expired.
 */
public final class CommandNotifier {

  /** The host's channel — the {@link AlarmNotifications} SPI plus a link base and a name lookup. */
  public interface Channel {

    /** Sends a notice and returns the per-recipient deliveries. */
    List<AlarmNotifications.Delivery> send(AlarmNotifications.Notice notice);

    /**
     * The base to build a command's link from, or null when there is none — then the message names
     * the command rather than linking to it.
     */
    String linkBase(UUID channelConfig);

    /** A provider's display name, or null when there is none. */
    String providerName(UUID providerId);

    /** A user's display name, or null when there is none. */
    String userName(UUID userId);
  }

  private static final System.Logger LOG = System.getLogger(CommandNotifier.class.getName());

  /** Most commands read per pass. */
  static final int MAX_PER_RUN = 500;
  /** Longest failure text recorded on a command, in UTF-16 units. */
  static final int MAX_DETAIL = 512;
  /** Longest value shown in a message before it is elided. */
  static final int MAX_VALUE_TEXT = 64;

  /** Outcome notices are only sent for commands that ended within this window. */
  static final Duration OUTCOME_WINDOW = Duration.ofHours(24);

  /**
   * Supplies the clock, the command store and the policy rules that every pass reads.
   */
  private final Commands.Host host;
  private final Channel channel;

  /** Creates the notifier over the kernel state and the messaging channel. */
  public CommandNotifier(Commands.Host host, Channel channel) {
    this.host = host;
    this.channel = channel;
  }

  private Instant now() {
    // All instants written here are cut to microseconds, so the due, sent and recovered times of
    // one entry share a single precision.
    return host.clock().instant().truncatedTo(ChronoUnit.MICROS);
  }

  /** One pass; returns how many separate notices were attempted. */
  public synchronized int run() {
    List<CommandStore.Command> pending;
    try {
      pending = host.store().notifying(MAX_PER_RUN);
    } catch (RuntimeException ex) {
      LOG.log(
          System.Logger.Level.WARNING, "Pending approvals not read for notification", ex);
      // A failed read of pending commands also skips the outcome notices for this pass, because
      // runOutcomes() is only reached below.
      return 0;
    }
    int attempted = 0;
    for (CommandStore.Command c : pending) {
      attempted += runOne(c);
    }
    // Outcome notices go after every staged notice of the pass, each read batch capped at
    // MAX_PER_RUN.
    return attempted + runOutcomes();
  }

  /** Sends the outcome notices of recently ended commands; returns how many were attempted. */
  private int runOutcomes() {
    List<CommandStore.Command> ended;
    try {
      // The cutoff is now minus 24 hours; at 12:00 it is 12:00 the previous day.
      ended = host.store().outcomeNotices(now().minus(OUTCOME_WINDOW), MAX_PER_RUN);
    } catch (RuntimeException ex) {
      LOG.log(
          System.Logger.Level.WARNING, "Ended commands not read for outcome notices", ex);
      return 0;
    }
    int attempted = 0;
    for (CommandStore.Command c : ended) {
      // Counted once the SENDING mark is stored, whether or not delivery then succeeded.
      if (sendOutcome(c)) {
        attempted++;
      }
    }
    return attempted;
  }

  /** Records the outcome notice as sending, sends it, and records the result. */
  private boolean sendOutcome(CommandStore.Command command) {
    // Outcome notices use stage 0, which notice() reads as the outcome case and which staged
    // notices (numbered from 1) never use.
    CommandStore.NotifyOutcomes outcomes = command.notifyPlan().outcomes();
    // A command with no completion time gets the current time as its due time.
    Instant due = command.completedAt() == null ? now() : command.completedAt();
    CommandStore.Notification sending =
        new CommandStore.Notification(0, outcomes.rosterId(), due, now(), "SENDING", 0, null);

    List<CommandStore.Notification> marked = with(command.notifications(), sending);
    try {
      // The state that was read goes with the marked list; a false result means nothing is sent.
      if (!host.store().notifications(command.id(), marked, command.state())) {
        return false;
      }
    } catch (RuntimeException ex) {
      LOG.log(System.Logger.Level.WARNING,
          "Outcome notice of command " + command.id() + " not recorded as sending", ex);
      return false;
    }
    CommandStore.Notification done = deliver(command, sending);
    List<CommandStore.Notification> next = new java.util.ArrayList<>(marked);
    // The last entry is the SENDING mark appended by with(), so it is replaced by its outcome in
    // place.
    next.set(next.size() - 1, done);
    try {
      // On failure the stored entry stays SENDING, and recover() later records it as UNKNOWN.
      host.store().notifications(command.id(), next, null);
    } catch (RuntimeException ex) {
      LOG.log(System.Logger.Level.ERROR,
          "Outcome of the outcome notice of command " + command.id() + " not stored", ex);
    }
    return true;
  }

  /**
   * Walks stages 1..n in plan order and returns how many sends it started; a command without a
   * plan gets none.
   */
  private int runOne(CommandStore.Command c) {
    CommandStore.Notify plan = c.notifyPlan();
    if (plan == null) {
      return 0;
    }
    int attempted = 0;
    CommandStore.Command current = c;
    // current becomes null when send() could not record a stage, which ends the walk for this
    // command.
    for (int n = 1; n <= plan.stages().size() && current != null; n++) {
      // Any recorded entry for a stage, whatever its outcome, means it is never sent again, so
      // failed stages are not retried.
      if (attempted(current, n)) {
        continue;
      }
      CommandStore.NotifyStage stage = plan.stages().get(n - 1);
      // Due time counts from creation; created at 10:00 with delays 0 and 15 minutes, a pass at
      // 10:05 sends stage 1 and stops at stage 2, due 10:15.
      Instant due = current.createdAt().plusMillis(stage.delayMs());
      Instant now = now();
      if (due.isAfter(now)) {
        break; // not due yet
      }
      // Expiry is inclusive: a pass exactly at expiresAt sends nothing.
      if (!now.isBefore(current.expiresAt())) {
        break; // the command has expired
      }
      current = send(current, n, stage, due);
      // Incremented even when send() returned null, so the count includes stages whose mark was
      // refused.
      attempted++;
    }
    return attempted;
  }

  /**
   * Matches on stage number only, so a SENDING, FAILED or UNKNOWN entry all count as attempted.
   */
  private static boolean attempted(CommandStore.Command c, int stage) {
    for (CommandStore.Notification n : c.notifications()) {
      if (n.stage() == stage) {
        return true;
      }
    }
    return false;
  }

  /**
   * Records a stage as sending, sends it, and records the result. Dying between the two is visible:
   * {@link #recover} finds a stage still {@code SENDING} and marks its outcome unknown.
   */
  private CommandStore.Command send(
      CommandStore.Command command, int stage, CommandStore.NotifyStage plan, Instant due) {
    CommandStore.Notification sending =
        new CommandStore.Notification(stage, plan.rosterId(), due, now(), "SENDING", 0, null);
    List<CommandStore.Notification> marked = with(command.notifications(), sending);
    try {
      // The mark is written together with PENDING_APPROVAL; a false result or an error returns
      // null, so no later stage is tried this pass.
      if (!host.store().notifications(command.id(), marked, CommandStore.State.PENDING_APPROVAL)) {
        return null;
      }
    } catch (RuntimeException ex) {
      LOG.log(
          System.Logger.Level.WARNING,
          "Notification of command " + command.id() + " not recorded as sending",
          ex);
      return null;
    }

    CommandStore.Notification done = deliver(command, sending);
    List<CommandStore.Notification> next = new java.util.ArrayList<>(marked);
    next.set(next.size() - 1, done);
    try {
      host.store().notifications(command.id(), next, null);
    } catch (RuntimeException ex) {
      // The record still says SENDING, so recover() reports it if we die here.
      LOG.log(
          System.Logger.Level.ERROR,
          "Outcome of notification stage "
              + stage
              + " of command "
              + command.id()
              + " not stored",
          ex);
    }
    // Returns the command with the updated list so attempted() in runOne sees this stage on the
    // next iteration.
    return command.notified(next);
  }

  private static List<CommandStore.Notification> with(
      List<CommandStore.Notification> list, CommandStore.Notification added) {
    // A new list is built so the command's own list is never changed.
    List<CommandStore.Notification> out = new java.util.ArrayList<>(list);
    out.add(added);
    return out;
  }

  /** Sends one notice and returns the stage with its outcome recorded. */
  private CommandStore.Notification deliver(
      CommandStore.Command command, CommandStore.Notification stage) {
    try {
      Notice notice = notice(command, stage);
      List<Delivery> deliveries = channel.send(notice);
      return outcome(stage, deliveries, now());
    } catch (Failure f) {
      // UNAVAILABLE and UNSUPPORTED both record UNAVAILABLE; every other Failure code records
      // FAILED with the failure's message as detail.
      String outcome =
          f.code() == Failure.Code.UNAVAILABLE || f.code() == Failure.Code.UNSUPPORTED
              ? "UNAVAILABLE"
              : "FAILED";
      LOG.log(
          System.Logger.Level.WARNING,
          "Notification stage "
              + stage.stage()
              + " of command "
              + command.id()
              + " "
              + outcome,
          f);
      return ended(stage, outcome, 0, detail(f.getMessage()), now());
    } catch (RuntimeException ex) {
      // An unexpected error is recorded as a failed notice rather than propagated.
      LOG.log(
          System.Logger.Level.ERROR,
          "Notification stage "
              + stage.stage()
              + " of command "
              + command.id()
              + " failed",
          ex);
      // A fixed text is stored instead of the exception's message; the exception itself only
      // reaches the log.
      return ended(stage, "FAILED", 0, "The notice could not be sent", now());
    }
  }

  /** Sums the per-recipient deliveries into one stage outcome. */
  static CommandStore.Notification outcome(
      CommandStore.Notification stage, List<Delivery> deliveries, Instant at) {
    // Any SENT delivery wins; for example SENT plus FAILED gives SENT with 1 recipient, two
    // NO_RECIPIENTS give NO_RECIPIENTS, and FAILED plus another outcome gives FAILED with the
    // first failure's detail.
    int sent = 0;
    String error = null;
    boolean anyone = false;
    for (Delivery d : deliveries) {
      if ("SENT".equals(d.outcome())) {
        sent++;
      }
      if (!"NO_RECIPIENTS".equals(d.outcome())) {
        anyone = true;
      }
      if ("FAILED".equals(d.outcome()) && error == null) {
        error = d.detail();
      }
    }
    if (sent > 0) {
      return ended(stage, "SENT", sent, null, at);
    }
    // An empty delivery list leaves anyone false, so it is recorded as NO_RECIPIENTS.
    if (!anyone) {
      return ended(stage, "NO_RECIPIENTS", 0, null, at);
    }
    return ended(stage, "FAILED", 0, detail(error), at);
  }

  private static CommandStore.Notification ended(
      CommandStore.Notification stage, String outcome, int recipients, String detail, Instant at) {
    // Stage number, roster and due time are kept from the SENDING entry; only time, outcome, count
    // and detail change.
    return new CommandStore.Notification(
        stage.stage(), stage.rosterId(), stage.dueAt(), at, outcome, recipients, detail);
  }

  private static String detail(String s) {
    // Blank or null text stores no detail; longer text keeps its first MAX_DETAIL characters.
    return s == null || s.isBlank()
        ? null
        : (s.length() > MAX_DETAIL ? s.substring(0, MAX_DETAIL) : s);
  }

  static final String STOPPED = "the gateway stopped while the notice was being sent";

  /**
   * Reconciles notices that were {@code SENDING} when the process died. Whether they went is
   * unknown, so they are recorded as {@code UNKNOWN}.
   */
  public synchronized int recover() {
    int changed = 0;
    // Store errors are not caught here, so a failed read or write stops recovery and reaches the
    // caller.
    for (CommandStore.Command c : host.store().sending()) {
      List<CommandStore.Notification> next = new java.util.ArrayList<>();
      for (CommandStore.Notification n : c.notifications()) {
        next.add(
            "SENDING".equals(n.outcome())
                ? ended(n, "UNKNOWN", 0, STOPPED, n.at())
                : n);
      }
      // The list is written with no state, and the count is of commands changed, not of entries.
      if (host.store().notifications(c.id(), next, null)) {
        changed++;
      }
    }
    if (changed > 0) {
      LOG.log(System.Logger.Level.WARNING, "Command notices interrupted by a restart: " + changed);
    }
    return changed;
  }

  /** The notice itself: names the request and where to review it, but grants nothing. */
  Notice notice(CommandStore.Command command, CommandStore.Notification stage) {
    // Stage 0 marks an outcome notice; staged approval notices start at 1.
    if (stage.stage() == 0) {
      return outcomeNotice(command, stage);
    }
    CommandStore.Notify plan = command.notifyPlan();
    String signal = signal(command);
    String value = valueText(command);
    // Subject is clipped to 256 characters and body to 16384.
    String subject = clip("Approval needed: " + signal + " = " + value, 256);
    String text = clip(text(command, signal, value, plan.profileId()), 16384);
    return new Notice(plan.profileId(), stage.rosterId(), subject, text, "command " + command.id(),
        stage.stage());
  }

  private String text(CommandStore.Command command, String signal, String value, UUID profile) {
    StringBuilder t = new StringBuilder();
    // Display name when the channel has one, otherwise the user id.
    String who = name(channel.userName(command.requestedBy()), command.requestedBy());
    t.append(who).append(" asks to write a value that needs approval.\n\n");
    t.append("Signal: ").append(signal).append('\n');
    t.append("Value: ").append(value).append('\n');
    t.append("Requested by: ").append(who).append('\n');
    t.append("Source: ").append(command.source());
    // The origin follows the source in parentheses only when present.
    if (command.origin() != null) {
      t.append(" (").append(command.origin()).append(')');
    }
    t.append('\n');
    t.append("Reason: ")
        .append(command.reason() == null ? "none given" : command.reason())
        .append('\n');
    t.append("Expires: ").append(command.expiresAt()).append('\n');
    t.append("Rule: ").append(rule(command)).append("\n\n");
    String link = link(profile, command.id());
    if (link != null) {
      t.append("Open the command: ").append(link).append('\n');
    }
    t.append("Approving needs a signed-in approver in the console or a view; this ")
        .append("message cannot approve it.\n");
    return t.toString();
  }

  /** The notice of how the request ended. */
  private Notice outcomeNotice(CommandStore.Command command, CommandStore.Notification stage) {
    UUID profile = command.notifyPlan().profileId();
    String signal = signal(command);
    String value = valueText(command);
    // The subject names the final state, so outcome notices differ from the approval request.
    String subject = clip("Command " + command.state().name() + ": " + signal + " = " + value, 256);
    String text = clip(outcomeText(command, signal, value, profile), 16384);
    // The outcome notice always passes 1 as its stage to the channel.
    return new Notice(profile, stage.rosterId(), subject, text, "command " + command.id(), 1);
  }

  private String outcomeText(
      CommandStore.Command command, String signal, String value, UUID profile) {
    StringBuilder t = new StringBuilder();
    String who = name(channel.userName(command.requestedBy()), command.requestedBy());
    t.append("A write that needed approval ended ").append(command.state().name());
    t.append(".\n\n");
    t.append("Signal: ").append(signal).append('\n');
    t.append("Value: ").append(value).append('\n');
    t.append("Requested by: ").append(who).append('\n');
    t.append("Outcome: ").append(command.state().name());
    if (command.code() != null) {
      t.append(" (").append(command.code()).append(')');
    }
    t.append('\n');
    if (command.message() != null) {
      t.append("Message: ").append(command.message()).append('\n');
    }
    if (command.completedAt() != null) {
      t.append("Ended: ").append(command.completedAt()).append('\n');
    }
    t.append("Rule: ").append(rule(command)).append('\n');
    String link = link(profile, command.id());
    if (link != null) {
      t.append("\nOpen the command: ").append(link).append('\n');
    }
    // Only INDETERMINATE adds a line asking the reader to check the device.
    if (command.state() == CommandStore.State.INDETERMINATE) {
      t.append("\nThe device may or may not hold the value; check it and reconcile the command.\n");
    }
    return t.toString();
  }

  /** The provider and signal by their current names, falling back to their ids. */
  private String signal(CommandStore.Command command) {
    // With no provider id the provider part is left out; a provider named P and path a/b gives
    // P/a/b.
    String provider =
        command.providerId() == null
            ? null
            : name(channel.providerName(command.providerId()), command.providerId());
    String path =
        command.path() == null ? command.signal().toString() : command.path();
    return provider == null ? path : provider + "/" + path;
  }

  /** The value, elided when long. */
  private static String valueText(CommandStore.Command command) {
    try {
      TypedValue value = Commands.value(command);
      String text = String.valueOf(value.data());
      // A 100-character value shows its first 64 characters plus an ellipsis, 65 in all.
      return text.length() > MAX_VALUE_TEXT ? text.substring(0, MAX_VALUE_TEXT) + "…" : text;
    } catch (RuntimeException ex) {
      // Any error reading the value shows a placeholder so the notice is still sent.
      return "(unreadable)";
    }
  }

  /** The policy rule by its name while it exists; its id otherwise, so the message still names it. */
  private String rule(CommandStore.Command command) {
    if (command.policyId() == null) {
      return "none";
    }
    // Rules are scanned each call, so a renamed rule shows its current name and a deleted one its
    // id.
    for (CommandPolicies.Rule r : host.policies().rules()) {
      if (r.id().equals(command.policyId())) {
        return r.name() == null ? r.id().toString() : r.name();
      }
    }
    return command.policyId().toString();
  }

  /** The address to open the request at, or null when no link base is available. */
  private String link(UUID profile, UUID id) {
    String base;
    try {
      base = channel.linkBase(profile);
    } catch (RuntimeException ex) {
      LOG.log(
          System.Logger.Level.WARNING, "Link base of a notification profile not read", ex);
      return null;
    }
    if (base == null || base.isBlank()) {
      return null;
    }
    String b = base.strip();
    // Trailing slashes are removed so a base of x// yields x/commands?command= followed by the id.
    while (b.endsWith("/")) {
      b = b.substring(0, b.length() - 1);
    }
    return b + "/commands?command=" + id;
  }

  private static String name(String name, UUID id) {
    // Blank names fall back to the id, as null ones do.
    return name == null || name.isBlank() ? id.toString() : name;
  }

  private static String clip(String s, int max) {
    // Length and cut are in UTF-16 units, not characters as displayed.
    return s.length() > max ? s.substring(0, max) : s;
  }
}
