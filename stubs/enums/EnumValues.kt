// Stand-in for the app-events SDK's enum table: the ordinals 1..count.
package enums

object EnumValues {
    fun ordinals(count: Int) = IntArray(count) { it + 1 }
}
