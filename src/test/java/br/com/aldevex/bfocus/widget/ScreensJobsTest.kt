package br.com.aldevex.bfocus.widget

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import br.com.aldevex.bfocus.widget.core.Rfc3986
import br.com.aldevex.bfocus.widget.core.UserPayload
import br.com.aldevex.bfocus.widget.internal.AndroidPlatform
import br.com.aldevex.bfocus.widget.ui.BFocusReleaseNotesActivity
import br.com.aldevex.bfocus.widget.ui.BFocusWidgetActivity
import br.com.aldevex.bfocus.widget.ui.EmbedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.ShadowWebViewCompat
import stubs.ShadowWebViewFeature

@RunWith(RobolectricTestRunner::class)
class ScreensJobsTest : HostTest() {

    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    private fun drain() {
        while (started() != null) continue
    }

    private fun <A : EmbedActivity> show(type: Class<A>): ActivityController<A> {
        val intent = started()!!
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    private val EmbedActivity.web get() = container.getChildAt(0) as WebView
    private val EmbedActivity.url get() = shadowOf(web).lastLoadedUrl

    private fun EmbedActivity.page(type: String, payload: String = "{}") =
        ShadowWebViewCompat.post(web, """{"type":"$type","payload":$payload}""")

    @Test
    fun `open shows the ticket in the widget, replays open on ready, and waits for init`() {
        init()
        BFocus.open(BFocusTarget.Ticket("t-9"))
        val widget = show(BFocusWidgetActivity::class.java).get()
        assertTrue(widget.url.startsWith("https://widget.sample-vendor.example/v1/embed.html#host=native&hp=1&"))
        assertTrue("&open=ticket%3At-9" in widget.url)
        assertEquals(listOf("open"), events.filter { it == "open" })
        widget.page("bfocus:ready", """{"hp":1}""")
        assertTrue("\"type\":\"bfocus:open\"" in shadowOf(widget.web).lastEvaluatedJavascript)

        BFocus.logout()
        started()
        BFocus.open(BFocusTarget.NewTicket)
        assertNull(started())
        init()
        assertTrue("&open=new" in show(BFocusWidgetActivity::class.java).get().url)
    }

    @Test
    fun `without WebView support the widget and the history open in the browser`() {
        ShadowWebViewFeature.supported = false
        init()
        BFocus.open(BFocusTarget.Chat())
        val intent = started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("https://widget.sample-vendor.example/v1/embed.html#host=browser&"))
        assertTrue(intent.dataString!!.endsWith("&open=chat"))
        BFocus.openReleaseNotesHistory()
        assertTrue("release-notes.html#host=browser&" in started()!!.dataString!! )
    }

    @Test
    fun `close, back and the page's close finish the widget, with one onClose each`() {
        init()
        for (closeBy in listOf<(BFocusWidgetActivity) -> Unit>(
            { BFocus.close() },
            { it.onBackPressedDispatcher.onBackPressed() },
            { it.page("bfocus:close") },
        )) {
            BFocus.open()
            val screen = show(BFocusWidgetActivity::class.java)
            closeBy(screen.get())
            assertTrue(screen.get().isFinishing)
            screen.pause().stop().destroy()
        }
        assertEquals(listOf("open", "close", "open", "close", "open", "close"), events.filter { it == "open" || it == "close" })
    }

