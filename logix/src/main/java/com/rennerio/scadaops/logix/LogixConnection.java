/*
 * Maintains one EtherNet/IP session to a Logix controller and serves polling, writing, tag
 * browsing, structure lookup and address checks over it. `poll` classifies array addresses as
 * packed BOOL or not, groups entries by read key, and packs the reads into Multiple Service
 * batches sized to the connection; slices go separately through fragmented reads. Writes, browsing
 * and checks share the same caches: learned tag types (`known`), packed-array flags (`boolArrays`)
 * and structure templates (`templates`). `connect` replaces the client and clears every cache;
 * `reconfigured` clears only the tag caches. Every request sent is counted first with
 * `countRequest`.
 */
package com.rennerio.scadaops.logix;

import com.rennerio.scadaops.driver.DriverConnection;
import com.rennerio.scadaops.driver.DriverStatus;
import com.rennerio.scadaops.driver.Values;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** One Logix controller. */
final class LogixConnection extends DriverConnection<LogixSettings, LogixAddress> {
  /** Reply estimate for a tag whose type is not yet known. */
  private static final int UNKNOWN_SIZE = LogixType.STRING.size();

  /** Largest {@code Read Tag Fragmented} slice, in bytes. */
  private static final int MAX_SLICE_BYTES = 1000 * LogixType.STRING.size();

  /**
   * Null until a connect succeeds and again after `disconnect`; every send goes through it, so the
   * callers that send assume a connected client.
   */
  private EipClient client;

  /** What the controller reported: the tag's type, and its structure handle. */
  record TypeInfo(LogixType type, int handle) {}

  /**
   * Result of an address check: either the value kind the address yields, or an error code with a
   * message; `check` returns null instead when no answer could be had.
   */
  record Check(TypedValue.Kind kind, Failure.Code error, String message) {}

  /** A structure's template, its array dimensions, and the templates of its structure members. */
  record Structure(LogixTemplate template, int dimensions, Map<Integer, LogixTemplate> nested) {}

  /** An encoded request and the reply size expected for it. */
  private record Request(byte[] bytes, int replyEstimate) {}

  /**
   * Either a decoded value with OK, or a null value with the status explaining why; `of` builds
   * the failing form.
   */
  private record Outcome(TypedValue value, LogixStatus status) {
    static Outcome of(LogixStatus status) { return new Outcome(null, status); }
  }

  /**
   * Learned type and structure handle per read key, filled by reads and checks and used to size
   * reply estimates and to encode writes.
   */
  private final Map<String, TypeInfo> known = new HashMap<>();
  /**
   * Per array key, whether the controller returned DWORD data for it; an absent key means the
   * array has not been classified yet.
   */
  private final Map<String, Boolean> boolArrays = new HashMap<>();
  /**
   * Structure templates by template id; unlike the tag caches these survive `reconfigured` and are
   * dropped only by `connect`.
   */
  private final Map<Integer, LogixTemplate> templates = new HashMap<>();
  /**
   * Never reset, so the missing-identity note appears at most once for the life of this object.
   */
  private boolean identityLogged;

  /** The reason the PLC refused the connection, if it has. Cleared on the next successful connect. */
  private String refusal;

  LogixConnection(UUID resourceId, Digest revision, LogixSettings settings) {
    super("Logix", resourceId, revision, settings);
    startLinkMaintenance();
  }

  @Override
  protected LogixAddress parseAddress(String id, LogixSettings settings) { return LogixAddress.parse(id); }

  @Override protected boolean enabled(LogixSettings settings) { return settings.enabled(); }

  /** Reconnects only when the transport settings differ. */
  @Override protected boolean transportChanged(LogixSettings previous, LogixSettings next) {
    return !next.sameTransport(previous);
  }

  /** @return whether a client is open and connected */
  protected boolean connected() { return client != null && client.isConnected(); }

  /**
   * The new client is kept only after its connect succeeds, so a failed attempt leaves `client` as
   * it was and the refusal reason is set before the exception goes on.
   */
  @Override protected void connect(LogixSettings settings) throws Exception {
    var fresh = new EipClient(settings);
    try {
      fresh.connect();
    } catch (EipClient.RefusedException e) {
      // Publish the refusal before rethrowing.
      refused(e.getMessage());
      throw e;
    }
    refusal = null;
    client = fresh;
    // A new session starts with empty caches, so no type, handle or template learned before it is
    // reused.
    known.clear();
    boolArrays.clear();
    templates.clear();
    // An IOException from the identity request leaves `connect` with the new client already in
    // place.
    publishIdentity();
  }

