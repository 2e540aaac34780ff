/*
 * Decodes JSON files with the shared codec, looking next to the code's location first and then at
 * the path as given.
 */
package org.elvilio.utils

import java.io.File

import kotlinx.serialization.decodeFromString

object Utils
{
	inline fun <reified T> readJson(filename: String): T?
	{
		val file = File(directory, filename)
		val jsonFile = file.takeIf { it.exists() } ?: File(filename)

		return if (jsonFile.exists())
		{
			// A malformed file throws; only a missing file returns null.
			Constants.JSON.decodeFromString<T>(jsonFile.readText())
		}
		else
		{
			println("Could not find \"$filename\"")
			null
		}
	}

	val directory: String get()
	{
		val jarPath = File(Utils::class
			.java
			.protectionDomain
			.codeSource
			.location
			.toURI()).absolutePath

		return File(jarPath).parent
	}
}
