/*
 * Turns the JSON submitted from the LDAP configure form into one immutable settings record, and
 * escapes values for use in LDAP filters. parse reads each field in turn, fills gaps with Active
 * Directory or plain-LDAP defaults, checks the rules that span fields, and reports every problem
 * as a single INVALID_CONFIGURATION Failure. SCHEMA describes the same fields to the form, and its
 * defaults match the ones parse applies. escapeFilter is a separate helper for building filters
 * from user input.
 */
package com.rennerio.scadaops.ldap;

import com.rennerio.scadaops.sdk.Failure;

import java.util.List;
import java.util.UUID;

/**
 * LDAP-specific settings: what an administrator filled in on the configure screen, validated at the
 * edge and expressed in the directory's own vocabulary.
 *
 * <p>A plain {@code ldap://} URL needs StartTLS, unless plaintext is explicitly allowed and the
 * gateway is a development gateway.
 */
record LdapSettings(String url, boolean startTls, boolean allowPlaintext, String baseDn, String bindDn,
        UUID bindPasswordSecretId, boolean activeDirectory, String userFilter, String usernameAttribute,
        String displayNameAttribute, String emailAttribute, String subjectAttribute, Groups groups,
        String groupAttribute, String groupBaseDn, String groupFilter, String groupNameAttribute,
        boolean nestedGroups, String trustedCertificatePem, long timeoutMs) {

    /** How memberships are discovered. */
    enum Groups {
        /** The person's own group attribute ({@code memberOf}). */
        MEMBER_OF,
        /** A search of the group base. */
        SEARCH,
        /** No groups at all; only the default roles apply. */
        NONE
    }

    /**
     * Active Directory default user filter, chosen when activeDirectory is true and no userFilter
     * is given; it carries the {username} placeholder that parse requires of every user filter.
     */
    static final String AD_USER_FILTER = "(&(objectClass=user)(sAMAccountName={username}))";
    /**
     * Default user filter for other directories, applied on the same terms as the Active Directory
     * filter.
     */
    static final String LDAP_USER_FILTER = "(&(objectClass=person)(uid={username}))";
    /** AD's transitive membership: a group of groups counts too. */
    static final String AD_NESTED_FILTER = "(member:1.2.840.113556.1.4.1941:={dn})";

    /** The JSON-schema description of the settings form. */
    static final String SCHEMA = """
            {"type":"object","required":["url","baseDn"],"additionalProperties":false,"properties":{
              "url":{"type":"string","title":"Directory URL","description":"ldaps://host:636 or ldap://host:389 with STARTTLS"},
              "startTls":{"type":"boolean","title":"STARTTLS on ldap://","default":false},
              "allowPlaintext":{"type":"boolean","title":"Allow plain ldap:// (development gateways only)","default":false},
              "baseDn":{"type":"string","title":"Base DN","description":"Where users are searched, for example DC=plant,DC=local"},
              "bindDn":{"type":"string","title":"Service account DN","description":"Binds to search for the user; empty for anonymous search"},
              "bindPasswordSecretId":{"type":"string","title":"Service account password","x-secret":true},
              "activeDirectory":{"type":"boolean","title":"Active Directory presets","default":false},
              "userFilter":{"type":"string","title":"User filter","description":"Default (&(objectClass=user)(sAMAccountName={username})) for AD, (&(objectClass=person)(uid={username})) otherwise"},
              "usernameAttribute":{"type":"string","title":"Username attribute"},
              "displayNameAttribute":{"type":"string","title":"Display name attribute"},
              "emailAttribute":{"type":"string","title":"E-mail attribute","default":"mail"},
              "subjectAttribute":{"type":"string","title":"Stable id attribute","description":"objectGUID (AD) or entryUUID; the DN when absent"},
              "groups":{"type":"string","enum":["MEMBER_OF","SEARCH","NONE"],"title":"Groups","default":"MEMBER_OF","x-enum-labels":{"MEMBER_OF":"The person's group attribute (memberOf)","SEARCH":"A search of the group base","NONE":"No groups (default roles only)"}},
              "groupAttribute":{"type":"string","title":"Group attribute of the user","default":"memberOf"},
              "groupBaseDn":{"type":"string","title":"Group search base"},
              "groupFilter":{"type":"string","title":"Group search filter","description":"(member={dn}); groupOfUniqueNames: (uniqueMember={dn}); AD nested: (member:1.2.840.113556.1.4.1941:={dn})"},
              "groupNameAttribute":{"type":"string","title":"Group name attribute","default":"cn"},
              "nestedGroups":{"type":"boolean","title":"Nested groups (AD, with group search)","default":false},
              "trustedCertificatePem":{"type":"string","title":"Trusted certificate (PEM)","description":"A private CA or the server certificate; empty trusts the gateway's Java trust store","x-multiline":true},
              "timeoutMs":{"type":"integer","title":"Timeout (ms)","minimum":1000,"maximum":60000,"default":10000}}}""";

    static LdapSettings parse(String json, boolean development) {
        try {
            Json.Obj o = Json.Obj.parse("settings", json);

            String url = o.required("url", 512);
            if (!url.startsWith("ldap://") && !url.startsWith("ldaps://"))
                throw o.bad("url", "must start with ldap:// or ldaps://");
            boolean startTls = o.bool("startTls", false);
            boolean allowPlaintext = o.bool("allowPlaintext", false);
            if (url.startsWith("ldap://") && !startTls && !(allowPlaintext && development))
                throw o.bad("url", "plain ldap:// needs startTls, or allowPlaintext on a development gateway");
            if (url.startsWith("ldaps://") && startTls)
                throw o.bad("startTls", "does not apply to ldaps://");

            String baseDn = o.required("baseDn", 1024);
            String bindDn = o.string("bindDn", null, 1024);
            UUID bindSecret = o.uuid("bindPasswordSecretId");
            // Only a bindDn without a secret is rejected; leaving bindDn out keeps the search
            // anonymous.
            if (bindDn != null && bindSecret == null)
                throw o.bad("bindPasswordSecretId", "is required with a bindDn");

            boolean ad = o.bool("activeDirectory", false);
            // A custom filter must still contain {username}; for example "(uid=*)" is refused.
            String userFilter = o.string("userFilter", ad ? AD_USER_FILTER : LDAP_USER_FILTER, 1024);
            if (!userFilter.contains("{username}"))
                throw o.bad("userFilter", "must contain {username}");
            String usernameAttribute = o.string("usernameAttribute", ad ? "sAMAccountName" : "uid", 64);
            String displayNameAttribute = o.string("displayNameAttribute", ad ? "displayName" : "cn", 64);
            String emailAttribute = o.string("emailAttribute", "mail", 64);
            String subjectAttribute = o.string("subjectAttribute", ad ? "objectGUID" : "entryUUID", 64);

            Groups groups = o.enumeration("groups", Groups.class, Groups.MEMBER_OF);
            String groupAttribute = o.string("groupAttribute", "memberOf", 64);
            // The default group base is the user base DN, so baseDn must be parsed before this
            // line.
            String groupBaseDn = o.string("groupBaseDn", baseDn, 1024);
            /* The AD transitive filter is the default only for nested groups on Active Directory. */
            boolean nested = o.bool("nestedGroups", false);
            // The default depends on nested and ad, both read earlier. Nested on Active Directory
            // gives the transitive filter; every other combination gives (member={dn}).
            String groupFilter = o.string("groupFilter", nested && ad ? AD_NESTED_FILTER : "(member={dn})", 1024);
            // The placeholder check applies only to SEARCH; with MEMBER_OF or NONE any groupFilter
            // passes unchecked.
            if (groups == Groups.SEARCH && !(groupFilter.contains("{dn}") || groupFilter.contains("{username}")))
                throw o.bad("groupFilter", "must contain {dn} or {username}");
            String groupNameAttribute = o.string("groupNameAttribute", "cn", 64);

            // Stays null when absent; the value is capped at 64 * 1024 = 65536 characters.
            String pem = o.string("trustedCertificatePem", null, 64 * 1024);
            // Matches the form schema: 10000 ms when absent, and only values from 1000 to 60000
            // are accepted.
            long timeout = o.integer("timeoutMs", 10_000L, 1_000L, 60_000L);
            // Comes after every field has been read, so it must remain the last call on o.
            o.done();

            /* Attribute names must be plain LDAP attribute names. */
            for (String attribute : List.of(usernameAttribute, displayNameAttribute, emailAttribute,
                    subjectAttribute, groupAttribute, groupNameAttribute))
                if (!attribute.matches("[A-Za-z][A-Za-z0-9-]{0,63}"))
                    throw new IllegalArgumentException("settings: attribute name '" + attribute + "' is not valid");

            return new LdapSettings(url, startTls, allowPlaintext, baseDn, bindDn, bindSecret, ad,
                    userFilter, usernameAttribute, displayNameAttribute, emailAttribute, subjectAttribute,
                    groups, groupAttribute, groupBaseDn, groupFilter, groupNameAttribute, nested,
                    pem, timeout);
        }
        catch (IllegalArgumentException | ClassCastException | NullPointerException failure) {
            // Failure is thrown from a method with no throws clause, so it is unchecked. Callers
            // therefore see only this one type for the three caught exceptions, and the original
            // message is carried over.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, failure.getMessage());
        }
    }

    /**
     * Escapes a value for an LDAP filter (RFC 4515), so that a username containing {@code )} or
     * {@code *} still means one thing and does not widen the query.
     */
    static String escapeFilter(String value) {
        StringBuilder b = new StringBuilder();
        // Each character is handled on its own, so a backslash written by an earlier escape is
        // never escaped again. For example "a*b)" becomes "a\2ab\29".
        for (char c : value.toCharArray())
            switch (c) {
                case '\\' -> b.append("\\5c");
                case '*' -> b.append("\\2a");
                case '(' -> b.append("\\28");
                case ')' -> b.append("\\29");
                // The NUL character is written as \00 rather than copied as a raw zero character.
                case 0 -> b.append("\\00");
                // Every other character, including non-ASCII ones, is copied unchanged.
                default -> b.append(c);
            }
        return b.toString();
    }

}
