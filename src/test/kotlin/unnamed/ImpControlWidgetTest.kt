/*
 * Tests the home-screen widget end to end against a local ImpServer on a free port. startWidget
 * stores the registration code and server URL in preferences, binds widget id 1 in Robolectric's
 * AppWidgetManager shadow and runs the widget's Glance composition on a background scope. Each
 * emitted RemoteViews is stored in shown. awaitText idles the main looper and inflates the latest
 * RemoteViews until the expected text appears. After each test the scope is cancelled and the
 * server stopped.
 */
package unnamed

import ImpServer
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.runComposition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalGlanceApi::class)
@RunWith(RobolectricTestRunner::class)
class ImpControlWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system choose a free port, which is read back when the server URL is stored.
     */
    private val server = ImpServer.start(0, "12345678")
    private val host = CoroutineScope(Dispatchers.Default)
    /**
     * Volatile because the collector writes it on a Dispatchers.Default thread while awaitText
     * reads it on the test thread.
     */
    @Volatile private var shown: RemoteViews? = null

    @After
    fun stop() {
        host.cancel()
        server.stop(0)
    }

    /** Starts the widget as a host does, pointed at the stand-in server, and returns its buttons. */
    private fun startWidget(code: String = "12345678"): List<View> {
        context.getSharedPreferences("ImpControlPrefs", Context.MODE_PRIVATE).edit()
            .putString("regCode", code).putString("serverUrl", "http://127.0.0.1:${server.address.port}/").commit()
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, ImpControlWidgetReceiver::class.java) }
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(1, info)
        // Maps the bound app widget id 1 to the GlanceId the composition needs, so it must come
        // after the binding above.
        val id = runBlocking { GlanceAppWidgetManager(context).getGlanceIdBy(1) }
        host.launch {
            ImpControlWidgetReceiver().glanceAppWidget
                .runComposition(context, id, sizes = listOf(DpSize(300.dp, 120.dp))).collect { shown = it }
        }
        // Waiting for the initial text ensures the first layout exists before clickable views are
        // collected in tree order.
        return views(awaitText("Currently playing: no data")).filter { it.hasOnClickListeners() }
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    /** Idles the main looper until the widget shows [text] and returns what it shows. */
    private fun awaitText(text: String): View {
        // 150 rounds of idling plus a 100 ms sleep give the widget about 15 seconds before the
        // test fails.
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            // Inflates the newest RemoteViews into a fresh FrameLayout each round, so later
            // emissions are seen.
            val root = shown?.apply(context, FrameLayout(context))
            if (root != null && views(root).any { (it as? TextView)?.text?.toString() == text }) return root
            Thread.sleep(100)
        }
        throw AssertionError("The widget never showed \"$text\"")
    }

    @Test
    fun buttonsPostCommandsAndShowTheServersSong() {
        val buttons = startWidget()
        // Seven clickable views; by tree order, index 0 is PLAY and index 2 is NEXT SONG.
        assertEquals(7, buttons.size)
        buttons[0].performClick() // PLAY
        awaitText("Currently playing: Song One")
        buttons[2].performClick() // NEXT SONG
        awaitText("Currently playing: Song Two")
    }

    @Test
    fun failedCommandLeavesTheSongAsItWas() {
        val buttons = startWidget()
        server.stop(0)
        buttons[2].performClick()
        shadowOf(Looper.getMainLooper()).idle() // hands the click to the widget
        // Gives the failed post time to finish before checking that the song text is unchanged.
        Thread.sleep(5000)
        awaitText("Currently playing: no data")
    }

    @Test
    fun pageWithoutSongLeavesTheSongAsItWas() {
        val crashes = mutableListOf<Throwable>()
        val old = Thread.getDefaultUncaughtExceptionHandler()
        // Collects crashes from any thread, so a failure while reading a page with no song shows
        // up in the assertion at the end.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val buttons = startWidget("00000000") // a wrong code: the page has no song in it
        buttons[0].performClick()
        shadowOf(Looper.getMainLooper()).idle() // hands the click to the widget
        Thread.sleep(5000)
        awaitText("Currently playing: no data")
        Thread.setDefaultUncaughtExceptionHandler(old)
        assertEquals(listOf<Throwable>(), crashes)
    }
}
