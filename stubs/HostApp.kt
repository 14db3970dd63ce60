/*
 * The Robolectric host app: what a real app process does and Robolectric doesn't. It creates the
 * androidx.startup provider, so ProcessLifecycleOwner follows the activities, and, since Robolectric
 * makes a new Application for each test in the same JVM, it first resets the singletons that would
 * otherwise outlive one test (BFocus, androidx.startup, ProcessLifecycleOwner, the WebView stand-in).
 */
package stubs

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import br.com.aldevex.bfocus.widget.BFocus
import br.com.aldevex.bfocus.widget.ui.EmbedController
import java.lang.reflect.Field
import java.lang.reflect.Modifier

class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        resetProcess()
        contentResolver.acquireContentProviderClient("$packageName.androidx-startup")?.close()
    }

    private fun resetProcess() {
        BFocus.currentSession()?.dispose()
        for (f in BFocus::class.java.declaredFields.filter { Modifier.isStatic(it.modifiers) }) {
            val value = f.open().get(null)
            when {
                value is MutableCollection<*> -> value.clear()
                !Modifier.isFinal(f.modifiers) -> f.set(null, if (f.type == Boolean::class.java) false else null)
            }
        }
        BFocus::class.java.field("tracker").get(null).let { it.javaClass.field("resumed").set(it, null) }
        // The cached WebView check is made lazy again, so a test can turn the stand-in off.
        BFocus::class.java.field("webViewSupported\$delegate").get(null).let {
            it.javaClass.field("initializer").set(it, { EmbedController.isSupported() })
            it.javaClass.field("_value").set(it, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
        }
        AppInitializer::class.java.field("sInstance").set(null, null)
        val owner = ProcessLifecycleOwner.get()
        for ((name, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)) {
            owner.javaClass.field(name).set(owner, value)
        }
        owner.javaClass.field("registry").set(owner, LifecycleRegistry(owner as LifecycleOwner))
        ShadowWebViewCompat.reset()
    }

    private fun Class<*>.field(name: String): Field = getDeclaredField(name).open()

    private fun Field.open(): Field = apply { isAccessible = true }
}
