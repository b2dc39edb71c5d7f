/*
 * A compact JWS (header.payload.signature), as an ID token arrives. parse decodes the header and
 * the claims; verify checks the signature with one public key for the asymmetric algorithms the
 * gateway accepts (RS, PS and ES with SHA-256/384/512; ES signatures in their JOSE form, R||S).
 */
package com.rennerio.scadaops.oidc;

import com.rennerio.scadaops.sdk.Failure;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A signed JWT. */
final class Jwt {

  /** Asymmetric algorithms only: no "none", no shared-secret HS. */
  static final Set<String> ALGORITHMS =
      Set.of("RS256", "RS384", "RS512", "PS256", "PS384", "PS512", "ES256", "ES384", "ES512");

  private final Map<?, ?> header;
  private final Map<?, ?> claims;
  private final byte[] signed;
  private final byte[] signature;

  private Jwt(Map<?, ?> header, Map<?, ?> claims, byte[] signed, byte[] signature) {
    this.header = header;
    this.claims = claims;
    this.signed = signed;
    this.signature = signature;
  }

  /** Returned, then thrown: a refused sign-in. */
  static Failure refused(String message) {
    return new Failure(Failure.Code.PERMISSION_DENIED, "OpenID Connect: " + message);
  }

  static Jwt parse(String token) {
    String[] parts = token.split("\\.", -1);
    if (parts.length != 3) {
      throw refused("The ID token is not a signed JWT");
    }
    try {
      Base64.Decoder decoder = Base64.getUrlDecoder();
      Object header = Json.parse(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8));
      Object claims = Json.parse(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8));
      if (header instanceof Map<?, ?> h && claims instanceof Map<?, ?> c) {
        return new Jwt(h, c, (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII),
            decoder.decode(parts[2]));
      }
    } catch (IllegalArgumentException unreadable) {
      // reported below
    }
    throw refused("The ID token is not a signed JWT");
  }

  String alg() {
    return header.get("alg") instanceof String s ? s : null;
  }

  String kid() {
    return header.get("kid") instanceof String s ? s : null;
  }

  /** The JWK key type the algorithm needs. */
  String keyType() {
    String alg = alg();
    return alg != null && alg.startsWith("ES") ? "EC" : "RSA";
  }

  Map<?, ?> claims() {
    return claims;
  }

  String string(String name) {
    return claims.get(name) instanceof String s ? s : null;
  }

  /** A NumericDate claim in whole seconds, or null. */
  Long seconds(String name) {
    return claims.get(name) instanceof BigDecimal d ? d.longValue() : null;
  }

  /** aud as a list, from one string or an array. */
  List<String> audience() {
    Object aud = claims.get("aud");
    List<String> out = new ArrayList<>();
    if (aud instanceof String s) {
      out.add(s);
    } else if (aud instanceof List<?> list) {
      for (Object item : list) {
        if (item instanceof String s) {
          out.add(s);
        }
      }
    }
    return out;
  }

  boolean verify(PublicKey key) {
    String alg = alg();
    if (alg == null || !ALGORITHMS.contains(alg)) {
      return false;
    }
    String bits = alg.substring(2);
    try {
      Signature verifier;
      switch (alg.substring(0, 2)) {
        case "RS" -> verifier = Signature.getInstance("SHA" + bits + "withRSA");
        case "PS" -> {
          verifier = Signature.getInstance("RSASSA-PSS");
          verifier.setParameter(new PSSParameterSpec("SHA-" + bits, "MGF1",
              new MGF1ParameterSpec("SHA-" + bits), Integer.parseInt(bits) / 8, 1));
        }
        default -> verifier = Signature.getInstance("SHA" + bits + "withECDSAinP1363Format");
      }
      verifier.initVerify(key);
      verifier.update(signed);
      return verifier.verify(signature);
    } catch (GeneralSecurityException | IllegalArgumentException | ClassCastException wrong) {
      return false;
    }
  }
}
