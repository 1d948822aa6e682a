/*
 * Emails crash reports over SMTP by trying each configured sender on two routes, the configured
 * port and then its SSL/STARTTLS alternate. Each attempt builds its own JavaMail session and
 * message from scratch. Any thrown error is caught and classified. A handshake or certificate
 * failure earns one extra attempt on the same route, flagged with relaxedTls, before moving on.
 * The first delivery ends the search, and send returns false only after every sender and route has
 * failed.
 */
package com.evrodex.disploy.utils

import java.io.File
import java.util.Properties
import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.net.ssl.SSLContext

/**
 * Sends crash reports over SMTP, trying each of [CrashReportConfig.SENDERS] in order over
 * each route. It never throws — [send] reports whether anything got through.
 */
object CrashMailer {

    private const val TAG = "CrashMailer"
    /**
     * Kept as a string because the mail properties are set as strings; 20000 ms gives 20 seconds
     * each for connecting, reading and writing.
     */
    private const val TIMEOUT_MS = "20000"

    /**
     * SENT stops the whole search, TLS_FAILURE earns one more attempt on the same route, and
     * FAILURE moves straight on to the next route.
     */
    private enum class Outcome { SENT, TLS_FAILURE, FAILURE }

    /**
     * Send [subject]/[body] with an optional [attachment] to every configured recipient.
     * Returns true as soon as one sender/route combination delivers the message.
     */
    fun send(subject: String, body: String, attachment: File?): Boolean {
        // Nothing is attempted unless there is a recipient, a host and a sender with a non-blank
        // email and password.
        if (!CrashReportConfig.isConfigured()) {
            AppLogger.w(TAG, "Not configured — skipping send, report kept on disk")
            return false
        }

        // With one sender and two routes there are at most four attempts, because each route can
        // be tried twice after a TLS failure.
        for (sender in CrashReportConfig.SENDERS) {
            for (route in routes()) {
                val outcome = attempt(sender, route, relaxedTls = false, subject, body, attachment)
                when (outcome) {
                    Outcome.SENT -> return true
                    Outcome.TLS_FAILURE -> {
                        AppLogger.w(TAG, "TLS failed on port ${route.port} — retrying")
                        // A retry that does not return SENT falls through, so the loop continues
                        // with the next route.
                        if (attempt(sender, route, relaxedTls = true, subject, body, attachment) ==
                            Outcome.SENT
                        ) {
                            AppLogger.w(TAG, "Sent on retry after a TLS failure")
                            return true
                        }
                    }
                    Outcome.FAILURE -> Unit
                }
            }
        }

        AppLogger.e(TAG, "Every send route failed for: $subject")
        return false
    }

    /** Configured port first, then its alternate (587 STARTTLS or 465 SSL). */
    private fun routes(): List<Route> {
        val primary = Route(CrashReportConfig.SMTP_PORT, CrashReportConfig.SMTP_USE_SSL,
            CrashReportConfig.SMTP_USE_STARTTLS)
        // For example, the default 587 with STARTTLS gets 465 over SSL as its alternate, while a
        // primary using SSL falls back to 587 with STARTTLS.
        val alternate = if (primary.useSsl) Route(587, false, true)
        else Route(465, true, false)
        return listOf(primary, alternate)
    }

    private class Route(val port: Int, val useSsl: Boolean, val useStartTls: Boolean)

