package j2

import android.content.Context
import android.content.Intent

/**
 * The launcher badge of unread comic updates. The count is kept in the app's store and announced
 * with the badge broadcast that launchers listen for; the update notification carries it too.
 */
object BadgeHelper {
    fun setBadgeCount(context: Context, count: Int) {
        LocalStore.getInstance(context).prefs.edit().putInt("badge_count", count).apply()
        context.sendBroadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE")
            .putExtra("badge_count", count)
            .putExtra("badge_count_package_name", context.packageName))
    }

    fun clearBadge(context: Context) = setBadgeCount(context, 0)
}
