package com.evrodex.disploy.utils

/**
 * Where crash reports get emailed. The password is read from the disploy.smtpPassword setting,
 * so none ships inside the APK; use a dedicated sending account with an app-specific password.
 */
object CrashReportConfig {

    /**
     * This address is also the SMTP login name passed to PasswordAuthentication.
     */
    const val SENDER_EMAIL = "crash-sender@mail.example"
    val SENDER_PASSWORD: String = System.getProperty("disploy.smtpPassword").orEmpty()
    /**
     * Shown as the display name in the From header.
     */
    const val SENDER_NAME = "Disploy Crash Reporter"

    /** Tried in order until one of them delivers the report. */
    val SENDERS: List<Sender> = listOf(
        Sender(
            email = SENDER_EMAIL,
            password = SENDER_PASSWORD,
            name = SENDER_NAME,
        ),
    )

    /** A sending account including its own credentials. */
    class Sender(val email: String, val password: String, val name: String)

    /** Addresses every report is sent to. */
    val RECIPIENTS = listOf(
        "crash-recipient@mail.example",
    )

    // Defaults below are Gmail. Leave them unless you use another SMTP provider.
    const val SMTP_HOST = "smtp.gmail.com"
    /**
     * Keep the port, SSL and STARTTLS settings consistent: 587 pairs with STARTTLS, 465 with SSL.
     */
    const val SMTP_PORT = 587
    /**
     * This also picks CrashMailer's fallback route: false means 465 with SSL is tried second.
     */
    const val SMTP_USE_SSL = false
    const val SMTP_USE_STARTTLS = true

    /**
     * Keep at most this many unsent reports, so a device that cannot reach SMTP does not
     * fill its storage with crash files.
     */
    const val MAX_PENDING_REPORTS = 20

    /**
     * Allows retrying a TLS failure once more, for devices whose TLS setup fails
     * intermittently against the server.
     */
    @Suppress("ConstPropertyName")
    const val ALLOW_RELAXED_TLS_FALLBACK = true

    /** True when there is a recipient, a host and at least one sender with credentials. */
    fun isConfigured(): Boolean =
        RECIPIENTS.isNotEmpty() && SMTP_HOST.isNotBlank() &&
            SENDERS.any { it.email.isNotBlank() && it.password.isNotBlank() }
}
