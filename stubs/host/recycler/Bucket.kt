// Stand-in for RecyclerView's ChildHelper.Bucket: a bit set marking hidden children.
package recycler

class Bucket {
    // Bit i set: child i is hidden.
    var data = 0L

    override fun toString(): String = java.lang.Long.toBinaryString(data)
}