    private fun attempt(
        sender: CrashReportConfig.Sender,
        route: Route,
        relaxedTls: Boolean,
        subject: String,
        body: String,
        attachment: File?,
    ): Outcome = try {
        val props = Properties().apply {
            put("mail.smtp.host", CrashReportConfig.SMTP_HOST)
            put("mail.smtp.port", route.port.toString())
            put("mail.smtp.auth", "true")
            put("mail.smtp.connectiontimeout", TIMEOUT_MS)
            put("mail.smtp.timeout", TIMEOUT_MS)
            put("mail.smtp.writetimeout", TIMEOUT_MS)
            // Restrict to the protocols this device actually supports.
            put("mail.smtp.ssl.protocols", tlsProtocols())
            if (route.useStartTls) put("mail.smtp.starttls.enable", "true")
            if (route.useSsl) {
                put("mail.smtp.ssl.enable", "true")
                // These socket factory settings make the connection TLS from its first byte, the
                // implicit-SSL style used by the 465 route, unlike STARTTLS, which upgrades a
                // plain connection.
                put("mail.smtp.socketFactory.port", route.port.toString())
                put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory")
            }
            put("mail.smtp.ssl.checkserveridentity", "true")
        }

        /**
         * Session.getInstance creates a fresh session on every attempt, so one route's properties
         * are not reused by the next.
         */
        val session = Session.getInstance(props, object : Authenticator() {
            override fun getPasswordAuthentication() =
                PasswordAuthentication(sender.email, sender.password)
        })

        val message = MimeMessage(session).apply {
            setFrom(InternetAddress(sender.email, sender.name))
            CrashReportConfig.RECIPIENTS.forEach { recipient ->
                addRecipient(Message.RecipientType.TO, InternetAddress(recipient))
            }
            setSubject(subject)
            // If the attachment file is missing, the report goes out as plain text instead of
            // failing when the file part is read.
            if (attachment != null && attachment.exists()) {
                val textPart = MimeBodyPart().apply { setText(body) }
                val filePart = MimeBodyPart().apply {
                    dataHandler = DataHandler(FileDataSource(attachment))
                    fileName = attachment.name
                }
                setContent(MimeMultipart().apply {
                    addBodyPart(textPart)
                    addBodyPart(filePart)
                })
            } else {
                setText(body)
            }
        }

        /**
         * This connects, authenticates through the Authenticator above, sends and closes the
         * connection; any exception it throws lands in the catch block.
         */
        Transport.send(message)
        AppLogger.i(TAG, "Report emailed on port ${route.port}: ${attachment?.name ?: "inline"}")
        Outcome.SENT
    } catch (e: Throwable) {
        // Any failure is classified and logged rather than thrown.
        val outcome = classify(e)
        AppLogger.w(TAG, "Send failed (port ${route.port}, relaxed=$relaxedTls, $outcome): ${e.message}")
        outcome
    }

    /** Walks the cause chain (up to 10 deep) to tell handshake/trust failures from other ones. */
    private fun classify(error: Throwable): Outcome {
        var current: Throwable? = error
        var depth = 0
        // The walk stops after ten links, so a long or cyclic cause chain cannot loop forever.
        while (current != null && depth < 10) {
            val name = current.javaClass.name
            // The class name is matched as plain text, so a name such as SSLHandshakeException or
            // CertPathValidatorException anywhere in the chain counts as TLS.
            if (name.contains("SSL") || name.contains("Certificate") || name.contains("CertPath")) {
                return Outcome.TLS_FAILURE
            }
            val message = current.message.orEmpty()
            if (message.contains("handshake", ignoreCase = true) ||
                message.contains("trust anchor", ignoreCase = true)
            ) return Outcome.TLS_FAILURE
            current = current.cause
            depth++
        }
        return Outcome.FAILURE
    }

    /** Space-separated preferred TLS versions the platform supports, newest first. */
    private fun tlsProtocols(): String {
        val supported = try {
            // If the default context cannot be obtained, the error is swallowed and the empty set
            // stands for unknown support.
            SSLContext.getDefault().supportedSSLParameters.protocols.toSet()
        } catch (_: Throwable) {
            emptySet()
        }
        val preferred = listOf("TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1")
        // For example, supported {TLSv1.2, TLSv1.3} yields "TLSv1.3 TLSv1.2", while unknown
        // support keeps all four versions.
        val available = if (supported.isEmpty()) preferred else preferred.filter { it in supported }
        // If the platform supports none of the preferred versions, TLSv1.2 alone is requested.
        return available.ifEmpty { listOf("TLSv1.2") }.joinToString(" ")
    }
}
