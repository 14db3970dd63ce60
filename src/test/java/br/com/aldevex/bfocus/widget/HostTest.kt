package br.com.aldevex.bfocus.widget

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import java.io.File

/** Shared by the Robolectric tests: the backend stand-in on a copy of its data file, a config, waits. */
abstract class HostTest {
    @get:Rule
    val tmp = TemporaryFolder()
    lateinit var backend: BackendStub
    lateinit var data: File
    val events = mutableListOf<String>()
    val app: Application get() = RuntimeEnvironment.getApplication()

    private val recorder = object : BFocusListener {
        override fun onBadgeChanged(label: String) { events += "badge:$label" }
        override fun onReleaseNotesChanged(state: BFocusReleaseNotesState) { events += "notes:${state.label}" }
        override fun onError(code: String, detail: String?) { events += "error:$code:$detail" }
        override fun onOpen() { events += "open" }
        override fun onClose() { events += "close" }
    }

    @Before
    fun startBackend() {
        data = tmp.newFile("data.json").apply { writeText(File("stubs/backend-data.json").readText()) }
        backend = BackendStub(data)
        BFocus.addListener(recorder)
    }

    @After
    fun stopBackend() = backend.close()

    fun config(key: String = "bf_pk_demo", user: String = "u-1") =
        BFocusConfig.Builder(key, BFocusUser(user, "Ana"), BFocusCustomer("acme"))
            .apiBaseUrl(backend.baseUrl).product("app").audience(BFocusAudience.EXTERNAL)

    /** Init, then wait for the session's first backend call. */
    fun init(config: BFocusConfig = config().build()) {
        BFocus.init(app, config)
        var done = false
        BFocus.currentSession()!!.whenFirstCallDone { done = true }
        await { done }
    }

    fun editData(from: String, to: String) = data.writeText(data.readText().replace(from, to))

    /** Runs the main looper until [condition] holds (backend calls run on the SDK's I/O thread). */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out; events: $events" }
            Thread.sleep(10)
        }
    }
}
