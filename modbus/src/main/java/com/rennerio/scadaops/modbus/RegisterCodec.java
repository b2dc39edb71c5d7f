/*
 * Converts between raw Modbus register or coil bytes and TypedValues. Decoding checks that the
 * response holds the address's words, then either tests one bit or uses canonical to reorder the
 * words into big-endian order and reads them by data type. Encoding first passes the value through
 * convert to the address's kind, writes big-endian bytes and reorders them with wire. convert and
 * ConversionException come from the drivers' shared coercion layer, driver.Values, which raises
 * ConversionException rather than rounding integers or guessing. The class holds no state.
 */
package com.rennerio.scadaops.modbus;

import com.rennerio.scadaops.driver.Values;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Converts between addressed Modbus values and {@link TypedValue}s, handling byte order, word
 * order, BCD layout, strict coercion and range validation.
 */
public final class RegisterCodec extends Values {

  private RegisterCodec() {
    // Static codec.
  }

  /**
   * Decodes a register value after normalizing the permitted endianness and word-order variants.
   *
   * @param address validated request description
   * @param registers complete register image returned by the transaction
   * @param responseRegisterIndex index of the first relevant word within {@code registers}
   * @return typed canonical value aligned with {@link ModbusAddress#kind()}
   * @throws ConversionException when the response is too short or well-formedness is violated
   */
  public static TypedValue decode(ModbusAddress address, byte[] registers, int responseRegisterIndex)
      throws ConversionException {
    int words = address.quantity();
    // The response must hold every word of the address; for example index 2 with two words needs
    // at least 8 bytes.
    if (responseRegisterIndex < 0 || (responseRegisterIndex + words) * 2 > registers.length) {
      throw new ConversionException("Response too short for address");
    }
    // A bit address reads only the first word, always big-endian through u16, without the byte or
    // word order settings; raw 0x0004 with bit 2 gives true.
    if (address.bit() >= 0) {
      int raw = u16(registers, responseRegisterIndex * 2);
      return new TypedValue(TypedValue.Kind.BOOLEAN, ((raw >>> address.bit()) & 1) == 1);
    }
    byte[] bytes = canonical(registers, responseRegisterIndex * 2, words, address);
    return switch (address.type()) {
      // Signed types read the whole canonical array as two's complement and unsigned types as a
      // magnitude, so bytes FF FE give -2 as INT16 and 65534 as UINT16.
      case INT16, INT32, INT64 -> new TypedValue(address.kind(), new BigInteger(bytes));
      case UINT16, UINT32, UINT64 -> new TypedValue(address.kind(), new BigInteger(1, bytes));
      case FLOAT32 -> new TypedValue(address.kind(), ByteBuffer.wrap(bytes).getFloat());
      case FLOAT64 -> new TypedValue(address.kind(), ByteBuffer.wrap(bytes).getDouble());
      case BCD16, BCD32 -> new TypedValue(address.kind(), BigInteger.valueOf(bcd(bytes)));
      case STRING -> {
        // The string ends at the first NUL byte or after address.length() bytes, and ISO_8859_1
        // maps each byte to exactly one char.
        int end = 0;
        while (end < address.length() && bytes[end] != 0) end++;
        yield new TypedValue(
            TypedValue.Kind.STRING, new String(bytes, 0, end, StandardCharsets.ISO_8859_1));
      }
      case BOOL -> throw new ConversionException("BOOL requires a bit");
    };
  }

  /**
   * Decodes one request-order discrete input/coil bit.
   *
   * @param bits transport bit bytes in transaction request order
   * @param requestedBitIndex zero-based index within the request
   * @return boolean value
   * @throws ConversionException when the requested bit is outside the response
   */
  public static TypedValue decodeBit(byte[] bits, int requestedBitIndex) throws ConversionException {
    // Bits are packed least significant first within each byte, so request index 10 is bit 2 of
    // byte 1.
    if (requestedBitIndex < 0 || requestedBitIndex / 8 >= bits.length) {
      throw new ConversionException("Response too short for bit");
    }
    return new TypedValue(
        TypedValue.Kind.BOOLEAN, ((bits[requestedBitIndex / 8] >>> (requestedBitIndex % 8)) & 1) == 1);
  }

