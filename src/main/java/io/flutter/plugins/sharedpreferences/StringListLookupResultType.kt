package io.flutter.plugins.sharedpreferences

/**
 * How a stored string list was found: JSON encoded (the current form), in the older platform
 * encoding, or a plain string that is no list.
 */
enum class StringListLookupResultType(val raw: Int) {
    JSON_ENCODED(0),
    PLATFORM_ENCODED(1),
    UNEXPECTED_STRING(2);

    companion object {
        fun ofRaw(raw: Int): StringListLookupResultType? = entries.firstOrNull { it.raw == raw }
    }
}

/** A string list lookup: the JSON-encoded list when there is one, and how it was found. */
data class StringListResult(
    val jsonEncodedValue: String?,
    val type: StringListLookupResultType,
) {
    fun toList(): List<Any?> = listOf(jsonEncodedValue, type)
}
