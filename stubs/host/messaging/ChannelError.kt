// Stand-in for the Flutter channel error (an error envelope decoded on the receiving side).
package messaging

class ChannelError(
    @JvmField val code: String,
    message: String?,
    @JvmField val details: Any?,
) : RuntimeException(message)
