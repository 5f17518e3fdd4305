/*
 * Content-type function that maps every list item to null.
 */
package eu.cyrilor.piep

object EmptyItemType: (Any?) -> Void?
{
    override operator fun invoke(item: Any?) = null
}
