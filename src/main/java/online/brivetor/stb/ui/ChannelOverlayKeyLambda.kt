package online.brivetor.stb.ui

// Maps a list index to the item key produced by the given key function.
class ChannelOverlayKeyLambda<T>(
    private val key: (Int, T) -> Any?,
    private val items: List<T>
): (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Index must lie within items, else IndexOutOfBoundsException; key gets both index and
        // item.
        return key(index, items[index])
    }
}
