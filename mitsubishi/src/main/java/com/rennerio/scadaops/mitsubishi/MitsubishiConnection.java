/*
 * Adapts McClient to the generic word-driver connection. Addresses are parsed with
 * McAddress.parse, planned reads arrive as spans of word indexes that are converted to wire heads
 * before sending, and writes map onto batch or bit writes. The client field is replaced on each
 * connect and cleared on disconnect, and connected() is false whenever the field is null or the
 * client is closed. Each connect also queries the CPU model and publishes an identity map; if that
 * query fails at transport level, a fresh socket replaces the old one.
 */
package com.rennerio.scadaops.mitsubishi;

import com.rennerio.scadaops.driver.DriverConnection;
import com.rennerio.scadaops.driver.EndCodeException;
import com.rennerio.scadaops.driver.EndCodeStatus;
import com.rennerio.scadaops.driver.WordCodec;
import com.rennerio.scadaops.driver.WordConnection;
import com.rennerio.scadaops.driver.WordPlan;
import com.rennerio.scadaops.sdk.Digest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A live MELSEC station: one SLMP client per connection, polled in spans; writes go
 * through Batch Write, and each connect reads the CPU model for the identity report.
 */
final class MitsubishiConnection extends WordConnection<MitsubishiSettings, McAddress> {
    private McClient client;
    private boolean identityReported;

    MitsubishiConnection(UUID resourceId, Digest revision, MitsubishiSettings settings) {
        super("Mitsubishi", resourceId, revision, settings);
        startLinkMaintenance();
    }

    protected String prefix() {
        return McProtocol.PREFIX;
    }

    @Override
    protected McAddress parseAddress(String address, MitsubishiSettings settings) {
        return McAddress.parse(address);
    }

    @Override
    protected boolean enabled(MitsubishiSettings settings) {
        return settings.enabled();
    }

    // a change to the transport settings forces a reconnect
    @Override
    protected boolean transportChanged(MitsubishiSettings previous, MitsubishiSettings next) {
        return !next.sameTransport(previous);
    }

    protected boolean connected() {
        return client != null && client.isConnected();
    }

    @Override
    protected void connect(MitsubishiSettings settings) throws Exception {
        // The new client is stored only after its connect succeeds, so a failed attempt leaves no
        // half-open client in the field.
        var fresh = new McClient(settings);
        fresh.connect();
        client = fresh;
        readIdentity(settings);
    }

    private void readIdentity(MitsubishiSettings settings) throws IOException {
        // A LinkedHashMap keeps the keys in insertion order for the report.
        Map<String, String> identity = new LinkedHashMap<>();
        identity.put("vendor", "Mitsubishi Electric");
        identity.put("transport", settings.transport().name());
        identity.put("frame", settings.frame().text());
        try {
            String[] cpu = client.cpuModel();
            // A blank model name is left out, while the model code is recorded whenever the query
            // answers.
            if (!cpu[0].isEmpty()) identity.put("model", cpu[0]);
            identity.put("modelCode", cpu[1]);
        } catch (EndCodeException e) {
            // the CPU refused the command; the connection stays in use
            identityUnavailable(e.getMessage());
        } catch (IOException e) {
            // the socket may be left in an unknown state: replace it with a fresh connection
            identityUnavailable(e.toString());
            // If this reconnect throws, the exception leaves connect and the identity map is not
            // published.
            client.close();
            var fresh = new McClient(settings);
            fresh.connect();
            client = fresh;
        }
        // Reached after a successful query or an end-code refusal, with whatever keys were
        // gathered.
        identity(identity);
    }

    private void identityUnavailable(String reason) {
        // Only the first failure in this object's life logs at INFO; later failures, on each
        // reconnect, log at DEBUG.
        System.Logger.Level level = identityReported ? System.Logger.Level.DEBUG
                : System.Logger.Level.INFO;
        identityReported = true;
        log.log(level, "Mitsubishi connection {0}: device identity incomplete, "
                + "Read CPU model failed ({1})", resourceId(), reason);
    }

    protected void disconnect() {
        var old = client;
        // The field is cleared before closing so connected() reports false at once.
        client = null;
        if (old != null) old.close();
    }

    @Override
    protected WordPlan.Limits limits(MitsubishiSettings s) {
        return new WordPlan.Limits(s.maxGap(), s.maxWordsPerRead(),
                McProtocol.MAX_POINTS, words -> 1);
    }

    @Override
    protected WordCodec.Layout layout(MitsubishiSettings s) {
        return new WordCodec.Layout(s.wordOrder(), true);
    }

    protected int[] readBlock(int area, int start, int words) throws IOException {
        // Spans use word indexes, which head() converts on bit devices: word 2 of M becomes head
        // 32.
        return client.readWords(area, head(area, start), words);
    }

    protected List<int[]> readPoints(List<WordPlan.Span<DriverConnection.Entry>> spans)
            throws IOException {
        // one-word spans go into the word list, the rest into the dword list; the answer
        // holds all words first, then two words per dword
        List<int[]> words = new ArrayList<>();
        List<int[]> dwords = new ArrayList<>();
        for (var span : spans) {
            int[] point = {span.area(), head(span.area(), span.start())};
            // Every span that is not exactly one word is read as a single dword entry.
            if (span.words() == 1) words.add(point); else dwords.add(point);
        }
        int[] data = client.readRandom(words, dwords);
        var out = new ArrayList<int[]>(spans.size());
        // Example: spans D10 (1 word), D20 (2 words), D30 (1 word) give data [D10, D30, D20 low,
        // D20 high]; nextWord walks 0 and 1, and nextDword starts at 2.
        int nextWord = 0;
        int nextDword = words.size();
        for (var span : spans) {
            if (span.words() == 1) {
                out.add(new int[] {data[nextWord++]});
            } else {
                out.add(new int[] {data[nextDword], data[nextDword + 1]});
                nextDword += 2;
            }
        }
        return out;
    }

    private static int head(int code, int word) {
        // ofCode returns null for a code with no matching device constant.
        var device = McAddress.Device.ofCode(code);
        return McAddress.head(device, word);
    }

    @Override
    protected void writeWords(McAddress address, int[] words) throws IOException {
        // The number is passed unchanged: on word devices it is the word, and on bit devices it is
        // the bit number, which is already the wire head and, by the constructor, a multiple of
        // 16.
        client.writeWords(address.device().code(), address.number(), words);
    }

    @Override
    protected void writeBit(McAddress address, boolean value) throws IOException {
        if (address.device().bits()) {
            // A bit device is written directly at its bit number in bit units.
            client.writeBit(address.device().code(), address.number(), value);
            return;
        }
        // bit on a word device: read-modify-write the word holding it
        int code = address.device().code();
        int word = client.readWords(code, address.number(), 1)[0];
        // The bit is 0..15 on a word device, so the mask stays within the word: D100.3 gives
        // 0x0008.
        int mask = 1 << address.bit();
        int changed = value ? word | mask : word & ~mask;
        client.writeWords(code, address.number(), new int[] {changed});
    }

    protected EndCodeStatus endCode(int code) {
        return McProtocol.status(code);
    }
}
