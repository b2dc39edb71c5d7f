/*
 * Describes the LDAP sign-in kind to the gateway: a kind id, title, description and JSON schema
 * for the profile settings, all held in one static Descriptor. The kind declares the credentials
 * flow, and create turns a profile's stored settings into an LdapProvider bound to that profile's
 * host.
 */
package com.rennerio.scadaops.ldap;

import com.rennerio.scadaops.sdk.IdentityProvider;
import com.rennerio.scadaops.sdk.IdentityProviderType;

/**
 * The LDAP / Active Directory sign-in kind: users sign in on the gateway's
 * login page with their directory username and password; the gateway binds
 * against the directory and maps the user's groups to roles.
 */
public final class LdapProviderType implements IdentityProviderType {

    /** Kind id of this provider type. */
    public static final String KIND = "com.rennerio.scadaops/ldap";

    /**
     * The schema requires only url and baseDn and rejects unknown keys. timeoutMs is bounded to
     * 1000–60000 with 10000 as the default, and groups defaults to MEMBER_OF, with memberOf and cn
     * as the attribute defaults. The {username} and {dn} in the filter descriptions are the
     * placeholders LdapProvider substitutes with escaped values.
     */
    static final Descriptor DESCRIPTOR = new Descriptor(
            KIND,
            "LDAP / Active Directory",
            "People sign in on the gateway's login page with their directory username and password; "
                    + "the gateway binds to the directory and maps the account's groups to roles",
            """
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
              "timeoutMs":{"type":"integer","title":"Timeout (ms)","minimum":1000,"maximum":60000,"default":10000}}}""");

    @Override
    public Descriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public Flow flow() {
        // CREDENTIALS matches LdapProvider, whose begin and complete always refuse.
        return Flow.CREDENTIALS;
    }

    @Override
    public IdentityProvider create(String settingsJson, Host host) {
        // Parses with the host's development flag. Unlike DirectoryLookup, it accepts a profile
        // without bindDn; LdapProvider then searches anonymously.
        return new LdapProvider(LdapSettings.parse(settingsJson, host.development()), host);
    }
}
