/*
 * Button that hides the dialog, applies the slider value as the in-memory speed limit, then saves
 * it in a coroutine on the activity's lifecycle scope, so the save is cancelled if the activity is
 * destroyed before it runs.
 */
package com.example.kmh

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

@Composable
fun SpeedDialogConfirmButton(
    activity: MainActivity,
    showDialog: MutableState<Boolean>,
    sliderValue: MutableState<Float>,
    maxSpeedGlobal: MutableState<Float>
) {
    Button(onClick = {
        showDialog.value = false
        maxSpeedGlobal.value = sliderValue.value
        // Guarda el nuevo valor de forma asíncrona
        activity.lifecycleScope.launch {
            SpeedPreferences.saveMaxSpeed(activity.applicationContext, sliderValue.value)
        }
    })
    { Text("Guardar") }
}
