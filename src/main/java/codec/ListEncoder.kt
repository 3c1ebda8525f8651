package codec

/**
 * Merged class: [kind] picks the role, [target] is its owner. Kind 0 encodes the string lists kept in
 * preferences; the other kinds only hold their owner.
 */
class ListEncoder @JvmOverloads constructor(@JvmField val kind: Int, @JvmField val target: Any? = null) {
    /**
     * Each string is written as its length, ":" and its characters, so any character may occur in it and
     * the result never starts with "!", which after the list prefix marks a JSON-encoded list.
     */
    fun encode(list: List<String>): String {
        val out = StringBuilder()
        for (item in list) {
            out.append(item.length).append(':').append(item)
        }
        return out.toString()
    }

    fun decode(encoded: String): List<String> {
        val result = ArrayList<String>()
        var position = 0
        while (position < encoded.length) {
            val colon = encoded.indexOf(':', position)
            val end = colon + 1 + encoded.substring(position, colon).toInt()
            result.add(encoded.substring(colon + 1, end))
            position = end
        }
        return result
    }
}
