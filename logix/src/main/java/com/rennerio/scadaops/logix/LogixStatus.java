/*
 * Carries the outcome of a Logix provider call as a kind, raw CIP or encapsulation codes and a
 * diagnostic, and maps it onto the platform's views of a failure. Factories such as cip,
 * encapsulation and protocol build instances, and cip collapses status 0 to the shared OK.
 * providerStatus, readQuality, writeQuality and writeStatus then derive a short status tag, a
 * quality code and a write outcome from the same fields. name supplies the readable text for CIP
 * codes, which cip embeds in the diagnostic.
 */
package com.rennerio.scadaops.logix;

import com.rennerio.scadaops.driver.DriverStatus;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.QualityCode;

import java.util.Locale;

/**
 * Why a Logix provider call did not succeed, kept until a quality code or a
 * write status is derived.
 */
record LogixStatus(Kind kind, int status, int extended, String diagnostic) implements DriverStatus {

  /**
   * status and extended are filled only for CIP, and status alone for ENCAPSULATION; every other
   * kind keeps them at 0.
   */
  enum Kind { OK, CIP, ENCAPSULATION, TIMEOUT, DISCONNECTED, LINK_LOST, PROTOCOL,
    TYPE_MISMATCH, ADDRESS_INVALID, DISABLED }

  /**
   * Shared instances with fixed diagnostics; OK has no diagnostic, so its providerStatus is null.
   */
  static final LogixStatus OK = new LogixStatus(Kind.OK, 0, 0, null);
  static final LogixStatus TIMEOUT = new LogixStatus(Kind.TIMEOUT, 0, 0, "Controller response timeout");
  static final LogixStatus DISCONNECTED = new LogixStatus(Kind.DISCONNECTED, 0, 0, "Not connected to the controller");
  static final LogixStatus LINK_LOST = new LogixStatus(Kind.LINK_LOST, 0, 0, "Connection to the controller lost");
  static final LogixStatus DISABLED = new LogixStatus(Kind.DISABLED, 0, 0, "Connection disabled");

  public boolean ok() {
    return kind == Kind.OK;
  }

  public String providerStatus() {
    return switch (kind) {
      // An OK carrying a note from okNoted reports "logix:" plus the note, so a success can still
      // carry information.
      case OK -> diagnostic == null ? null : "logix:" + diagnostic;
      // The extended code is appended for 0xFF even when it is 0. For example, status 0x04 gives
      // "cip:status=0x04", and 0xFF with 0x2107 gives "cip:status=0xFF/0x2107".
      case CIP -> "cip:status=" + hex(status)
        + ((status == 0xFF || extended != 0)
        ? "/" + String.format(Locale.ROOT, "0x%04X", extended) : "");
      case ENCAPSULATION -> "eip:status=" + String.format(Locale.ROOT, "0x%04X", status);
      case TIMEOUT -> "logix:timeout";
      case DISCONNECTED, LINK_LOST -> "logix:disconnected";
      case PROTOCOL -> "logix:protocol";
      case TYPE_MISMATCH -> "logix:type-mismatch";
      case ADDRESS_INVALID -> "logix:address-invalid";
      case DISABLED -> "logix:disabled";
    };
  }

  public QualityCode readQuality() {
    return switch (kind) {
      case OK -> QualityCode.GOOD;
      case CIP -> {
        // 0xFF is the vendor-specific general status, so the extended code decides; unmapped
        // extended codes fall to plain BAD.
        if (status == 0xFF) {
          yield switch (extended) {
            case 0x2104, 0x2105 -> QualityCode.BAD_ADDRESS_INVALID; // offset or access beyond the tag
            case 0x2107 -> QualityCode.BAD_TYPE_MISMATCH;           // data type mismatch
            default -> QualityCode.BAD;
          };
        }
        yield switch (status) {
          case 0x04, 0x05, 0x14, 0x16, 0x26 -> QualityCode.BAD_ADDRESS_INVALID; // path, not found
          case 0x08, 0x11, 0x13 -> QualityCode.BAD_CONFIGURATION; // not supported, reply too large, not enough data
          case 0x09, 0x15 -> QualityCode.BAD_TYPE_MISMATCH;       // invalid value, too much data
          case 0x0F -> QualityCode.BAD_ACCESS_DENIED;
          case 0x0E -> QualityCode.BAD_READ_ONLY;
          case 0x02, 0x10, 0x0C -> QualityCode.BAD_DEVICE_BUSY;   // busy, device state
          case 0x01 -> QualityCode.BAD_NOT_CONNECTED;             // CIP-level connection failure
          case 0x03, 0x20 -> QualityCode.BAD_CONFIGURATION;
          default -> QualityCode.BAD;
        };
      }
      case ENCAPSULATION, PROTOCOL -> QualityCode.BAD_COMM_FAILURE;
      case TIMEOUT -> QualityCode.BAD_TIMEOUT;
      case DISCONNECTED, LINK_LOST -> QualityCode.BAD_NOT_CONNECTED;
      case TYPE_MISMATCH -> QualityCode.BAD_TYPE_MISMATCH;
      case ADDRESS_INVALID -> QualityCode.BAD_ADDRESS_INVALID;
      case DISABLED -> QualityCode.BAD_DISABLED;
    };
  }

