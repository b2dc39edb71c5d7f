/*
 * The ISO-on-TCP (RFC 1006) and S7comm codec, all static. The builders return the bytes that go
 * into a TPKT: the COTP connection request whole, and S7 PDUs without their COTP data header, which
 * S7Client puts in front (COTP_DATA). The parsers take a reply with that header and the offset
 * where the S7 PDU starts, and split item results and SZL records out of it. Multi-byte fields are
 * big-endian.
 */
package com.rennerio.scadaops.s7;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** TPKT/COTP framing and the S7comm job, ack and userdata PDUs the client uses. */
final class S7Protocol {

    private S7Protocol() {
    }

    /** COTP data TPDU header: length 2, DT, last data unit. */
    static final byte[] COTP_DATA = {0x02, (byte) 0xF0, (byte) 0x80};

    private static final int PROTOCOL_ID = 0x32;
    private static final int JOB = 0x01;
    private static final int ACK = 0x02;
    private static final int ACK_DATA = 0x03;
    private static final int USERDATA = 0x07;
    private static final int READ_VAR = 0x04;
    private static final int WRITE_VAR = 0x05;
    private static final int SETUP = 0xF0;

    /** The CPU sent something this client cannot read. */
    static class ProtocolException extends IOException {
        private static final long serialVersionUID = 1L;

        ProtocolException(String message) {
            super(message);
        }
    }

    /** An Ack or Ack_Data PDU: header error class and code, parameter and data sections. */
    record Ack(int ref, int errorClass, int errorCode, byte[] parameters, byte[] data) {
    }

    /** One userdata reply: the parameter error code, the data return code and bytes, and the fragment state. */
    record UserdataResponse(int ref, int errorCode, int returnCode, byte[] data, boolean more, int sequence) {
    }

    /** A system status list: its records, each of the list's record length. */
    record Szl(List<byte[]> records) {
    }

    /** One item of a read: {@code length} bytes from byte {@code start} of an area (and DB). */
    record ReadItem(int area, int db, int start, int length) {
    }

    /** One item of a write: a bit when {@code bit} is 0..7, else the bytes from {@code offset}. */
    record WriteItem(int area, int db, int offset, int bit, byte[] data) {
    }

    /** The return code of one item (0xFF is success) and the bytes read. */
    record ItemResult(int code, byte[] data) {
    }

    // ---- builders ----------------------------------------------------

    /** COTP connection request (class 0, TPDU size 1024) with the two TSAPs. */
    static byte[] connectionRequest(int callingTsap, int calledTsap) {
        return new byte[]{17, (byte) 0xE0, 0, 0, 0, 1, 0,
                (byte) 0xC0, 1, 0x0A,
                (byte) 0xC1, 2, (byte) (callingTsap >> 8), (byte) callingTsap,
                (byte) 0xC2, 2, (byte) (calledTsap >> 8), (byte) calledTsap};
    }

    /** Setup Communication asking for one job in parallel each way and the given PDU length. */
    static byte[] setupCommunication(int ref, int pdu) {
        byte[] parameters = {(byte) SETUP, 0, 0, 1, 0, 1, (byte) (pdu >> 8), (byte) pdu};
        return job(ref, parameters, new byte[0]);
    }

    /** Read Var with one any-pointer item per entry, byte-addressed. */
    static byte[] readVar(int ref, List<ReadItem> items) {
        var parameters = new ByteArrayOutputStream();
        parameters.write(READ_VAR);
        parameters.write(items.size());
        for (ReadItem item : items) {
            parameters.writeBytes(anyPointer(0x02, item.length(), item.db(), item.area(), item.start() * 8));
        }
        return job(ref, parameters.toByteArray(), new byte[0]);
    }

