/*
 * Kinds of share data source; ShareYahooSource reports YAHOO.
 */
package org.elvilio.model

enum class ShareSourceType {
	INVESTING,
	YAHOO,
	BNP,
}
