package br.com.aldevex.bfocus.widget.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.lang.ref.WeakReference

/**
 * Acompanha a Activity resumed do app hospedeiro e avisa `onResumed` a cada retomada.
 */
internal class ActivityTracker(private val onResumed: () -> Unit) : Application.ActivityLifecycleCallbacks {

    /**
     * Weak so tracking never keeps a finished Activity from being collected.
     */
    private var resumed: WeakReference<Activity>? = null

    /** Activity resumed atual — null se nenhuma está em foreground no app hospedeiro. */
    val current: Activity?
        get() {
            val activity = resumed?.get() ?: return null
            // A finishing or destroyed Activity counts as none in foreground.
            return if (activity.isFinishing || activity.isDestroyed) null else activity
        }

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
        // Runs after the reference is updated, so `current` already returns this Activity inside
        // the callback.
        onResumed()
    }

    override fun onActivityPaused(activity: Activity) {
        // Identity check: a pause of any other Activity leaves the tracked one in place.
        if (resumed?.get() === activity) resumed = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
