/*
 * Plugs an OmronClient into the shared WordConnection. It parses addresses, opens and replaces the
 * FINS client, and records the unit identity. It also maps the base class's block reads, scattered
 * point reads and writes onto FINS commands. connect builds a new client, stores it only once it
 * is open, then reads the identity. Reads and writes use whatever client is current, so they need
 * a successful connect first.
 */
package com.rennerio.scadaops.omron;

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

/** One FINS client: word reads packed per {@link com.rennerio.scadaops.driver.WordPlan}, and writes. */
final class OmronConnection extends WordConnection<OmronSettings, OmronAddress> {

    private OmronClient client;
    /**
     * Set by the first identity failure and never cleared here, so only the first failure of this
     * connection object logs at INFO.
     */
    private boolean identityReported;

    OmronConnection(UUID resourceId, Digest revision, OmronSettings settings) {
        super("Omron", resourceId, revision, settings);
        startLinkMaintenance();
    }

    protected String prefix() {
        return "fins";
    }

    @Override
    protected OmronAddress parseAddress(String raw, OmronSettings settings) {
        return OmronAddress.parse(raw);
    }

    @Override
    protected boolean enabled(OmronSettings settings) {
        return settings.enabled();
    }

    @Override
    protected boolean transportChanged(OmronSettings before, OmronSettings after) {
        // Only a difference sameTransport detects counts as a transport change.
        return !after.sameTransport(before);
    }

    protected boolean connected() {
        return client != null && client.isConnected();
    }

    @Override
    protected void connect(OmronSettings settings) throws Exception {
        OmronClient fresh = new OmronClient(settings);
        fresh.connect();
        // The field is replaced only after fresh.connect succeeds, so a failed connect leaves
        // client as it was.
        client = fresh;
        readIdentity(settings);
    }

    /**
     * Reads the unit identity at connect, failing soft: when CPU Unit Data Read fails, the device
     * record keeps what is known and the connection stays up. After an I/O failure the client is
     * replaced by a freshly connected one.
     */
    private void readIdentity(OmronSettings settings) throws IOException {
        Map<String, String> identity = new LinkedHashMap<>();
        identity.put("vendor", "OMRON");
        identity.put("transport", "FINS/" + settings.transport().name());
        identity.put("localNode", Integer.toString(client.localNode()));
        try {
            String[] cpu = client.cpuData();
            // A null or empty model or firmware is left out rather than stored blank.
            putIfPresent(identity, "model", cpu[0]);
            putIfPresent(identity, "firmware", cpu[1]);
        } catch (EndCodeException refused) {
            // An End Code fails the command, not the session.
            identityUnavailable(refused.getMessage());
        } catch (IOException stalled) {
            identityUnavailable(stalled.toString());
            // A failed exchange may leave the session unusable, so start over on a new one.
            client.close();
            OmronClient fresh = new OmronClient(settings);
            fresh.connect();
            client = fresh;
        }
        identity(identity);
    }

    private static void putIfPresent(Map<String, String> into, String key, String value) {
        if (value != null && !value.isEmpty()) {
            into.put(key, value);
        }
    }

    /** The first failure logs at INFO, later ones at DEBUG so retries do not flood the log. */
    private void identityUnavailable(String reason) {
        System.Logger.Level level = identityReported ? System.Logger.Level.DEBUG : System.Logger.Level.INFO;
        identityReported = true;
        log.log(level, "Omron connection {0}: device identity incomplete, CPU Unit Data Read failed ({1})",
                resourceId(), reason);
    }

    protected void disconnect() {
        OmronClient old = client;
        client = null;
        if (old != null) {
            old.close();
        }
    }

    @Override
    protected WordPlan.Limits limits(OmronSettings settings) {
        // maxGap and maxWordsPerRead come from the settings; the word-count mapping returns its
        // input unchanged.
        return new WordPlan.Limits(settings.maxGap(), settings.maxWordsPerRead(), 128,
                words -> words);
    }

    @Override
    protected WordCodec.Layout layout(OmronSettings settings) {
        return new WordCodec.Layout(settings.wordOrder(), false);
    }

    protected int[] readBlock(int area, int start, int words) throws IOException {
        return client.readWords(area, start, words);
    }

    protected java.util.List<int[]> readPoints(java.util.List<WordPlan.Span<DriverConnection.Entry>> points)
            throws IOException {
        java.util.List<int[]> items = new java.util.ArrayList<>();
        // Each span is flattened into one {area, word} item per word, in span order, because the
        // multiple-read command addresses single words.
        for (WordPlan.Span<DriverConnection.Entry> point : points) {
            for (int i = 0; i < point.words(); i++) {
                items.add(new int[] {point.area(), point.start() + i});
            }
        }
        int[] values = client.readMultiple(items);
        java.util.List<int[]> out = new java.util.ArrayList<>(points.size());
        int at = 0;
        // The flat reply is cut back into spans by word count: spans of 2 and 1 words take
        // values[0..1] and values[2].
        for (WordPlan.Span<DriverConnection.Entry> point : points) {
            int[] each = new int[point.words()];
            System.arraycopy(values, at, each, 0, each.length);
            at += each.length;
            out.add(each);
        }
        return out;
    }

    @Override
    protected void writeWords(OmronAddress address, int[] words) throws IOException {
        // Words use the area's word code and bits use its bit code; both already include the EM
        // bank.
        client.writeWords(address.wordCode(), address.word(), words);
    }

    @Override
    protected void writeBit(OmronAddress address, boolean value) throws IOException {
        client.writeBit(address.bitCode(), address.word(), address.bit(), value);
    }

    protected com.rennerio.scadaops.driver.EndCodeStatus endCode(int code) {
        return OmronProtocol.status(code);
    }
}
