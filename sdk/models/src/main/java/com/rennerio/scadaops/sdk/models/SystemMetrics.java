/*
 * Publishes the deployment's metric catalogue and single snapshots of current metric values, both
 * obtained through an Invocation. Metric validates its own path and type, and Sample freezes its
 * value map so that a round cannot change after it is taken.
 */
package com.rennerio.scadaops.sdk.models;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The metric catalogue of the deployment and a way to sample its current values.
 */
public interface SystemMetrics {
  /// Family id of system metrics.
  NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/system-metrics");
  /// Host service of system metrics.
  NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.host/system-metrics");
  /// Permission needed to read values.
  NamespacedId READ = new NamespacedId("com.rennerio.scadaops/system-metrics.read");

  /// Maximum number of metrics.
  int MAX_METRICS = 2000;

  /// A metric: its path, its type, its unit and its documentation. The path must be 1 to 512 characters.
  record Metric(String path, TypedValue.Kind type, String unit, String documentation) {
    public Metric {
      // Both empty and over-long paths fail: a 513-character path throws, while a 512-character
      // path passes.
      if (path == null || path.isEmpty() || path.length() > 512) {
        throw new IllegalArgumentException("Metric path must be 1 to 512 characters");
      }
      Objects.requireNonNull(type);
    }
  }

  /// A round of values taken at one instant, keyed by metric path.
  record Sample(Instant time, Map<String, TypedValue> values) {
    public Sample {
      Objects.requireNonNull(time);
      // A null map becomes empty. Map.copyOf gives an immutable copy and throws on a null key or
      // value.
      values = values == null ? Map.of() : Map.copyOf(values);
    }
  }

  /// The whole catalogue of the deployment.
  List<Metric> metrics(Invocation invocation);

  /// A round of the current values.
  Sample sample(Invocation invocation);
}
