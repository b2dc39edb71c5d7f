/*
 * Decrypts a SAML EncryptedAssertion in place and returns the plaintext Assertion. The method
 * decryptAssertion reads the content algorithm from the single EncryptedData and finds the
 * EncryptedKey. It unwraps that key with the gateway's RSA private key using OAEP, then decrypts
 * the cipher value with AES in CBC or GCM mode. It parses the result as one Assertion and splices
 * it into the caller's document in place of the encrypted element. Every malformed or unaccepted
 * input ends in a Failure from SamlProvider.refused; every cryptographic failure gets one shared
 * message.
 */
package com.rennerio.scadaops.saml;

import com.rennerio.scadaops.sdk.Failure;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Decrypts assertions encrypted to the gateway (XML Encryption). The key
 * transports accepted are RSA-OAEP with SHA-1, SHA-256, SHA-384 or SHA-512
 * digests; RSA PKCS#1 v1.5 key transport is refused.
 */
final class XmlDecryption {

  /**
   * Namespace prefix shared by the GCM content URIs, the rsa-oaep key transport and the MGF URIs
   * below.
   */
  static final String XENC11 = "http://www.w3.org/2009/xmlenc11#";

  /**
   * Key length in bytes that the unwrapped content key must have, and whether the mode is GCM
   * (true) or CBC (false).
   */
  private record Content(int keyBytes, boolean gcm) {}

  private static final Map<String, Content> CONTENT = Map.of(
      "http://www.w3.org/2001/04/xmlenc#aes128-cbc", new Content(16, false),
      "http://www.w3.org/2001/04/xmlenc#aes192-cbc", new Content(24, false),
      "http://www.w3.org/2001/04/xmlenc#aes256-cbc", new Content(32, false),
      XENC11 + "aes128-gcm", new Content(16, true),
      XENC11 + "aes192-gcm", new Content(24, true),
      XENC11 + "aes256-gcm", new Content(32, true));

  static final String RSA_OAEP_MGF1P = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
  static final String RSA_OAEP = XENC11 + "rsa-oaep";
  static final String RSA_1_5 = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
  static final String SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";

  /**
   * Maps digest URIs to JCA digest names; a URI missing from this map is refused in unwrap.
   */
  private static final Map<String, String> DIGESTS = Map.of(
      SHA1, "SHA-1",
      "http://www.w3.org/2001/04/xmlenc#sha256", "SHA-256",
      "http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-384",
      "http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512");

  /**
   * Maps xmlenc11 MGF URIs to JCA mask-generation specs; only the rsa-oaep transport reads this
   * map.
   */
  private static final Map<String, MGF1ParameterSpec> MGFS = Map.of(
      XENC11 + "mgf1sha1", MGF1ParameterSpec.SHA1,
      XENC11 + "mgf1sha256", MGF1ParameterSpec.SHA256,
      XENC11 + "mgf1sha384", MGF1ParameterSpec.SHA384,
      XENC11 + "mgf1sha512", MGF1ParameterSpec.SHA512);

  private XmlDecryption() {}

  /**
   * Decrypts an {@code EncryptedAssertion} with the gateway's key, swaps the
   * ciphertext in-place for the plaintext assertion, and returns the latter.
   */
  static Element decryptAssertion(Element encrypted, PrivateKey key) {
    // Zero or several EncryptedData elements are both refused, so the code never has to choose
    // one.
    List<Element> data = Xml.children(encrypted, "http://www.w3.org/2001/04/xmlenc#", "EncryptedData");
    if (data.size() != 1) {
      throw SamlProvider.refused("The encrypted assertion must carry one EncryptedData");
    }
    Element encryptedData = data.getFirst();
    String algorithm = algorithm(encryptedData);
    Content content = CONTENT.get(algorithm);
    if (content == null) {
      throw SamlProvider.refused("The assertion's encryption algorithm is not accepted: "
          + SamlProvider.sanitize(algorithm));
    }
    // The length check below ties the unwrapped key to the declared algorithm: aes256-gcm needs
    // exactly 32 bytes, so a 16-byte key is refused before any AES call.
    byte[] contentKey = unwrap(encryptedKey(encrypted, encryptedData), key);
    if (contentKey.length != content.keyBytes()) {
      throw undecryptable();
    }
    byte[] plain = decrypt(cipherValue(encryptedData), contentKey, content.gcm());
    Element assertion = parseAssertion(plain);
    Document doc = encrypted.getOwnerDocument();
    // The parsed assertion belongs to a separate Document, so it must be imported before
    // replaceChild can put it into the caller's tree. The encrypted element must have a parent
    // node for the swap.
    Node imported = doc.importNode(assertion, true);
    encrypted.getParentNode().replaceChild(imported, encrypted);
    return (Element) imported;
  }

