/*
 * Describes one signal as an immutable record and checks its shape at construction. A descriptor
 * that exists always has an id, a provider, a path of 1 to 1024 characters, a type and a source.
 * Nested records carry the optional parts and validate themselves: Display bounds engineering
 * limits and texts, Security holds role sets and answers read and write checks, and WriteLimits
 * tells whether a numeric value is in range. The shorter constructors fill the later components
 * with null and all lead into the full one.
 */
package com.rennerio.scadaops.sdk.models;

import com.rennerio.scadaops.sdk.alarms.AlarmDefinition;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The public contract of a signal: its path, type, source, writability and limits.
 * Instance members carry the {@code instanceId}/{@code typeId}/{@code memberPath} triad, all set or all absent.
 */
public record SignalDescriptor(
    UUID signalId,
    UUID providerId,
    String path,
    TypedValue.Kind type,
    SourceKind source,
    boolean writable,
    boolean enabled,
    String unit,
    String description,
    UUID instanceId,
    UUID typeId,
    String memberPath,
    List<AlarmDefinition> alarms,
    HistorySettings history,
    WriteLimits writeLimits,
    Display display,
    Security security) {
  /// Maximum length of a display format.
  public static final int MAX_FORMAT = 64;
  /// Maximum length of the documentation text.
  public static final int MAX_DOCUMENTATION = 2048;
  /// Maximum length of a tooltip.
  public static final int MAX_TOOLTIP = 256;
  /// Maximum number of roles per list.
  public static final int MAX_ROLES = 32;

  /// How a signal gets its values.
  public enum SourceKind {
    DEVICE,
    MEMORY,
    EXPRESSION,
    REFERENCE,
    DERIVED,
    QUERY
  }

  /// Display defaults of the signal. Engineering limits must be finite and {@code engLow} must be below
  /// {@code engHigh}; the texts are bounded in length.
  public record Display(Double engLow, Double engHigh, String format, String documentation, String tooltip) {
    public Display {
      // Null limits are allowed and skip the check. A present limit of NaN or an infinity is
      // rejected, which also keeps the ordering test below meaningful.
      if ((engLow != null && !Double.isFinite(engLow)) || (engHigh != null && !Double.isFinite(engHigh))) {
        throw new IllegalArgumentException("Engineering limits must be finite");
      }
      // The order is strict: engLow 10 with engHigh 10 fails, while 0 with 100 passes. With either
      // limit null, no order is checked.
      if (engLow != null && engHigh != null && engLow >= engHigh) {
        throw new IllegalArgumentException("The engineering low limit must be below the high limit");
      }
      if (format != null && format.length() > MAX_FORMAT) {
        throw new IllegalArgumentException("Format must be at most " + MAX_FORMAT + " characters");
      }
      if (documentation != null && documentation.length() > MAX_DOCUMENTATION) {
        throw new IllegalArgumentException("Documentation must be at most " + MAX_DOCUMENTATION + " characters");
      }
      if (tooltip != null && tooltip.length() > MAX_TOOLTIP) {
        throw new IllegalArgumentException("Tooltip must be at most " + MAX_TOOLTIP + " characters");
      }
    }
  }

  /// Role lists per signal. An absent list (null or empty) doesn't restrict.
  public record Security(Set<String> readRoles, Set<String> writeRoles) {
    public Security {
      // Copying makes the stored sets immutable and detached from the caller's set. Null becomes
      // an empty set, which later means unrestricted, and Set.copyOf throws on a null element.
      readRoles = readRoles == null ? Set.of() : Set.copyOf(readRoles);
      writeRoles = writeRoles == null ? Set.of() : Set.copyOf(writeRoles);
      // The size check runs after copying, so it counts distinct roles.
      if (readRoles.size() > MAX_ROLES || writeRoles.size() > MAX_ROLES) {
        throw new IllegalArgumentException("At most " + MAX_ROLES + " roles per list");
      }
    }

    /// True when {@code roles} may read: an empty read list lets anybody in.
    public boolean mayRead(Collection<String> roles) {
      // Access is granted when any one caller role is in the list. With readRoles {op, admin}, the
      // roles [op] give true and an empty roles collection gives false. When readRoles is empty,
      // the caller roles are never looked at.
      return readRoles.isEmpty() || roles.stream().anyMatch(readRoles::contains);
    }

    /// True when {@code roles} may write: an empty write list lets anybody in.
    public boolean mayWrite(Collection<String> roles) {
      // Same rule as mayRead, applied to the write list alone; the two lists are independent, so a
      // caller may be able to write without being able to read.
      return writeRoles.isEmpty() || roles.stream().anyMatch(writeRoles::contains);
    }
  }

  /// Writable range per signal. At least one of the two bounds must be present; both must be finite and ordered.
  public record WriteLimits(Double min, Double max) {
    public WriteLimits {
      if ((min != null && !Double.isFinite(min)) || (max != null && !Double.isFinite(max))) {
        throw new IllegalArgumentException("Write limits must be finite");
      }
      // Unbounded writes are expressed by passing null for writeLimits, as the 14-argument
      // constructor does, rather than by an instance with no bounds.
      if (min == null && max == null) {
        throw new IllegalArgumentException("Write limits need a minimum or a maximum");
      }
      // Equal bounds are allowed, so min 5 with max 5 admits only 5.
      if (min != null && max != null && min > max) {
        throw new IllegalArgumentException("The minimum write limit is above the maximum");
      }
    }

    public boolean admits(double value) {
      // A missing bound is open on that side: min 0 with max null admits 1e9 but not -0.5. NaN
      // fails every comparison, and the constructor guarantees at least one bound, so NaN is never
      // admitted.
      return (min == null || value >= min) && (max == null || value <= max);
    }
  }

  public SignalDescriptor(
      UUID signalId,
      UUID providerId,
      String path,
      TypedValue.Kind type,
      SourceKind source,
      boolean writable,
      boolean enabled,
      String unit,
      String description,
      UUID instanceId,
      UUID typeId,
      String memberPath,
      List<AlarmDefinition> alarms,
      HistorySettings history) {
    // Delegates to the 15-argument constructor with writeLimits null, which in turn leaves display
    // and security null.
    this(signalId, providerId, path, type, source, writable, enabled, unit, description, instanceId, typeId, memberPath,
        alarms, history, null);
  }

  public SignalDescriptor(
      UUID signalId,
      UUID providerId,
      String path,
      TypedValue.Kind type,
      SourceKind source,
      boolean writable,
      boolean enabled,
      String unit,
      String description,
      UUID instanceId,
      UUID typeId,
      String memberPath,
      List<AlarmDefinition> alarms,
      HistorySettings history,
      WriteLimits writeLimits) {
    // Passes null for display and security. Nothing here turns that null into an empty Security,
    // so the security component itself stays null.
    this(signalId, providerId, path, type, source, writable, enabled, unit, description, instanceId, typeId, memberPath,
        alarms, history, writeLimits, null, null);
  }

  public SignalDescriptor(
      UUID signalId,
      UUID providerId,
      String path,
      TypedValue.Kind type,
      SourceKind source,
      boolean writable,
      boolean enabled,
      String unit,
      String description,
      UUID instanceId,
      UUID typeId,
      String memberPath,
      List<AlarmDefinition> alarms,
      HistorySettings history,
      WriteLimits writeLimits,
      Display display,
      Security security) {
    // Display and Security arrive already validated by their own constructors, so they are stored
    // without further checks.
    this.display = display;
    this.security = security;
    Objects.requireNonNull(signalId);
    Objects.requireNonNull(providerId);
    if (path == null || path.isEmpty() || path.length() > 1024) {
      throw new IllegalArgumentException("Signal path must be 1 to 1024 characters");
    }
    Objects.requireNonNull(type);
    Objects.requireNonNull(source);
    // The three instance fields must agree on presence. With instanceId set and typeId null, the
    // first comparison is true and construction fails; with all three null, the signal is accepted
    // as a non-instance signal.
    if ((instanceId == null) != (typeId == null) || (instanceId == null) != (memberPath == null)) {
      throw new IllegalArgumentException("Instance members need instanceId, typeId and memberPath");
    }
    // The parameter is reassigned to an immutable copy, so the count check, the duplicate check
    // and the stored field all see the same list. Null becomes empty, and a null element throws.
    alarms = alarms == null ? List.of() : List.copyOf(alarms);
    if (alarms.size() > 32) {
      throw new IllegalArgumentException("At most 32 alarms per signal");
    }
    // Comparing the distinct id count with the list size detects any repeat: ids [a, b, a] give 2
    // distinct against a size of 3 and fail.
    if (alarms.stream().map(AlarmDefinition::id).distinct().count() != alarms.size()) {
      throw new IllegalArgumentException("Duplicate alarm definition id");
    }

    this.signalId = signalId;
    this.providerId = providerId;
    this.path = path;
    this.type = type;
    this.source = source;
    this.writable = writable;
    this.enabled = enabled;
    this.unit = unit;
    this.description = description;
    this.instanceId = instanceId;
    this.typeId = typeId;
    this.memberPath = memberPath;
    this.alarms = alarms;
    this.history = history;
    this.writeLimits = writeLimits;
  }
}
