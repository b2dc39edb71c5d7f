/*
 * Asks an OPC UA server which endpoints it offers (GetEndpoints over an unsecured channel on the
 * module's shared transport threads) and describes each as a string map: endpointUrl,
 * securityPolicy, securityMode, userTokens (comma-separated), securityLevel and the SHA-1
 * thumbprint of the server certificate when one is given.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.Failure;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.eclipse.milo.opcua.stack.transport.client.tcp.OpcTcpClientTransport;
import org.eclipse.milo.opcua.stack.transport.client.tcp.OpcTcpClientTransportConfig;
import org.eclipse.milo.opcua.stack.transport.client.tcp.OpcTcpClientTransportConfigBuilder;

final class EndpointDiscovery {

    /** Connect and request timeout of one discovery, in milliseconds. */
    static final int TIMEOUT_MS = 5_000;

    private EndpointDiscovery() {}

    /** The URL, trimmed, when it is an opc.tcp URL with a host; otherwise a refusal. */
    static String checked(String url) {
        // Null becomes "", which then fails the prefix check; text longer than 1024 characters is
        // refused too.
        String text = url == null ? "" : url.trim();
        if (!text.startsWith("opc.tcp://") || text.length() > 1024) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "endpointUrl must be an opc.tcp:// URL");
        }
        try {
            if (URI.create(text).getHost() == null) throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "endpointUrl has no host: " + text);
        }
        return text;
    }

    static List<EndpointDescription> fetch(MiloResources resources, String url) throws Exception {
        String profile = TransportProfile.TCP_UASC_UABINARY.getUri();
        // An unsecured binary-TCP endpoint with no server certificate, used only to open the
        // discovery channel.
        EndpointDescription endpoint = new EndpointDescription(url, null, null,
                MessageSecurityMode.None, SecurityPolicy.None.getUri(), null, profile, Unsigned.ubyte(0));
        OpcTcpClientTransportConfigBuilder builder = OpcTcpClientTransportConfig.newBuilder();
        // TIMEOUT_MS is passed twice, per the field's doc once for connect and once for requests.
        resources.configure(builder, TIMEOUT_MS, TIMEOUT_MS);
        DiscoveryClient discovery = new DiscoveryClient(endpoint, new OpcTcpClientTransport(builder.build()));
        try {
            // Connecting may take up to twice the timeout, 10 s, and the GetEndpoints answer up to
            // 5 s; a null endpoint array becomes an empty list.
            discovery.connectAsync().get(2L * TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return List.of(Objects.requireNonNullElse(discovery.getEndpoints(url, new String[0],
                    new String[] {profile}).get(TIMEOUT_MS, TimeUnit.MILLISECONDS).getEndpoints(),
                    new EndpointDescription[0]));
        } finally {
            try {
                // Disconnect errors are swallowed so that fetch's own result or exception is what
                // reaches the caller.
                discovery.disconnectAsync().get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
                // The answer, or the failure, is what counts.
            }
        }
    }

    static List<Map<String, String>> describe(List<EndpointDescription> endpoints) {
        List<Map<String, String>> out = new ArrayList<>();
        for (EndpointDescription e : endpoints) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("endpointUrl", e.getEndpointUrl());
            // A policy URI the enum knows is shown by its enum name; an unknown one is shown as
            // the raw URI.
            item.put("securityPolicy", SecurityPolicy.fromUriSafe(e.getSecurityPolicyUri())
                    .map(Enum::name).orElse(e.getSecurityPolicyUri()));
            item.put("securityMode", e.getSecurityMode().name());
            // Duplicate token types collapse in first-seen order, e.g. two username policies and
            // one anonymous policy give "USERNAME,ANONYMOUS".
            Set<String> tokens = new LinkedHashSet<>();
            for (UserTokenPolicy token : Objects.requireNonNullElse(e.getUserIdentityTokens(), new UserTokenPolicy[0])) {
                tokens.add(switch (token.getTokenType()) {
                    case Anonymous -> "ANONYMOUS";
                    case UserName -> "USERNAME";
                    case Certificate -> "CERTIFICATE";
                    case IssuedToken -> "ISSUED_TOKEN";
                });
            }
            item.put("userTokens", String.join(",", tokens));
            // A missing security level is reported as "0".
            item.put("securityLevel", String.valueOf(e.getSecurityLevel() == null ? 0 : e.getSecurityLevel().intValue()));
            // Only the first certificate of the encoded chain is thumbprinted; if decoding fails,
            // the entry has no thumbprint key at all.
            if (e.getServerCertificate() != null && e.getServerCertificate().length() > 0) {
                try {
                    item.put("thumbprint", Certificates.sha1(
                            CertificateUtil.decodeCertificates(e.getServerCertificate().bytesOrEmpty()).get(0)));
                } catch (Exception unreadable) {
                    // An unreadable certificate is reported as none.
                }
            }
            out.add(item);
        }
        return out;
    }
}
