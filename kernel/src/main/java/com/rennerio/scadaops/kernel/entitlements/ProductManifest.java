/*
 * Parses the optional product block of a module manifest:
 * {"product": name, "edition": optional, "protectedCapabilities": {capability id: behavior}}.
 * A behavior is a RestrictedBehavior name, upper case or in the lower-case hyphenated form
 * ("refuse-new"). Malformed blocks are refused.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.entitlements.ProductDescriptor;
import com.rennerio.scadaops.sdk.entitlements.RestrictedBehavior;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The product block of a manifest. */
public final class ProductManifest {

    private ProductManifest() {
    }

    public static ProductDescriptor parse(String moduleId, JsonNode node) {
        if (node == null || !node.isObject()) {
            throw invalid("product must be an object");
        }
        JsonNode product = node.path("product");
        if (!product.isTextual() || product.textValue().isBlank() || product.textValue().length() > 128) {
            throw invalid("product.product must be text of 1 to 128 characters");
        }
        JsonNode edition = node.path("edition");
        if (!edition.isMissingNode() && !edition.isNull() && !edition.isTextual()) {
            throw invalid("product.edition must be text");
        }
        JsonNode capabilities = node.path("protectedCapabilities");
        Map<String, RestrictedBehavior> protectedCapabilities = new LinkedHashMap<>();
        if (!capabilities.isMissingNode() && !capabilities.isObject()) {
            throw invalid("product.protectedCapabilities must map capability ids to behaviors");
        }
        for (Map.Entry<String, JsonNode> entry : capabilities.properties()) {
            String capability = new NamespacedId(entry.getKey()).value();
            try {
                protectedCapabilities.put(capability, RestrictedBehavior.valueOf(
                    entry.getValue().asText("").toUpperCase(Locale.ROOT).replace('-', '_')));
            } catch (IllegalArgumentException unknown) {
                throw invalid("The behavior of " + capability + " must be continue, read-only, refuse-new or stop");
            }
        }
        return new ProductDescriptor(moduleId, product.textValue(), edition.textValue(), protectedCapabilities);
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
