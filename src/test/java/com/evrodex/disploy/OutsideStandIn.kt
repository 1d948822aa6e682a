package com.evrodex.disploy

import java.io.File

/**
 * The outside-services stand-in (stubs/outside) for the tests that reach an outside host: HTTPS on 127.0.0.1:443 with
 * the test CA's leaf certificate (the trust store's folder, made by stubs/tls/make.sh at each build), which the app
 * reaches through the run's hosts file. Started once per test class; port 443 needs root (while another run's stand-in holds it, this waits).
 */
object OutsideStandIn {
    private var process: Process? = null

    fun ensureRunning() {
        if (process?.isAlive == true) return
        val tls = File(requireNotNull(System.getProperty("javax.net.ssl.trustStore")) {
            "run with -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file from stubs/tls/make.sh (README)"
        }).absoluteFile.parentFile
        val log = File("target/outside-test.log")
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            val process = ProcessBuilder("node", "stubs/outside/server.js").redirectErrorStream(true).redirectOutput(log).apply {
                environment()["TLS_KEY"] = File(tls, "leaf.key").path
                environment()["TLS_CERT"] = File(tls, "leaf.pem").path
                environment()["ADMIN_PORT"] = "0"
            }.start()
            while (process.isAlive && !log.readText().contains("outside-services stand-in on")) Thread.sleep(50)
            if (process.isAlive) {
                this.process = process
                Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
                return
            }
            // Another run's stand-in holds the port for a while: wait for it to go.
            check("EADDRINUSE" in log.readText() && System.currentTimeMillis() < deadline) { "outside stand-in did not start: ${log.readText()}" }
            Thread.sleep(500)
        }
    }

    fun stop() {
        process?.apply { destroy(); waitFor() }
        process = null
    }
}
