package com.evrodex.disploy

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The backend stand-in (stubs/backend) for the tests: started once per test JVM, on the port that the app's
 * `disploy.apiBaseUrl` setting names, and driven through its admin routes as the web portal would.
 */
object BackendStandIn {
    private val base = System.getProperty("disploy.apiBaseUrl").removeSuffix("/api/")

    private var process: Process? = null

    fun ensureRunning() {
        if (answers()) return
        val port = URL(base).port.toString()
        val process = ProcessBuilder("node", "stubs/backend/server.js")
            .apply { environment()["PORT"] = port }
            .redirectErrorStream(true).redirectOutput(File("target/backend-test.log")).start()
        this.process = process
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) { if (answers()) return; Thread.sleep(100) }
        error("backend stand-in did not start on $base")
    }

    /** Stops the stand-in this JVM started, so that later tests find no backend. */
    fun stop() {
        process?.apply { destroy(); waitFor() }
        process = null
    }

    fun admin(path: String, json: String? = null): String {
        val c = URL("$base/admin/$path").openConnection() as HttpURLConnection
        if (json != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(json.toByteArray()) }
        }
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
    }

    private fun answers() = try { admin("state"); true } catch (e: Exception) { false }
}
