/*
 * Screens what a module route answers before it leaves the gateway, so that a module cannot hand a
 * caller the names of tags the caller's role may not read. JSON answers are rewritten like resource
 * definitions (DefinitionScreen), text answers as text; other bodies carry no names that could be
 * checked and pass, as do all answers to a caller who may edit resources.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.FeatureBackend;
import com.rennerio.scadaops.kernel.WebBackend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** The hidden-tag screen of {@link ModuleRouteDispatcher}'s answers. */
final class HiddenTagGuard {

    private HiddenTagGuard() {
    }

    static ModuleRouteDispatcher.Answer screen(WebBackend backend, ModuleRouteDispatcher.Call call,
            ModuleRouteDispatcher.Answer answer) {
        if (answer.body() == null || answer.body().length == 0) {
            return answer;
        }
        String type = answer.contentType() == null ? "" : answer.contentType().toLowerCase(Locale.ROOT);
        boolean json = type.contains("json");
        if (!json && !type.startsWith("text/")) {
            return answer;
        }
        if (backend.features().editsResources(call.invocation())) {
            return answer; // an editor sees every tag anyway
        }
        // The providers come from the kernel's own listing: a caller allowed this route needs no
        // right to list resources for its answer to be screened.
        Map<String, UUID> providers = new LinkedHashMap<>();
        for (FeatureBackend.Listed provider : backend.tagProviders()) {
            providers.put(provider.name() == null ? provider.resourceId().toString() : provider.name(),
                    provider.resourceId());
        }
        DefinitionScreen screen = new DefinitionScreen(backend.tagSecurity().reader(call.invocation()), providers);
        String text = new String(answer.body(), StandardCharsets.UTF_8);
        if (json) {
            try {
                JsonNode node = WireJson.MAPPER.readTree(text);
                if (node != null) {
                    return screen.screen(node) ? with(answer, WireJson.write(node)) : answer;
                }
            } catch (IOException notJson) {
                // A body that does not parse is screened as text below.
            }
        }
        String screened = screen.screenText(text);
        return screened.equals(text) ? answer : with(answer, screened);
    }

    private static ModuleRouteDispatcher.Answer with(ModuleRouteDispatcher.Answer answer, String body) {
        return new ModuleRouteDispatcher.Answer(answer.status(), answer.contentType(),
                body.getBytes(StandardCharsets.UTF_8), answer.headers());
    }
}
