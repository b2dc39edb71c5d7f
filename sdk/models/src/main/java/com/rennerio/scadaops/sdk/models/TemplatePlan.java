/*
 * Carries the outcome of planning a template as an immutable record. It holds the count of
 * discovered instances, the limit in force, one report row per instance with its action, and the
 * writes and retirements a confirmation would apply. The constructor enforces that a plan
 * reporting problems holds no writes and no retirements, and changes() tells whether anything
 * would be applied.
 */
package com.rennerio.scadaops.sdk.models;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ResourceWrite;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Resultado de planificar una plantilla: las instancias descubiertas, qué hacer con cada una, y las escrituras y
 * bajas que la confirmación aplicaría. Un plan con problemas no cambia nada.
 */
public record TemplatePlan(
    UUID templateId,
    /// Instancias descubiertas.
    int discovered,
    /// El tope vigente.
    int limit,
    List<Item> items,
    List<ResourceWrite> writes,
    List<Retire> retires,
    /// Avisos.
    List<String> warnings,
    /// Problemas: con alguno, el plan no lleva escrituras ni bajas.
    List<String> problems) {

  /// Tope de ítems por plan.
  public static final int MAX_ITEMS = 1000;

  /// Qué hacer con una instancia.
  public enum Action {
    CREATE,
    UPDATE,
    UNCHANGED,
    FROZEN,
    MARK_MISSING,
    PENDING_REMOVAL,
    KEEP,
    DISABLE,
    DELETE,
    /// Por encima del tope.
    OVER_LIMIT,
    CONFLICT
  }

  /// Una fila del informe.
  public record Item(String key, UUID instanceId, String name, String path, Action action, String detail) {
    public Item {
      // key, instanceId and action are required; name, path and detail may be null.
      Objects.requireNonNull(key);
      Objects.requireNonNull(instanceId);
      Objects.requireNonNull(action);
    }
  }

  /// Un recurso que la confirmación retira.
  public record Retire(UUID resourceId, Digest baseRevision) {
    public Retire {
      // baseRevision may be null; only the resource id is required.
      Objects.requireNonNull(resourceId);
    }
  }

  public TemplatePlan {
    Objects.requireNonNull(templateId);
    // Every list must be non-null. Each is copied to an immutable list, and a null element throws.
    items = List.copyOf(items);
    writes = List.copyOf(writes);
    retires = List.copyOf(retires);
    warnings = List.copyOf(warnings);
    problems = List.copyOf(problems);
    // For example, problems ["x"] with empty writes and retires passes, but adding one write
    // throws. Warnings never block a plan.
    if (!problems.isEmpty() && (!writes.isEmpty() || !retires.isEmpty())) {
      throw new IllegalArgumentException("A plan with problems changes nothing");
    }
  }

  /// true cuando el plan tiene escrituras o bajas.
  public boolean changes() {
    // Only writes and retires count: a plan with items but empty writes and retires returns false.
    return !writes.isEmpty() || !retires.isEmpty();
  }
}
