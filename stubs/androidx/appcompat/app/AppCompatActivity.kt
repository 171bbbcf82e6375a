// Stand-in for androidx.appcompat's AppCompatActivity (Google's Maven registry is not reachable here):
// the app's activities extend it, and the framework's Activity does all that they call.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
