package `is`.spatula.merchant.core.notifications

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Whether this device is subscribed to order pushes, kept in preferences so it survives restarts. */
@Singleton
class PushSubscriptionStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences("push_subscription", Context.MODE_PRIVATE)

    var isSubscribed: Boolean
        get() = prefs.getBoolean(KEY_SUBSCRIBED, false)
        set(value) = prefs.edit().putBoolean(KEY_SUBSCRIBED, value).apply()

    private companion object {
        const val KEY_SUBSCRIBED = "subscribed"
    }
}
