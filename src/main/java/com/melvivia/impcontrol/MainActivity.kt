/*
 * Shows a remote-control screen made of a registration-code dialog, a grid of command buttons and
 * a WebView of the remote page. AppContent owns the code and dialog state, keeps the code in
 * private shared preferences, and passes it down to ButtonsRow and WebViewComponent.
 * WebViewComponent builds the WebView and hands it back through setWV. ButtonsRow uses that
 * reference to post the code with a command, then posts the code alone five seconds later so the
 * page reloads. While the WebView reference is still null, button presses post nothing.
 */
package com.melvivia.impcontrol

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.melvivia.impcontrol.ui.theme.ImpControlTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sets the themed Compose content for the activity, and all screen state lives in AppContent.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ImpControlTheme {
                AppContent()
            }
        }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AppContent() {
    // The dialog starts open in each new composition. It closes only when OK is pressed with a
    // non-empty code.
    var showDialog by remember { mutableStateOf(true) }
    var regCode by remember { mutableStateOf("") }
    // Because of remember, the WebView reference survives recompositions. setWV is given to
    // WebViewComponent, which fills it once the WebView is built, and the reference is then read
    // for button posts.
    val (webView, setWV) = remember { mutableStateOf<WebView?>(null) }
    val context = LocalContext.current
    val sharedPreferences = context.getSharedPreferences("ImpControlPrefs", Context.MODE_PRIVATE)

    // Load regCode from SharedPreferences once, so that the field can be emptied to type a new code
    remember {
        // A missing key falls back to an empty string, which keeps the dialog open through the
        // condition below.
        regCode = sharedPreferences.getString("regCode", "") ?: ""
    }

    Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
        Column(
            modifier = Modifier.padding(innerPadding)
        ) {
            // An empty code shows the dialog whatever showDialog holds, for example on a first
            // launch with nothing saved.
            if (showDialog || regCode.isEmpty()) {
                RegCodeDialog(regCode, onRegCodeChange = { regCode = it }, onDismiss = {
                    sharedPreferences.edit().putString("regCode", regCode).apply() // Save regCode
                    showDialog = regCode.isEmpty() // An empty code keeps the dialog open while it is typed
                })
            }
            // Clearing removes the saved key and empties the state, and both of these bring the
            // dialog back.
            ButtonsRow(
                regCode = regCode,
                onClearRegCode = {
                    sharedPreferences.edit().remove("regCode").apply() // Delete saved regCode
                    regCode = ""
                    showDialog = true
                },
                webView = webView
            )
            // A change to regCode recomposes this call, so the WebView gets the current code.
            WebViewComponent("http://imp.amiga.company/", regCode = regCode, setWV = setWV)
        }
    }
}

@Composable
fun RegCodeDialog(regCode: String, onRegCodeChange: (String) -> Unit, onDismiss: () -> Unit) {
    // onDismissRequest does nothing, so tapping outside or pressing back leaves the dialog open.
    // Only OK runs onDismiss.
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK") }
        },
        title = { Text("Registration Code") },
        text = {
            OutlinedTextField(
                value = regCode,
                onValueChange = onRegCodeChange,
                singleLine = true,
                label = { Text("00000000") }
            )
        }
    )
}

/**
 * Each command button passes its fixed command string to invokePost. The strings use '+' where the
 * labels have spaces, as form-encoded bodies do.
 */
