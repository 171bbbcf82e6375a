// Stand-in for androidx.core's ContextCompat (Google's Maven registry is not reachable here):
// hands the permission check on to the framework, so the host's permission state decides.
package androidx.core.content

import android.content.Context

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)
}