  /**
   * INDETERMINATE is returned for kinds that do not show whether the write took effect.
   * DISCONNECTED, TYPE_MISMATCH, ADDRESS_INVALID and DISABLED reach the default and are REJECTED.
   */
  public ConnectorProvider.WriteStatus writeStatus() {
    return switch (kind) {
      case OK -> ConnectorProvider.WriteStatus.CONFIRMED;
      // A CIP connection failure (0x01) leaves the outcome open; every other
      // CIP status is a rejection.
      case CIP -> status == 0x01
        ? ConnectorProvider.WriteStatus.INDETERMINATE
        : ConnectorProvider.WriteStatus.REJECTED;
      case ENCAPSULATION, TIMEOUT, LINK_LOST, PROTOCOL -> ConnectorProvider.WriteStatus.INDETERMINATE;
      default -> ConnectorProvider.WriteStatus.REJECTED;
    };
  }

  public QualityCode writeQuality() {
    // A generic CIP failure on a write is reported as a rejected write.
    var quality = readQuality();
    // Specific codes such as BAD_TYPE_MISMATCH pass through unchanged; only the catch-all BAD is
    // narrowed.
    return kind == Kind.CIP && quality == QualityCode.BAD ? QualityCode.BAD_WRITE_REJECTED : quality;
  }

  /**
   * Lets a success carry a note, which providerStatus reports with a "logix:" prefix.
   */
  static LogixStatus okNoted(String note) {
    return new LogixStatus(Kind.OK, 0, 0, note);
  }

  /**
   * Built as a CIP status, so it maps to BAD_CONFIGURATION for reads and REJECTED for writes, like
   * a refusal from the controller.
   */
  static LogixStatus unsupported(String message) {
    // 0x08 service not supported.
    return new LogixStatus(Kind.CIP, 0x08, 0, message);
  }

  /**
   * Status 0 returns the shared OK whatever the extended code is, so every reply can pass through
   * here. For example, cip(0x04, 0) has the diagnostic "CIP status 0x04: path segment error (tag
   * not found)".
   */
  static LogixStatus cip(int status, int extended) {
    if (status == 0) {
      return OK;
    }
    String text = "CIP status " + hex(status)
      + ((extended != 0 || status == 0xFF)
        ? "/" + String.format(Locale.ROOT, "0x%04X", extended) : "")
      + ": " + name(status, extended);
    return new LogixStatus(Kind.CIP, status, extended, text);
  }

  static LogixStatus cip(Cip.Reply reply) {
    return cip(reply.status(), reply.extendedOrZero());
  }

  /**
   * readQuality maps every encapsulation status to BAD_COMM_FAILURE and writeStatus maps it to
   * INDETERMINATE, whatever its value.
   */
  static LogixStatus encapsulation(int status) {
    return new LogixStatus(Kind.ENCAPSULATION, status, 0, "EtherNet/IP encapsulation status "
      + String.format(Locale.ROOT, "0x%04X", status));
  }

  static LogixStatus protocol(String message) {
    return new LogixStatus(Kind.PROTOCOL, 0, 0, message);
  }

  static LogixStatus typeMismatch(String message) {
    return new LogixStatus(Kind.TYPE_MISMATCH, 0, 0, message);
  }

  static LogixStatus addressInvalid(String message) {
    return new LogixStatus(Kind.ADDRESS_INVALID, 0, 0, message);
  }

  /** Two-digit hex form of a CIP status, such as "0x26". */
  static String hex(int code) {
    return String.format(Locale.ROOT, "0x%02X", code);
  }

  /**
   * Readable text for the diagnostic built by cip; unlisted codes give "unknown", and the extended
   * code is consulted only under 0xFF.
   */
  static String name(int status, int extended) {
    return switch (status) {
      case 0x01 -> "connection failure";
      case 0x02 -> "resource unavailable";
      case 0x03 -> "invalid parameter value";
      case 0x04 -> "path segment error (tag not found)";
      case 0x05 -> "path destination unknown";
      case 0x06 -> "partial transfer";
      case 0x08 -> "service not supported";
      case 0x09 -> "invalid attribute value";
      case 0x0C -> "object state conflict";
      case 0x0E -> "attribute not settable";
      case 0x0F -> "privilege violation";
      case 0x10 -> "device state conflict";
      case 0x11 -> "reply data too large";
      case 0x13 -> "not enough data";
      case 0x14 -> "attribute not supported";
      case 0x15 -> "too much data";
      case 0x16 -> "object does not exist";
      case 0x1E -> "embedded service error";
      case 0x20 -> "invalid parameter";
      case 0x26 -> "path size invalid";
      case 0xFF -> switch (extended) {
        case 0x2104 -> "offset beyond the end of the tag";
        case 0x2105 -> "access beyond the end of the tag";
        case 0x2107 -> "data type mismatch";
        default -> "vendor specific";
      };
      default -> "unknown";
    };
  }
}
