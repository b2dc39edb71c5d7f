/*
 * Delivers one finished report artifact to one configured channel and always reports the result as
 * an Outcome rather than throwing. deliver switches on the delivery kind. File deliveries expand
 * the name template and write the artifact under the configured directory. E-mail deliveries
 * expand the subject, body and attachment name and pass them to mail. Every other kind is sent as
 * an HTTP request, and the response status decides the state. Failures from any branch are caught
 * at the end of deliver and reworded by describe or mailFailure.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.Failure;

import jakarta.activation.DataHandler;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.SSLException;

/**
 * Report delivery over three channels: a <b>file</b> written into a directory on the gateway's
 * filesystem; an <b>e‑mail</b> carrying the artifact as an attachment (plain
 * <code>jakarta.mail</code>); and an <b>HTTP</b> call carrying the artifact as the request body,
 * optionally authenticated with a bearer token looked up from the secret store.
 */
final class Deliveries {

    /** Maximum number of attempts for one delivery. */
    static final int MAX_ATTEMPTS = 3;

    /**
     * Builds a compact, sortable stamp for file names; an instant at 18:00:05 UTC ends in -180005.
     * UTC is only a default, because expand swaps in the caller's zone.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    /**
     * Supplies the format registry (extensions and content types) and the secret lookups used by
     * the e-mail and HTTP branches.
     */
    private final Services services;
    /**
     * Shared by all HTTP deliveries; its send call is the only blocking network step on that path.
     */
    private final HttpClient http;

    Deliveries(Services services, HttpClient http) {
        this.services = services;
        this.http = http;
    }

    /** The result of one delivery: its state, where the artifact went, and the error if any. */
    record Outcome(String state, String target, String error) {}

    /** A readable identification of where a delivery sends the artifact. */
    static String target(ReportDef.Delivery d) {
        // This label is stored in every failed outcome. E-mail recipients are joined by commas
        // after a mailto: prefix, so two recipients give mailto:a,b.
        return switch (d.kind()) {
            case FILE -> d.directory() + "/" + d.fileName();
            case HTTP -> d.url();
            case EMAIL -> "mailto:" + String.join(",", d.email().to());
        };
    }

    /** A name template, expanded for this definition and this run in UTC. */
    static String expand(String template, String reportName, UUID runId, Instant started) {
        return expand(template, reportName, runId, started, ZoneOffset.UTC);
    }

    /** A <em>file name</em> template: the name sanitized of every character that is not a letter,
     *  digit, {@code _}, {@code .} or {@code -} ({@code /} included). */
    static String expand(String template, String reportName, UUID runId, Instant started, ZoneId zone) {
        return template
                .replace("{name}", reportName.replaceAll("[^A-Za-z0-9_.-]+", "_"))
                .replace("{timestamp}", STAMP.withZone(zone).format(started))
                .replace("{runId}", runId.toString());
    }

    /** A <em>message</em> template: {@code {name}} and {@code {runId}} verbatim, and
     *  {@code {timestamp}} rendered as a readable local date and time with its zone. */
    static String text(String template, String reportName, UUID runId, Instant started, ZoneId zone) {
        // Unlike expand, the report name is not sanitized, because it only goes into subject and
        // body text. The timestamp uses WHEN, so it carries a zone abbreviation.
        return template
                .replace("{name}", reportName)
                .replace("{timestamp}", WHEN.withZone(zone).format(started))
                .replace("{runId}", runId.toString());
    }

    /** Readable timestamp for message text, e.g. {@code 2024-05-26 20:00 CEST}. */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z", Locale.ROOT);

    /**
     * Expands {ext} last, using the registry's extension for the delivery format. With template
     * "{name}.{ext}" and an extension x, report "Daily" gives "Daily.x".
     */
    private String fileName(ReportDef.Delivery d, String reportName, UUID runId, Instant started,
                            ZoneId zone) {
        return expand(d.fileName(), reportName, runId, started, zone)
                .replace("{ext}", services.registry().extension(d.format()));
    }

    /** Delivers the artifact to the channel, with timestamps in UTC. */
    Outcome deliver(ReportDef.Delivery d, String reportName, UUID runId, Instant started,
                    byte[] payload) {
        // Same as the zoned overload, with every template rendered in UTC.
        return deliver(d, reportName, runId, started, payload, ZoneOffset.UTC);
    }

