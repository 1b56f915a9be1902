package online.brivetor.stb.ui

// Content type for an indexed item: the item is read, but no type is given.
class ChannelOverlayEmptyLambda(
    private val items: List<*>
): (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // An index outside items still throws IndexOutOfBoundsException here.
        items[index]
        return null
    }
}
