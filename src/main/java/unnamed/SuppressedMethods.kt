/*
 * Finds Throwable's public addSuppressed(Throwable) and getSuppressed methods by reflection, once,
 * when the object initializes. A null field means no matching method was found.
 */
package unnamed

import java.lang.reflect.Method

object SuppressedMethods {
    @JvmField
    val addSuppressedMethod: Method?

    @JvmField
    val getSuppressedMethod: Method?

    init {
        val methods = Throwable::class.java.methods

        addSuppressedMethod = run {
            var expr: Method? = null

            for (method in methods) {
                if (method.name == "addSuppressed" &&
                    method.parameterTypes.let { types -> if (types.size == 1) types[0] else null } == Throwable::class.java
                ) {
                    expr = method
                    break
                }
            }

            expr
        }

        getSuppressedMethod = run {
            var expr: Method? = null

            for (method in methods) {
                // Matched by name alone, so the first getSuppressed in the methods array wins.
                if (method.name == "getSuppressed") {
                    expr = method
                    break
                }
            }

            expr
        }
    }
}