  /** Record why the PLC refused, and publish it. Logged only when the reason changes. */
  private void refused(String message) {
    // The WARNING appears only when the reason changes, so a controller that keeps refusing with
    // the same message logs once; the identity is published every time.
    if (!message.equals(refusal))
      log.log(System.Logger.Level.WARNING, "{0} {1}: {2}", label, resourceId, message);
    refusal = message;
    identity(Map.of("connected", "refused", "connectionError", message));
  }

  /** Publishes the controller's identity and which transport was actually opened. */
  private void publishIdentity() throws IOException {
    var values = new LinkedHashMap<String, String>();
    countRequest();
    // A refused identity request or an unparsable reply does not fail the connect; the transport
    // values below are still published.
    Cip.Reply reply = client.send(Cip.identityRequest());
    if (!reply.ok())
      identityUnavailable(LogixStatus.cip(reply).diagnostic());
    else {
      try {
        values.putAll(LogixIdentity.parse(reply.data()));
      } catch (Cip.ProtocolException e) {
        identityUnavailable(e.getMessage());
      }
    }
    // Reports the transport the client actually opened, which may be a fallback from what the
    // settings asked for.
    values.put("connected", client.connectedMessaging() ? "connected" : "unconnected");
    values.put("connectionSize", String.valueOf(client.messageSize()));
    if (client.fallback() != null) values.put("connectionFallback", client.fallback());
    identity(values);
  }

  /** Logged once; it runs on every reconnect. */
  private void identityUnavailable(String reason) {
    if (identityLogged) return;
    identityLogged = true;
    log.log(System.Logger.Level.INFO, "{0} {1}: controller identity not available ({2})", label, resourceId, reason);
  }

  protected void disconnect() {
    // The field is cleared before closing, so `connected()` is false from this point on.
    var old = client;
    client = null;
    if (old != null) old.close();
  }

  /** Forgets the learned tag types; templates are kept. */
  @Override protected void reconfigured(LogixSettings settings) {
    // Types may have changed under new settings; templates are keyed only by id and stay cached.
    known.clear();
    boolArrays.clear();
  }

  protected DriverStatus invalidAddress(String message) {
    return LogixStatus.addressInvalid(message);
  }

  protected DriverStatus disabledStatus() { return LogixStatus.DISABLED; }

  /** Carries the refusal reason when the controller refused the connection. */
  protected DriverStatus disconnectedStatus() {
    // Without a stored refusal the plain status is used; with one, the reason is carried as the
    // status text.
    if (refusal == null) return LogixStatus.DISCONNECTED;
    return new LogixStatus(LogixStatus.Kind.DISCONNECTED, 0, 0, refusal);
  }

  /** Packs the requests into as few Multiple Service packets as the connection allows. */
  private List<Cip.Reply> exchange(List<Request> requests) throws IOException {
    // Replies come back in request order, so callers can match them to their requests by index.
    var out = new ArrayList<Cip.Reply>(requests.size());
    for (int start = 0; start < requests.size();) {
      // `batchEnd` always advances past `start`, so the loop ends even when one request exceeds
      // the budget alone.
      int end = batchEnd(requests, start);
      out.addAll(sendBatch(requests.subList(start, end)));
      start = end;
    }
    return out;
  }

  private int batchEnd(List<Request> requests, int start) {
    // Two running totals, one for the request packet and one for the expected reply, are each kept
    // within the client's budget.
    int budget = client.budget();
    int requestSize = client.overhead() + Cip.multipleServiceOverhead(0);
    int replySize = 6;
    int i = start;
    for (; i < requests.size(); i++) {
      Request r = requests.get(i);
      int nextRequest = requestSize + r.bytes().length + 2;
      int nextReply = replySize + r.replyEstimate() + 2;
      // The first request in a batch is always taken even if too large, so it goes alone; later
      // ones stop the batch when either total would pass the budget. With a budget of 100, a
      // starting request size of 40 and 30-byte requests, the first makes 72 and the second would
      // make 104, so the batch holds one request.
      if (i > start && (nextRequest > budget || nextReply > budget)) break;
      requestSize = nextRequest;
      replySize = nextReply;
    }
    return i;
  }

  private List<Cip.Reply> sendBatch(List<Request> batch) throws IOException {
    countRequest();
    // A single request is sent as it is, without a Multiple Service wrapper.
    if (batch.size() == 1) return List.of(client.send(batch.get(0).bytes()));
    var bytes = batch.stream().map(Request::bytes).toList();
    var packet = client.send(Cip.multipleServicePacket(bytes));
    // 0x1E (embedded service error) still carries one reply per service.
    if (packet.status() != 0 && packet.status() != 30) {
      // The whole packet failed: every request gets its status.
      var failed = new Cip.Reply(204, packet.status(), packet.extended(), new byte[0]);
      return Collections.nCopies(batch.size(), failed);
    }
    return Cip.multipleReplies(packet, batch.size());
  }

