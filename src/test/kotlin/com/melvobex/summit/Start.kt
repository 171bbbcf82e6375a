package com.melvobex.summit

import android.app.Activity
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start: Robolectric plays Android, the host. This starts the manifest's launcher activity
 * and prints what its first screen shows. The test run leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(launcher, launch).setup().get()
        for (id in listOf(R.id.textViewWelcomeAndCongrats, R.id.textViewLevelRules, R.id.textViewRules)) {
            println(screen.findViewById<TextView>(id).text)
        }
    }
}
