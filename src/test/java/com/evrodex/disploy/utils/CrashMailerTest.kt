package com.evrodex.disploy.utils

import android.app.Application
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * CrashMailer against the SMTP stand-in (stubs/smtp), which each test starts itself. The mailer reaches it as
 * smtp.gmail.com through the run's hosts file and test CA (stubs/tls/make.sh, JVM flags in the README's test command).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashMailerTest {
    private val dir = Files.createTempDirectory("crash-mail").toFile()
    private val mailDir = File(dir, "mail")
    private var server: Process? = null

    private val report = File(dir, "crash_1700000000000.txt").apply { writeText("java.lang.IllegalStateException: boom") }

    /** Starts the stand-in on [ports] and waits until it listens. */
    private fun startSmtp(ports: String) {
        val trustStore = requireNotNull(System.getProperty("javax.net.ssl.trustStore")) {
            "run with -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file from stubs/tls/make.sh (README)"
        }
        val log = File(dir, "smtp.log")
        server = ProcessBuilder("node", "stubs/smtp/server.js").redirectErrorStream(true).redirectOutput(log).apply {
            environment()["TLS_DIR"] = File(trustStore).absoluteFile.parent
            environment()["MAIL_DIR"] = mailDir.path
            environment()["PORTS"] = ports
        }.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!log.readText().contains("ready")) {
            check(server!!.isAlive && System.currentTimeMillis() < deadline) { "SMTP stand-in did not start: ${log.readText()}" }
            Thread.sleep(50)
        }
    }

    @After
    fun stop() {
        server?.destroy()
        server?.waitFor()
        dir.deleteRecursively()
    }

    private fun received(): List<File> = mailDir.listFiles().orEmpty().sortedBy { it.name }

    @Test
    fun reportIsMailedOverStartTlsOnTheConfiguredPort() {
        startSmtp("587,465")

        assertTrue(CrashMailer.send("Crash report", "The app stopped.", report))

        val mail = received().single()
        assertTrue(mail.name, mail.name.contains("-587-"))
        val text = mail.readText()
        assertTrue(text.contains("Subject: Crash report"))
        assertTrue(text.contains("To: ${CrashReportConfig.RECIPIENTS.single()}"))
        assertTrue(text.contains("filename=${report.name}"))
    }

    @Test
    fun sendFallsBackToImplicitTlsOn465AndFailsWhenNoRouteAnswers() {
        assertFalse(CrashMailer.send("Crash report", "The app stopped.", report))

        startSmtp("465")
        assertTrue(CrashMailer.send("Crash report", "The app stopped.", report))
        assertEquals(1, received().size)
        assertTrue(received().single().name.contains("-465-"))
    }
}