  private static int replyEstimate(TypeInfo info) {
    // Unknown types, and structures whose type is null, get the larger fixed estimate.
    if (info == null || info.type() == null) return 8 + UNKNOWN_SIZE;
    int typeBytes = info.type() == LogixType.STRING ? 4 : 2;
    // For a type of size 4 this gives 4 + 2 + 4 = 10 bytes; for STRING the type field counts 4
    // bytes instead of 2.
    return 4 + typeBytes + info.type().size();
  }

  private Request readRequest(String key, LogixAddress base) {
    var info = known.get(key);
    var array = base.array();
    // An element with no learned type of its own borrows the estimate learned for its array.
    if (info == null && array != null) info = known.get(array.key());
    // Reads one element at the address's base path; bit and slice details are handled by the
    // callers.
    return new Request(Cip.readTag(base.path(), 1), replyEstimate(info));
  }

  /** Learns, once per array, whether it is a packed BOOL array (read back as {@code DWORD}). */
  private void classify(Collection<LogixAddress> addresses) throws IOException {
    // Linked map keeps one request per unclassified array, in first-seen order, so replies line up
    // with keys below.
    var pending = new LinkedHashMap<String, LogixAddress>();
    for (var address : addresses) {
      var array = address.array();
      if (array != null && !boolArrays.containsKey(array.key())) pending.putIfAbsent(array.key(), array);
    }
    if (pending.isEmpty()) return;
    var requests = new ArrayList<Request>();
    for (var e : pending.entrySet()) requests.add(readRequest(e.getKey(), e.getValue()));
    var replies = exchange(requests);
    int i = 0;
    for (String key : pending.keySet()) {
      var reply = replies.get(i++);
      // Any failed read or undecodable reply marks the array as not packed, and it is not asked
      // again until the caches are cleared.
      boolean dwords = false;
      if (reply.ok()) {
        try {
          var typed = LogixCodec.typed(reply.data());
          known.put(key, new TypeInfo(typed.type(), typed.handle()));
          // The array's type is recorded as a side effect, so later reply estimates for its
          // elements use it.
          dwords = typed.type() == LogixType.DWORD;
        } catch (Values.ConversionException ignored) {
          // Treated as not packed.
        }
      }
      boolArrays.put(key, dwords);
    }
  }

  /** Whether the address indexes an array known to be a packed BOOL array. */
  private boolean boolArray(LogixAddress address) {
    var array = address.array();
    return array != null && Boolean.TRUE.equals(boolArrays.get(array.key()));
  }

  /** An element of a packed BOOL array is read as bit {@code index % 32} of DWORD {@code index / 32}. */
  private LogixAddress effective(LogixAddress address) {
    // Slices are left alone here; `readSlice` does its own word arithmetic.
    if (!address.slice() && boolArray(address)) {
      int index = address.lastIndex();
      // Index 70 of a packed BOOL array becomes DWORD 2, bit 6.
      return address.withLastIndex(index / 32, index % 32, 0);
    }
    return address;
  }

  @Override protected void poll(PollGroup group, LogixSettings settings) {
    var entries = new ArrayList<Entry>();
    // Entries whose address did not parse are skipped and get nothing emitted here.
    for (var e : group.entries()) if (e.parsed != null) entries.add(e);
    try {
      // Classification must come first, because `effective` relies on the packed-BOOL flags it
      // fills in.
      classify(entries.stream().map(e -> e.parsed).toList());
    } catch (IOException e) { emitAll(group, entries, failure(e)); return; }
    // Entries sharing a read key share one request.
    var byKey = new LinkedHashMap<String, List<Entry>>();
    var bases = new HashMap<String, LogixAddress>();
    // Bit number per entry; a negative value means the entry takes the whole value.
    var bits = new HashMap<Entry, Integer>();
    var slices = new ArrayList<Entry>();
    for (var e : entries) {
      // Slices skip the batched path and are read after it.
      if (e.parsed.slice()) { slices.add(e); continue; }
      var read = effective(e.parsed);
      // Several bit entries in the same DWORD map to one key and share one read.
      byKey.computeIfAbsent(read.key(), k -> new ArrayList<>()).add(e);
      bases.putIfAbsent(read.key(), read.base());
      bits.put(e, read.bit());
    }
    // Key order follows the linked map, matching the request list and so the reply list by index.
    var keys = new ArrayList<>(byKey.keySet());
    var requests = new ArrayList<Request>();
    for (String key : keys) requests.add(readRequest(key, bases.get(key)));
    List<Cip.Reply> replies;
    try {
      replies = exchange(requests);
    } catch (IOException e) { emitAll(group, entries, failure(e)); return; }
    // Slices are read only after all batched entries have been delivered.
    for (int i = 0; i < keys.size(); i++) deliver(group, keys.get(i), byKey.get(keys.get(i)), replies.get(i), bits);
    pollSlices(group, slices);
  }