    /** Write Var: bit items in transport size BIT, the rest as bytes. */
    static byte[] writeVar(int ref, List<WriteItem> items) {
        var parameters = new ByteArrayOutputStream();
        var data = new ByteArrayOutputStream();
        parameters.write(WRITE_VAR);
        parameters.write(items.size());
        for (int i = 0; i < items.size(); i++) {
            WriteItem item = items.get(i);
            boolean bit = item.bit() >= 0;
            byte[] value = bit ? new byte[]{(byte) (item.data()[0] & 1)} : item.data();
            parameters.writeBytes(anyPointer(bit ? 0x01 : 0x02, value.length, item.db(), item.area(),
                    item.offset() * 8 + Math.max(0, item.bit())));
            int bits = bit ? 1 : value.length * 8;
            data.writeBytes(new byte[]{0, (byte) (bit ? 0x03 : 0x04), (byte) (bits >> 8), (byte) bits});
            data.writeBytes(value);
            // Every item but the last is padded to an even length.
            if (value.length % 2 == 1 && i < items.size() - 1) {
                data.write(0);
            }
        }
        return job(ref, parameters.toByteArray(), data.toByteArray());
    }

    /** Userdata request: read SZL {@code id} at {@code index} (CPU functions, first fragment). */
    static byte[] readSzl(int ref, int id, int index) {
        byte[] parameters = {0, 1, 0x12, 4, 0x11, 0x44, 1, 0};
        byte[] data = {(byte) 0xFF, 0x09, 0, 4, (byte) (id >> 8), (byte) id, (byte) (index >> 8), (byte) index};
        return userdata(ref, parameters, data);
    }

    /** Userdata request for the next fragment of the SZL answer with sequence {@code seq}. */
    static byte[] readSzlNext(int ref, int seq) {
        byte[] parameters = {0, 1, 0x12, 8, 0x12, 0x44, 1, (byte) seq, 0, 0, 0, 0};
        byte[] data = {0x0A, 0, 0, 0};
        return userdata(ref, parameters, data);
    }

    private static byte[] anyPointer(int transportSize, int count, int db, int area, int bitAddress) {
        return new byte[]{0x12, 0x0A, 0x10, (byte) transportSize, (byte) (count >> 8), (byte) count,
                (byte) (db >> 8), (byte) db, (byte) area,
                (byte) (bitAddress >> 16), (byte) (bitAddress >> 8), (byte) bitAddress};
    }

    private static byte[] job(int ref, byte[] parameters, byte[] data) {
        return pdu(JOB, ref, parameters, data);
    }

    private static byte[] userdata(int ref, byte[] parameters, byte[] data) {
        return pdu(USERDATA, ref, parameters, data);
    }

    private static byte[] pdu(int type, int ref, byte[] parameters, byte[] data) {
        byte[] out = new byte[10 + parameters.length + data.length];
        out[0] = PROTOCOL_ID;
        out[1] = (byte) type;
        out[4] = (byte) (ref >> 8);
        out[5] = (byte) ref;
        out[6] = (byte) (parameters.length >> 8);
        out[7] = (byte) parameters.length;
        out[8] = (byte) (data.length >> 8);
        out[9] = (byte) data.length;
        System.arraycopy(parameters, 0, out, 10, parameters.length);
        System.arraycopy(data, 0, out, 10 + parameters.length, data.length);
        return out;
    }

    // ---- parsers -----------------------------------------------------

    /** An Ack or Ack_Data PDU starting at {@code off}. */
    static Ack parseAck(byte[] bytes, int off) throws ProtocolException {
        need(bytes, off + 12);
        int type = bytes[off + 1] & 0xFF;
        if ((bytes[off] & 0xFF) != PROTOCOL_ID || (type != ACK && type != ACK_DATA)) {
            throw new ProtocolException("Not an S7 acknowledgement");
        }
        int parameterLength = u16(bytes, off + 6);
        int dataLength = u16(bytes, off + 8);
        int at = off + 12;
        need(bytes, at + parameterLength + dataLength);
        return new Ack(u16(bytes, off + 4), bytes[off + 10] & 0xFF, bytes[off + 11] & 0xFF,
                Arrays.copyOfRange(bytes, at, at + parameterLength),
                Arrays.copyOfRange(bytes, at + parameterLength, at + parameterLength + dataLength));
    }