  /**
   * Converts a strictly coerced {@link TypedValue} into exact Modbus register bytes.
   *
   * @throws ConversionException when the address is not a register, the type cannot be represented,
   *     BCD digits are invalid, a string is unsafe, or a numeric value is out of range
   */
  public static byte[] encode(ModbusAddress address, TypedValue value) throws ConversionException {
    // Coil and discrete areas and single bits inside a register are rejected, because only whole
    // register words can be built here.
    if (address.area().bits() || address.bit() >= 0) throw new ConversionException("Not a register value");
    // After convert, the data has the Java type that the casts below expect for address.kind().
    value = convert(value, address.kind());
    int words = address.quantity();
    byte[] canonical = new byte[words * 2];
    switch (address.type()) {
      // fill keeps only the least significant bytes that fit in the words and sign-extends shorter
      // values.
      case INT16, INT32, INT64, UINT16, UINT32, UINT64 -> fill(canonical, (BigInteger) value.data());
      case FLOAT32 ->
          ByteBuffer.wrap(canonical).putInt(Float.floatToRawIntBits(((Float) value.data())));
      case FLOAT64 ->
          ByteBuffer.wrap(canonical).putLong(Double.doubleToRawLongBits(((Double) value.data())));
      case BCD16, BCD32 -> {
        long number = ((BigInteger) value.data()).longValueExact();
        long max = address.type() == ModbusAddress.DataType.BCD16 ? 9_999 : 99_999_999;
        if (number < 0 || number > max) throw new ConversionException("Value outside BCD range");
        long bcd = 0;
        // Each decimal digit goes into its own nibble, lowest first: 1234 gives digits 4, 3, 2, 1
        // at shifts 0, 4, 8 and 12, so 0x1234; zero leaves bcd at 0.
        for (int shift = 0; number > 0; shift += 4, number /= 10) bcd |= (number % 10) << shift;
        fill(canonical, BigInteger.valueOf(bcd));
      }
      case STRING -> {
        // Bytes after the string stay zero, so a short string is NUL padded, which matches the
        // stop rule in decode.
        String s = (String) value.data();
        if (s.length() > address.length()) {
          throw new ConversionException("String longer than " + address.length());
        }
        for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          // A NUL would cut the text short when decoded, and chars above 255 have no single
          // Latin-1 byte.
          if (c > 255 || c == 0) {
            throw new ConversionException("String must be Latin-1");
          }
          canonical[i] = (byte) c;
        }
      }
      case BOOL -> throw new ConversionException("BOOL requires a bit");
    }
    return wire(canonical, address);
  }

  private static long bcd(byte[] bytes) throws ConversionException {
    long result = 0;
    for (byte b : bytes) {
      // Each byte holds two digits, high nibble first, so 0x12 0x34 gives 1234; a nibble above 9
      // is not a BCD digit.
      int high = (b >>> 4) & 0xF;
      int low = b & 0xF;
      if (high > 9 || low > 9) {
        throw new ConversionException("Invalid BCD digit");
      }
      result = result * 100 + high * 10 + low;
    }
    return result;
  }

  private static void fill(byte[] target, BigInteger signedBigInteger) {
    byte[] source = signedBigInteger.toByteArray();
    byte pad = (byte) (signedBigInteger.signum() < 0 ? 0xFF : 0x00);
    for (int i = 0; i < target.length; i++) {
      // The source is aligned to the right: -2 is [FE] and fills four bytes as FF FF FF FE, and a
      // longer source loses its leading bytes.
      int src = source.length - target.length + i;
      target[i] = src < 0 ? pad : source[src];
    }
  }

  /** Reorders words and bytes between the address's wire layout and canonical big-endian order. */
  static byte[] canonical(byte[] registers, int offset, int words, ModbusAddress address) {
    byte[] result = new byte[words * 2];
    for (int logical = 0; logical < words; logical++) {
      // With lowWordFirst the logical words are read in reverse, and littleEndianBytes swaps the
      // two bytes of each word. Applying the same mapping twice gives back the input, so wire can
      // reuse it.
      int wire = offset + 2 * (address.lowWordFirst() ? words - 1 - logical : logical);
      result[logical * 2] = registers[wire + (address.littleEndianBytes() ? 1 : 0)];
      result[logical * 2 + 1] = registers[wire + (address.littleEndianBytes() ? 0 : 1)];
    }
    return result;
  }

  /** Converts canonical big-endian words into the requested wire layout. */
  static byte[] wire(byte[] canonicalWords, ModbusAddress address) {
    return canonical(canonicalWords, 0, canonicalWords.length / 2, address);
  }

  static int u16(byte[] registers, int byteOffset) {
    // Big-endian: the first byte is the high half.
    return ((registers[byteOffset] & 0xFF) << 8) | (registers[byteOffset + 1] & 0xFF);
  }

  static byte[] packBits(List<Boolean> values) {
    // The same least significant bit first packing as decodeBit reads; true, false, true gives
    // 0x05.
    byte[] result = new byte[(values.size() + 7) / 8];
    for (int i = 0; i < values.size(); i++) {
      if (values.get(i)) {
        result[i / 8] |= (byte) (1 << (i % 8));
      }
    }
    return result;
  }
}
