/*
 * Collects the health services that modules contribute. Each module's supplier runs on its own
 * virtual thread, and all suppliers are waited for against one shared deadline. Each answer is
 * validated, capped and trimmed into ServiceHealth services. A late, failing, interrupted or null
 * answer becomes DOWN services named after the module's last accepted report. The pending and
 * known maps carry state between rounds and are pruned to the modules given each time, and
 * evaluate is synchronized so rounds never interleave.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.health.ContributedService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/// Bounded, deadline-enforced collection of contributed health services.
final class ContributedHealth {
    private static final System.Logger LOG = System.getLogger(ContributedHealth.class.getName());
    static final Duration TIMEOUT = Duration.ofMillis(200);
    /**
     * Id of the single placeholder service reported DOWN when a module fails before any accepted
     * report.
     */
    static final String REPORT = "health-report";
    /**
     * Ids are 1 to 64 lowercase letters, digits, dots, underscores or hyphens, starting with a
     * letter or digit.
     */
    private static final Pattern LOCAL = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");
    /**
     * Units are 1 to 32 characters, starting with a lowercase letter, with spaces allowed after
     * it.
     */
    private static final Pattern UNIT = Pattern.compile("[a-z][a-z0-9 _-]{0,31}");
    private static final Pattern RUNBOOK = Pattern.compile("[a-z0-9][a-z0-9-]{0,63}");

    record Source(String moduleId, Supplier<List<ContributedService>> call) {
        Source {
            Objects.requireNonNull(moduleId);
            Objects.requireNonNull(call);
        }
    }
    private record Known(String id, String label) {}

    private final Duration timeout;
    /**
     * Ids and labels from each module's last accepted report; modules left out of a round are
     * dropped at its end.
     */
    private final Map<String, List<Known>> known = new LinkedHashMap<>();
    private final Map<String, CompletableFuture<List<ContributedService>>> pending = new LinkedHashMap<>();

    ContributedHealth(Duration timeout) { this.timeout = Objects.requireNonNull(timeout); }

    synchronized List<ServiceHealth.Service> evaluate(List<Source> sources, HealthSettings settings) {
        Map<String, CompletableFuture<List<ContributedService>>> calls = new LinkedHashMap<>();
        // The first source of each module id wins.
        for (Source source : sources) calls.putIfAbsent(source.moduleId(), call(source));
        pending.keySet().retainAll(calls.keySet());
        // One deadline covers the whole round, not each module. With 200 ms, if the first module
        // answers after 150 ms, the rest share the remaining 50 ms. A module that has already
        // finished is still read when no time is left.
        long deadline = System.nanoTime() + timeout.toNanos();
        List<ServiceHealth.Service> services = new ArrayList<>();
        for (Map.Entry<String, CompletableFuture<List<ContributedService>>> call : calls.entrySet())
            services.addAll(answer(call.getKey(), call.getValue(), deadline, settings));
        // Pruned only after answering, so failed still sees the names from the previous round.
        known.keySet().retainAll(calls.keySet());
        return services;
    }

    private CompletableFuture<List<ContributedService>> call(Source source) {
        CompletableFuture<List<ContributedService>> previous = pending.get(source.moduleId());
        // A call that has not finished is shared rather than restarted, so a hung supplier holds
        // at most one thread. A finished call, even a successful one, is replaced and the module
        // is asked again.
        if (previous != null && !previous.isDone()) return previous;
        CompletableFuture<List<ContributedService>> next = ask(source);
        pending.put(source.moduleId(), next);
        return next;
    }

    private static CompletableFuture<List<ContributedService>> ask(Source source) {
        CompletableFuture<List<ContributedService>> future = new CompletableFuture<>();
        // The thread is not stopped when the deadline passes; its late result is only used if the
        // call is still pending next round.
        Thread.ofVirtual().name("scadaops-health-" + source.moduleId()).start(() -> {
            try { future.complete(source.call().get()); } catch (Throwable ex) { future.completeExceptionally(ex); }
        });
        return future;
    }

    private List<ServiceHealth.Service> answer(String module, CompletableFuture<List<ContributedService>> call,
            long deadline, HealthSettings settings) {
        List<ContributedService> reported;
        try {
            // Clamped at zero so a passed deadline becomes an immediate poll instead of a negative
            // wait.
            long wait = Math.max(0, deadline - System.nanoTime());
            reported = call.get(wait, TimeUnit.NANOSECONDS);
        } catch (TimeoutException ex) {
            LOG.log(System.Logger.Level.WARNING,
                    "Module " + module + " gave no health report within " + timeout.toMillis() + " ms");
            return failed(module, "No health report within " + timeout.toMillis() + " ms", settings);
        } catch (ExecutionException ex) {
            LOG.log(System.Logger.Level.WARNING, "Module " + module + " health report failed", ex.getCause());
            return failed(module, "Health report failed", settings);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that get cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
            return failed(module, "Health report interrupted", settings);
        }
        if (reported == null) {
            LOG.log(System.Logger.Level.WARNING, "Module " + module + " answered no health report");
            return failed(module, "Invalid health report", settings);
        }
        return accepted(module, reported, settings);
    }

    private List<ServiceHealth.Service> accepted(String module, List<ContributedService> reported, HealthSettings settings) {
        // Warns once. The cap below counts accepted services only, so invalid entries do not use
        // up any of the 32 slots.
        if (reported.size() > 32)
            LOG.log(System.Logger.Level.WARNING, "Module " + module + " reported " + reported.size()
                    + " services; the first 32 are shown");
        List<ServiceHealth.Service> services = new ArrayList<>();
        List<Known> names = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (ContributedService s : reported) {
            if (services.size() == 32) break;
            // Null entries, ids outside LOCAL and ids already accepted in this report are skipped,
            // each with a warning. With ids a, b, a, only the first a is kept.
            if (s == null || !LOCAL.matcher(s.id()).matches() || !ids.add(s.id())) {
                LOG.log(System.Logger.Level.WARNING,
                        "Module " + module + " reported a service with a missing, invalid or repeated id");
                continue;
            }
            ServiceHealth.Service service = service(module, s, settings);
            services.add(service);
            names.add(new Known(s.id(), service.name()));
        }
        // Replaced on every accepted report, even an empty one, after which a later failure falls
        // back to the placeholder service.
        known.put(module, List.copyOf(names));
        return services;
    }

    private static ServiceHealth.Service service(String module, ContributedService s, HealthSettings settings) {
        String label = text(s.label(), 128);
        ServiceHealth.State state = ServiceHealth.State.valueOf(s.state().name());
        // Service ids are qualified by module, so module m and id db give m/db.
        ServiceHealth.Service service = ServiceHealth.contributed(module + "/" + s.id(),
                label.isEmpty() ? s.id() : label, state, text(s.reason(), 512),
                runbook(s.runbook()), budgets(module, s, settings), settings, module);
        // The reported since time is applied only when the built service kept the reported state.
        return s.since() != null && service.state() == state ? service.since(s.since()) : service;
    }

    private static List<ServiceHealth.Budget> budgets(String module, ContributedService s, HealthSettings settings) {
        List<ServiceHealth.Budget> budgets = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (ContributedService.Budget b : s.budgets()) {
            // At most 8 budgets are kept. Null ones, bad ids or units, negative used or limit
            // values and repeated ids are skipped without using a slot.
            if (budgets.size() == 8) break;
            if (b == null || !LOCAL.matcher(b.id()).matches() || !UNIT.matcher(b.unit()).matches()
                    || b.used() < 0 || b.limit() < 0 || !ids.add(b.id())) {
                LOG.log(System.Logger.Level.WARNING,
                        "Module " + module + " reported an invalid budget of service " + s.id());
                continue;
            }
            String label = text(b.label(), 128);
            budgets.add(ServiceHealth.budget(b.id(), label.isEmpty() ? b.id() : label, b.unit(),
                    b.used(), b.limit(), null, settings));
        }
        return budgets;
    }

    private List<ServiceHealth.Service> failed(String module, String reason, HealthSettings settings) {
        List<Known> names = known.get(module);
        // Reuses the services of the module's last accepted report, all DOWN with the failure
        // reason. With no earlier report, or an empty one, a single REPORT service stands for the
        // module.
        if (names == null || names.isEmpty()) names = List.of(new Known(REPORT, "Health report"));
        List<ServiceHealth.Service> services = new ArrayList<>();
        for (Known k : names)
            services.add(ServiceHealth.contributed(module + "/" + k.id(), k.label(), ServiceHealth.State.DOWN,
                    reason, "module-activation", List.of(), settings, module));
        return services;
    }

    private static String runbook(String runbook) {
        return runbook != null && RUNBOOK.matcher(runbook).matches() ? runbook : null;
    }

    /// Bounded free text reduced to its first line without control characters: no text bodies
    /// enter health.
    static String text(String value, int max) {
        if (value == null) return "";
        String line = value.lines().findFirst().orElse("");
        StringBuilder out = new StringBuilder();
        // The limit counts kept characters, and stripping comes afterwards: " hello\tworld\nnext"
        // with max 128 becomes "helloworld".
        for (int i = 0; i < line.length() && out.length() < max; i++) {
            char c = line.charAt(i);
            if (!Character.isISOControl(c)) out.append(c);
        }
        return out.toString().strip();
    }
}
