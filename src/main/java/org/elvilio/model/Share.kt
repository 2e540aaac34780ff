package org.elvilio.model

import java.math.BigDecimal
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A share of stock.json, with its quote sources and the live data that they provide.
 */
@Serializable
data class Share(
    val name: String,
    val sources: List<ShareSource>,
    @Contextual val factor: BigDecimal = BigDecimal.ONE,
    val decimals: Int = 2,
    val currency: String = "",
    val enabled: Boolean = true,
) {
    // Filled by the handlers (possibly from several threads at once), never read from the file
    @Transient
    val data: MutableMap<ShareSourceType, ShareData> = ConcurrentHashMap()
}
