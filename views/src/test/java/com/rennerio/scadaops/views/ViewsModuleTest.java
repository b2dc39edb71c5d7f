/*
 * Checks that ViewsModule registers all its resource types and that validate returns the project a
 * body names or rejects a bad body. A proxy context captures each type that prepare registers, and
 * the tests then call validate on those types directly.
 */
package com.rennerio.scadaops.views;

import static org.junit.jupiter.api.Assertions.*;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.ResourceType;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ViewsModuleTest {
    /**
     * Builds a ModuleContext as a dynamic proxy that stores each ResourceType passed to register,
     * keyed by its type id, and returns null for every call, then runs prepare against it.
     */
    private static Map<String, ResourceType> registered() throws Exception {
        var types = new LinkedHashMap<String, ResourceType>();
        var context = (ModuleContext) Proxy.newProxyInstance(ModuleContext.class.getClassLoader(),
                new Class<?>[] {ModuleContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("register") && args[0] instanceof ResourceType t) {
                        types.put(t.typeId().value(), t);
                    }
                    return null;
                });
        new ViewsModule().prepare(context);
        return types;
    }

    @Test void registersEveryViewsTypeAndValidatesTranslationTables() throws Exception {
        var types = registered();
        // Eleven is the length of ViewsModule.TYPES.
        assertEquals(11, types.size());
        assertTrue(types.containsKey("com.rennerio.scadaops.views/publishTarget"));
        var project = UUID.randomUUID();
        var translations = types.get("com.rennerio.scadaops.views/translations");
        String table = """
                {"projectId":"%s","name":"Main","defaultLocale":"en","locales":["en","de-CH"],
                 "entries":{"pump.start":{"en":"Start","de-CH":"Starten"}}}""".formatted(project);
        assertEquals(Set.of(project), translations.validate(table));
        // Only the entries key matches "de-CH": with its colon, so the locales list keeps de-CH
        // while the entry switches to fr; the test expects that rejection to name fr.
        var bad = assertThrows(Failure.class, () -> translations.validate(table.replace("\"de-CH\":", "\"fr\":")));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());
        assertTrue(bad.getMessage().contains("fr"), bad.getMessage());
    }

    @Test void membersReferenceTheirProject() throws Exception {
        var types = registered();
        var project = UUID.randomUUID();
        var view = types.get("com.rennerio.scadaops.views/view");
        assertEquals(Set.of(project), view.validate("{\"projectId\":\"" + project + "\",\"name\":\"Overview\"}"));
        // Bodies of the project type skip the projectId lookup, so a project references nothing.
        assertEquals(Set.of(), types.get("com.rennerio.scadaops.views/project").validate("{\"name\":\"Plant\"}"));
        // A JSON array does not parse to a Map, so it fails as INVALID_CONFIGURATION.
        assertEquals(Failure.Code.INVALID_CONFIGURATION,
                assertThrows(Failure.class, () -> view.validate("[1,2]")).code());
    }
}
