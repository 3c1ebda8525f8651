// Stand-in for androidx core's Pools.SimplePool: a fixed array of pooled objects and its fill count.
package embedding

class ObjectPool(capacity: Int) {
    @JvmField val items = arrayOfNulls<Any?>(capacity)
    @JvmField var size = 0
}
