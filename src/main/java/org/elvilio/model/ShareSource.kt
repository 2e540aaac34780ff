/*
 * Sealed, polymorphically serialized base for share data sources; subclasses supply type,
 * autoDisable and showingFields.
 */
package org.elvilio.model

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
@Polymorphic
sealed class ShareSource {
    var alive: Boolean = true

    abstract val type: ShareSourceType

    abstract val autoDisable: Boolean

    abstract val showingFields: List<ShowingField>

    /**
     * True only when field is listed; an empty list hides everything.
     */
    fun show(field: ShowingField) = field in showingFields
}
