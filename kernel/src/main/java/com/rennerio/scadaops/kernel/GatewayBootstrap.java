/*
 * Guards gateway startup: recover() may run once, checks the active bundle's identity, canonical
 * form, digest and module dependencies, and moves from NEW to DEGRADED, or to BLOCKED on any
 * failure. After that, report() marks each readiness capability up or down and recomputes the
 * state, which becomes READY only when all five are up and recovery had its primary available.
 * commandEligible() is the gate callers check; stop() drops every capability and ends in STOPPED,
 * after which report() refuses.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ModuleDescriptor;
import com.rennerio.scadaops.sdk.ReleaseVersion;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Fail-closed startup sequence; commands are eligible only once every capability is ready. */
public final class GatewayBootstrap {
  public enum State {
    NEW,
    RECOVERING,
    READY,
    DEGRADED,
    BLOCKED,
    STOPPED
  }

  public enum Readiness {
    IDENTITY,
    AUDIT,
    OWNERSHIP,
    DURABILITY,
    MODULES
  }

  public record Bundle(
      UUID installationId,
      String canonicalResources,
      Digest expectedDigest,
      List<ModuleDescriptor> modules) {
    /**
     * List.copyOf rejects a null list or null elements and leaves the record holding an
     * unmodifiable list.
     */
    public Bundle {
      Objects.requireNonNull(installationId);
      Objects.requireNonNull(canonicalResources);
      Objects.requireNonNull(expectedDigest);
      modules = List.copyOf(modules);
    }
  }

  /** Canonical digest binding resources to the module set expected under the same identity. */
  public static Digest bundleDigest(
      UUID installationId, String resources, List<ModuleDescriptor> modules) {
    var content = new LinkedHashMap<String, Object>();
    content.put("installationId", installationId.toString());
    content.put("resources", CanonicalJson.object(resources));
    // Modules are sorted by id, so the digest does not depend on the order in which the bundle
    // lists them.
    content.put("modules", modules.stream().sorted(Comparator.comparing(ModuleDescriptor::id)).toList());
    return CanonicalJson.digestObject(CanonicalJson.encode(content));
  }

  private State state = State.NEW;
  private final Set<Readiness> ready = EnumSet.noneOf(Readiness.class);
  /**
   * True when recovery ran without the primary; it is set only in recover(), which runs once, so
   * such a gateway never reaches READY.
   */
  private boolean cached;

  public synchronized State recover(
      UUID installationId, Bundle bundle, boolean primaryAvailable) {
    if (state != State.NEW) {
      throw new Failure(Failure.Code.CONFLICT, "Bootstrap already attempted");
    }
    // The state is claimed before the checks run, so a second call conflicts even when this one
    // fails.
    state = State.RECOVERING;
    try {
      if (!installationId.equals(bundle.installationId())) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Installation identity mismatch");
      }
      var canonical = CanonicalJson.canonicalObject(bundle.canonicalResources());
      // Resources must already be in canonical form: the same content written differently is
      // refused, not normalised.
      if (!canonical.equals(bundle.canonicalResources())
          || !bundleDigest(bundle.installationId(), canonical, bundle.modules())
              .equals(bundle.expectedDigest())) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Active bundle digest mismatch");
      }
      // Resolved against gateway release 0.1.0 with gateway and test scopes; a module set that
      // cannot be resolved throws here and blocks startup.
      DependencyResolver.resolve(
          bundle.modules(),
          new ReleaseVersion(0, 1, 0),
          DependencyResolver.GATEWAY_AND_TEST_SCOPES);
      cached = !primaryAvailable;
      // Success stops at DEGRADED; only report() can raise the state to READY.
      state = State.DEGRADED;
      return state;
    } catch (RuntimeException ex) {
      // Every failure leaves the bootstrap BLOCKED for good and is then rethrown to the caller.
      state = State.BLOCKED;
      throw ex;
    }
  }

  public synchronized void report(Readiness capability, boolean available) {
    // RECOVERING is visible only inside the synchronized recover(), so in practice reports are
    // accepted only in DEGRADED and READY.
    if (state == State.NEW || state == State.BLOCKED || state == State.STOPPED) {
      throw new Failure(Failure.Code.UNAVAILABLE, "Bootstrap is not admitted");
    }
    if (available) {
      ready.add(capability);
    } else {
      ready.remove(capability);
    }
    // Recomputed on every report, so losing any one capability drops READY back to DEGRADED.
    state =
        !cached && ready.containsAll(EnumSet.allOf(Readiness.class))
            ? State.READY
            : State.DEGRADED;
  }

  public synchronized State state() {
    return state;
  }

  public synchronized boolean commandEligible() {
    // Checks the capability set again alongside the state.
    return state == State.READY && ready.containsAll(EnumSet.allOf(Readiness.class));
  }

  public synchronized void stop() {
    ready.clear();
    state = State.STOPPED;
  }
}
