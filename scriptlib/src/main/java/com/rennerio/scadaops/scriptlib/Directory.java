/*
 * Describes the user and role lookups the script libraries need, with two implementations. One
 * forwards each query to the Identities service through a ServiceHandle, drawing invocations from
 * a supplier. The other fails every query as UNAVAILABLE. namesOf is built only on roleNames, so
 * both implementations share its filtering and ordering.
 */
package com.rennerio.scadaops.scriptlib;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Identities;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceHandle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The gateway's user directory as the libraries see it.
 */
interface Directory {

  /** A user by id. */
  Optional<Identities.User> byId(UUID id);

  /** A user by username. */
  Optional<Identities.User> byUsername(String username);

  /** Every user account. */
  List<Identities.User> users();

  /** Every user role id. */
  List<String> roles();

  /** Role id → display name. */
  Map<String, String> roleNames();

  /** Whether an account holds the sessions.message action. */
  boolean mayMessage(UUID id);

  /** The display names for the role ids given, in name order; unknown ids are dropped. */
  default List<String> namesOf(Collection<String> ids) {
    // The role map is fetched once per call, so resolving many ids costs one directory query.
    Map<String, String> names = roleNames();
    List<String> out = new ArrayList<>();
    for (String id : ids) {
      // The key is checked before the lookup, so unknown ids are skipped instead of adding null.
      // Repeated ids in the input yield repeated names.
      if (names.containsKey(id)) {
        out.add(names.get(id));
      }
    }
    // Sorting ignores case, so "admin" comes before "Operators" instead of capital letters sorting
    // first.
    out.sort(String.CASE_INSENSITIVE_ORDER);
    return out;
  }

  /**
   * A directory reading the identity service behind the handle.
   *
   * @param invocations make the invocation for this call
   */
  static Directory over(ServiceHandle<Identities> handle, Supplier<Invocation> invocations) {
    return new Directory() {
      private <R> R call(Function<Identities, R> action) {
        // Each directory query draws two invocations from the supplier. One is for the handle's
        // call, and one is passed into the Identities method through invocation().
        return handle.call(invocations.get(), x -> action.apply(x));
      }

      @Override
      public Optional<Identities.User> byId(UUID id) {
        // The id is passed unchanged, so a null id reaches the service as given.
        return call(x -> x.user(invocation(), id));
      }

      @Override
      public Optional<Identities.User> byUsername(String username) {
        return call(x -> x.byUsername(invocation(), username));
      }

      @Override
      public List<Identities.User> users() {
        return call(x -> x.users(invocation()));
      }

      @Override
      public List<String> roles() {
        return call(x -> x.roles(invocation()));
      }

      @Override
      public Map<String, String> roleNames() {
        return call(x -> x.roleNames(invocation()));
      }

      @Override
      public boolean mayMessage(UUID id) {
        // The account may message only if the service returns its actions and they contain exactly
        // "sessions.message"; an empty result counts as false.
        return call(x -> x.actions(invocation(), id))
            .map(actions -> actions.contains("sessions.message"))
            .orElse(false);
      }

      private Invocation invocation() {
        // Called afresh for every query, so the supplier decides whether each call gets a new
        // invocation.
        return invocations.get();
      }
    };
  }

  /** A directory whose every call fails as unavailable. */
  static Directory unavailable() {
    return new Directory() {
      // A new Failure is built for each throw, so every call site gets its own stack trace.
      private Failure missing() {
        return new Failure(Failure.Code.UNAVAILABLE,
            "The gateway offers no user directory to scripts");
      }

      @Override public Optional<Identities.User> byId(UUID id) { throw missing(); }
      @Override public Optional<Identities.User> byUsername(String username) { throw missing(); }
      @Override public List<Identities.User> users() { throw missing(); }
      @Override public List<String> roles() { throw missing(); }
      @Override public Map<String, String> roleNames() { throw missing(); }
      // Even a permission check throws here rather than answering false, so callers must handle
      // UNAVAILABLE on every query.
      @Override public boolean mayMessage(UUID id) { throw missing(); }
    };
  }

  /** A timeout for directory calls. */
  Duration INVOCATION_TIMEOUT = Duration.ofSeconds(10);
}
