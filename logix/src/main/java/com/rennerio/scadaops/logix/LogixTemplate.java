/*
 * Parses a Logix structure template from two CIP replies and answers questions about its members.
 * attributes() decodes the attribute-list reply into handle, member count and sizes. parse() then
 * needs that member count to split the definition block into eight-byte member records followed by
 * NUL-terminated name strings. The resulting immutable record offers case-insensitive lookup,
 * filtering of hidden members and a one-line type description per member, with bit tests on each
 * type word shared with LogixType.
 */
package com.rennerio.scadaops.logix;

import com.rennerio.scadaops.logix.Cip.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** One structure (UDT) definition read from a Logix host. */
record LogixTemplate(int id, String name, int handle, int structureSize,
                     List<Member> members) {

  // Member names with this prefix are internal.
  static final String HIDDEN_PREFIX = "ZZZZZZZZZZ";

  /**
   * Handle and member count are read as two-byte values, the two sizes as four-byte values.
   */
  static final int ATTR_HANDLE = 1;
  static final int ATTR_MEMBERS = 2;
  static final int ATTR_DEFINITION_SIZE = 4;
  static final int ATTR_STRUCTURE_SIZE = 5;
  /** Definition size counts four-byte words, less this many reserved bytes. */
  static final int DEFINITION_ADJUST = 23;

  LogixTemplate {
    // List.copyOf keeps the record immutable even if the caller later changes its own list.
    members = List.copyOf(members);
  }

  /** One member as described by the definition block (8 bytes each). */
  record Member(String name, int info, int type, long offset) {

    boolean hidden() {
      // Empty names count as hidden too, which covers members whose name string was missing from
      // the definition block.
      return name.startsWith(HIDDEN_PREFIX) || name.isEmpty();
    }

    /** Structure member: structure bit set, and not the STRING template. */
    boolean structure() {
      return (type & 0x8000) != 0 && (type & 0x0FFF) != LogixType.STRING_HANDLE;
    }

    int templateId() {
      return type & 0x0FFF;
    }

    boolean array() {
      // The DWORD test binds only to the right of ||, so any non-structure member coded as DWORD
      // counts as an array even without dimension bits; elementType relies on this to report such
      // members as BOOL.
      return LogixType.dimensions(type) > 0 || !structure()
          && (type & 0xFF) == LogixType.DWORD.code();
    }

    boolean bool() {
      return (type & 0x8000) == 0 && (type & 0xFF) == LogixType.BOOL.code();
    }

    /** The member's own element type (BOOL for BOOL arrays carried on DWORD). */
    LogixType elementType() {
      if ((type & 0xFF) == LogixType.DWORD.code() && !structure() && array()) {
        return LogixType.BOOL;
      }
      return LogixType.ofSymbolType(type);
    }
  }

  /** Header attributes, returned without their IDs. */
  record Attributes(int handle, int memberCount, long definitionWords,
                    long structureSize) {

    int definitionBytes() {
      // Example: 10 words give 40 - 23 = 17 bytes; five or fewer words clamp to zero instead of
      // going negative.
      return (int) Math.max(0, definitionWords * 4 - DEFINITION_ADJUST);
    }
  }

  /** Parses template attributes 1, 2, 4 and 5 from an attribute list reply. */
  static Attributes attributes(byte[] data) throws ProtocolException {
    if (data.length < 2) {
      throw new ProtocolException("Truncated template attributes");
    }
    // Reply layout: a two-byte entry count, then per entry a two-byte ID, a two-byte status and
    // the value; each read is bounds-checked first so a short reply fails with ProtocolException
    // rather than an index error.
    int count = Cip.u16(data, 0);
    int pos = 2;
    int handle = -1;
    int members = -1;
    long words = -1;
    long size = -1;
    for (int i = 0; i < count; i++) {
      if (pos + 4 > data.length) {
        throw new ProtocolException("Truncated template attributes");
      }
      int id = Cip.u16(data, pos);
      int status = Cip.u16(data, pos + 2);
      pos += 4;
      if (status != 0) {
        throw new ProtocolException("Template attribute " + id + " not readable");
      }
      // The value width depends on the ID, so an unknown ID cannot be skipped and is rejected
      // below.
      boolean small = id == ATTR_HANDLE || id == ATTR_MEMBERS;
      int width = small ? 2 : 4;
      if (pos + width > data.length) {
        throw new ProtocolException("Truncated template attribute");
      }
      long value = width == 2 ? Cip.u16(data, pos) : Cip.u32(data, pos);
      pos += width;
      switch (id) {
        case ATTR_HANDLE -> handle = (int) value;
        case ATTR_MEMBERS -> members = (int) value;
        case ATTR_DEFINITION_SIZE -> words = value;
        case ATTR_STRUCTURE_SIZE -> size = value;
        default -> throw new ProtocolException("Unexpected template attribute " + id);
      }
    }
    // -1 marks an attribute not seen; a repeated ID simply overwrites the earlier value.
    if (handle < 0 || members < 0 || words < 0 || size < 0) {
      throw new ProtocolException("Template attributes missing");
    }
    return new Attributes(handle, members, words, size);
  }

  /** Parses a definition block plus its member names into a template. */
  static LogixTemplate parse(int id, Attributes attributes, byte[] definition)
      throws ProtocolException {
    int count = attributes.memberCount();
    // Member records come first, eight bytes each; the long multiply keeps a huge count from
    // overflowing the check.
    if (definition.length < 8L * count) {
      throw new ProtocolException("Template definition shorter than its members");
    }
    int pos = 8 * count;
    // The template name is the first NUL-terminated string after the records, cut at its first
    // semicolon, so 'Motor;x' yields 'Motor'.
    int end = terminator(definition, pos);
    String raw = new String(definition, pos, end - pos, StandardCharsets.ISO_8859_1);
    int semicolon = raw.indexOf(';');
    String name = semicolon < 0 ? raw : raw.substring(0, semicolon);
    // With no NUL found, end equals the array length and pos lands past it, so every member name
    // below stays empty and hidden.
    pos = end + 1;

    List<Member> members = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      String memberName = "";
      if (pos < definition.length) {
        end = terminator(definition, pos);
        memberName = new String(definition, pos, end - pos, StandardCharsets.ISO_8859_1);
        pos = end + 1;
      }
      // Each record holds info (u16), type (u16) and offset (u32) at relative offsets 0, 2 and 4.
      int info = Cip.u16(definition, 8 * i);
      int type = Cip.u16(definition, 8 * i + 2);
      long offset = Cip.u32(definition, 8 * i + 4);
      members.add(new Member(memberName, info, type, offset));
    }
    return new LogixTemplate(id, name, attributes.handle(),
        (int) attributes.structureSize(), members);
  }

  private static int terminator(byte[] data, int from) {
    int i = from;
    while (i < data.length && data[i] != 0) {
      i++;
    }
    return i;
  }

  /** Case-insensitive member lookup. */
  Member member(String memberName) {
    // The first match in definition order wins; null when none matches.
    for (Member entry : members) {
      if (entry.name().equalsIgnoreCase(memberName)) {
        return entry;
      }
    }
    return null;
  }

  /** Members worth showing: internal and padding members are skipped. */
  List<Member> visible() {
    return members.stream().filter(entry -> !entry.hidden()).toList();
  }

  /** Human-readable type of a member. */
  static String describe(Member member, LogixTemplate nested) {
    if (member.structure()) {
      // Without the nested template only the twelve-bit ID is shown, e.g. 0x12 prints as 0x012.
      String type = nested == null
          ? String.format(Locale.ROOT, "0x%03X", member.templateId())
          : nested.name();
      return "Structure " + type + (member.array()
          ? " array[" + member.info() + "]" : "");
    }
    LogixType type = member.elementType();
    String typeName = type == null
        ? String.format(Locale.ROOT, "type 0x%04X", member.type()) : type.name();
    // The info field is read as a bit number for a lone BOOL and as an element count for arrays.
    if (member.bool() && !member.array()) {
      return "BOOL (bit " + member.info() + " of its host)";
    }
    if (member.array()) {
      return typeName + " array[" + member.info() + "]";
    }
    return typeName;
  }
}
