/*
 * The example: a short host app, as Robolectric runs it, that uses the SDK the way an app does and prints
 * what comes back. Run it with `mvn -B test -Dtest=ExampleHost`; it asserts nothing.
 */
package example

import android.os.Looper
import android.webkit.WebView
import br.com.aldevex.bfocus.widget.BFocus
import br.com.aldevex.bfocus.widget.BFocusConfig
import br.com.aldevex.bfocus.widget.BFocusCustomer
import br.com.aldevex.bfocus.widget.BFocusListener
import br.com.aldevex.bfocus.widget.BFocusReleaseNotesState
import br.com.aldevex.bfocus.widget.BFocusTarget
import br.com.aldevex.bfocus.widget.BFocusUser
import br.com.aldevex.bfocus.widget.ui.BFocusWidgetActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import stubs.ShadowWebViewCompat
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() = BackendStub(File("stubs/backend-data.json")).use { backend ->
        val app = RuntimeEnvironment.getApplication()
        BFocus.addListener(object : BFocusListener {
            override fun onBadgeChanged(label: String) = println("event badge: $label")
            override fun onReleaseNotesChanged(state: BFocusReleaseNotesState) = println("event release notes: $state")
            override fun onError(code: String, detail: String?) = println("event error: $code $detail")
            override fun onOpen() = println("event open")
            override fun onClose() = println("event close")
        })
        val config = BFocusConfig.Builder("bf_pk_demo", BFocusUser("u-1", "Ana"), BFocusCustomer("acme"))
            .apiBaseUrl(backend.baseUrl).product("app").build()
        BFocus.init(app, config)
        settle()
        println("badge: ${BFocus.badgeLabel}")
        println("release notes: ${BFocus.releaseNotes?.label} (unseen: ${BFocus.releaseNotes?.hasUnseen})")
        println("primary colour: #%08X".format(BFocus.primaryColor))

        BFocus.open(BFocusTarget.Ticket("t-9"))
        val widget = Robolectric.buildActivity(BFocusWidgetActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val web = widget.container.getChildAt(0) as WebView
        println("widget loads: ${shadowOf(web).lastLoadedUrl}")
        ShadowWebViewCompat.post(web, """{"type":"bfocus:unread","payload":{"count":2}}""")
        println("badge after the page's unread: ${BFocus.badgeLabel}")

        BFocus.registerPushToken("example-token")
        settle()
        println("backend devices: ${backend.devices()}")
        println("push handled: ${BFocus.handlePush(mapOf("bfocus" to "1", "type" to "chat.message"))}")

        BFocus.logout()
        settle()
        println("after logout: initialized=${BFocus.isInitialized}, backend devices: ${backend.devices()}")
    }

    /** Lets the SDK's backend calls finish and their results reach the main thread. */
    private fun settle() = repeat(50) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
