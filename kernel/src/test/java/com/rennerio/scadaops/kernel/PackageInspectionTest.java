/*
 * Checks that PackageInspection reports a signature that fails to verify as an integrity problem
 * and nothing else. write() builds a package zip holding a canonical manifest, a signature
 * envelope, and the two artifacts the manifest lists with their hashes and sizes; with tamper set,
 * it flips one bit of the signature. inspect() runs PackageInspection.inspect in a work directory,
 * with a key lookup that returns the given key for any key id, against the gateway's own SDK and
 * host versions.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageInspectionTest {

    @TempDir
    Path dir;

    @Test
    void aSignatureThatDoesNotVerifyIsAnIntegrityProblem() throws Exception {
        KeyPair publisher = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Path good = write("good.scadaopsmodule", publisher, false);
        Path bad = write("bad.scadaopsmodule", publisher, true);

        // The intact package yields its module id and the publisher's keyId with no problems of
        // either kind, and verify accepts it.
        PackageInspection.Result ok = inspect(good, publisher.getPublic());
        assertEquals("com.example.demo", ok.moduleId());
        assertEquals(PublisherTrust.keyId(publisher.getPublic()), ok.keyId());
        assertEquals(List.of(), ok.integrityProblems());
        assertEquals(List.of(), ok.compatibilityProblems());
        assertTrue(PackageInspection.verify(ok, publisher.getPublic()));

        PackageInspection.Result result = inspect(bad, publisher.getPublic());
        // Only the signature bytes differ, so the manifest hash still matches and
        // SIGNATURE_PROBLEM is the sole problem.
        assertEquals(List.of(PackageInspection.SIGNATURE_PROBLEM), result.integrityProblems());
        assertFalse(PackageInspection.verify(result, publisher.getPublic()));
        // Another key never verifies the good package either.
        PublicKey other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic();
        assertFalse(PackageInspection.verify(ok, other));
    }

    private PackageInspection.Result inspect(Path file, PublicKey enrolled) throws IOException {
        Path work = Files.createDirectories(dir.resolve("work"));
        // The lookup ignores the key id and always offers the enrolled key.
        return PackageInspection.inspect(file, work, keyId -> Optional.of(enrolled),
                GatewayVersion.SDK, GatewayVersion.HOST);
    }

    private Path write(String name, KeyPair publisher, boolean tamper) throws Exception {
        byte[] notice = "Notice".getBytes(StandardCharsets.UTF_8);
        byte[] sbom = "{}".getBytes(StandardCharsets.UTF_8);
        // The manifest's sdkRange and kernelRange must admit GatewayVersion.SDK and HOST, since
        // the good package is asserted to have no compatibility problems.
        String manifest = CanonicalJson.canonicalObject("""
                {"formatVersion":1,"id":"com.example.demo","version":"1.0.0",
                 "sdkRange":"[0.3.0,0.4.0)","kernelRange":"[0.1.16,0.2.0)","dependencies":[],
                 "scopes":[{"scope":"studio","entrypoint":"ui/index.js","hostApi":"[0.3.0,0.4.0)","trust":"isolated-ui"}],
                 "capabilities":[],"resourceTypes":[],
                 "artifacts":[%s,%s],
                 "upgradeMode":"restart","stateSchemaVersion":1,"sbomPath":"sbom.json","noticePath":"NOTICE.txt"}"""
                .formatted(artifact("NOTICE.txt", notice), artifact("sbom.json", sbom)));
        byte[] canonical = manifest.getBytes(StandardCharsets.UTF_8);
        Signature ed25519 = Signature.getInstance("Ed25519");
        ed25519.initSign(publisher.getPrivate());
        ed25519.update(canonical);
        byte[] signature = ed25519.sign();
        if (tamper) {
            // XOR with 1 flips the lowest bit of the first signature byte and leaves the manifest
            // and its hash untouched.
            signature[0] ^= 1;
        }
        // The envelope's keyId and manifestSha256 are computed from the same key and canonical
        // bytes, so only the signature can differ.
        String envelope = """
                {"algorithm":"Ed25519","keyId":"%s","manifestSha256":"%s","signatureBase64":"%s","signedAt":"2026-01-01T00:00:00Z"}"""
                .formatted(PublisherTrust.keyId(publisher.getPublic()).hex(), CanonicalJson.sha256(canonical).hex(),
                        Base64.getEncoder().encodeToString(signature));
        Path file = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            entry(zip, "manifest.json", canonical);
            entry(zip, "signature.json", envelope.getBytes(StandardCharsets.UTF_8));
            entry(zip, "NOTICE.txt", notice);
            entry(zip, "sbom.json", sbom);
        }
        return file;
    }

    /**
     * Each artifact records the SHA-256 and byte length of its content, which the zip entries must
     * match.
     */
    private static String artifact(String path, byte[] content) {
        return "{\"path\":\"%s\",\"sha256\":\"%s\",\"sizeBytes\":%d,\"executable\":false}"
                .formatted(path, CanonicalJson.sha256(content).hex(), content.length);
    }

    private static void entry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }
}
