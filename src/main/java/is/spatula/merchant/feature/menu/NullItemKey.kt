package `is`.spatula.merchant.feature.menu

import kotlin.jvm.internal.Lambda

// Default content type for grid items: always null.
object NullItemKey : Lambda<Nothing?>(1),
    Function1<Any?, Nothing?> {
    /**
     * The element is ignored, so null and non-null items give the same result.
     */
    override fun invoke(element: Any?): Nothing? = null
}
