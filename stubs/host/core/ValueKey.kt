// Stand-in for androidx.datastore's Preferences.Key: names one entry of a preference map.
package core

class ValueKey(val name: String)