  /** Slices are read one at a time with Read Tag Fragmented, and only as ARRAY values. */
  private void pollSlices(PollGroup group, List<Entry> slices) {
    // Each slice needs its own fragmented read, so they are not batched.
    for (int i = 0; i < slices.size(); i++) {
      var e = slices.get(i);
      Outcome outcome;
      try { outcome = readSlice(e.parsed); }
      catch (IOException ex) { emitAll(group, slices.subList(i, slices.size()), failure(ex)); return; }
      // A failed read keeps its status; a successful one is emitted only for entries whose
      // configured type is ARRAY.
      if (outcome.value() == null) group.emit(e, null, outcome.status());
      else if (e.address.type() != TypedValue.Kind.ARRAY)
        group.emit(e, null, LogixStatus.typeMismatch("Array slices are read as ARRAY values"));
      else group.emit(e, outcome.value(), LogixStatus.OK);
    }
  }

  private static void emitAll(PollGroup group, List<Entry> entries, LogixStatus status) {
    for (var e : entries) group.emit(e, null, status);
  }

  private void deliver(PollGroup group, String key, List<Entry> entries, Cip.Reply reply, Map<Entry, Integer> bits) {
    // A failed reply gives every entry that shares the key the same CIP status.
    if (!reply.ok()) { emitAll(group, entries, LogixStatus.cip(reply)); return; }
    TypedValue value;
    try {
      var typed = LogixCodec.typed(reply.data());
      known.put(key, new TypeInfo(typed.type(), typed.handle()));
      // The shared reply is decoded once; each entry then converts its own copy, so one entry's
      // type mismatch does not affect the others.
      value = LogixCodec.decode(typed.type(), typed.data());
    } catch (Values.ConversionException ex) { emitAll(group, entries, LogixStatus.typeMismatch(ex.getMessage())); return; }
    for (var e : entries) {
      try {
        var v = value;
        // Every delivered entry has a bit recorded by `poll`, so this lookup finds one.
        int bit = bits.get(e);
        // Bit addresses take their bit from the shared word.
        if (bit >= 0) v = new TypedValue(TypedValue.Kind.BOOLEAN, Values.integral(value).testBit(bit));
        // Bit entries read bit n of the integral value, for example bit 6 of DWORD value 64 is
        // true.
        group.emit(e, Values.convert(v, e.address.type()), LogixStatus.OK);
      }
      catch (Values.ConversionException ex) { group.emit(e, null, LogixStatus.typeMismatch(ex.getMessage())); }
    }
  }

  /**
   * Marks the link lost and turns the exception into a status for the affected entries or writes.
   */
  private LogixStatus failure(IOException e) {
    linkLost(e);
    // Checked from most specific to least; anything unrecognised becomes LINK_LOST.
    if (e instanceof Cip.EncapsulationException ee) return LogixStatus.encapsulation(ee.status);
    if (e instanceof SocketTimeoutException) return LogixStatus.TIMEOUT;
    if (e instanceof Cip.ProtocolException) return LogixStatus.protocol(e.getMessage());
    return LogixStatus.LINK_LOST;
  }

  private Outcome readSlice(LogixAddress address) throws IOException {
    // Relies on `classify` having run for this address; an unclassified array is read as plain
    // elements.
    boolean bools = boolArray(address);
    int start = address.lastIndex();
    // A packed BOOL slice reads the DWORDs covering its bits.
    LogixAddress read = address.base();
    int elements = address.count();
    if (bools) {
      int firstWord = start / 32;
      // A slice starting at bit 30 with 5 elements spans bits 30..34, so DWORDs 0 and 1 are read
      // and extraction starts at bit 30.
      int lastWord = (start + address.count() - 1) / 32;
      read = address.withLastIndex(firstWord, -1, 0);
      elements = lastWord - firstWord + 1;
    }
    // The result is either a LogixStatus or typed data; the instanceof check below tells them
    // apart.
    var fetched = readFragmented(read.path(), elements);
    if (fetched instanceof LogixStatus status) return Outcome.of(status);
    var typed = (LogixCodec.Typed) fetched;
    try {
      if (bools) return new Outcome(bits(typed, start % 32, address.count()), LogixStatus.OK);
      return new Outcome(elements(typed, elements), LogixStatus.OK);
    }
    catch (Values.ConversionException e) { return Outcome.of(LogixStatus.typeMismatch(e.getMessage())); }
  }

