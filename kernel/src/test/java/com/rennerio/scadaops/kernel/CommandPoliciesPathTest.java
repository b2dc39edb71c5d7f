package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CommandPoliciesPathTest {

    private static CommandPolicies.Action decide(CommandPolicies policies, String path) {
        return policies.decide(null, path, CommandStore.Source.CONSOLE, CommandStore.Kind.VALUE).action();
    }

    @Test
    void pathPatternsMatchBySegment() {
        CommandPolicies policies = CommandPolicies.parse("""
                {"rules":[
                  {"name":"pumps","pathPattern":"Plant/*/Pump*","action":"DENY"},
                  {"name":"valves","pathPattern":"/Site/**/Valve.1/","action":"REQUIRE_APPROVAL"}]}""");
        // A single star stays within one segment; matching ignores case and outer slashes.
        assertEquals(CommandPolicies.Action.DENY, decide(policies, "plant/Line1/pump3"));
        assertEquals(CommandPolicies.Action.ALLOW, decide(policies, "Plant/Line1/Sub/Pump3"));
        // A double star with its slash crosses any number of segments, none included.
        assertEquals(CommandPolicies.Action.REQUIRE_APPROVAL, decide(policies, "Site/Valve.1"));
        assertEquals(CommandPolicies.Action.REQUIRE_APPROVAL, decide(policies, "Site/a/b/Valve.1"));
        // Other characters are literal: the dot is no wildcard.
        assertEquals(CommandPolicies.Action.ALLOW, decide(policies, "Site/a/Valvex1"));
        assertEquals("Plant/*/Pump*", policies.rules().get(0).pathPattern().text());
    }
}
