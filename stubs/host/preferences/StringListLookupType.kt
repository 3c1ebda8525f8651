// Stand-in for the shared-preferences plugin's generated string-list lookup enum.
package preferences

enum class StringListLookupType {
    PLATFORM_ENCODED,
    JSON_ENCODED,
    UNEXPECTED_STRING,
}