  /** Reads {@code elements} in fragments at growing byte offsets; returns the typed data, or the failing status. */
  private Object readFragmented(byte[] path, int elements) throws IOException {
    // Fragments are appended in order, and the next offset is the byte count gathered so far.
    var data = new ByteArrayOutputStream();
    LogixCodec.Typed first = null;
    int offset = 0;
    do {
      countRequest();
      // Every fragment asks for the same element count; only the byte offset changes.
      var reply = client.send(Cip.readTagFragmented(path, elements, offset));
      // 0x06: partial data, more to come.
      if (!reply.ok() && reply.status() != 6) return LogixStatus.cip(reply);
      LogixCodec.Typed part;
      try { part = LogixCodec.typed(reply.data()); }
      catch (Values.ConversionException e) { throw new Cip.ProtocolException(e.getMessage()); }
      // Type and handle come from the first fragment only.
      if (first == null) first = part;
      data.writeBytes(part.data());
      offset = data.size();
      // A fully OK reply is the last fragment and ends the loop.
      if (reply.ok()) return new LogixCodec.Typed(first.type(), first.handle(), data.toByteArray());
      // A partial reply carrying nothing asks for the same offset forever.
      if (part.data().length == 0) throw new Cip.ProtocolException("Fragmented read stalled");
    } while (offset <= MAX_SLICE_BYTES);
    // Reached when partial replies keep coming after the gathered data passes MAX_SLICE_BYTES.
    throw new Cip.ProtocolException("Fragmented read longer than the slice");
  }

  /** Decodes {@code count} elements of fixed size from the reply. */
  private static TypedValue elements(LogixCodec.Typed typed, int count) throws Values.ConversionException {
    var type = typed.type();
    // A null type is how the codec marks structure data.
    if (type == null) throw new Values.ConversionException("Structure arrays are read by member");
    byte[] data = typed.data();
    // Three elements of a size-4 type need at least 12 bytes; extra bytes are ignored.
    if (data.length < count * type.size())
      throw new Values.ConversionException("Reply shorter than the slice");
    var out = new ArrayList<TypedValue>(count);
    for (int i = 0; i < count; i++)
      out.add(LogixCodec.decode(type, Arrays.copyOfRange(data, i * type.size(), (i + 1) * type.size())));
    return new TypedValue(TypedValue.Kind.ARRAY, out);
  }

  /** Extracts {@code count} bits, starting at {@code firstBit}, from packed DWORD data. */
  private static TypedValue bits(LogixCodec.Typed typed, int firstBit, int count) throws Values.ConversionException {
    byte[] data = typed.data();
    // Rejects slices of arrays that were classified as packed but replied with another type.
    if (typed.type() != LogixType.DWORD) throw new Values.ConversionException("BOOL array expected");
    // A start bit of 30 with a count of 5 needs 35 bits, so at least 5 bytes.
    if (data.length * 8 < firstBit + count) throw new Values.ConversionException("Reply shorter than the slice");
    var out = new ArrayList<TypedValue>(count);
    for (int i = 0; i < count; i++) {
      int bit = firstBit + i;
      // Bits are numbered little-endian within the DWORD data: bit 33 is bit 1 of byte 4.
      boolean set = (data[bit / 8] >> (bit % 8) & 1) != 0;
      out.add(new TypedValue(TypedValue.Kind.BOOLEAN, set));
    }
    return new TypedValue(TypedValue.Kind.ARRAY, out);
  }

  @Override protected List<ConnectorProvider.WriteResult> writeNow(List<ConnectorProvider.Write> writes, LogixSettings settings) {
    // The results array keeps each result at its write's position.
    var results = new ConnectorProvider.WriteResult[writes.size()];
    for (int i = 0; i < writes.size(); i++) {
      var write = writes.get(i);
      LogixAddress address;
      try { address = LogixAddress.parse(write.address().id()); }
      catch (IllegalArgumentException e) { results[i] = writeResult(write, LogixStatus.addressInvalid(e.getMessage())); continue; }
      // Checks run in order: address syntax, slice, enabled, then connection; the first that fails
      // decides the result, and only writes that pass them all reach the controller.
      if (address.slice()) results[i] = writeResult(write, LogixStatus.addressInvalid(
          "Array slices are read-only; write the elements one at a time"));
      else if (!settings.enabled()) results[i] = writeResult(write, LogixStatus.DISABLED);
      else if (!ensureConnected(settings)) results[i] = writeResult(write, disconnectedStatus());
      else results[i] = writeResult(write, writeOne(address, write.value()));
    }
    return List.of(results);
  }

