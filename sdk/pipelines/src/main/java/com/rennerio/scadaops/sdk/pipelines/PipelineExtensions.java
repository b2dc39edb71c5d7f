package com.rennerio.scadaops.sdk.pipelines;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Registry through which an extension publishes custom stage and trigger kinds to the
 * pipelines engine.
 */
public interface PipelineExtensions {

    /** The service id of the extension registry. */
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.pipelines/extensions");

    /** The registry's extend method id. */
    NamespacedId EXTEND = new NamespacedId("com.rennerio.scadaops/pipelines.extend");

    /** Register a stage kind; closing the handle retracts it. */
    AutoCloseable register(Invocation invocation, StageType stage);

    /** Register a trigger kind; closing the handle retracts it. */
    AutoCloseable register(Invocation invocation, TriggerType trigger);

    /** Custom-kind form: lower-case namespace, a slash, then a short name. */
    java.util.regex.Pattern KIND_PATTERN = java.util.regex.Pattern.compile(
            "[a-z][a-z0-9.-]{0,127}/[A-Za-z][A-Za-z0-9_-]{0,63}");
    /** The valid stage categories. */
    java.util.Set<String> CATEGORIES = java.util.Set.of("READ", "TRANSFORM", "FLOW", "WRITE");
    /** The valid side-effect declarations. */
    java.util.Set<String> SIDE_EFFECTS =
            java.util.Set.of("NONE", "READ", "WRITE", "SCRIPT", "EXTERNAL");
}
