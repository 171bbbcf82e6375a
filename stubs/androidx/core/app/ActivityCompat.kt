// Stand-in for androidx.core's ActivityCompat (Google's Maven registry is not reachable here):
// hands the permission request on to the framework's Activity.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
