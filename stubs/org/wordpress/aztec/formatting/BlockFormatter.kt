// Stand-in for org.wordpress:aztec (not served here): the list style that task-list spans take.
package org.wordpress.aztec.formatting

/**
 * Aztec's BlockFormatter is a class that does block formatting; this object only holds ListStyle.
 */
object BlockFormatter {
    data class ListStyle(
        val indicatorColor: Int,
        val indicatorMargin: Int,
        val indicatorPadding: Int,
        val indicatorWidth: Int,
        val verticalPadding: Int
    )
}
