/*
 * Maps CIP elementary type codes to byte sizes and transfer-value kinds, and decodes Logix symbol
 * type words bit by bit. The low byte gives the elementary code, bit 15 marks a structure whose
 * low twelve bits are a template handle, bit 12 marks system tags, and bits 13 and 14 count array
 * dimensions.
 */
package com.rennerio.scadaops.logix;

import com.rennerio.scadaops.sdk.data.TypedValue;

/**
 * CIP elementary types used by Logix controllers, with their wire codes for
 * symbol type words, template members and typed reads.
 */
public enum LogixType {
  BOOL(0xC1, 1, TypedValue.Kind.BOOLEAN),
  SINT(0xC2, 1, TypedValue.Kind.INT8),
  INT(0xC3, 2, TypedValue.Kind.INT16),
  DINT(0xC4, 4, TypedValue.Kind.INT32),
  LINT(0xC5, 8, TypedValue.Kind.INT64),
  USINT(0xC6, 1, TypedValue.Kind.UINT8),
  UINT(0xC7, 2, TypedValue.Kind.UINT16),
  UDINT(0xC8, 4, TypedValue.Kind.UINT32),
  ULINT(0xC9, 8, TypedValue.Kind.UINT64),
  REAL(0xCA, 4, TypedValue.Kind.FLOAT32),
  LREAL(0xCB, 8, TypedValue.Kind.FLOAT64),
  BYTE(0xD1, 1, TypedValue.Kind.UINT8),
  WORD(0xD2, 2, TypedValue.Kind.UINT16),
  DWORD(0xD3, 4, TypedValue.Kind.UINT32),
  LWORD(0xD4, 8, TypedValue.Kind.UINT64),
  // The predefined STRING format, carried as a structure.
  STRING(0x02A0, 88, TypedValue.Kind.STRING);

  /** Type code of structured (UDT) data. */
  public static final int STRUCTURE = 0x02A0;
  // Template handle of the STRING predefined format.
  public static final int STRING_HANDLE = 0x0FCE;
  /** Character capacity of the predefined STRING. */
  public static final int STRING_CAPACITY = 82;
  /**
   * Fixed per constant: code is what ofCode matches, size is the byte width on the wire, and kind
   * chooses the TypedValue kind for reads.
   */
  private final int code;
  private final int size;
  private final TypedValue.Kind kind;

  LogixType(int code, int size, TypedValue.Kind kind) {
    this.code = code;
    this.size = size;
    this.kind = kind;
  }

  /** The CIP type code. */
  public int code() {
    return code;
  }

  /** Native size in bytes on the wire. */
  public int size() {
    return size;
  }

  /** The transfer-object kind this type reads into. */
  public TypedValue.Kind kind() {
    return kind;
  }

  /** Whether this is a whole-number Logix predefined type. */
  public boolean integer() {
    // BYTE, WORD, DWORD and LWORD count as integers along with the signed and unsigned types.
    return this != BOOL && this != REAL && this != LREAL && this != STRING;
  }

  /** BOOL arrays ride on DWORD with array dimensions set in the symbol type. */
  public static boolean boolArray(int symbolType) {
    // Example: 0x20D3 has one dimension and the DWORD code without the structure bit, so it is a
    // BOOL array.
    return (symbolType & 0x8000) == 0 && (symbolType & 0xFF) == DWORD.code
        && dimensions(symbolType) > 0;
  }

  /** Elementary type for a type code; never STRING. */
  public static LogixType ofCode(int code) {
    for (LogixType type : values()) {
      // STRING is skipped because its code equals STRUCTURE, which marks any structure rather than
      // a string; unknown codes yield null.
      if (type != STRING && type.code == code) {
        return type;
      }
    }
    return null;
  }

  public static LogixType ofSymbolType(int symbolType) {
    // A structure maps to STRING only when it carries the STRING handle, e.g. 0x8FBE; every other
    // structure yields null.
    if ((symbolType & 0x8000) != 0) {
      return (symbolType & 0x0FFF) == STRING_HANDLE ? STRING : null;
    }
    return ofCode(symbolType & 0xFF);
  }

  /** Dimension count: 0 for scalars, 1-3 for arrays. */
  public static int dimensions(int symbolType) {
    // Example: 0x40C4 gives 2, a two-dimensional DINT array.
    return (symbolType >> 13) & 0x03;
  }

  /** Whether the system-tag bit is set in the symbol type. */
  public static boolean system(int symbolType) {
    return (symbolType & 0x1000) != 0;
  }
}
