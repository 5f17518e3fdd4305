/*
 * Turns a per-item key function into a lookup by index over the item list.
 */
package eu.cyrilor.piep

class ItemKey(
    private val key: (Any?)-> Any,
    private val items: List<Any?>
): (Int) -> Any
{
    override fun invoke(index: Int): Any
    {
          return key(items[index])
    }
}
