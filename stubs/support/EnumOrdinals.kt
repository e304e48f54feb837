// Stand-in for the sign-in plugin's enum switch table.
package support

object EnumOrdinals {
    fun ordinalOf(value: Enum<*>?): Int = value?.ordinal ?: -1
}
