/*
 * Drives the alarms module end to end through a Host. A published tank level above the setpoint
 * raises an alarm, which the test then acknowledges, shelves, unshelves, annotates and clears
 * through the AlarmService, while a subscription collects every streamed status. The test also
 * calls the alarmActive expression function that the module registered on the host, and checks
 * that shelving rejects a two-day expiry. A second test swaps in an entitlements object that
 * denies every capability and checks that the same level change produces no alarm.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmAction;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.entitlements.EntitlementState;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The alarm engine job through the module's AlarmService, as the kernel's alarm routes call it. */
class AlarmEngineTest {

    /**
     * JUnit gives each test a fresh directory, and Host points the module's data directory
     * property at it, so each test starts from its own data directory.
     */
    @TempDir
    Path dir;

    @Test
    void tagAlarmGoesActiveIsHandledAndClears() throws Exception {
        try (Host host = new Host(dir, List.of())) {
            host.start();
            AlarmService alarms = host.service(AlarmsModule.SERVICE_KEY);
            List<AlarmStatus> streamed = new CopyOnWriteArrayList<>();
            // The subscription stays open for the whole scenario, and try-with-resources closes it
            // before the Host closes the module. Both the snapshot and later changes are appended,
            // so streamed holds every status the listener saw, which the last check relies on.
            try (AutoCloseable ignored = alarms.subscribe(Host.invocation(), null, new AlarmService.Listener() {
                @Override public void snapshot(List<AlarmStatus> items, long eventSeq) { streamed.addAll(items); }
                @Override public void changed(List<AlarmStatus> updated, List<UUID> removed, long eventSeq) {
                    streamed.addAll(updated);
                }
                @Override public void closed(Failure.Code reason) { }
            })) {
                // 60 is above the setpoint of 50 on the alarm that Host defines, so the
                // ABOVE_SETPOINT condition holds. await polls up to 150 times at 100 ms, which is
                // about 15 seconds.
                host.level(60);
                AlarmStatus active = host.await(() -> host.status() != null, "the alarm to go active");
                assertEquals(AlarmState.ACTIVE_UNACKED, active.state());
                assertEquals("plant/tank/level", active.sourcePath());
                // The alarm expression functions registered with the expressions host answer from the engine.
                var alarmActive = host.functions.stream().filter(f -> f.descriptor().name().equals("alarmActive"))
                        .findFirst().orElseThrow();
                var path = new TypedValue(TypedValue.Kind.STRING, "plant/tank/level");
                // Called through await, so the function may still return false for up to about 15
                // seconds after the status has turned active.
                host.await(() -> Boolean.TRUE.equals(alarmActive.call(List.of(path)).data()), "alarmActive");
                var context = new AlarmAction.Context("operator", null);
                // An acknowledgement names both the alarm and its occurrence. The result has one
                // entry per Ack, so getFirst reads the only one, and its message is shown if ok is
                // false.
                var acked = alarms.acknowledge(Host.invocation(),
                        List.of(new AlarmAction.Ack(active.alarmId(), active.occurrenceId())), context).getFirst();
                assertTrue(acked.ok(), acked.message());
                assertEquals(AlarmState.ACTIVE_ACKED, host.status().state());
                // An expiry 600 seconds ahead is well inside the 24-hour bound that is checked
                // below.
                assertTrue(alarms.shelve(Host.invocation(), List.of(active.alarmId()), Instant.now().plusSeconds(600),
                        context).getFirst().ok());
                assertTrue(host.status().shelved());
                assertTrue(alarms.unshelve(Host.invocation(), List.of(active.alarmId()), context).getFirst().ok());
                assertFalse(host.status().shelved());
                assertTrue(alarms.addNote(Host.invocation(), active.alarmId(), active.occurrenceId(),
                        new AlarmAction.Context("operator", "valve checked")).ok());
                assertEquals(1, host.status().noteCount());
                // Shelving is bounded to 24 hours.
                assertThrows(Failure.class, () -> alarms.shelve(Host.invocation(), List.of(active.alarmId()),
                        Instant.now().plusSeconds(2 * 86_400), context));
                // 10 is below the setpoint, so the condition stops holding. Because the occurrence
                // was already acknowledged, the test waits for the status query to return nothing
                // at all, not a cleared entry.
                host.level(10);
                host.await(() -> host.status() == null, "the acknowledged alarm to clear");
                // This check also polls, so it only requires that an ACTIVE_ACKED status reached
                // the listener at some point during the scenario.
                host.await(() -> streamed.stream().anyMatch(s -> s.state() == AlarmState.ACTIVE_ACKED), "the streamed acknowledgement");
            }
        }
    }

    @Test
    void withoutTheRuntimeEntitlementNothingIsEvaluated() throws Exception {
        try (Host host = new Host(dir, List.of())) {
            // Assigned before start. Whenever this field is set, Host.entitlements() returns this
            // object instead of the ModuleContext default.
            host.entitlements = new Entitlements() {
                @Override public EvaluationStatus evaluate(String capability) {
                    return new EvaluationStatus(AlarmsModule.MODULE_ID, capability, EntitlementState.values()[0],
                            false, null, null, null, null, false, "No licence");
                }
                @Override public List<EvaluationStatus> all() { return List.of(); }
            };
            host.start();
            host.level(60);
            // A fixed 1.5-second wait is used instead of await because nothing is expected to
            // happen. The check can only show that no alarm appeared within that window.
            Thread.sleep(1500);
            assertNull(host.status());
        }
    }
}
