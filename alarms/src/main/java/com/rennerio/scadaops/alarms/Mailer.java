/*
 * The SMTP transport of the e-mail channel. SMTP is the default: one plain-text message per call
 * through jakarta.mail (Angus Mail), over plain SMTP, STARTTLS (required) or implicit TLS.
 * A refused login or address is INVALID_CONFIGURATION; a server that cannot be reached or that
 * fails the exchange is UNAVAILABLE, which the channel retries.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

/** Sends one e-mail through an SMTP server. */
interface Mailer {

    /** The server, its security, the login user (null for none) and the sender address. */
    record Smtp(String host, int port, NotificationConfig.Security security, String username, String from,
                int timeoutMs) {}

    /** Sends a plain-text message; the password is used only with a username. */
    void send(Smtp smtp, String password, String to, String subject, String body);

    /** jakarta.mail over SMTP or SMTPS. */
    Mailer SMTP = (smtp, password, to, subject, body) -> {
        boolean tls = smtp.security() == NotificationConfig.Security.TLS;
        String protocol = tls ? "smtps" : "smtp";
        Properties props = new Properties();
        String p = "mail." + protocol + ".";
        props.put(p + "host", smtp.host());
        props.put(p + "port", String.valueOf(smtp.port()));
        props.put(p + "connectiontimeout", String.valueOf(smtp.timeoutMs()));
        props.put(p + "timeout", String.valueOf(smtp.timeoutMs()));
        props.put(p + "writetimeout", String.valueOf(smtp.timeoutMs()));
        props.put(p + "auth", String.valueOf(smtp.username() != null));
        if (smtp.security() == NotificationConfig.Security.STARTTLS) {
            props.put(p + "starttls.enable", "true");
            props.put(p + "starttls.required", "true");
        }
        if (smtp.security() != NotificationConfig.Security.NONE) props.put(p + "ssl.checkserveridentity", "true");
        // The mail providers are found through the context loader, which in a module is not ours.
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(Mailer.class.getClassLoader());
        try {
            Session session = Session.getInstance(props);
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(smtp.from(), true));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(to, true));
            message.setSubject(subject, StandardCharsets.UTF_8.name());
            message.setText(body, StandardCharsets.UTF_8.name());
            message.setSentDate(new Date());
            try (Transport transport = session.getTransport(protocol)) {
                transport.connect(smtp.host(), smtp.port(), smtp.username(),
                        smtp.username() == null ? null : password);
                transport.sendMessage(message, message.getAllRecipients());
            }
        } catch (AuthenticationFailedException e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The SMTP server refused the login");
        } catch (SendFailedException e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The SMTP server refused the address: " + e.getMessage());
        } catch (AddressException e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The e-mail address is invalid: " + e.getMessage());
        } catch (MessagingException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "SMTP failed: " + e.getMessage());
        } finally {
            thread.setContextClassLoader(previous);
        }
    };
}
