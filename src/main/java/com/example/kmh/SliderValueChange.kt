/*
 * Callable that copies each new slider value into the shared float state.
 */
package com.example.kmh

import androidx.compose.runtime.MutableState

class SliderValueChange(private val sliderValue: MutableState<Float>) : (Float) -> Unit {

    override fun invoke(value: Float) {
        sliderValue.value = value
    }
}
