// Stand-in for the uni-app runtime's API (io.dcloud.uts): the Android context, the JS callback
// wrapper and console. Only the members this plug-in calls.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context

object UTSAndroid {
    fun getAppContext(): Context? = ActivityThread.currentApplication()
}

// The host wraps each JS function that it hands to the plug-in in one.
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?)
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}
