/*
 * Answers system.user calls by reading the Directory: every user, one user by username, all role
 * names, and a fixed one-entry list of user sources. The functions that accept a user source first
 * pass it through source, which rejects every name except default. Each user is rendered by view,
 * which SecurityNamespace also uses.
 */
package com.rennerio.scadaops.scriptlib;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Identities;
import com.rennerio.scadaops.sdk.scripts.ScriptNamespace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code system.user}: the users and roles the gateway knows, read-only.
 *
 * <p>Nothing here creates, edits or removes a user, and the shapes carry no
 * credentials. There is one user source, named {@code default}; naming any
 * other is answered as not found.
 */
final class UserNamespace implements ScriptNamespace {

    static final String NAME = "user";

    /** The one user source. */
    static final String SOURCE = "default";

    private final Directory directory;

    UserNamespace(Directory directory) {
        this.directory = directory;
    }

    @Override
    public Descriptor descriptor() {
        return new Descriptor(NAME, "The gateway's users and roles (read-only)",
                List.of(
                        new Function("getUsers", "Every user: {id, username, displayName, roles, enabled}.",
                                List.of(new Parameter("userSource", "string", false,
                                        "The user source (default)")), "array"),
                        new Function("getUser", "One user by username, or None.",
                                List.of(new Parameter("userSource", "string", true,
                                                "The user source (default or '')"),
                                        new Parameter("username", "string", true,
                                                "The username")), "object"),
                        new Function("getRoles", "The role names the gateway knows.",
                                List.of(new Parameter("userSource", "string", false,
                                        "The user source (default)")), "array"),
                        new Function("getUserSources", "The user sources: [{name, type}].",
                                List.of(), "array")));
    }

    @Override
    public String call(CallContext context, String function, String argsJson) {
        Args args = new Args("system.user." + function, argsJson);
        return switch (function) {
            case "getUsers" -> {
                // The source is validated before any users are read, so a wrong source fails even
                // when the directory holds no users.
                source(args);
                List<Object> out = new ArrayList<>();
                for (Identities.User user : directory.users()) {
                    out.add(view(user, directory));
                }
                yield Json.render(out);
            }
            case "getUser" -> {
                // The source is checked before the username is required, so a wrong source is
                // reported first.
                source(args);
                String username = args.requiredText("username");
                // An unknown username renders as JSON null rather than failing.
                yield Json.render(directory.byUsername(username).map(u -> view(u, directory)).orElse(null));
            }
            case "getRoles" -> {
                source(args);
                // Renders the names of every role the directory returns, through the same namesOf
                // that view uses.
                yield Json.render(directory.namesOf(directory.roles()));
            }
            case "getUserSources" -> {
                // Built without reading userSource or the directory, so it answers even when the
                // identity service is unavailable.
                Map<String, Object> source = new java.util.LinkedHashMap<>();
                source.put("name", SOURCE);
                source.put("type", "internal");
                yield Json.render(List.of(source));
            }
            default -> throw new Failure(Failure.Code.UNSUPPORTED, "system.user." + function);
        };
    }

    /** Accepts an absent, empty or {@code default} user source; any other name is not found. */
    private static void source(Args args) {
        // An absent argument defaults to the empty text, which is accepted like default; Default
        // written in another case is not found.
        String source = args.text("userSource", "");
        if (!source.isEmpty() && !source.equals(SOURCE)) {
            throw new Failure(Failure.Code.NOT_FOUND,
                    args.label() + ": no user source named " + source);
        }
    }

    /** The script-facing shape of a user: {id, username, displayName, roles, enabled}. */
    static Map<String, Object> view(Identities.User user, Directory directory) {
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        // Only these five fields are copied from the user, so nothing else that the user record
        // holds reaches the script.
        out.put("id", user.id().toString());
        out.put("username", user.username());
        out.put("displayName", user.displayName());
        // Roles become names here, copied into a new list.
        out.put("roles", new ArrayList<Object>(directory.namesOf(user.roles())));
        out.put("enabled", user.enabled());
        return out;
    }
}