  /**
   * Any IOException becomes a status through `failure`, which also marks the link lost, so one
   * write's transport error does not abort the rest of the batch.
   */
  private LogixStatus writeOne(LogixAddress address, TypedValue value) {
    try {
      // Packed-BOOL classification is needed so an element write becomes a bit write on its DWORD.
      classify(List.of(address));
      var resolved = effective(address);
      var info = known.get(resolved.key());
      if (info == null) {
        // Learn the type and handle before writing.
        countRequest();
        var reply = client.send(Cip.readTag(resolved.base().path(), 1));
        if (!reply.ok()) return LogixStatus.cip(reply);
        var typed = LogixCodec.typed(reply.data());
        info = new TypeInfo(typed.type(), typed.handle());
        known.put(resolved.key(), info);
      }
      // Bit writes, including packed BOOL elements, branch off before the whole-value encoding.
      if (resolved.bit() >= 0) return writeBit(resolved, info, value);
      byte[] data = LogixCodec.encode(info.type(), value);
      // Strings are written as a structure type (0x2A0) with their handle.
      int code = info.type() == LogixType.STRING ? 672 : info.type().code();
      // Non-string types use their own code with the learned handle.
      countRequest();
      var reply = client.send(Cip.writeTag(resolved.base().path(), code, info.handle(), 1, data));
      return LogixStatus.cip(reply);
    } catch (Values.ConversionException e) {
      return LogixStatus.typeMismatch(e.getMessage());
    } catch (IOException e) {
      return failure(e);
    }
  }

  /**
   * Sets or clears one bit with Read-Modify-Write; when the controller lacks that service and the settings allow it,
   * falls back to a read followed by a write.
   */
  private LogixStatus writeBit(LogixAddress address, TypeInfo info, TypedValue value) throws IOException, Values.ConversionException {
    var type = info.type();
    if (type == null || !type.integer())
      return LogixStatus.typeMismatch("Bit addresses need an integer tag");
    // For a type of size 4, bits 0..31 are accepted and bit 32 is rejected.
    if (address.bit() >= type.size() * 8)
      return LogixStatus.typeMismatch("Bit " + address.bit() + " is outside the " + type.name());
    // Any value that converts to BOOLEAN is accepted, such as a number.
    boolean set = (Boolean) Values.convert(value, TypedValue.Kind.BOOLEAN).data();
    // The OR mask sets bits and the AND mask keeps bits; both start neutral, all zeros and all
    // ones.
    byte[] or = new byte[type.size()];
    byte[] and = new byte[type.size()];
    Arrays.fill(and, (byte) 0xFF);
    int mask = 1 << (address.bit() % 8);
    // Bit 10 sets 0x04 in byte 1 of the OR mask; clearing it instead puts 0xFB in byte 1 of the
    // AND mask.
    if (set) or[address.bit() / 8] |= mask;
    else and[address.bit() / 8] &= ~mask;
    countRequest();
    // Any status other than not-supported, success or error, is returned as the result.
    var reply = client.send(Cip.readModifyWrite(address.base().path(), or, and));
    // 0x08: service not supported.
    if (reply.status() != 8) return LogixStatus.cip(reply);
    // Opt-in: the fallback is not atomic against the controller's own logic.
    if (settings().bitWrites() != LogixSettings.BitWrites.READ_THEN_WRITE)
      return LogixStatus.unsupported("The controller does not support Read-Modify-Write for bit writes; set bitWrites to readThenWrite on the connection to allow a read followed by a write, which is not atomic against the controller's logic");
    // The fallback's result is noted in its OK status, so callers can tell it went through a read
    // and a write.
    var status = writeBitByReadAndWrite(address, type, set);
    if (!status.ok()) return status;
    return LogixStatus.okNoted("bit-write=read-then-write");
  }

  /** Reads the whole tag, changes the one bit and writes it back; not atomic. */
  private LogixStatus writeBitByReadAndWrite(LogixAddress address, LogixType type, boolean set) throws IOException, Values.ConversionException {
    // The controller logic can change the tag between this read and the write below.
    countRequest();
    var read = client.send(Cip.readTag(address.base().path(), 1));
    if (!read.ok()) return LogixStatus.cip(read);
    var typed = LogixCodec.typed(read.data());
    // The decoded value becomes a BigInteger so any integer width can have a single bit set or
    // cleared.
    BigInteger bits = Values.integral(LogixCodec.decode(type, typed.data()));
    bits = set ? bits.setBit(address.bit()) : bits.clearBit(address.bit());
    byte[] data = LogixCodec.encode(type, new TypedValue(type.kind(), bits));
    countRequest();
    // The write uses the type's own code and handle 0, not the learned handle.
    return LogixStatus.cip(client.send(Cip.writeTag(address.base().path(), type.code(), 0, 1, data)));
  }

  /**
   * Runs the task through `execute` and completes the future with its result, or exceptionally
   * with a RuntimeException such as `Failure`.
   */
  private <T> CompletableFuture<T> onWorker(Supplier<T> task) {
    var result = new CompletableFuture<T>();
    execute(() -> {
      try { result.complete(task.get()); }
      catch (RuntimeException e) { result.completeExceptionally(e); }
    });
    return result;
  }

