/*
 * Parses and validates a package manifest JSON, rejecting malformed content with
 * INVALID_CONFIGURATION and anything the running SDK or kernel cannot host with UNSUPPORTED. The
 * constructor canonicalizes the text and checks the exact top-level key set. It then validates
 * version ranges, dependencies, capabilities, scopes and artifacts in that order, and finally
 * builds the ModuleDescriptor and the optional product descriptor. Artifacts are checked against
 * the scopes afterwards, because the gateway and worker entrypoints must be matched by listed
 * artifacts. The static helpers fields, string, bool, array and range throw on the first
 * violation, so any value they return has already passed its check.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.entitlements.ProductManifest;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ModuleDescriptor;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ReleaseVersion;
import com.rennerio.scadaops.sdk.VersionRange;
import com.rennerio.scadaops.sdk.entitlements.ProductDescriptor;

public final class SignedManifest {
    final ModuleDescriptor descriptor;
    final java.util.List<Artifact> artifacts;
    final java.util.Set<NamespacedId> resourceTypes;
    /**
     * Canonical form of the input text, held alongside the parsed values.
     */
    final String canonical;
    /**
     * Set only when a gateway scope is declared and null otherwise; workerEntry likewise stays
     * null without a worker scope.
     */
    final String gatewayEntry;
    final String workerEntry;
    final ProductDescriptor product;

    record Artifact(String path, Digest digest, long size, boolean executable) {
    }

    SignedManifest(String json, ReleaseVersion sdk, ReleaseVersion kernel) {
        canonical = CanonicalJson.canonicalObject(json);
        JsonNode root = CanonicalJson.object(canonical);
        // The optional product key is removed first, so the remaining object must carry exactly
        // these fourteen keys, all non-null; any extra or missing key is invalid.
        fields(withoutProduct(root), "formatVersion", "id", "version", "sdkRange", "kernelRange",
                "dependencies", "scopes", "capabilities", "resourceTypes", "artifacts",
                "upgradeMode", "stateSchemaVersion", "sbomPath", "noticePath");
        // formatVersion must be the integer 1 and stateSchemaVersion an integer of at least 1; a
        // value such as 1.5 fails the integral check.
        if (!root.get("formatVersion").isIntegralNumber()
                || !root.get("formatVersion").canConvertToInt()
                || root.get("formatVersion").intValue() != 1
                || !root.get("stateSchemaVersion").canConvertToInt()
                || !root.get("stateSchemaVersion").isIntegralNumber()
                || root.get("stateSchemaVersion").intValue() < 1) {
            invalid();
        }
        if (!java.util.Set.of("restart", "hot-qualified").contains(string(root, "upgradeMode"))) {
            invalid();
        }
        VersionRange sdkRange = range(string(root, "sdkRange"));
        // The SDK range is judged by GatewayVersion.supportsSdk, while the kernel range must
        // simply contain the running kernel version.
        if (!GatewayVersion.supportsSdk(sdkRange, sdk)
                || !range(string(root, "kernelRange")).contains(kernel)) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Package host version incompatible");
        }
        java.util.List<ModuleDescriptor.Dependency> dependencies = new java.util.ArrayList<>();
        for (JsonNode item : array(root, "dependencies", 256)) {
            fields(item, "moduleId", "versionRange", "optional");
            dependencies.add(new ModuleDescriptor.Dependency(string(item, "moduleId"),
                    range(string(item, "versionRange")), bool(item, "optional")));
        }
        java.util.Set<NamespacedId> capabilities = new java.util.HashSet<>();
        java.util.Set<NamespacedId> resources = new java.util.HashSet<>();
        for (JsonNode item : array(root, "capabilities", 256)) {
            // Capabilities and resource types must be strings and unique; a repeated id makes add
            // return false and the manifest invalid.
            if (!item.isTextual() || !capabilities.add(new NamespacedId(item.textValue()))) {
                invalid();
            }
        }
        for (JsonNode item : array(root, "resourceTypes", 256)) {
            if (!item.isTextual()
                    || !resources.add(new NamespacedId(item.textValue()))) {
                invalid();
            }
        }
        // Capabilities from the newer SDK areas require kernelRange to start at or above the
        // stated host version, so a package cannot claim a range that includes hosts lacking them.
        if (capabilities.contains(new NamespacedId("com.rennerio.scadaops/history.query"))
                && range(string(root, "kernelRange")).minimum()
                .compareTo(new ReleaseVersion(0, 1, 15)) < 0) {
            throw new Failure(Failure.Code.UNSUPPORTED,
                    "History analysis SDK requires minimum host 0.1.15");
        }
        if ((capabilities.contains(new NamespacedId("com.rennerio.scadaops/history.read"))
                || capabilities.contains(new NamespacedId(
                "com.rennerio.scadaops/history.ingest")))
                && range(string(root, "kernelRange")).minimum()
                .compareTo(new ReleaseVersion(0, 1, 14)) < 0) {
            throw new Failure(Failure.Code.UNSUPPORTED, "History SDK requires minimum host 0.1.14");
        }
        if (capabilities.contains(new NamespacedId("com.rennerio.scadaops/signals.read"))
                && range(string(root, "kernelRange")).minimum()
                .compareTo(new ReleaseVersion(0, 1, 12)) < 0) {
            throw new Failure(Failure.Code.UNSUPPORTED,
                    "Signals SDK requires minimum host 0.1.12");
        }
        resourceTypes = java.util.Set.copyOf(resources);
        java.util.List<ModuleDescriptor.Contribution> scopes = new java.util.ArrayList<>();
        java.util.Set<String> seenScopes = new java.util.HashSet<>();
        String gateway = null;
        String worker = null;
        // At most 16 scopes, each from the fixed set and declared once; the trust value must match
        // the scope, and the contract scope is validated but not added as a contribution.
        for (JsonNode item : array(root, "scopes", 16)) {
            fields(item, "scope", "entrypoint", "hostApi", "trust");
            String scope = string(item, "scope");
            String trust = string(item, "trust");
            String entrypoint = string(item, "entrypoint");
            if (entrypoint.length() > 1024) {
                invalid();
            }
            if (!seenScopes.add(scope)
                    || !java.util.Set.of("contract", "gateway", "worker",
                    "studio", "application").contains(scope)) {
                invalid();
            }
            VersionRange scopeRange = range(string(item, "hostApi"));
            // Worker scopes are tested against host API 1.0.0 instead of the SDK version.
            if (scope.equals("worker")
                    ? !scopeRange.contains(new ReleaseVersion(1, 0, 0))
                    : !GatewayVersion.supportsSdk(scopeRange, sdk)) {
                throw new Failure(Failure.Code.UNSUPPORTED, "Scope host API incompatible");
            }
            String requiredTrust = switch (scope) {
                case "gateway", "contract" -> "trusted-host";
                case "worker" -> "isolated-worker";
                default -> "isolated-ui";
            };
            if (!requiredTrust.equals(trust)) {
                invalid();
            }
            if (scope.equals("gateway")) {
                // Gateway entrypoints must look like a qualified Java class name with at least one
                // dot, such as a.Main.
                if (!entrypoint.matches(
                        "[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)+")) {
                    invalid();
                }
                gateway = entrypoint;
            }
            if (scope.equals("worker")) {
                PackageFiles.safePath(entrypoint, false);
                if (!entrypoint.endsWith(".py")) {
                    throw new Failure(Failure.Code.UNSUPPORTED,
                            "Worker profile requires a Python artifact");
                }
                worker = entrypoint;
            }
            if (!scope.equals("contract")) {
                scopes.add(new ModuleDescriptor.Contribution(
                        ModuleDescriptor.Scope.valueOf(
                                scope.toUpperCase(java.util.Locale.ROOT)
                        ), entrypoint, false));
            }
        }
        gatewayEntry = gateway;
        workerEntry = worker;
        java.util.List<Artifact> parsed = new java.util.ArrayList<>();
        String previous = "";
        // Artifact paths must be strictly ascending by String.compareTo, which also rules out
        // duplicates; the empty starting value of previous lets any first path through.
        for (JsonNode item : array(root, "artifacts", 10_000)) {
            fields(item, "path", "sha256", "sizeBytes", "executable");
            String path = string(item, "path");
            PackageFiles.safePath(path, false);
            if (path.compareTo(previous) <= 0 || path.equals("manifest.json")
                    || path.equals("signature.json")) {
                invalid();
            }
            previous = path;
            // sizeBytes must be an integer within int range and non-negative, though it is stored
            // as a long.
            if (!item.get("sizeBytes").isIntegralNumber()
                    || !item.get("sizeBytes").canConvertToInt()
                    || item.get("sizeBytes").longValue() < 0) {
                invalid();
            }
            boolean executable = bool(item, "executable");
            // Executable and .jar go together: an executable non-jar is unsupported, and a
            // non-executable jar is invalid.
            if (executable && !path.endsWith(".jar")) {
                throw new Failure(Failure.Code.UNSUPPORTED,
                        "Native executable artifacts require a future isolated-worker package profile");
            }
            if (path.endsWith(".jar") && !executable) {
                invalid();
            }
            parsed.add(new Artifact(path, new Digest(string(item, "sha256")),
                    item.get("sizeBytes").longValue(), executable));
        }
        artifacts = java.util.List.copyOf(parsed);
        // sbomPath and noticePath must each name a listed non-executable artifact with a non-zero
        // size.
        for (String field : java.util.List.of("sbomPath", "noticePath")) {
            String path = string(root, field);
            if (parsed.stream().noneMatch(artifact -> artifact.path().equals(path)
                    && !artifact.executable() && artifact.size() > 0)) {
                invalid();
            }
        }
        // A gateway scope needs at least one executable artifact, and the worker entrypoint must
        // itself be a listed non-empty, non-executable artifact.
        if (gateway != null && parsed.stream().noneMatch(Artifact::executable)) {
            invalid();
        }
        if (workerEntry != null && parsed.stream().noneMatch(artifact -> artifact.path().equals(workerEntry)
                && !artifact.executable() && artifact.size() > 0)) {
            invalid();
        }
        product = product(root);
        descriptor = new ModuleDescriptor(string(root, "id"),
                ReleaseVersion.parse(string(root, "version")), sdkRange, dependencies,
                capabilities, scopes);
    }

    /**
     * Returns a copy without product, so the caller's tree is left untouched; non-objects are
     * returned unchanged for fields to reject.
     */
    private static JsonNode withoutProduct(JsonNode root) {
        if (!root.isObject() || !root.has("product")) {
            return root;
        }
        ObjectNode copy = ((ObjectNode) root).deepCopy();
        copy.remove("product");
        return copy;
    }

    /**
     * Null when no product key is present; otherwise the product node is parsed against the
     * manifest id.
     */
    private static ProductDescriptor product(JsonNode root) {
        if (!root.has("product")) {
            return null;
        }
        return ProductManifest.parse(string(root, "id"), root.get("product"));
    }

    /**
     * Accepts only a range of plain numeric versions in the form [min,max); for example
     * "[1.2.0,2.0.0)" gives minimum 1.2.0 and upper bound 2.0.0, while any other bracket or suffix
     * is unsupported.
     */
    static VersionRange range(String text) {
        if (!text.matches("\\[[0-9]+\\.[0-9]+\\.[0-9]+,[0-9]+\\.[0-9]+\\.[0-9]+\\)")) {
            throw new Failure(Failure.Code.UNSUPPORTED,
                    "Expected stable half-open version range [min,max)");
        }
        String[] parts = text.substring(1, text.length() - 1).split(",");
        return new VersionRange(ReleaseVersion.parse(parts[0]), ReleaseVersion.parse(parts[1]));
    }

    /**
     * Requires an object with exactly the given keys, each present and non-null; names must hold
     * at least one entry, since names[0] is read.
     */
    public static void fields(JsonNode node, String... names) {
        if (!node.isObject() || node.size() != names.length || !node.hasNonNull(names[0])) {
            invalid();
        }
        for (String name : names) {
            if (!node.hasNonNull(name)) {
                invalid();
            }
        }
    }

    /**
     * Returns a non-empty string of at most 4096 characters; missing, non-text, empty or longer
     * values are invalid.
     */
    public static String string(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || !value.isTextual() || value.textValue().isEmpty()
                || value.textValue().length() > 4096) {
            invalid();
        }
        return value.textValue();
    }

    /**
     * Expects the field to be present, as a prior fields check ensures; a non-boolean value is
     * invalid.
     */
    static boolean bool(JsonNode node, String field) {
        if (!node.get(field).isBoolean()) {
            invalid();
        }
        return node.get(field).booleanValue();
    }

    /**
     * Checks that the field is an array of at most max elements and returns it for iteration.
     */
    static JsonNode array(JsonNode node, String field, int max) {
        JsonNode value = node.get(field);
        if (value == null || !value.isArray() || value.size() > max) {
            invalid();
        }
        return value;
    }

    /**
     * Shared exit for structural errors; it always throws, so callers never continue past a failed
     * check.
     */
    static void invalid() {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid signed package manifest");
    }
}
