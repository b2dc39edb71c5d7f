/*
 * Keeps each secret tied to the single resource and module that use it. references walks a JSON
 * body for secret ids. check compares those ids with the store before a write commits and returns
 * the bindings to make, which bind then commits and audits. reconcile rebuilds bindings from
 * committed revisions using the same walk and bind, counting what it bound and reporting secrets
 * that several resources share. All store access goes through Store, which the first constructor
 * adapts from SecretStore.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Binds the secrets a resource document names to that resource and its module.
 *
 * <p>{@code check} refuses a write that names a secret bound to another resource or module,
 * unless the resource's previous revision already named it, and proposes bindings for unbound
 * secrets; {@code bind} commits them and audits each new binding. {@code reconcile} derives
 * bindings from committed revisions: a secret named by more than one resource stays unbound and
 * is reported with the resources that share it.
 */
final class SecretBindings {
  private static final System.Logger LOG = System.getLogger(SecretBindings.class.getName());
  /**
   * The audit action recorded for every new binding.
   */
  static final NamespacedId BIND = new NamespacedId("com.rennerio.scadaops/secrets.bind");

  private final Store secrets;
  private final AuditSink audit;

  /** One secret named by a written document, and the field that names it. */
  record Use(UUID secret, UUID resource, String module, String field) {}

  /** The two store facts the service acts on. */
  interface Store {
    /**
     * Empty means the store knows no such secret. A present binding with null resource and null
     * module is an unbound secret.
     */
    Optional<SecretStore.Binding> binding(UUID secret);

    /** Binds the secret; true when a binding was made. */
    boolean bind(UUID secret, UUID resource, String module);
  }

  SecretBindings(SecretStore secrets, AuditSink audit) {
    // Adapts SecretStore to Store by passing each call straight through, so the rest of the class
    // sees only Store.
    this(
        new Store() {
          @Override
          public Optional<SecretStore.Binding> binding(UUID id) {
            return secrets.binding(id);
          }

          @Override
          public boolean bind(UUID id, UUID resource, String module) {
            return secrets.bind(id, resource, module);
          }
        },
        audit);
  }

  /**
   * Takes a Store directly, so another implementation can replace SecretStore.
   */
  SecretBindings(Store secrets, AuditSink audit) {
    this.secrets = secrets;
    this.audit = audit;
  }

  /**
   * Every secret the document names, wherever it nests: an object property ending in
   * {@code SecretId} carrying a textual id, or an array property ending in {@code SecretIds}
   * of them. The path is the diagnostic the refusal prefixes.
   */
  static Map<UUID, String> references(JsonNode body) {
    // Insertion order is document order, so refusals and proposals follow the body. For example,
    // {"db":{"passwordSecretId":"<uuid>"},"keys":[{"tlsSecretIds":["<uuid>"]}]} yields the paths
    // db.passwordSecretId and keys[0].tlsSecretIds.
    Map<UUID, String> found = new LinkedHashMap<>();
    collect(body, "", found);
    return found;
  }

  private static void collect(JsonNode node, String path, Map<UUID, String> found) {
    if (node.isObject()) {
      for (Map.Entry<String, JsonNode> e : node.properties()) {
        String field = e.getKey();
        // Top-level fields get no leading dot.
        String at = path.isEmpty() ? field : path + "." + field;
        JsonNode value = e.getValue();
        // A property ending in SecretId whose value is not text falls through to the recursion, so
        // an object under such a name is still searched. SecretIds is tested separately because it
        // does not end in SecretId.
        if (field.endsWith("SecretId") && value.isTextual()) {
          add(value.textValue(), at, found);
        } else if (field.endsWith("SecretIds") && value.isArray()) {
          // Array items that are not text are skipped, not searched.
          for (JsonNode item : value) {
            if (item.isTextual()) {
              add(item.textValue(), at, found);
            }
          }
        } else {
          collect(value, at, found);
        }
      }
    } else if (node.isArray()) {
      int i = 0;
      for (JsonNode item : node) {
        // The counter is post-incremented, so indexes start at 0 and the second item of items gets
        // items[1].
        collect(item, path + "[" + i++ + "]", found);
      }
    }
  }

  /** Records the first path naming the id; text that is not a UUID is ignored. */
  private static void add(String text, String path, Map<UUID, String> found) {
    try {
      // putIfAbsent keeps the first path when one secret appears more than once.
      found.putIfAbsent(UUID.fromString(text), path);
    } catch (IllegalArgumentException ignored) {
      // not an identifier: nothing to bind
    }
  }