  /** Throws when the connection is disabled or the controller cannot be reached. */
  private void requireConnected() {
    // Reads the current settings, so a connection disabled since the call was made is refused.
    var settings = settings();
    if (!settings.enabled()) throw new Failure(Failure.Code.UNAVAILABLE, "Connection disabled");
    if (!ensureConnected(settings)) throw new Failure(Failure.Code.UNAVAILABLE, "Controller unreachable");
  }

  /**
   * Browses the controller's tags, or a program's tags when one is given; transport errors mark
   * the link lost and come back as UNAVAILABLE.
   */
  CompletableFuture<List<Cip.Symbol>> symbols(String program) {
    return onWorker(() -> {
      requireConnected();
      try { return readSymbols(program); }
      catch (IOException e) { throw new Failure(Failure.Code.UNAVAILABLE, failure(e).diagnostic()); }
    });
  }

  /**
   * Pages through the symbol list; each page starts at the instance after the last one received.
   */
  private List<Cip.Symbol> readSymbols(String program) throws IOException {
    var out = new ArrayList<Cip.Symbol>();
    int start = 0;
    for (;;) {
      countRequest();
      var reply = client.send(Cip.symbolList(program, start));
      // Status 0x06 means more pages follow and is not an error.
      if (!reply.ok() && reply.status() != 6) {
        // Path errors (0x04, 0x05) are reported as not found.
        var status = LogixStatus.cip(reply);
        // Path errors become NOT_FOUND, for example an unknown program name; any other error
        // becomes UNAVAILABLE.
        boolean missing = reply.status() == 4 || reply.status() == 5;
        throw new Failure(missing ? Failure.Code.NOT_FOUND : Failure.Code.UNAVAILABLE, status.diagnostic());
      }
      var page = Cip.symbols(reply.data());
      out.addAll(page);
      // Stops on a final page, an empty partial page, or once more than 100,000 symbols are
      // gathered, so a list that never ends cannot loop forever.
      if (reply.ok() || page.isEmpty() || out.size() > 100_000) return out;
      start = page.get(page.size() - 1).instance() + 1;
    }
  }

  /** Resolves a tag path to the layout of the structure it names. */
  CompletableFuture<Structure> structure(LogixAddress parent) {
    return onWorker(() -> {
      requireConnected();
      try { return readStructure(parent); }
      catch (IOException e) { throw new Failure(Failure.Code.UNAVAILABLE, failure(e).diagnostic()); }
    });
  }

  /**
   * Walks the tag path one segment at a time, loading each structure's template to find the next
   * member's type.
   */
  private Structure readStructure(LogixAddress parent) throws IOException {
    var segments = parent.segments();
    var first = segments.get(0);
    // The top-level tag and its type.
    Cip.Symbol symbol = null;
    for (var candidate : readSymbols(parent.program())) {
      // Names match regardless of case; if several match, the last one wins.
      if (candidate.name().equalsIgnoreCase(first.name())) symbol = candidate;
    }
    if (symbol == null) throw new Failure(Failure.Code.NOT_FOUND, "Unknown tag " + first.name());
    int type = symbol.type();
    // An unindexed top-level tag keeps the dimensions of its type; an indexed one names a single
    // element.
    int dimensions = first.indices().isEmpty() ? LogixType.dimensions(type) : 0;

    // Down the path; each intermediate member must itself be a structure.
    for (int i = 1; i < segments.size(); i++) {
      // Each step first requires the current type to be a structure, so a path through a scalar
      // member fails as not found.
      var segment = segments.get(i);
      var template = template(requireStructure(type, parent));
      var member = template.member(segment.name());
      if (member == null) throw new Failure(Failure.Code.NOT_FOUND, template.name() + " has no " + segment.name());
      type = member.type();
      // An indexed member is a single element.
      dimensions = member.array() && segment.indices().isEmpty() ? 1 : 0;
    }

    // The final type must itself be a structure; a path ending on a scalar is rejected.
    var template = template(requireStructure(type, parent));
    // Templates of the visible structure members, loaded now.
    var nested = new HashMap<Integer, LogixTemplate>();
    // Only one level of nested templates is loaded, and only for visible members.
    for (var member : template.visible()) {
      if (member.structure()) nested.put(member.templateId(), template(member.templateId()));
    }
    return new Structure(template, dimensions, nested);
  }

  /** Returns the template id of a structure type; template {@code 0xFCE} and non-structures are rejected. */
  private static int requireStructure(int type, LogixAddress parent) {
    // The code treats a type with bit 0x8000 set as a structure and its low 12 bits as the
    // template id.
    boolean structure = (type & 0x8000) != 0 && (type & 0xFFF) != 0xFCE;
    if (!structure) throw new Failure(Failure.Code.NOT_FOUND, parent.canonical() + " is not a structure");
    return type & 0xFFF;
  }

