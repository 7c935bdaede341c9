/*
 * Draws the app's only screen in Compose: a splash that takes a tap anywhere in the full-screen
 * column, then a km/h readout with the current limit and a button that opens a dialog for choosing
 * a new limit. Speed and limit are MutableState owned by the caller, so the screen recomposes
 * whenever the activity writes them. Splash and dialog visibility are local remembered state. The
 * slider edits its own copy of the limit, and only the confirm button is also handed
 * maxSpeedGlobal and the activity.
 */
package com.example.kmh

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun MainActivityContent(maxSpeedGlobal: MutableState<Float>, activity: MainActivity, speedKmh: MutableState<Float>) {
    // Remembered so they survive recomposition; the screen starts on the splash with the dialog
    // closed.
    val showSplash = remember { mutableStateOf(true) }
    val showDialog = remember { mutableStateOf(false) }
    MaterialTheme {
        // The click handler exists only while the splash shows, so once it is dismissed, taps on
        // the readout do nothing.
        val onTap = if (showSplash.value) Modifier.clickable(onClick = SplashDismissAction(showSplash)) else Modifier
        Column(onTap.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            if (showSplash.value) {
                Text("kmh", style = MaterialTheme.typography.displayLarge)
                Text("Toca para empezar")
            } else {
                // String.format uses the default locale, so the decimal separator follows it; one
                // decimal, e.g. 111.6 km/h.
                Text("%.1f km/h".format(speedKmh.value), style = MaterialTheme.typography.displayMedium)
                Text("Límite: %.1f km/h".format(maxSpeedGlobal.value))
                Button(onClick = { showDialog.value = true }) { Text("Cambiar límite") }
            }
        }
        if (showDialog.value) {
            // Remembered inside the if, so it is created each time the dialog opens, seeded from
            // the current limit, and dropped on close; an unconfirmed slider position never
            // carries over to the next opening.
            val sliderValue = remember { mutableStateOf(maxSpeedGlobal.value) }
            AlertDialog(
                onDismissRequest = DialogDismissAction(showDialog),
                confirmButton = { SpeedDialogConfirmButton(activity, showDialog, sliderValue, maxSpeedGlobal) },
                dismissButton = { TextButton(onClick = DialogDismissAction(showDialog)) { Text("Cancelar") } },
                title = { Text("Límite de velocidad") },
                text = {
                    Column {
                        Text("%.1f km/h".format(sliderValue.value))
                        // The slider has no steps, so any fraction between 0 and 200 can be
                        // chosen.
                        Slider(sliderValue.value, SliderValueChange(sliderValue), valueRange = 0f..200f)
                    }
                }
            )
        }
    }
}
