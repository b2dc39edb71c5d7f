/*
 * Fetches a catalog source over HTTP(S): pinned certificates replace the default trust when any
 * are configured, the source's timeout bounds the connection and the answer, redirects are not
 * followed, and only a 200 answer of bounded size counts.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.rennerio.scadaops.kernel.PinnedTrust;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import javax.net.ssl.SSLHandshakeException;

/** The HTTP transport of {@link CatalogSources}. */
public final class CatalogHttp {

    /** Largest accepted catalog body. */
    static final int MAX_BODY = RevocationCatalog.MAX_DOCUMENT;

    private CatalogHttp() {
    }

    public static byte[] fetch(CatalogSource source) throws IOException, InterruptedException {
        HttpClient.Builder builder = HttpClient.newBuilder()
            .connectTimeout(source.timeout())
            .followRedirects(HttpClient.Redirect.NEVER);
        if (!source.trustedCertificates().isEmpty()) {
            builder.sslContext(new PinnedTrust(source.trustedCertificates()).context());
        }
        try (HttpClient client = builder.build()) {
            HttpRequest request = HttpRequest.newBuilder(source.url()).timeout(source.timeout())
                .header("Accept", "application/json").GET().build();
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body()) {
                if (response.statusCode() != 200) {
                    throw new IOException("HTTP " + response.statusCode());
                }
                byte[] bytes = body.readNBytes(MAX_BODY + 1);
                if (bytes.length > MAX_BODY) {
                    throw new IOException("The catalog is larger than " + MAX_BODY + " bytes");
                }
                return bytes;
            }
        }
    }

    /** A short operator-facing description of a failed fetch. */
    public static String describe(Throwable failure, CatalogSource source) {
        String what = failure instanceof HttpTimeoutException
            ? "timed out after " + source.timeout().toSeconds() + " s"
            : failure instanceof SSLHandshakeException
                ? "the server certificate is not trusted"
                : failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
        return "Fetching " + source.url() + " failed: " + what;
    }
}