  /**
   * The bindings a write to {@code resource} proposes, checked against the store before
   * anything commits. A secret bound to another resource or module fails the call, unless the
   * previous, not retired revision already named it.
   */
  List<Use> check(UUID resource, String module, JsonNode body, ResourceRevision previous) {
    // Secrets that the previous live revision named stay allowed even if they are now bound
    // elsewhere, so an existing resource can be rewritten unchanged. A retired or missing previous
    // revision allows nothing extra.
    Set<UUID> kept = new LinkedHashSet<>();
    if (previous != null && !previous.retired()) {
      kept.addAll(references(CanonicalJson.object(previous.content().bodyJson())).keySet());
    }
    List<Use> uses = new ArrayList<>();
    for (Map.Entry<UUID, String> e : references(body).entrySet()) {
      UUID secret = e.getKey();
      Optional<SecretStore.Binding> binding = secrets.binding(secret);
      if (binding.isEmpty()) {
        continue; // unknown secret: nothing to check
      }
      SecretStore.Binding b = binding.get();
      // A null resource or module in the binding means that side is unscoped, so it never
      // conflicts. When both sides conflict, the message names the resource.
      boolean otherResource = b.resource() != null && !b.resource().equals(resource);
      boolean otherModule = b.module() != null && !b.module().equals(module);
      // The first offending secret in document order throws. Nothing has been bound by then,
      // because check never writes.
      if ((otherResource || otherModule) && !kept.contains(secret)) {
        throw new Failure(
            Failure.Code.PERMISSION_DENIED,
            e.getValue()
                + ": the secret "
                + secret
                + (otherResource ? " belongs to another resource" : " is scoped to another module")
                + "; store a new secret for this resource");
      }
      // Only fully unbound secrets are proposed. A secret already bound to this resource, or
      // scoped only to this module, gives no proposal.
      if (b.resource() == null && b.module() == null) {
        uses.add(new Use(secret, resource, module, e.getValue()));
      }
    }
    return uses;
  }

  /** Commits the proposals, auditing each new binding; a failed binding is logged and skipped. */
  void bind(Invocation invocation, List<Use> uses) {
    for (Use use : uses) {
      try {
        // An audit entry is written only when the store reports a new binding, so a secret that is
        // already bound is not audited again.
        if (secrets.bind(use.secret(), use.resource(), use.module())) {
          audit.record(
              invocation,
              BIND,
              "succeeded",
              Map.of(
                  "secretId", use.secret().toString(),
                  "resourceId", use.resource().toString(),
                  "reason", "bound to " + use.module() + " at " + use.field()));
        }
      } catch (Failure ex) {
        // Only Failure is caught, so the remaining uses still get bound; any other exception
        // leaves bind and skips the later uses.
        LOG.log(
            System.Logger.Level.WARNING,
            "Secret " + use.secret() + " not bound to " + use.resource() + ": " + ex.getMessage());
      }
    }
  }

  /**
   * bound counts the secrets this run bound; shared maps each secret left unbound to the distinct
   * resources that name it.
   */
  record Reconciled(int bound, Map<UUID, List<UUID>> shared) {}

  /**
   * Derives bindings from the committed, not retired revisions whose type has an owning
   * module. Only unbound secrets are bound; a secret named by more than one resource stays
   * unbound and is reported with the resources that name it.
   */
  Reconciled reconcile(
      Invocation invocation,
      List<ResourceRevision> heads,
      Function<NamespacedId, Optional<String>> owners) {
    // Groups every use by secret across all heads, in head order.
    Map<UUID, List<Use>> bySecret = new LinkedHashMap<>();
    for (ResourceRevision head : heads) {
      if (head.retired()) {
        continue;
      }
      // A type whose owner lookup is empty is skipped, so its secrets are neither bound nor
      // reported.
      Optional<String> owner = owners.apply(head.content().typeId());
      if (owner.isEmpty()) {
        continue; // no owning module
      }
      for (Map.Entry<UUID, String> e :
          references(CanonicalJson.object(head.content().bodyJson())).entrySet()) {
        bySecret
            .computeIfAbsent(e.getKey(), k -> new ArrayList<>())
            .add(new Use(e.getKey(), head.content().resourceId(), owner.get(), e.getValue()));
      }
    }
    int bound = 0;
    Map<UUID, List<UUID>> shared = new HashMap<>();
    for (Map.Entry<UUID, List<Use>> e : bySecret.entrySet()) {
      // Only a known, unscoped secret is bound here.
      SecretStore.Binding binding = secrets.binding(e.getKey()).orElse(null);
      // Unknown secrets, and secrets already scoped to any resource or module, are left as they
      // are and not reported as shared.
      if (binding == null || binding.resource() != null || binding.module() != null) {
        continue;
      }
      Set<UUID> resources = new LinkedHashSet<>();
      for (Use use : e.getValue()) {
        resources.add(use.resource());
      }
      // For example, secret S named by resources A and B gives shared {S: [A, B]} and no binding,
      // while S named twice by A alone is bound to A.
      if (resources.size() > 1) {
        // Several resources name it: leave it unbound and report them.
        shared.put(e.getKey(), List.copyOf(resources));
        continue;
      }
      int before = bound;
      // Binds through the first use, which has the same resource as every other use left here.
      // bind logs and swallows a Failure, so the store is read again to see whether the binding
      // took.
      bind(invocation, List.of(e.getValue().getFirst()));
      // Counts the secret only when the store now shows a resource on its binding.
      if (secrets.binding(e.getKey()).map(b -> b.resource() != null).orElse(false)) {
        bound = before + 1;
      }
    }
    // The shared map is an unmodifiable copy of a HashMap, so its iteration order is not defined.
    return new Reconciled(bound, Map.copyOf(shared));
  }
}
