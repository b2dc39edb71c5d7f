/*
 * Builds a device identity map from the module and component identification lists, read over an
 * open client. read fetches both lists and turns each refusal into a reason string instead of an
 * error. identity() then picks records by their leading index word and decodes fixed-offset text
 * and version bytes. basic() gives the same map with no lists, holding only the vendor and PDU
 * size, for use when the reads fail outright.
 */
package com.rennerio.scadaops.s7;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Device identity from the read-only system status lists 0x0011 (module identification) and 0x001C
 * (component identification).
 */
final class S7Identity {
    static final int SZL_MODULE_IDENTIFICATION = 0x0011;
    static final int SZL_COMPONENT_IDENTIFICATION = 0x001C;
    /**
     * Index words of records inside the module identification list.
     */
    static final int MODULE = 0x0001;
    static final int BASIC_HARDWARE = 0x0006;
    static final int BASIC_FIRMWARE = 0x0007;
    /**
     * Index words of records inside the component identification list; some share values with the
     * module ones, so find always takes the list to search.
     */
    static final int SYSTEM_NAME = 0x0001;
    static final int MODULE_NAME = 0x0002;
    static final int PLANT = 0x0003;
    static final int SERIAL = 0x0005;
    static final int MODULE_TYPE = 0x0007;
    static final int LOCATION = 0x000B;

    private S7Identity() {
    }

    /**
     * Identity plus the reasons for every system status list the CPU refused.
     */
    record Result(Map<String, String> identity, List<String> refusals) {
    }

    /**
     * The two lists are read in turn on the same client. A refused list becomes null plus a
     * reason; any other IOException leaves read for the caller to handle.
     */
    static Result read(S7Client client) throws IOException {
        List<String> refusals = new ArrayList<>();
        S7Protocol.Szl modules = readOrRefuse(client, SZL_MODULE_IDENTIFICATION, refusals);
        S7Protocol.Szl components = readOrRefuse(client, SZL_COMPONENT_IDENTIFICATION, refusals);
        // List.copyOf makes the refusal list in the result unmodifiable.
        return new Result(identity(modules, components, client.pdu()), List.copyOf(refusals));
    }

    private static S7Protocol.Szl readOrRefuse(S7Client client, int szlId, List<String> refusals)
            throws IOException {
        try {
            return client.readSzl(szlId, 0);
        } catch (S7Client.SzlRefused e) {
            refusals.add(e.getMessage());
            return null;
        }
    }

    /** Identity without any system status list: vendor and PDU size only. */
    static Map<String, String> basic(int pdu) {
        return identity(null, null, pdu);
    }

    static Map<String, String> identity(S7Protocol.Szl modules, S7Protocol.Szl components, int pdu) {
        // Insertion order fixes the key order of the map. Keys with empty values are left out, so
        // callers must treat every key except vendor as optional.
        Map<String, String> out = new LinkedHashMap<>();
        out.put("vendor", "Siemens");
        // The order number comes from the module record and falls back to the basic hardware
        // record when that text is empty or the record is missing.
        String orderNumber = moduleText(modules, MODULE);
        if (orderNumber.isEmpty()) {
            orderNumber = moduleText(modules, BASIC_HARDWARE);
        }
        String moduleType = componentText(components, MODULE_TYPE);
        // model prefers the component module type and otherwise repeats the order number; name
        // below likewise prefers the module name over the system name.
        putIfPresent(out, "model", moduleType.isEmpty() ? orderNumber : moduleType);
        putIfPresent(out, "orderNumber", orderNumber);
        putIfPresent(out, "firmware", firmware(modules));
        putIfPresent(out, "hardware", hardware(modules));
        putIfPresent(out, "serial", componentText(components, SERIAL));
        String moduleName = componentText(components, MODULE_NAME);
        String systemName = componentText(components, SYSTEM_NAME);
        putIfPresent(out, "name", moduleName.isEmpty() ? systemName : moduleName);
        putIfPresent(out, "systemName", systemName);
        putIfPresent(out, "plant", componentText(components, PLANT));
        putIfPresent(out, "location", componentText(components, LOCATION));
        // A PDU of 0, which a disconnected connection reports, adds no pduSize.
        if (pdu > 0) {
            out.put("pduSize", Integer.toString(pdu));
        }
        return out;
    }

    private static void putIfPresent(Map<String, String> out, String key, String value) {
        if (value != null && !value.isEmpty()) {
            out.put(key, value);
        }
    }

    /** Firmware version from the basic firmware record, when it carries the 'V' marker. */
    static String firmware(S7Protocol.Szl modules) {
        byte[] record = find(modules, BASIC_FIRMWARE, 28);
        // Needs a 28-byte record: bytes 24 to 27 holding 'V', 2, 9, 4 give "V2.9.4". Any other
        // byte at 24 gives an empty string.
        if (record != null && (record[24] & 0xFF) == 'V') {
            return String.format(Locale.ROOT, "V%d.%d.%d",
                    record[25] & 0xFF, record[26] & 0xFF, record[27] & 0xFF);
        }
        return "";
    }

    /** Hardware version from the basic hardware record, else the module identification record. */
    static String hardware(S7Protocol.Szl modules) {
        byte[] hardware = find(modules, BASIC_HARDWARE, 28);
        if (hardware != null) {
            // When the basic hardware record is present it wins, even with a version word of 0.
            // The module record's word at offset 24 is used only when it is absent, and 0 there
            // means empty.
            return Integer.toString(S7Protocol.u16(hardware, 24));
        }
        byte[] module = find(modules, MODULE, 28);
        if (module == null) {
            return "";
        }
        int version = S7Protocol.u16(module, 24);
        return version == 0 ? "" : Integer.toString(version);
    }

    private static String moduleText(S7Protocol.Szl modules, int index) {
        byte[] record = find(modules, index, 22);
        // Text is at most 20 bytes from offset 2, so the record must be at least 22 bytes long.
        return record == null ? "" : text(record, 2, 20);
    }

    private static String componentText(S7Protocol.Szl components, int index) {
        byte[] record = find(components, index, 3);
        // Component text is at most 32 bytes from offset 2; shorter records give whatever follows
        // the index word.
        return record == null ? "" : text(record, 2, Math.min(32, record.length - 2));
    }

    /** Records are identified by their leading index word; blobs are only trusted when long enough to decode. */
    private static byte[] find(S7Protocol.Szl list, int index, int minimumLength) {
        if (list == null) {
            return null;
        }
        for (byte[] record : list.records()) {
            // Returns the first matching record; a record with the right index but too short is
            // skipped, not truncated. The floor of 2 makes sure the index word can be read.
            if (record.length >= Math.max(2, minimumLength) && S7Protocol.u16(record, 0) == index) {
                return record;
            }
        }
        return null;
    }

    /** NUL-terminated field text, with anything outside printable ASCII replaced by a space, trimmed. */
    static String text(byte[] record, int offset, int length) {
        int end = offset;
        while (end < offset + length && record[end] != 0) {
            end++;
        }
        // ISO-8859-1 maps each byte to exactly one char, so string positions equal byte positions.
        // Bytes 'C', 'P', 'U', 0 give "CPU", and a tab inside the text becomes a space.
        String raw = new String(record, offset, end - offset, StandardCharsets.ISO_8859_1);
        StringBuilder clean = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            clean.append(c >= ' ' && c < 0x7F ? c : ' ');
        }
        return clean.toString().trim();
    }
}
