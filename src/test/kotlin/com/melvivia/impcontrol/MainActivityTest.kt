/*
 * Drives MainActivity under Robolectric, with a WebView shadow that records each posted body
 * instead of loading it. Each test first calls launch, which clears the recorded posts and stores
 * any registration code under regCode before the activity starts. The test then clicks Compose
 * nodes through the empty compose rule, which attaches to the launched activity. Results are read
 * from the recorded posts, the shared preferences, the latest toast and the WebView shadow's last
 * evaluated script.
 */
package com.melvivia.impcontrol

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.PostingWebView::class])
class MainActivityTest {
    /** Robolectric's WebView loads nothing: this one records the bodies that the app posts. */
    @Implements(WebView::class)
    class PostingWebView : ShadowWebView() {
        @Implementation
        protected fun postUrl(url: String, postData: ByteArray) {
            assertEquals("http://imp.amiga.company/", url)
            // Kept in the companion list so the test reads the same record that each shadow
            // instance appends to.
            posts += String(postData)
        }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ImpControlPrefs", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity

    private fun launch(savedCode: String?) {
        posts.clear()
        // commit writes synchronously, so the activity sees the code when it starts; a null code
        // writes nothing.
        savedCode?.let { prefs.edit().putString("regCode", it).commit() }
        // The instance is kept for the WebView search and for replacing its content in the preview
        // test.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // Lets the first composition and the activity's initial post settle before the test
        // asserts.
        compose.waitForIdle()
    }

    /**
     * Depth-first search from the decor view: returns the view itself if it is a WebView, else the
     * first match among a group's children in order, else null.
     */
    private fun webView(view: View = activity.window.decorView): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun okKeepsDialogOnEmptyCodeAndSavesTypedOne() {
        launch(null)
        // With the field still empty, OK must leave the dialog open.
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Registration Code").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("12345678")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Registration Code").assertDoesNotExist()
        assertEquals("12345678", prefs.getString("regCode", null))
        // Saving the code posts only the form field p, with no command.
        assertEquals("p=12345678", posts.last())

        val page = shadowOf(webView())
        // Robolectric loads no page, so the test fires onPageFinished by hand and checks that the
        // client writes the code into the page's password field.
        page.webViewClient.onPageFinished(webView(), "http://imp.amiga.company/")
        assertEquals("document.getElementById('password').value = \"12345678\"", page.lastEvaluatedJavascript)
    }

    @Test
    fun savedCodeFillsDialogAndPostsPage() {
        launch("12345678")
        compose.onNode(hasSetTextAction()).assert(hasText("12345678"))
        assertEquals("p=12345678", posts.last())
    }

    @Test
    fun commandPostsThenReloadsFiveSecondsLaterAndToastsForDemoCode() {
        launch("00000000")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("NEXT SONG").performClick()
        // Spaces in the command are form-encoded as plus signs, and the same encoded text appears
        // in the toast shown for the 00000000 code.
        assertEquals("p=00000000&f=NEXT+SONG", posts.last())
        assertEquals("Action sent: NEXT+SONG", ShadowToast.getTextOfLatestToast())
        // At 4900 ms there is no new post yet; 200 ms more passes the five-second mark, and the
        // page is reposted with the code alone.
        compose.mainClock.advanceTimeBy(4900)
        assertEquals("p=00000000&f=NEXT+SONG", posts.last())
        compose.mainClock.advanceTimeBy(200)
        assertEquals("p=00000000", posts.last())
    }

    @Test
    fun commandWithOtherCodeShowsNoToast() {
        launch("12345678")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("REMOVE FROM FAV").performClick()
        // The button's label and the command it posts differ: REMOVE FROM FAV sends REM FROM FAV.
        assertEquals("p=12345678&f=REM+FROM+FAV", posts.last())
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun changeRegcodeForgetsCodeAndReopensDialog() {
        launch("12345678")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("CHANGE REGCODE").performClick()
        assertFalse(prefs.contains("regCode"))
        compose.onNode(hasSetTextAction()).assert(hasText(""))
        compose.onNodeWithText("Registration Code").assertExists()
    }

    @Test
    fun previewDrawsButtonsWithoutWebView() {
        launch("12345678")
        // With inspection mode on, the preview must draw the buttons while leaving no WebView in
        // the view tree.
        activity.setContent { CompositionLocalProvider(LocalInspectionMode provides true) { AppContentPreview() } }
        compose.onNodeWithText("CHANGE REGCODE").assertExists()
        assertNull(webView())
    }

    companion object {
        val posts = mutableListOf<String>()
    }
}
