/*
 * Loads share definitions from stock.json, preferring the copy in Utils.directory and falling back
 * to the working directory, and keeps only enabled shares. It then loads tax and portfolio data
 * and starts each handler in list order. Every handler gets an update callback that rebuilds the
 * printer's text from all handlers' non-null statuses followed by the ShareHandler output.
 * Standard error is silenced throughout and restored only after every run call returns.
 */
package org.elvilio

import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import kotlin.system.exitProcess
import kotlinx.serialization.builtins.ListSerializer
import org.elvilio.handlers.Handler
import org.elvilio.handlers.ParibasHandler
import org.elvilio.handlers.WebsocketHandler
import org.elvilio.handlers.YahooHandler
import org.elvilio.model.Share
import org.elvilio.portfolio.PortfolioCalculator
import org.elvilio.taxes.Taxes
import org.elvilio.utils.Constants
import org.elvilio.utils.OutputPrinter
import org.elvilio.utils.StringFormat.Companion.formatString
import org.elvilio.utils.Utils

fun main() {
    val originalErrStd = System.err
    // Every byte written to standard error is discarded until the original stream is restored at
    // the end of main.
    System.setErr(PrintStream(object: OutputStream() {
        override fun write(b: Int) {}
    }))

    val filename = "stock.json"
    val jsonFile = File(Utils.directory, filename).let { if (it.exists()) it else File(filename) }
    val shares = if (jsonFile.exists()) {
        val jsonContent = jsonFile.readText()
        Constants.JSON.decodeFromString(ListSerializer(Share.serializer()), jsonContent)
    }
    else {
        println("Could not find \"$filename\"")
        // The decoded list is never null, so only a missing file reaches exitProcess, which ends
        // with status 1.
        null
    } ?: exitProcess(1)

    // only handle enabled shares
    val shareHandler = ShareHandler(shares.filter { it.enabled })
    when {
        shareHandler.shares.isEmpty() -> println(formatString("- disabled -") {
            color(Constants.COLOR_RED)
        }).also {
            // With no enabled shares, the disabled marker is printed and this thread sleeps
            // indefinitely, so no data is loaded and no handler starts.
            Thread.sleep(Long.MAX_VALUE)
            return
        }
    }

    Taxes.loadData()
    PortfolioCalculator.loadData(shareHandler)

    val printer = OutputPrinter()

    val handlers = listOf<Handler>(
        WebsocketHandler(),
        ParibasHandler(),
        YahooHandler(),
    )
    handlers.forEach { handler ->
        // generate a list of currently non-null handler message with " " delimiter to pass it down to the handler itself
        handler.onUpdate {
            // With no statuses this yields a single leading space before the share output.
            val errors = handlers.mapNotNull { it.status }.joinToString(" ") + " "
            printer.text = errors + shareHandler.buildOutput()
        }
        // The callback is registered before run, so updates raised during run already reach the
        // printer.
        handler.run(shareHandler)
    }

    System.setErr(originalErrStd)
}
