/*
 * Callable that hides the splash screen by setting its shared state to false.
 */
package com.example.kmh

import androidx.compose.runtime.MutableState

class SplashDismissAction(private val showSplash: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        showSplash.value = false
    }
}
