/*
 * Values a source may display; ShareSource.show checks membership in showingFields.
 */
package org.elvilio.model

enum class ShowingField {
	CURRENT_VALUE,
	DIFF_PERCENT,
	DIFF_VALUE,
}