  /** Fetches a template's attributes and definition; cached by id. */
  private LogixTemplate template(int id) throws IOException {
    // Cached templates cost no requests; a miss costs one attributes request plus one or more
    // definition reads.
    var cached = templates.get(id);
    if (cached != null) return cached;
    countRequest();
    var reply = client.send(Cip.templateAttributes(id, 4, 5, 2, 1));
    if (!reply.ok()) throw templateFailure(id, reply);
    var attributes = LogixTemplate.attributes(reply.data());
    // The attributes give the definition length, which bounds the reads below.
    int total = attributes.definitionBytes();
    var definition = new ByteArrayOutputStream();
    while (definition.size() < total) {
      // Each read asks for at most 0xFFFF bytes from the current offset.
      int remaining = Math.min(0xFFFF, total - definition.size());
      countRequest();
      var part = client.send(Cip.readTemplate(id, definition.size(), remaining));
      // Status 0x06 is a partial definition and the loop continues; other errors give a Failure
      // naming the template.
      if (!part.ok() && part.status() != 6) throw templateFailure(id, part);
      definition.writeBytes(part.data());
      // An OK reply ends the read even if fewer bytes than expected arrived; parsing then decides.
      if (part.ok()) break;
      // An empty partial reply would repeat the same offset forever.
      if (part.data().length == 0) throw new Cip.ProtocolException("Read Template stalled");
    }
    var template = LogixTemplate.parse(id, attributes, definition.toByteArray());
    templates.put(id, template);
    return template;
  }

  /**
   * The id is printed as three hex digits, for example 0x01A.
   */
  private static Failure templateFailure(int id, Cip.Reply reply) {
    return new Failure(Failure.Code.UNAVAILABLE,
        String.format(Locale.ROOT, "Template 0x%03X: %s", id, LogixStatus.cip(reply).diagnostic()));
  }

  /**
   * Completes with null when the connection is disabled, unreachable or fails during the check;
   * otherwise with a Check that either gives a kind or an error.
   */
  CompletableFuture<Check> check(LogixAddress address) {
    return onWorker(() -> {
      var settings = settings();
      if (!settings.enabled() || !ensureConnected(settings)) return null;
      try {
        classify(List.of(address));
        // Slices are checked by actually reading them, so the check costs the same requests as a
        // poll.
        if (address.slice()) return checkSlice(address);
        return checkElement(effective(address));
      } catch (IOException e) {
        // Only the link-lost side effect is wanted; the status is discarded.
        failure(e);   // marks the link lost
        return null;
      } catch (Values.ConversionException e) {
        // Undecodable replies count as a configuration problem rather than a missing tag.
        return new Check(null, Failure.Code.INVALID_CONFIGURATION, e.getMessage());
      }
    });
  }

  private Check checkSlice(LogixAddress address) throws IOException {
    var outcome = readSlice(address);
    // Any successful slice read reports ARRAY, whatever the element type.
    if (outcome.value() != null) return new Check(TypedValue.Kind.ARRAY, null, null);
    var status = outcome.status();
    var code = status.kind() == LogixStatus.Kind.TYPE_MISMATCH
        ? Failure.Code.INVALID_CONFIGURATION : Failure.Code.NOT_FOUND;
    // Type mismatches point at the configuration; every other failure is reported as not found.
    return new Check(null, code, status.diagnostic());
  }

  /**
   * Reads one element to learn its type, recording it for later polls and writes, then applies the
   * same bit and structure rules as writes.
   */
  private Check checkElement(LogixAddress address) throws IOException, Values.ConversionException {
    countRequest();
    var reply = client.send(Cip.readTag(address.base().path(), 1));
    if (!reply.ok()) return new Check(null, Failure.Code.NOT_FOUND, LogixStatus.cip(reply).diagnostic());
    var typed = LogixCodec.typed(reply.data());
    var type = typed.type();
    known.put(address.key(), new TypeInfo(type, typed.handle()));
    if (address.bit() >= 0) {
      if (type == null || !type.integer())
        return new Check(null, Failure.Code.INVALID_CONFIGURATION, "Bit addresses need an integer tag");
      if (address.bit() >= type.size() * 8)
        return new Check(null, Failure.Code.INVALID_CONFIGURATION, "Bit " + address.bit() + " is outside the " + type.name());
      return new Check(TypedValue.Kind.BOOLEAN, null, null);
    }
    // A null type means a structure, which can only be read through its members.
    if (type == null)
      return new Check(null, Failure.Code.INVALID_CONFIGURATION,
          "Structure tags are addressed by member, for example " + address.canonical() + ".<member>");
    return new Check(type.kind(), null, null);
  }
}
