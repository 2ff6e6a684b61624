package g3

import model.QueryParam

/** Query maps from [QueryParam]s, in the given order. */
object MapFactory {
    @JvmStatic
    fun mapOf(vararg params: QueryParam): Map<String, String> = params.associate { it.key to it.value }

    @JvmStatic
    fun mapOfPairs(vararg params: QueryParam): Map<String, String> = mapOf(*params)

    @JvmStatic
    fun paramMapOf(vararg params: QueryParam): Map<String, String> = mapOf(*params)
}