  private static String algorithm(Element element) {
    String algorithm =
        Xml.attribute(Xml.child(element, "http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod"), "Algorithm");
    if (algorithm == null) {
      throw SamlProvider.refused("An encryption method is missing");
    }
    return algorithm;
  }

  /** The content-encryption key: inline under the data, else a sibling of it. */
  private static Element encryptedKey(Element encryptedAssertion, Element encryptedData) {
    // A key inline under KeyInfo takes precedence; sibling EncryptedKey elements are consulted
    // only when there is none, and then exactly one is required.
    Element info = Xml.child(encryptedData, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
    Element key = info == null ? null : Xml.child(info, "http://www.w3.org/2001/04/xmlenc#", "EncryptedKey");
    if (key == null) {
      List<Element> siblings =
          Xml.children(encryptedAssertion, "http://www.w3.org/2001/04/xmlenc#", "EncryptedKey");
      if (siblings.size() > 1) {
        throw SamlProvider.refused("The encrypted assertion carries several keys");
      }
      key = siblings.isEmpty() ? null : siblings.getFirst();
    }
    if (key == null) {
      throw SamlProvider.refused("The encrypted assertion carries no key");
    }
    return key;
  }

  private static byte[] unwrap(Element encryptedKey, PrivateKey key) {
    Element method = Xml.child(encryptedKey, "http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod");
    String algorithm = Xml.attribute(method, "Algorithm");
    // PKCS#1 v1.5 is refused by name, before the general check, so the caller gets a specific
    // message.
    if (RSA_1_5.equals(algorithm)) {
      throw SamlProvider.refused(
          "RSA PKCS#1 v1.5 key transport is not accepted; configure RSA-OAEP at the provider");
    }
    if (!RSA_OAEP_MGF1P.equals(algorithm) && !RSA_OAEP.equals(algorithm)) {
      throw SamlProvider.refused(
          "The key transport algorithm is not accepted: " + SamlProvider.sanitize(algorithm));
    }
    String digestUri = Xml.attribute(
        Xml.child(method, "http://www.w3.org/2000/09/xmldsig#", "DigestMethod"), "Algorithm");
    // An absent DigestMethod defaults to SHA-1; an unknown digest URI maps to null and is refused.
    String digest = DIGESTS.get(digestUri == null ? SHA1 : digestUri);
    if (digest == null) {
      throw SamlProvider.refused("The key transport digest is not accepted");
    }
    // The rsa-oaep-mgf1p transport always uses MGF1 with SHA-1. Only rsa-oaep reads an MGF
    // element, and it keeps SHA-1 when that element is absent. An unknown MGF URI turns mgf into
    // null, which is refused.
    MGF1ParameterSpec mgf = MGF1ParameterSpec.SHA1;
    if (RSA_OAEP.equals(algorithm)) {
      String mgfUri =
          Xml.attribute(Xml.child(method, XENC11, "MGF"), "Algorithm");
      if (mgfUri != null) {
        mgf = MGFS.get(mgfUri);
      }
      if (mgf == null) {
        throw SamlProvider.refused("The key transport mask function is not accepted");
      }
    }
    // Explicit OAEP parameters are refused, so the label is always the empty default passed to the
    // cipher below.
    if (Xml.child(method, "http://www.w3.org/2001/04/xmlenc#", "OAEPparams") != null) {
      throw SamlProvider.refused("OAEP parameters are not accepted");
    }
    try {
      // The full OAEP spec is passed in init, so the provider's defaults for digest and MGF do not
      // apply.
      Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
      rsa.init(
          Cipher.DECRYPT_MODE,
          key,
          new OAEPParameterSpec(digest, "MGF1", mgf, PSource.PSpecified.DEFAULT));
      return rsa.doFinal(cipherValue(encryptedKey));
    } catch (GeneralSecurityException failure) {
      // Any RSA failure, such as a wrong key or bad padding, becomes the same refusal as the AES
      // failures.
      throw undecryptable();
    }
  }

  private static byte[] decrypt(byte[] cipherText, byte[] contentKey, boolean gcm) {
    SecretKeySpec aes = new SecretKeySpec(contentKey, "AES");
    try {
      if (gcm) {
        // 28 bytes is the 12-byte leading IV plus the 16-byte tag; anything shorter cannot hold
        // even empty plaintext.
        if (cipherText.length < 28) {
          throw undecryptable();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the IV and the tag is 128 bits. doFinal checks the tag, and a
        // mismatch throws a GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, aes, new GCMParameterSpec(128, cipherText, 0, 12));
        return cipher.doFinal(cipherText, 12, cipherText.length - 12);
      }
      // CBC: a 16-byte leading IV, then padded blocks.
      if (cipherText.length < 32 || cipherText.length % 16 != 0) {
        throw undecryptable();
      }
      // Padding is removed by hand below. Only the last byte is read and the other pad bytes are
      // not checked.
      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(cipherText, 0, 16));
      byte[] padded = cipher.doFinal(cipherText, 16, cipherText.length - 16);
      // The mask turns the signed byte into 0..255. A last byte of 5 on 32 decrypted bytes returns
      // the first 27.
      int pad = padded[padded.length - 1] & 0xFF;
      if (pad < 1 || pad > 16) {
        throw undecryptable();
      }
      return Arrays.copyOf(padded, padded.length - pad);
    } catch (GeneralSecurityException failure) {
      throw undecryptable();
    }
  }

  private static byte[] cipherValue(Element element) {
    Element data = Xml.child(element, "http://www.w3.org/2001/04/xmlenc#", "CipherData");
    Element value = data == null ? null : Xml.child(data, "http://www.w3.org/2001/04/xmlenc#", "CipherValue");
    if (value == null) {
      throw SamlProvider.refused("An encrypted element has no CipherValue");
    }
    // The CipherValue text is base64-decoded through Xml.base64.
    return Xml.base64(Xml.text(value));
  }

  private static Element parseAssertion(byte[] plain) {
    Document parsed;
    try {
      // If the plaintext parses on its own, its root must itself be a SAML Assertion, which the
      // check after the catch enforces.
      parsed = Xml.parse(plain);
    } catch (Failure notStandalone) {
      // The plaintext may rely on namespace prefixes declared outside it; wrap
      // it in an element that declares the common ones and parse again.
      String wrapped = "<w xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
          + " xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
          + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\""
          + " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
          + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
          + new String(plain, StandardCharsets.UTF_8) + "</w>";
      try {
        parsed = Xml.parse(wrapped.getBytes(StandardCharsets.UTF_8));
      } catch (Failure still) {
        throw undecryptable();
      }
      List<Element> inner = Xml.children(
          parsed.getDocumentElement(), "urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
      // The wrapper must hold exactly one node, that Assertion, so whitespace, text or comments
      // beside it are refused as well.
      if (inner.size() != 1
          || parsed.getDocumentElement().getChildNodes().getLength() != 1) {
        throw SamlProvider.refused("The encrypted element is not one assertion");
      }
      return inner.getFirst();
    }
    Element root = parsed.getDocumentElement();
    if (!"urn:oasis:names:tc:SAML:2.0:assertion".equals(root.getNamespaceURI())
        || !"Assertion".equals(root.getLocalName())) {
      throw SamlProvider.refused("The encrypted element is not an assertion");
    }
    return root;
  }

  /**
   * This returns the Failure instead of throwing it, so callers write throw undecryptable() and
   * the compiler sees each branch end.
   */
  private static Failure undecryptable() {
    return SamlProvider.refused(
        "The encrypted assertion cannot be decrypted with this gateway's key");
  }
}
