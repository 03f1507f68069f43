/*
 * Runs a home-screen widget that sends remote-control commands to a server and shows the song the
 * server reports. provideGlance reads the registration code and server address from shared
 * preferences into fields, then composes MyContent, which lays out a row of icon buttons above a
 * status line. Each button calls callRemoteApi, which posts the code and an action name. On any
 * HTTP reply it waits four seconds in the composition's coroutine scope, posts the code alone, and
 * copies the first bold text of that reply into the status state. The receiver gives Android this
 * widget to render.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.background
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.components.CircleIconButton
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.unit.ColorProvider

import com.melvivia.impcontrol.R

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class ImpControlWidget : GlanceAppWidget() {

    /**
     * Filled from the "regCode" preference in provideGlance, or an empty string when unset, before
     * any button can send it.
     */
    lateinit var regCode: String

    /**
     * One client serves both the command request and the follow-up status request.
     */
    val client = OkHttpClient()
    /**
     * Default server address, replaced in provideGlance by the "serverUrl" preference when that
     * key is present.
     */
    var url = "https://remote-control.example/"
    private lateinit var scope: CoroutineScope

    /**
     * Preferences are read again on every call, so changed settings show up the next time the
     * widget's content is provided.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val sharedPreferences = context.getSharedPreferences("ImpControlPrefs", Context.MODE_PRIVATE)
        regCode = sharedPreferences.getString("regCode", "") ?: ""
        // The server's address can be pointed elsewhere, such as at the stand-in in stubs/.
        url = sharedPreferences.getString("serverUrl", url) ?: url
        provideContent {
            MyContent()
        }
    }

    /**
     * The form body is built by plain string insertion with no encoding, so action names already
     * carry '+' for spaces, as in "NEXT+SONG" meaning "NEXT SONG".
     */
    private fun callRemoteApi(actionName:String, setCurrent: (String) -> Unit){
        val request = Request.Builder()
            .url(url)
            .post(
                "p=$regCode&f=$actionName"
                    .toRequestBody("application/x-www-form-urlencoded".toMediaTypeOrNull())
            )
            .build()
        client.newCall(request).enqueue(object : Callback {
            // A failed command is only printed, and the displayed song stays as it was.
            override fun onFailure(call: Call, e: IOException) {
                println("error")
                println(call)
            }
            override fun onResponse(call: Call, response: Response) {
                response.close() // Only the status fetch below reads a reply
                // Give the action time to take effect, then fetch the current song
                scope.launch {
                    delay(4000)
                    // The status request sends only the registration code, with no f field.
                    val request = Request.Builder()
                        .url(url)
                        .post(
                            "p=$regCode"
                                .toRequestBody("application/x-www-form-urlencoded".toMediaTypeOrNull())
                        )
                        .build()
                    client.newCall(request).enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            println("error")
                            println(call)
                        }
                        override fun onResponse(call: Call, response: Response) {
                            // string() reads the whole body and closes the response.
                            val responseBody = response.body?.string()
                            if (responseBody != null) {
                                // The non-greedy match takes only the first pair, so "<strong>Song
                                // A</strong> by <strong>X</strong>" gives "Song A". Because '.'
                                // does not match line breaks, a title split across lines is not
                                // found.
                                var regex = Regex("<strong>(.*?)</strong>")
                                // A page without it, such as an error page, leaves the song as it was.
                                var matchResult = regex.find(responseBody)
                                if (matchResult != null) setCurrent(matchResult.groupValues[1])
                            }
                        }
                    })
                }
            }
        })
    }


    /**
     * Draws an icon-only round button with black content and no background. Its click sends this
     * button's action, and the reply's song goes to the shared setter.
     */
    @Composable
    internal fun ControlButton(resId : Int, actionName: String, setCurrent: (String) -> Unit) {
        CircleIconButton(
            imageProvider =  ImageProvider(resId),
            contentDescription = "",
            onClick = { callRemoteApi(actionName, setCurrent) },
            modifier = GlanceModifier,
            backgroundColor = null,
            contentColor = ColorProvider(Color.Black),
            key = ""
        )
    }

    @Composable
    private fun MyContent() {
        // Shows "no data" until a status reply matches, and remember keeps the value across
        // recompositions.
        val currentSong = remember { mutableStateOf("no data") }
        // callRemoteApi launches its delayed status fetch in this scope, so a button response can
        // only be handled after this content has composed once.
        scope = rememberCoroutineScope()
        // Empty 18dp rows pad the top and bottom, and a blue band sits above a grey panel that
        // holds the buttons and the status line.
        Column (verticalAlignment = Alignment.Top){
            Row (modifier = GlanceModifier.height(18.dp).fillMaxWidth()) {  }
            Row(modifier = GlanceModifier.height(18.dp).fillMaxWidth().padding(start=4.dp).background(Color(102, 136, 187))){ }
            Column(modifier = GlanceModifier.fillMaxWidth().background(Color(170, 170, 170))) {
                Row(modifier = GlanceModifier.fillMaxWidth().padding(start=4.dp, top=8.dp, bottom=8.dp)) {
                    ControlButton(R.drawable.play_button, "PLAY", {currentSong.value = it})
                    ControlButton(R.drawable.pause_button, "PAUSE", {currentSong.value = it})
                    ControlButton(R.drawable.forward_button, "NEXT+SONG", {currentSong.value = it})
                    ControlButton(R.drawable.eject_button, "EJECT", {currentSong.value = it})
                    ControlButton(R.drawable.plus, "ADD+TO+FAV", {currentSong.value = it})
                    ControlButton(R.drawable.minus, "REM+FROM+FAV", {currentSong.value = it})
                    ControlButton(R.drawable.share, "SHARE", {currentSong.value = it})
                }
                Row(modifier = GlanceModifier.height(22.dp).padding(start=4.dp, bottom=4.dp)) {
                    Text("Currently playing: ${currentSong.value}")
                }
            }
            Row(modifier = GlanceModifier.height(18.dp).fillMaxWidth()) {  }
        }
    }
}

/**
 * Android delivers widget updates through this receiver, which renders them with its
 * ImpControlWidget instance.
 */
class ImpControlWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ImpControlWidget()
}
