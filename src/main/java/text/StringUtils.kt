package text

object StringUtils {
    // Phone vendors whose BLE stack wants OTA data sent as write-without-response. Kept short;
    // callers pass lower-case manufacturer or brand names.
    private val noResponseVendors = listOf("huawei", "honor", "xiaomi", "redmi", "oppo", "vivo")

    @JvmStatic
    fun containsVendorName(s: String): Boolean = noResponseVendors.any { s.contains(it) }
}
