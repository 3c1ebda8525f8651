// Stand-in for the shared-preferences plugin's generated options class.
package preferences

/** A null fileName means the package's default preferences file. */
class PreferencesOptions(val fileName: String?)