    /**
     * Delivers the artifact to the channel, expanding name and message templates in the given
     * zone. Failures are returned as an outcome rather than thrown.
     */
    Outcome deliver(ReportDef.Delivery d, String reportName, UUID runId, Instant started,
                    byte[] payload, ZoneId zone) {
        // The catches below turn Failure, I/O, invalid arguments and interruption into outcomes, so the caller always
        // gets exactly one Outcome per delivery.
        try {
            return switch (d.kind()) {
                case FILE -> {
                    Path directory = Path.of(d.directory());
                    // Creates any missing parent directories. If that is not possible, the
                    // IOException is reworded by describe.
                    Files.createDirectories(directory);
                    // normalize collapses ".." segments, so a template such as "../x" resolves
                    // outside the directory. The check below compares against the normalized
                    // directory and rejects that case before anything is written.
                    Path target = directory
                            .resolve(fileName(d, reportName, runId, started, zone))
                            .normalize();
                    if (!target.startsWith(directory.normalize())) {
                        throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                                "File name escapes the directory");
                    }
                    // With default options, Files.write creates the file or truncates an existing
                    // one. A name without {timestamp} or {runId} therefore replaces the previous
                    // run's file.
                    Files.write(target, payload);
                    yield new Outcome("DELIVERED", target.toString(), null);
                }
                case EMAIL -> {
                    ReportDef.Email email = d.email();
                    // The secret is read only when an id is configured. A missing secret becomes
                    // an UNAVAILABLE Failure, which the catch below turns into FAILED.
                    String password = email.passwordSecretId() == null ? null
                            : services.secret(email.passwordSecretId()).orElseThrow(() ->
                            new Failure(Failure.Code.UNAVAILABLE, "SMTP password secret not found"));
                    // The attachment name comes from the same fileName expansion as file
                    // deliveries, so both channels name the artifact alike.
                    mail(email, password, d.timeoutMs(),
                            text(email.subject(), reportName, runId, started, zone),
                            text(email.body(), reportName, runId, started, zone),
                            fileName(d, reportName, runId, started, zone),
                            services.registry().contentType(d.format()), payload);
                    yield new Outcome("DELIVERED", target(d), null);
                }
                default -> {
                    // The timeout bounds the wait for this request's response. The report name and
                    // run id travel as headers so the receiver can identify the artifact.
                    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(d.url()))
                            .timeout(Duration.ofMillis(d.timeoutMs()))
                            .header("Content-Type", services.registry().contentType(d.format()))
                            .header("X-SCADAOps-Report", reportName)
                            .header("X-SCADAOps-Run", runId.toString())
                            .method(d.method(), HttpRequest.BodyPublishers.ofByteArray(payload));
                    // The Authorization header is added only when a bearer secret id is
                    // configured; a configured but absent secret fails the delivery.
                    if (d.bearerSecretId() != null) {
                        String token = services.secret(d.bearerSecretId()).orElseThrow(() ->
                                new Failure(Failure.Code.UNAVAILABLE, "Bearer secret not found"));
                        request.header("Authorization", "Bearer " + token);
                    }
                    HttpResponse<Void> response;
                    // HttpTimeoutException is an IOException, so catching it here first is what
                    // yields UNKNOWN instead of the generic FAILED from the outer catch.
                    try {
                        response = http.send(request.build(), HttpResponse.BodyHandlers.discarding());
                    } catch (HttpTimeoutException timeout) {
                        // The request may have left this host; whether the receiver holds the
                        // artifact is unknowable from here — say so rather than guess.
                        yield new Outcome("UNKNOWN", d.url(),
                                "No response within " + d.timeoutMs() + " ms; the receiver may have the artifact");
                    }
                    int status = response.statusCode();
                    // Any 2xx status counts as delivered. For example, 204 gives DELIVERED, while
                    // 404 gives FAILED with reason "HTTP 404".
                    yield status >= 200 && status < 300
                            ? new Outcome("DELIVERED", d.url(), null)
                            : new Outcome("FAILED", d.url(), "HTTP " + status);
                }
            };
        } catch (Failure failure) {
            // Reached for a path outside the directory, a missing secret or a mail failure; the
            // Failure's own message becomes the reason.
            return new Outcome("FAILED", target(d), failure.getMessage());
        } catch (IllegalArgumentException invalid) {
            // A request that cannot be built, such as a header value the HTTP client rejects.
            return new Outcome("FAILED", target(d), "Delivery failed: " + invalid.getMessage());
        } catch (IOException failure) {
            // Filesystem and network errors are reworded into a readable reason.
            return new Outcome("FAILED", target(d), "Delivery failed: " + describe(failure));
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller. The state is UNKNOWN because a send may
            // already have been under way.
            Thread.currentThread().interrupt();
            return new Outcome("UNKNOWN", target(d), "Interrupted while delivering");
        }
    }

    /**
     * Sends one e‑mail: a plain-text body and the artifact as an attachment, over SMTP with the
     * configured security. {@code timeoutMs} bounds connect, read and write.
     */
    static void mail(ReportDef.Email email, String password, long timeoutMs,
                     String subject, String body, String attachmentName,
                     String contentType, byte[] payload) {
        Properties props = new Properties();
        props.put("mail.smtp.host", email.host());
        props.put("mail.smtp.port", String.valueOf(email.port()));
        // The same millisecond value bounds connect, read and write, so each SMTP step can wait up
        // to timeoutMs.
        props.put("mail.smtp.connectiontimeout", String.valueOf(timeoutMs));
        props.put("mail.smtp.timeout", String.valueOf(timeoutMs));
        props.put("mail.smtp.writetimeout", String.valueOf(timeoutMs));
        // STARTTLS sets both enable and required, so the session will not fall back to plain text.
        // TLS uses an encrypted connection from the start. Any other setting leaves all three
        // flags false.
        props.put("mail.smtp.starttls.enable", String.valueOf(email.security() == ReportDef.Security.STARTTLS));
        props.put("mail.smtp.starttls.required", String.valueOf(email.security() == ReportDef.Security.STARTTLS));
        props.put("mail.smtp.ssl.enable", String.valueOf(email.security() == ReportDef.Security.TLS));
        // Authentication is requested only when a user name is configured; the password argument
        // is used only in that case.
        props.put("mail.smtp.auth", String.valueOf(email.username() != null));

        // A new Session is created for each call, so no settings are shared between deliveries.
        Session session = Session.getInstance(props);
        try {
            // The message is built inside the try so every messaging failure is caught and
            // described below.
            MimeMessage message = new MimeMessage(session);
            // An address that cannot be parsed throws a MessagingException subtype, which is
            // reported through mailFailure like any send error.
            message.setFrom(new InternetAddress(email.from()));
            for (String to : email.to()) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
            }
            message.setSubject(subject, "UTF-8");

            MimeBodyPart text = new MimeBodyPart();
            text.setText(body, "UTF-8");

            MimeBodyPart attachment = new MimeBodyPart();
            attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(payload, contentType)));
            attachment.setFileName(attachmentName);

            MimeMultipart parts = new MimeMultipart();
            parts.addBodyPart(text);
            parts.addBodyPart(attachment);
            message.setContent(parts);
            // Updates the message headers from the content set above before sending.
            message.saveChanges();

            // A fresh Transport per send, closed afterwards.
            try (Transport transport = session.getTransport("smtp")) {
                // Credentials are passed only when a user name exists; otherwise the connection is
                // made without signing in.
                if (email.username() != null) {
                    transport.connect(email.host(), email.port(), email.username(), password);
                } else {
                    transport.connect(email.host(), email.port(), null, null);
                }
                transport.sendMessage(message, message.getAllRecipients());
            }
        } catch (MessagingException e) {
            // Wraps the failure as an unchecked UNAVAILABLE Failure, which deliver turns into a
            // FAILED outcome.
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "E-mail delivery failed: " + mailFailure(e, email.host(), email.port(), timeoutMs));
        }
    }

    /**
     * A readable reason for a failed mail send: the cause chain is searched for a known network,
     * TLS or sign-in failure and reported with the server address; otherwise the sanitized
     * message is returned.
     */
    static String mailFailure(Exception e, String host, int port, long timeoutMs) {
        String at = host + ":" + port;
        // Walks the cause chain from the outermost exception and stops at its end or at a
        // self-cause. The first known type wins, so a MessagingException wrapping a
        // ConnectException reads as "refused the connection".
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof ConnectException) {
                return "the mail server at " + at + " refused the connection; check the host and port";
            }
            if (t instanceof UnknownHostException) {
                return "the mail server's host name " + host + " is not known; check the host";
            }
            if (t instanceof SocketTimeoutException) {
                return "the mail server at " + at + " did not answer within " + timeoutMs + " ms";
            }
            if (t instanceof SSLException) {
                // The TLS message is included only after sanitizing, since server text can carry
                // credentials.
                return "the TLS set-up with " + at + " failed; check the security setting ("
                        + sanitize(t.getMessage()) + ")";
            }
            if (t instanceof AuthenticationFailedException) {
                return "the mail server at " + at + " refused the sign-in; check the user name and password";
            }
        }
        // With no known cause, only the top-level message is used, after masking.
        return sanitize(e.getMessage());
    }

    /** A reason with {@code password=…}/{@code pass:…}/{@code pwd=…} fragments masked. */
    private static String sanitize(String message) {
        if (message == null) return "unknown";
        // Matching ignores case. For example, "535 denied pass: s3cr" becomes "535 denied
        // pass=***", and a null message becomes "unknown".
        return message.replaceAll("(?i)(password|pass|pwd)[=: ]+\\S+", "$1=***").trim();
    }

    /** The delivery targets of a definition, in definition order. */
    static List<String> targets(ReportDef def) {
        // Keeps the definition's order, so index i matches the i-th delivery.
        return def.deliveries().stream().map(Deliveries::target).toList();
    }

    /** A file error reworded as a readable reason. */
    static String describe(IOException failure) {
        // For these filesystem exceptions the message usually names the path involved.
        String what = failure.getMessage();
        if (failure instanceof AccessDeniedException) {
            return "the gateway may not write to " + what
                    + " (choose a directory its account can write)";
        }
        if (failure instanceof NoSuchFileException) {
            return what + " does not exist";
        }
        // An exception without a message is reported by its simple class name.
        return what == null ? failure.getClass().getSimpleName() : what;
    }
}