@Composable
fun ButtonsRow(regCode: String, onClearRegCode: () -> Unit, webView: WebView?) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    Column {
        Row (verticalAlignment = Alignment.Top) {
            // The half-width button takes 0.5 of the row, and the second button's fillMaxWidth
            // fills the width that is left.
            Button(
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth(.5f),
                onClick = { invokePost(webView, regCode, context, coroutineScope, "PLAY") }
            ) { Text("PLAY") }
            Button(
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth(),
                onClick = { invokePost(webView, regCode, context, coroutineScope, "PAUSE") }
            ) { Text("PAUSE") }
        }
        Row (verticalAlignment = Alignment.Top) {
            Button(
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth(.5f),
                onClick = { invokePost(webView, regCode, context, coroutineScope, "NEXT+SONG") }
            ) { Text("NEXT SONG") }

            Button(
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth(),
                onClick = { invokePost(webView, regCode, context, coroutineScope, "EJECT") }
            ) { Text("EJECT") }
        }
        Row (verticalAlignment = Alignment.Top) {
            Button(
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth(.5f),
                onClick = { invokePost(webView, regCode, context, coroutineScope, "ADD+TO+FAV") }
            ) { Text("ADD TO FAV") }
            Button(
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth(),
                onClick = { invokePost(webView, regCode, context, coroutineScope, "REM+FROM+FAV") }
            ) { Text("REMOVE FROM FAV") }
        }
        Row (verticalAlignment = Alignment.Top) {
            Button(
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth(.5f),
                onClick = { invokePost(webView, regCode, context, coroutineScope, "SHARE") }
            ) { Text("SHARE") }
            Button(
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth(),
                onClick = {
                    onClearRegCode()
                }
            ) { Text("CHANGE REGCODE") }
        }
    }
}

/**
 * Suspends for five seconds, then posts only the code with no command, which reloads the page for
 * that code. A null WebView skips the post.
 */
private suspend fun refreshWebView(webView: WebView?, regCode: String) {
    delay(5000)
    webView?.postUrl("http://imp.amiga.company/", "p=$regCode".toByteArray())
}

// Posts a command for the code, then reloads the page after a delay
private fun invokePost(webView: WebView?, regCode: String, context: Context, coroutineScope: CoroutineScope, commandText: String) {
    // The body carries the code in p and the command in f. For example, code 1234 and PLAY give
    // p=1234&f=PLAY.
    webView?.postUrl("http://imp.amiga.company/", "p=$regCode&f=$commandText".toByteArray())
    if( regCode == "00000000") {
        Toast.makeText(context, "Action sent: $commandText", Toast.LENGTH_SHORT).show()
    }
    // The refresh runs in the composable's scope, so it is cancelled if ButtonsRow leaves
    // composition. Each press schedules its own refresh.
    coroutineScope.launch {
        refreshWebView(webView, regCode)
    }
}

@Composable
fun WebViewComponent(
    url: String,
    regCode: String,
    setWV: (WebView) -> Unit
) {
    // The page-finished script reads the code of the latest composition, not the WebView's first.
    val currentRegCode by rememberUpdatedState(regCode)
    // In preview mode an empty column is drawn in place of the WebView, so no WebView is built
    // there.
    if (LocalInspectionMode.current) {
        Column(modifier = Modifier.fillMaxSize()) {
        }
    } else {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    // evaluateJavascript in onPageFinished needs JavaScript enabled to fill the
                    // page's field.
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // Set the value directly in the password input field using JavaScript
                            evaluateJavascript("document.getElementById('password').value = ${JSONObject.quote(currentRegCode)}", null)
                        }
                    }
                    // Hands the new WebView to AppContent so ButtonsRow can post through it.
                    setWV(this)

                    // The first load happens only when a code is already known. With an empty code
                    // the WebView stays blank until a non-empty code arrives.
                    if (regCode.isNotEmpty()) {
                        postUrl(url, "p=$regCode".toByteArray())
                    }
                }
            },
            update = { webView ->
                if (regCode.isNotEmpty()) {
                    // update runs after creation and again when recomposition brings a new
                    // regCode. It posts the code each time, but nothing when the code is empty.
                    webView.postUrl(url, "p=$regCode".toByteArray())
                }
            }
        )
    }
}

/**
 * Renders AppContent in the IDE preview, where WebViewComponent draws its empty placeholder.
 */
@Preview(showBackground = true)
@Composable
fun AppContentPreview() {
    ImpControlTheme {
        AppContent()
    }
}
