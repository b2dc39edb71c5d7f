/*
 * Answers system.security calls about the run's actor. call resolves the actor through the
 * Directory once, before it chooses the function. It then renders the actor's username, its role
 * names, or the same user shape that system.user produces through UserNamespace.view.
 */
package com.rennerio.scadaops.scriptlib;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Identities;
import com.rennerio.scadaops.sdk.scripts.ScriptNamespace;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * {@code system.security}: the user who started the current run.
 *
 * <p>The user is the run's actor. A gateway-started run has none, and the
 * functions answer None or [] for it.
 */
final class SecurityNamespace implements ScriptNamespace {

    static final String NAME = "security";

    private final Directory directory;

    SecurityNamespace(Directory directory) {
        this.directory = directory;
    }

    @Override
    public Descriptor descriptor() {
        return new Descriptor(NAME, "The user who started the current run",
                List.of(
                        new Function("getUsername",
                                "The username, or None for a gateway-started run.", List.of(), "string"),
                        new Function("getRoles", "The user's role names, or [].", List.of(), "array"),
                        new Function("getUser",
                                "The user: {id, username, displayName, roles, enabled}, or None.",
                                List.of(), "object")));
    }

    @Override
    public String call(CallContext context, String function, String argsJson) {
        new Args("system.security." + function, argsJson);
        // A run without an actor never reaches the directory, and an actor id the directory does
        // not know also yields empty, so both cases render null.
        Optional<Identities.User> actor = context.actorId() == null
                ? Optional.empty() : directory.byId(context.actorId());
        return switch (function) {
            case "getUsername" -> Json.render(actor.map(Identities.User::username).orElse(null));
            // An absent actor gives an empty list rather than null, so callers can always iterate
            // the result.
            case "getRoles" -> Json.render(
                    actor.map(u -> new ArrayList<Object>(directory.namesOf(u.roles())))
                            .orElse(new ArrayList<>()));
            // Reusing UserNamespace.view keeps this shape identical to that of
            // system.user.getUser.
            case "getUser" -> Json.render(actor.map(u -> UserNamespace.view(u, directory)).orElse(null));
            default -> throw new Failure(Failure.Code.UNSUPPORTED, "system.security." + function);
        };
    }
}
