/*
 * Starts the program's main class in a child JVM, with the current java command, classpath and
 * given -D properties, inside a chosen working directory, then reads its merged output lines. One
 * test covers a missing stock.json, a stock with no enabled share, and a portfolio without
 * taxes.json. The other runs the root example files against local quote servers until the gains
 * appear, then waits for the error marker once the servers stop.
 */
package org.elvilio

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.elvilio.handlers.WebsocketHandler
import stubs.QuoteServers

/** The program as its users start it: its main class in a process of its own, in a working directory. */
class MainTest {

    // the output ends, and a search fails, if the line sought has not come after 30 s
    private fun start(directory: File, vararg properties: String): Process =
        ProcessBuilder(listOf(ProcessHandle.current().info().command().get()) + properties +
            listOf("-cp", System.getProperty("java.class.path"), "org.elvilio.MainKt"))
            .directory(directory).redirectErrorStream(true).start()
            .also { Thread { Thread.sleep(30_000); it.destroy() }.apply { isDaemon = true }.start() }

    @Test
    fun `without stock json it says so and exits 1, with no share enabled it shows disabled, without taxes none`() {
        // A new empty directory, so the first run finds no stock.json and must exit with status 1.
        val directory = Files.createTempDirectory("stock").toFile()
        val missing = start(directory)
        assertEquals("Could not find \"stock.json\"", missing.inputReader().readLine())
        assertEquals(1, missing.waitFor())

        File(directory, "stock.json").writeText("""[{"name": "X", "enabled": false, "sources": []}]""")
        val disabled = start(directory)
        assertEquals("%{F#ff4500}- disabled -%{F-}", disabled.inputReader().readLine())
        disabled.destroy()

        File(directory, "stock.json").writeText("""[{"name": "X", "sources": []}]""")
        File(directory, "portfolio.json").writeText("""[{"name": "X", "shares": 10, "value": 1}]""")
        // Both websocket URLs point at loopback port 1, so those sources are not reached from this
        // run.
        val untaxed = start(directory, "-Dinvesting.url=ws://127.0.0.1:1", "-Dbnp.url=ws://127.0.0.1:1")
        val lines = untaxed.inputReader()
        assertEquals("Could not find \"taxes.json\"", lines.readLine())
        assertTrue(generateSequence { lines.readLine() }.any { "-10.00" in it })
        untaxed.destroy()
        directory.deleteRecursively()
    }

    @Test
    fun `the example files against the stand-in give every source's quotes and the gains, then the markers`() {
        val servers = QuoteServers(File("stubs/quotes.json")).apply { start() }
        val program = start(File("."), "-Dinvesting.url=${servers.investingUrl}", "-Dbnp.url=${servers.bnpUrl}",
            "-Dyahoo.url=${servers.yahooUrl}")
        val output = program.inputReader()
        // Reads lines until one holds every part; at the end of output readLine gives null, which
        // ends the sequence and fails the assertion.
        fun awaitLine(vararg parts: String) =
            assertTrue(generateSequence { output.readLine() }.any { line -> parts.all { it in line } })
        try {
            // SAN from Yahoo and Investing, TURBO from BNP x10 against Yahoo's last close, ADYEN from Investing
            awaitLine(" SAN 4.510€ ", "4.512€ ", " TURBO 16.40€ %{F#9acd32}+3.80% ", " ADYEN 1312.40€ ",
                "%{F#777}|%{F-} %{F#9acd32}+382.51€%{F-} (%{F#9acd32}+309.83€%{F-})")
            servers.stop()
            awaitLine(WebsocketHandler.STATUS_ERROR)
        } finally {
            // The servers are stopped here again so that they also stop when an assertion fails.
            program.destroy()
            servers.stop()
        }
    }
}
