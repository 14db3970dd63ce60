/*
 * Drives the BFocus singleton end to end under Robolectric. Each test calls init with a config,
 * changes the backend's data or the session's state, and waits for the published state to follow:
 * the badge label, the release notes, the primary colour and the event strings such as "badge:•",
 * "notes:v1.4.0" and "error:CODE:detail". Polling is checked against the process lifecycle by
 * idling the main looper with and without a started activity. Logout is checked against cookies,
 * registered push devices and the badge. Some checks read private state by reflection, so they
 * depend on those field names staying as they are.
 */
package br.com.aldevex.bfocus.widget

import android.app.Activity
import android.os.Looper
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest : HostTest() {

    @Test
    fun `init starts a session from the backend and refuses a config mistake`() {
        // A secret-style key is refused before any session exists, as WidgetSettings.from also
        // refuses it, so isInitialized stays false.
        assertThrows(IllegalArgumentException::class.java) { BFocus.init(app, config("bf_sk_secret").build()) }
        assertFalse(BFocus.isInitialized)

        var observed = 0
        // The observer is added before init, so observed > 0 proves that init's first state push
        // reaches observers.
        BFocus.addStateObserver { observed++ }
        init()
        assertTrue(BFocus.isInitialized)
        // With no unread count and no seen timestamp kept, newer activity shows as the "•" dot.
        assertEquals("•", BFocus.badgeLabel)
        assertEquals(BFocusReleaseNotesState("v1.4.0", true, listOf("rn-2")), BFocus.releaseNotes)
        // The parsed colour carries alpha FF, the opaque form ColorParser gives to a #RRGGBB
        // value.
        assertEquals(0xFF0F766E.toInt(), BFocus.primaryColor)
        assertTrue(observed > 0)
        assertTrue("badge:•" in events && "notes:v1.4.0" in events)

        val session = BFocus.currentSession()
        init()
        // assertSame checks identity, so an identical config must not dispose and rebuild the
        // session.
        assertSame("same config keeps the session", session, BFocus.currentSession())
        init(config(user = "u-2").build())
        assertNotSame("another config rebuilds it", session, BFocus.currentSession())
    }

    @Test
    fun `polls every interval while the app is in the foreground, not in the background`() {
        // Ten seconds is the smallest interval WidgetSettings accepts; 9 is refused.
        init(config().pollIntervalSeconds(10).build())
        editData("\"version\": \"1.4.0\"", "\"version\": \"1.5.0\"")
        // Thirty seconds is three intervals with no activity started, so no poll may run. The
        // short sleep and the second idle give any fetch that did start time to deliver its result
        // before the label is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("v1.4.0", BFocus.releaseNotes?.label)
        Robolectric.buildActivity(Activity::class.java).setup() // an overdue poll runs at once
        await { BFocus.releaseNotes?.label == "v1.5.0" }
        editData("1.5.0", "1.6.0")
        // With an activity now resumed, one further 10 s interval must be enough for the next poll
        // to see 1.6.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        await { BFocus.releaseNotes?.label == "v1.6.0" }
    }

    @Test
    fun `refresh sees a changed data file`() {
        init()
        // The data now has "v1.5.0" where it had "1.4.0". The label is "v1.4.0" for "1.4.0" and
        // stays "v1.5.0" here, so the v prefix is added only when it is missing.
        editData("\"version\": \"1.4.0\"", "\"version\": \"v1.5.0\"")
        BFocus.refresh()
        await { BFocus.releaseNotes?.label == "v1.5.0" }
    }

    @Test
    fun `a token registered before init reaches the backend after it`() {
        BFocus.registerPushToken("tok-1")
        // The token is held before init. Its device entry shows the mixed-case appId lowercased
        // ("Com.Host.App" to "com.host.app"), platform "android" when none is given, and the
        // user's externalId.
        init(config().appId("Com.Host.App").build())
        await { backend.devices().isNotEmpty() }
        assertEquals(mapOf("token" to "tok-1", "platform" to "android", "app_id" to "com.host.app", "user" to "u-1"), backend.devices()[0])
    }

    @Test
    fun `logout unregisters the token, drops the session and empties the badge`() {
        init()
        BFocus.registerPushToken("tok-2", "fcm")
        await { backend.devices().isNotEmpty() }
        // An unread count from the embed replaces the dot with the number.
        BFocus.currentSession()!!.onEmbedUnread(4)
        assertEquals("4", BFocus.badgeLabel)
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://widget.sample-vendor.example", "sid=abc")
        BFocus.logout()
        assertEquals("sid=", cookies.getCookie("https://widget.sample-vendor.example")) // Robolectric keeps expired ones
        await { backend.devices().isEmpty() }
        // After logout the session is gone, the badge is empty and the last event announces that
        // empty badge.
        assertFalse(BFocus.isInitialized)
        assertEquals("", BFocus.badgeLabel)
        assertEquals("badge:", events.last())
        // The kept count went with the session; the token stays for the next one.
        init()
        assertEquals("•", BFocus.badgeLabel)
        await { backend.devices().isNotEmpty() }
    }

    @Test
    fun `a provider's hash clears an identity error, and without one onError reports it`() {
        init(config("bf_pk_unknown").build())
        // An unknown key gives the error event with a null detail, without throwing.
        assertEquals("error:WIDGET_KEY_INVALID:null", events.last())
        init(config("bf_pk_verified").build())
        assertEquals("error:WIDGET_VERIFIED_SESSION_REQUIRED:null", events.last())

        events.clear()
        // The session is dropped and the earlier events are cleared, so the check below sees only
        // what the provider case emits.
        BFocus.logout()
        val fresh = BackendStub.hmacHex("demo-secret", "u-1")
        val hash = "8b1b2a6bba3e0bcd1e6ebc7d0b3c1f2f8d2c7a9c3e0a6b8f5a1d4c2e9b7f6a3d" // not the user's
        // The static userHash does not match the user, yet the provider's value ends up in the
        // session's settings and no error event is left.
        init(config("bf_pk_verified").userHash(hash).userHashProvider { fresh }.build())
        assertTrue(events.none { it.startsWith("error") })
        assertEquals(fresh, BFocus.currentSession()!!.settings.userHash)
    }

    @Test
    fun `the badge counts unread, caps at 99, and marks activity newer than the seen one`() {
        init()
        val s = BFocus.currentSession()!!
        // Counts above 99 show as "99+".
        s.onEmbedUnread(120)
        assertEquals("99+", BFocus.badgeLabel)
        s.onEmbedUnread(0)
        // A count of 0 falls back to the dot, because activity is still newer than anything seen.
        assertEquals("•", BFocus.badgeLabel)
        // A seen timestamp equal to the latest activity clears the dot.
        s.onEmbedSeen("2026-12-01T10:00:00Z")
        assertEquals("", BFocus.badgeLabel)
        s.onEmbedSeen("2026-01-01T00:00:00Z") // older: the kept one stays
        // Moving the activity half a second later (10:00:00 to 10:00:00.5) makes it newer than the
        // kept seen time, so the dot returns after refresh.
        editData("2026-12-01T10:00:00Z", "2026-12-01T10:00:00.5Z")
        BFocus.refresh()
        await { BFocus.badgeLabel == "•" }
    }

    @Test
    fun `each banner id is asked once, and not while the widget is open`() {
        val asked = mutableListOf<List<*>>()
        init()
        val s = BFocus.currentSession()!!
        // While the widget is open, a newly unseen banner is held back rather than asked.
        s.setWidgetOpen(true)
        // Turning the banner flag on and emptying seen_by makes rn-1 an unseen banner. It is
        // listed after rn-2 because notes come newest first.
        editData("\"banner\": false", "\"banner\": true")
        editData("\"seen_by\": [\"u-1\"]", "\"seen_by\": []")
        BFocus.refresh()
        await { BFocus.releaseNotes?.ids == listOf("rn-2", "rn-1") }
        // rn-2 was asked at init; rn-1 waits for the widget to close.
        val banner = BFocus::class.java.getDeclaredField("pendingBanner").apply { isAccessible = true }
        asked += banner.get(null) as List<*>
        s.setWidgetOpen(false)
        asked += banner.get(null) as List<*>
        // The field holds only rn-2 while the widget is open and only rn-1 after it closes, so
        // rn-2 is never asked twice.
        assertEquals(listOf(listOf("rn-2"), listOf("rn-1")), asked)
    }
}