    /**
     * A userdata reply starting at {@code off}. A CPU that does not serve userdata may answer with
     * an acknowledgement carrying a header error instead; that becomes a reply with the error as
     * its error code and no data.
     */
    static UserdataResponse parseUserdata(byte[] bytes, int off) throws ProtocolException {
        need(bytes, off + 10);
        int type = bytes[off + 1] & 0xFF;
        if ((bytes[off] & 0xFF) == PROTOCOL_ID && (type == ACK || type == ACK_DATA)) {
            Ack ack = parseAck(bytes, off);
            return new UserdataResponse(ack.ref(), ack.errorClass() << 8 | ack.errorCode(), 0,
                    new byte[0], false, 0);
        }
        if ((bytes[off] & 0xFF) != PROTOCOL_ID || type != USERDATA) {
            throw new ProtocolException("Not an S7 userdata reply");
        }
        int parameterLength = u16(bytes, off + 6);
        int dataLength = u16(bytes, off + 8);
        int p = off + 10;
        int d = p + parameterLength;
        need(bytes, d + dataLength);
        if (parameterLength < 8 || dataLength < 4) {
            throw new ProtocolException("Userdata reply too short");
        }
        int sequence = bytes[p + 7] & 0xFF;
        boolean more = parameterLength >= 12 && bytes[p + 9] != 0;
        int errorCode = parameterLength >= 12 ? u16(bytes, p + 10) : 0;
        int length = Math.min(u16(bytes, d + 2), dataLength - 4);
        return new UserdataResponse(u16(bytes, off + 4), errorCode, bytes[d] & 0xFF,
                Arrays.copyOfRange(bytes, d + 4, d + 4 + length), more, sequence);
    }

    /** The records of a whole SZL answer: id, index, record length, record count, records. */
    static Szl parseSzl(byte[] bytes) throws ProtocolException {
        need(bytes, 8);
        int length = u16(bytes, 4);
        int count = u16(bytes, 6);
        if (length == 0) {
            throw new ProtocolException("SZL record length 0");
        }
        List<byte[]> records = new ArrayList<>();
        // A list cut short by the CPU keeps the records that arrived whole.
        for (int i = 0, at = 8; i < count && at + length <= bytes.length; i++, at += length) {
            records.add(Arrays.copyOfRange(bytes, at, at + length));
        }
        return new Szl(List.copyOf(records));
    }

    /** The items of a Read Var reply, in request order. */
    static List<ItemResult> readResults(Ack ack, int n) throws ProtocolException {
        byte[] data = ack.data();
        List<ItemResult> out = new ArrayList<>(n);
        int at = 0;
        for (int i = 0; i < n; i++) {
            need(data, at + 1);
            int code = data[at] & 0xFF;
            if (code != 0xFF) {
                // A failed item carries its code and an empty transport size and length.
                out.add(new ItemResult(code, new byte[0]));
                at += Math.min(4, data.length - at);
                continue;
            }
            need(data, at + 4);
            int size = data[at + 1] & 0xFF;
            int length = u16(data, at + 2);
            // BIT, BYTE/WORD/DWORD and INTEGER lengths count bits, the others bytes.
            if (size == 0x03 || size == 0x04 || size == 0x05) {
                length = (length + 7) / 8;
            }
            need(data, at + 4 + length);
            out.add(new ItemResult(code, Arrays.copyOfRange(data, at + 4, at + 4 + length)));
            at += 4 + length + (length % 2);
        }
        return out;
    }

    /** The return codes of a Write Var reply, in request order. */
    static List<Integer> writeResults(Ack ack, int n) throws ProtocolException {
        byte[] data = ack.data();
        need(data, n);
        List<Integer> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(data[i] & 0xFF);
        }
        return out;
    }

    /** The PDU length the CPU granted in its Setup Communication reply. */
    static int negotiatedPdu(Ack ack) throws ProtocolException {
        byte[] parameters = ack.parameters();
        need(parameters, 8);
        int pdu = u16(parameters, 6);
        if (pdu < 1) {
            throw new ProtocolException("CPU granted no PDU length");
        }
        return pdu;
    }

    static int u16(byte[] bytes, int off) {
        return (bytes[off] & 0xFF) << 8 | (bytes[off + 1] & 0xFF);
    }

    private static void need(byte[] bytes, int length) throws ProtocolException {
        if (bytes.length < length) {
            throw new ProtocolException("S7 reply truncated");
        }
    }
}
