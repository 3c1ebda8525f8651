// Stand-in for the shared-preferences plugin's generated string-list lookup result.
package preferences

/** jsonEncodedValue is set only for JSON_ENCODED; Dart decodes it itself. */
class StringListResult(val jsonEncodedValue: String?, val type: StringListLookupType)
