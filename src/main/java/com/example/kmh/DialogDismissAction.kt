/*
 * Callable that hides a dialog by setting its shared visibility state to false.
 */
package com.example.kmh

import androidx.compose.runtime.MutableState

class DialogDismissAction(private val showDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDialog.value = false
    }
}
