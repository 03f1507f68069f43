/*
 * Wraps app content in MaterialTheme, keeping its default colours, typography and shapes.
 */
package com.melvivia.impcontrol.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun ImpControlTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
