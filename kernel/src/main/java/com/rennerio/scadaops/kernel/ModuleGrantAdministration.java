/*
 * Lets an authorized caller view and set the module checkpoint grants (read and write) of the
 * installation's owner or administrator identity. Both operations check the request's fields, map
 * the named principal to a fixed installation UUID, and run `authorize`, which covers the gateway
 * edit permission, standalone ownership and the audit trail. `configure` replaces the chosen
 * module's checkpoint grants under an expected identity revision and hands the updated principal
 * to `IdentityAdministration.replace`. Grants for the gateway module itself are never listed,
 * counted or set here.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.checkpoints.ModuleCheckpoints;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ModuleGrantAdministration {
  static final int MAX_GRANTS = 64;
  /**
   * The only permissions this class lists, grants or removes; a module's other grants are never
   * touched.
   */
  private static final Set<NamespacedId> PERMISSIONS = Set.of(
      ModuleCheckpoints.READ,
      ModuleCheckpoints.WRITE);
  private final InstallationFiles files;
  private final PostgresIdentityDirectory identities;
  private final SessionAuthority authority;
  private final StandaloneOwnership ownership;
  private final StandaloneOwnership.Token token;
  private final DurableAudit audit;

  ModuleGrantAdministration(InstallationFiles files,
      PostgresIdentityDirectory identities, SessionAuthority authority,
      StandaloneOwnership ownership, StandaloneOwnership.Token token, DurableAudit audit) {
    this.files = files;
    this.identities = identities;
    this.authority = authority;
    this.ownership = ownership;
    this.token = token;
    this.audit = audit;
  }

  String read(Invocation invocation, JsonNode request) {
    GatewayService.fields(request, "action", "principal");
    var id = principal(request);
    authorize(invocation, id);
    var value = identities.require(id);
    // Rejects an identity whose stored grants are over the limits, rather than returning an
    // unbounded list.
    bounded(value.grants());
    // Resource ids are sorted and grants are ordered by their canonical JSON, so the same grants
    // always give the same output.
    List<Map<String, Object>> grants = value.grants().stream()
        .filter(grant -> !grant.moduleId()
            .equals("com.rennerio.scadaops.gateway"))
        .map(grant -> Map.<String, Object>of("moduleId", grant.moduleId(),
            "permission", grant.permission().value(), "allResources",
            grant.allResources(), "resources", grant.resources().stream()
                .map(UUID::toString).sorted().toList()))
        .sorted(Comparator.comparing(CanonicalJson::encode)).toList();
    // Repeats the authorization, ownership and audit checks after the directory read, so the
    // response is returned only if they still pass.
    authorize(invocation, id);
    return CanonicalJson.encode(Map.of("principal",
        SignedManifest.string(request, "principal"), "principalId",
        id.toString(), "revision", Long.toString(value.revision()), "enabled",
        value.enabled(), "policyRevision",
        Long.toString(authority.policyRevision(invocation)), "grants", grants));
  }

  String configure(Invocation invocation, JsonNode request) {
    GatewayService.fields(request, "action", "operationId", "principal",
        "expectedRevision", "moduleId", "permissions");
    var id = principal(request);
    authorize(invocation, id);
    var module = SignedManifest.string(request, "moduleId");
    // Same module-id pattern as the checkpoint store; the gateway module is refused so its grants
    // cannot be edited through this path.
    if (!module.matches("[a-z][a-z0-9.-]{1,255}")
        || module.equals("com.rennerio.scadaops.gateway"))
      invalid();
    var revision = request.path("expectedRevision");
    // Long.MAX_VALUE is refused because the new revision is `expected + 1` and would overflow.
    if (!revision.isIntegralNumber() || !revision.canConvertToLong()
        || revision.longValue() < 1 || revision.longValue() == Long.MAX_VALUE)
      invalid();
    var permissions = new HashSet<NamespacedId>();
    for (var entry : SignedManifest.array(request, "permissions", 2)) {
      if (!entry.isTextual())
        invalid();
      NamespacedId permission;
      try {
        permission = new NamespacedId(entry.textValue());
      } catch (IllegalArgumentException ex) {
        throw invalidFailure();
      }
      // Each entry must be one of the two checkpoint permissions and appear only once.
      if (!PERMISSIONS.contains(permission) || !permissions.add(permission))
        invalid();
    }
    var current = identities.require(id);
    var expected = revision.longValue();
    // Optimistic check: the write proceeds only if the identity still carries the revision the
    // caller read.
    if (current.revision() != expected)
      throw new Failure(Failure.Code.CONFLICT, "Identity revision changed");
    var grants = new HashSet<IdentityDirectory.Grant>(current.grants());
    // Drops the module's existing checkpoint grants first, so the request's list becomes the whole
    // set for that module; other permissions and other modules are kept.
    grants.removeIf(grant -> grant.moduleId().equals(module)
        && PERMISSIONS.contains(grant.permission()));
    for (var permission : permissions)
      grants.add(new IdentityDirectory.Grant(module, permission, Set.of(), true));
    // Checks the limits on the final set, so adding grants to an identity already near the limit
    // is refused before anything is written.
    bounded(grants);
    new IdentityAdministration(identities, authority, ownership, token, audit)
        .replace(invocation, GatewayService.uuid(request, "operationId"),
            expected, new IdentityDirectory.Principal(id, current.publicKey(), expected + 1,
                current.enabled(), grants));
    // A restart is reported as required only when the owner's grants changed.
    return CanonicalJson.encode(Map.of("revision",
        Long.toString(expected + 1), "restartRequired",
        id.equals(files.owner)));
  }

  private UUID principal(JsonNode request) {
    // Only the literal names "owner" and "administrator" are accepted; anything else is invalid.
    return switch (SignedManifest.string(request, "principal")) {
      case "owner" -> files.owner;
      case "administrator" -> files.admin;
      default -> throw invalidFailure();
    };
  }

  private void authorize(Invocation invocation, UUID principal) {
    authority.authorize(invocation,
        "com.rennerio.scadaops.gateway",
        IdentityAdministration.EDIT, principal);
    // Ownership and audit are checked after the permission check, and any failure ends the call
    // before state is read or written.
    ownership.require(token);
    audit.verify();
  }

  /**
   * Ignoring gateway grants, allows at most 64 grants and at most 64 resources per grant; example:
   * 65 non-gateway grants are refused.
   */
  private static void bounded(Set<IdentityDirectory.Grant> grants) {
    var module = grants.stream()
        .filter(grant -> !grant.moduleId()
            .equals("com.rennerio.scadaops.gateway"))
        .toList();
    if (module.size() > MAX_GRANTS || module.stream()
        .anyMatch(grant -> grant.resources().size() > MAX_GRANTS))
      invalid();
  }

  private static Failure invalidFailure() {
    return new Failure(Failure.Code.INVALID_CONFIGURATION,
        "Invalid module grant administration request");
  }

  private static void invalid() {
    throw invalidFailure();
  }
}