    @Test
    fun `page messages reach the badge, colour, errors, links and downloads`() {
        init()
        BFocus.open()
        val widget = show(BFocusWidgetActivity::class.java).get()
        widget.page("bfocus:unread", """{"count":3}""")
        assertEquals("3", BFocus.badgeLabel)
        widget.page("bfocus:branding", """{"primary_color":"#112233"}""")
        assertEquals(0xFF112233.toInt(), BFocus.primaryColor)
        widget.page("bfocus:error", """{"code":"TICKET_LOAD","detail":"boom"}""")
        assertEquals("error:TICKET_LOAD:boom", events.last())
        widget.page("bfocus:error", """{"code":"WIDGET_USER_HASH_INVALID","detail":"expired"}""")
        var ioDone = false // the I/O thread is single, so this runs after any refresh the error began
        AndroidPlatform.runIo { AndroidPlatform.postMain { ioDone = true } }
        await { ioDone }
        assertEquals(listOf("error:TICKET_LOAD:boom", "error:WIDGET_USER_HASH_INVALID:expired"), events.filter { it.startsWith("error") })

        drain()
        widget.page("bfocus:openExternal", """{"url":"javascript:alert(1)"}""")
        assertNull(started())
        widget.page("bfocus:openExternal", """{"url":"mailto:help@example.org"}""")
        assertEquals(Uri.parse("mailto:help@example.org"), started()!!.data)

        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        widget.page("bfocus:download", """{"url":"http://files.example.org/a.pdf"}""")
        assertEquals(0, downloads.requestCount)
        widget.page("bfocus:download", """{"url":"https://files.example.org/r.pdf","filename":"../evil?.pdf"}""")
        assertEquals(1, downloads.requestCount)
        await { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Downloading evil.pdf…" }
    }

    @Test
    fun `an identity error from the page reloads the widget for the provider's new hash`() {
        init(config().userHashProvider { "fresh-hash" }.build())
        BFocus.open()
        val widget = show(BFocusWidgetActivity::class.java).get()
        widget.page("bfocus:error", """{"code":"WIDGET_USER_HASH_INVALID"}""")
        await { BFocus.currentSession()!!.settings.userHash == "fresh-hash" }
        assertTrue("user=${Rfc3986.encode(UserPayload.base64(BFocus.currentSession()!!.settings))}&" in widget.url)
        assertTrue(events.none { it.startsWith("error") })
    }

    @Test
    fun `a failed page load shows the offline screen, and retry loads it again`() {
        init()
        BFocus.open()
        val widget = show(BFocusWidgetActivity::class.java).get()
        val loading = widget.container.getChildAt(1)
        val offline = widget.container.getChildAt(2) as LinearLayout
        assertEquals(View.VISIBLE, loading.visibility)
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(widget.url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        shadowOf(widget.web).webViewClient.onReceivedError(widget.web, request, error)
        assertEquals(View.VISIBLE, offline.visibility)
        assertEquals(View.GONE, loading.visibility)

        offline.getChildAt(2).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(1, shadowOf(widget.web).reloadInvocations)
    }

    @Test
    fun `the page's file chooser gets the picked file`() {
        init()
        BFocus.open()
        val widget = show(BFocusWidgetActivity::class.java).get()
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        assertTrue(shadowOf(widget.web).webChromeClient.onShowFileChooser(widget.web, { picked = it }, params))
        assertTrue(widget.launchingExternalUi)
        val request = shadowOf(widget).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(widget).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
        assertEquals(listOf(Uri.parse("content://docs/1")), picked?.toList())
        assertFalse(widget.launchingExternalUi)
    }

    @Test
    fun `the history shows release notes, and its page's close finishes it`() {
        init()
        BFocus.openReleaseNotesHistory()
        val history = show(BFocusReleaseNotesActivity::class.java).get()
        assertTrue(history.url.startsWith("https://widget.sample-vendor.example/v1/release-notes.html#"))
        assertTrue(history.url.endsWith("&view=history"))
        history.page("bfocus:rn:closeHistory")
        assertTrue(history.isFinishing)

        BFocus.openReleaseNotesHistory()
        val again = show(BFocusReleaseNotesActivity::class.java)
        again.newIntent(BFocusReleaseNotesActivity.intent(app, listOf("rn-2")))
        // Android recreates an activity (on rotation) from its current intent.
        val rotated = Robolectric.buildActivity(BFocusReleaseNotesActivity::class.java, again.get().intent).setup()
        assertTrue("a rotated banner stays a banner", rotated.get().url.endsWith("&view=banner&ids=rn-2"))
    }

    @Test
    fun `a banner opens over the foreground activity, and once done is not asked again`() {
        init()
        assertNull("none while the app is in the background", started())
        val hostScreen = Robolectric.buildActivity(Activity::class.java).setup()
        val host = hostScreen.get()
        val intent = shadowOf(host).nextStartedActivity
        val banner = Robolectric.buildActivity(BFocusReleaseNotesActivity::class.java, intent).setup()
        assertTrue(banner.get().url.endsWith("&view=banner&ids=rn-2"))
        banner.get().onBackPressedDispatcher.onBackPressed()
        assertFalse("back leaves the banner to the page", banner.get().isFinishing)
        banner.get().page("bfocus:rn:done")
        assertTrue(banner.get().isFinishing)
        banner.pause().stop().destroy()
        hostScreen.pause().resume()

        init(config().pollIntervalSeconds(30).build())
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun `a push of the SDK opens its ticket or chat, and another push opens nothing`() {
        init()
        assertTrue(BFocus.handlePush(mapOf("bfocus" to "1", "type" to "ticket.reply", "ticket_id" to "t-5")))
        assertTrue(show(BFocusWidgetActivity::class.java).get().url.endsWith("&open=ticket%3At-5"))
        BFocus.close()

        val push = Intent().putExtra("bfocus", "1").putExtra("type", "chat.message").putExtra("conversation_id", "c-7")
        assertTrue(BFocus.handlePush(push))
        assertTrue(started()!!.component!!.className == BFocusWidgetActivity::class.java.name)

        drain()
        assertFalse(BFocus.handlePush(mapOf("type" to "ticket.reply", "ticket_id" to "t-5")))
        assertFalse(BFocus.isBFocusPush(mapOf("bfocus" to "0")))
        assertNull(started())
    }
}
