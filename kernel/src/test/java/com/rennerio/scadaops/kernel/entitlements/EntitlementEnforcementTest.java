package com.rennerio.scadaops.kernel.entitlements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennerio.scadaops.kernel.HealthMonitor;
import com.rennerio.scadaops.sdk.entitlements.ProductDescriptor;
import com.rennerio.scadaops.sdk.entitlements.RestrictedBehavior;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Modules without a grant under RESTRICT_PROTECTED, restricted as each capability's behaviour says. */
class EntitlementEnforcementTest {

    @Test
    void restrictProtectedRefusesWritesAdmissionAndStopsAsEachBehaviourSays() {
        ProductCatalog catalog = new ProductCatalog(() -> List.of(
                installed("com.example.meter", RestrictedBehavior.READ_ONLY),
                installed("com.example.batch", RestrictedBehavior.REFUSE_NEW),
                installed("com.example.drive", RestrictedBehavior.STOP),
                new ProductCatalog.Installed("com.example.plain", "1.0.0", true, null)));
        TrustState trust = new TrustState(TrustStore.memory(), id -> Optional.empty(), (i, a, o, d) -> { },
                Clock.systemUTC());
        EntitlementService service = new EntitlementService(EntitlementStore.memory(),
                new EntitlementEvaluator(trust, catalog), () -> "gateway-1", (i, a, o, d) -> { });
        UUID meterConnection = UUID.randomUUID();
        UUID batchConnection = UUID.randomUUID();
        EntitlementWrites writes = new EntitlementWrites(() -> service,
                id -> id.equals(meterConnection) ? "com.example.meter" : "com.example.batch");

        // The default policy allows all while no grant provider is configured.
        assertNull(service.admissionRefusal("com.example.drive"));
        assertEquals(HealthMonitor.Status.OK, service.health().status());

        service.setPolicy(null, NoProviderPolicy.RESTRICT_PROTECTED, 30);
        assertTrue(service.writeRefusal("com.example.meter").contains("writes and commands are refused"));
        assertTrue(writes.refusal(meterConnection).startsWith(EntitlementService.REFUSAL_PREFIX));
        assertNull(service.writeRefusal("com.example.batch"));
        assertNull(writes.refusal(batchConnection));
        assertTrue(service.admissionRefusal("com.example.batch").contains("new work is refused"));
        assertTrue(service.admissionRefusal("com.example.drive").contains("the feature is stopped"));
        var stopped = service.forModule("com.example.drive").evaluate("com.example.drive/run");
        assertFalse(stopped.effective());
        assertEquals(RestrictedBehavior.STOP, stopped.behavior());
        assertNull(service.writeRefusal("com.example.plain"));
        assertNull(service.admissionRefusal("com.example.plain"));
        HealthMonitor.Check health = service.health();
        assertEquals(HealthMonitor.Status.ERROR, health.status());
        assertTrue(health.message().contains("com.example.drive/run NO_PROVIDER"), health.message());
    }

    private static ProductCatalog.Installed installed(String module, RestrictedBehavior behavior) {
        return new ProductCatalog.Installed(module, "1.0.0", true,
                new ProductDescriptor(module, module, null, Map.of(module + "/run", behavior)));
    }
}
