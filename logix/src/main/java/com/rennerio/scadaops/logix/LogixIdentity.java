/*
 * Decodes the fixed layout of an identity reply into an ordered map of text attributes. The first
 * 15 bytes carry the numeric fields and a name length, followed by that many bytes of product
 * name; the header and the name are both checked against the array length before use.
 */
package com.rennerio.scadaops.logix;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The identity reply payload, parsed into identity attributes.
 */
final class LogixIdentity {

    /** The vendor name reported for vendor id 1. */
    static final String ROCKWELL = "Rockwell Automation/Allen-Bradley";

    private LogixIdentity() {
    }

    /**
     * Layout: bytes 0-1 vendor id, 2-3 device type, 4-5 product code, 6 and 7 firmware major and
     * minor, 10-13 serial, 14 name length. Example: a name length of 20 needs at least 35 bytes.
     */
    static Map<String, String> parse(byte[] data) throws Cip.ProtocolException {
        if (data.length < 15) {
            throw new Cip.ProtocolException("Truncated identity reply");
        }
        int vendorId = Cip.u16(data, 0);
        int deviceType = Cip.u16(data, 2);
        int productCode = Cip.u16(data, 4);
        int major = data[6] & 0xFF;
        int minor = data[7] & 0xFF;
        // data[8..9] is skipped.
        long serial = Cip.u32(data, 10);
        int length = data[14] & 0xFF;
        if (15 + length > data.length) {
            throw new Cip.ProtocolException("Truncated product name");
        }
        // ISO-8859-1 maps every byte to one character, so any name bytes decode; trim removes
        // surrounding whitespace.
        String name = new String(data, 15, length, StandardCharsets.ISO_8859_1).trim();
        Map<String, String> out = new LinkedHashMap<>();
        // Vendor id 1 gets the vendor name constant and any other id is shown as its number; the
        // raw id is also kept under vendorId.
        out.put("vendor", vendorId == 1 ? ROCKWELL : String.valueOf(vendorId));
        out.put("vendorId", String.valueOf(vendorId));
        out.put("deviceType", String.valueOf(deviceType));
        out.put("productCode", String.valueOf(productCode));
        out.put("model", name);
        out.put("firmware", major + "." + minor);
        // The serial is shown as eight uppercase, zero-padded hex digits.
        out.put("serial", String.format(Locale.ROOT, "%08X", serial));
        return out;
    }
}
