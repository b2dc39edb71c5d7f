/*
 * The event sink of trial builds. Events are kept only while the operator consents, appended as
 * JSON lines to secrets/download-trial-events.jsonl; the consent itself is kept in
 * secrets/download-trial-reports.json. Nothing leaves the machine: no report service is contacted.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;

/** Trial-build events, recorded only with consent. */
final class DownloadTrialReports implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(DownloadTrialReports.class.getName());

    private final Path consentFile;
    private final Path events;
    private final Clock clock;
    private boolean consent;

    DownloadTrialReports(Path secrets, Clock clock) {
        this.consentFile = secrets.resolve("download-trial-reports.json");
        this.events = secrets.resolve("download-trial-events.jsonl");
        this.clock = clock;
        try {
            consent = Files.exists(consentFile)
                && WebsiteLicenseProtocol.JSON.readTree(Files.readAllBytes(consentFile)).path("consent").asBoolean(false);
        } catch (IOException unreadable) {
            LOG.log(System.Logger.Level.WARNING, "Trial reporting consent not readable; reporting stays off", unreadable);
        }
    }

    synchronized boolean consent() {
        return consent;
    }

    synchronized void consent(boolean enabled) {
        ObjectNode body = WebsiteLicenseProtocol.JSON.createObjectNode().put("consent", enabled);
        try {
            Files.writeString(consentFile, body.toString());
        } catch (IOException ex) {
            throw new IllegalStateException("Trial reporting consent not saved", ex);
        }
        consent = enabled;
    }

    synchronized void record(String event) {
        if (!consent) {
            return;
        }
        ObjectNode line = WebsiteLicenseProtocol.JSON.createObjectNode()
            .put("event", event).put("at", clock.instant().toString());
        try {
            Files.writeString(events, line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            LOG.log(System.Logger.Level.WARNING, "Trial event not recorded", ex);
        }
    }

    /** Each event is written when recorded, so nothing is held open. */
    @Override
    public void close() {
    }
}
