package org.elvilio

import java.io.File
import org.elvilio.utils.Utils

/**
 * Writes the files where the program looks first (Utils.directory: target/ under the tests), runs [block],
 * then removes them, so that the examples at the root are read again afterwards.
 */
fun withDataFiles(vararg files: Pair<String, String>, block: () -> Unit) {
    val written = files.map { (name, text) -> File(Utils.directory, name).apply { writeText(text) } }
    try {
        block()
    } finally {
        // Deleted even if the block fails, so later tests read the example files at the root, not
        // these.
        written.forEach { it.delete() }
    }
}
