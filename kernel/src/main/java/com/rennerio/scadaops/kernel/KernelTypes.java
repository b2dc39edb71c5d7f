/*
 * Publishes one type catalog made of the kernel's own resource types on top of a module catalog.
 * Lookups and both validate overloads look in the kernel list first, matching type id and schema
 * version, and fall back to the modules otherwise. Every kernel type is published under the name
 * "com.rennerio.scadaops.gateway".
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.kernel.network.LinkType;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceLookup;
import com.rennerio.scadaops.sdk.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Publishes resource types the kernel implements itself, alongside the ones
 * the modules bring.
 */
final class KernelTypes implements TypeCatalog {
  private final TypeCatalog modules;
  private final List<ResourceType> own;

  private KernelTypes(TypeCatalog modules, List<ResourceType> own) {
    this.modules = modules;
    // The own list is copied into an immutable list, so later changes to the caller's list have no
    // effect here.
    this.own = List.copyOf(own);
  }

  static TypeCatalog with(TypeCatalog modules, List<ResourceType> own) {
    return new KernelTypes(modules, own);
  }

  /**
   * The kernel's own resource types; the identity provider type is included
   * only when providers are given.
   */
  static List<ResourceType> own(IdentityProviderRegistry providers) {
    // Without providers the IdentityProviderConfig type is left out, and only the link and
    // environment binding types are published.
    if (providers == null) {
      return List.of(
          LinkType.INSTANCE,
          EnvironmentBindings.Type.INSTANCE);
    }
    return List.of(
        LinkType.INSTANCE,
        EnvironmentBindings.Type.INSTANCE,
        new IdentityProviderConfig.Type(providers));
  }

  private Optional<ResourceType> own(NamespacedId id, Integer version) {
    // A null version matches any schema version. The first match in list order wins.
    return own.stream()
        .filter(t -> t.typeId().equals(id))
        .filter(t -> version == null || t.schemaVersion() == version)
        .findFirst();
  }

  @Override
  public List<ExtensionRegistry.PublishedType> types() {
    // Module types come first and the kernel types are appended. Duplicates are not removed.
    var all = new ArrayList<>(modules.types());
    for (var type : own) {
      all.add(
          new ExtensionRegistry.PublishedType(
              "com.rennerio.scadaops.gateway", type));
    }
    return all;
  }

  @Override
  public Optional<ExtensionRegistry.PublishedType> type(
      NamespacedId id, Integer version) {
    // A kernel type shadows a module type with the same id and version.
    var own = own(id, version);
    if (own.isPresent()) {
      return Optional.of(
          new ExtensionRegistry.PublishedType(
              "com.rennerio.scadaops.gateway", own.get()));
    }
    return modules.type(id, version);
  }

  @Override
  public Optional<Set<UUID>> validate(
      NamespacedId id, int version, String canonicalBody) {
    var own = own(id, version);
    if (own.isPresent()) {
      // The validation result is copied into a set, so repeated ids collapse. A present Optional
      // signals that the type was found here.
      return Optional.of(Set.copyOf(own.get().validate(canonicalBody)));
    }
    return modules.validate(id, version, canonicalBody);
  }

  @Override
  public Optional<Set<UUID>> validate(
      NamespacedId id,
      int version,
      UUID resourceId,
      String canonicalBody,
      ResourceLookup lookup) {
    var own = own(id, version);
    if (own.isPresent()) {
      return Optional.of(Set.copyOf(own.get().validate(resourceId, canonicalBody, lookup)));
    }
    return modules.validate(id, version, resourceId, canonicalBody, lookup);
  }
}
