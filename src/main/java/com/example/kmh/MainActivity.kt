/*
 * Tracks GPS speed and speaks a warning when it passes a stored limit. onCreate builds two Compose
 * states, current speed and limit, which the location callback writes and the screen content
 * reads. The limit starts at 90 and is replaced by the saved value before content is set. Location
 * updates start at once if fine location is already granted, otherwise after the permission
 * request grants it. onDestroy removes the callback and shuts down speech.
 */
package com.example.kmh

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.launch
import java.util.Locale

class MainActivity : ComponentActivity() {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private var tts: TextToSpeech? = null
    /**
     * Latch so the warning is spoken once per stretch above the limit; it clears only when speed
     * falls back to or below the limit.
     */
    private var speedAlertActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val speedKmh = mutableStateOf(0.0f)
        val maxSpeedGlobal = mutableStateOf(90.0f)

        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.getDefault()
                tts?.setSpeechRate(1.0f)
            }
        }

        // --- Configuración de GPS y TTS ---
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        val locationRequest = LocationRequest.create().apply {
            // Updates arrive about every 2000 ms, and never faster than every 1000 ms.
            interval = 2000
            fastestInterval = 1000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A null lastLocation is ignored; speed is in metres per second, so times 3.6
                // gives km/h, e.g. 25 m/s becomes 90 km/h.
                result.lastLocation?.let { loc ->
                    val vKmh = loc.speed * 3.6f
                    speedKmh.value = vKmh
                    // With limit 90, readings 95, 97, 88, 93 speak at 95, stay silent at 97, reset
                    // at 88 and speak again at 93; QUEUE_FLUSH cuts off any speech already
                    // playing.
                    if (vKmh > maxSpeedGlobal.value && !speedAlertActive) {
                        val textoVoz = "¡Estás yendo muy rápido! %.1f kilómetros por hora".format(vKmh)
                        tts?.speak(textoVoz, TextToSpeech.QUEUE_FLUSH, null, null)
                        speedAlertActive = true
                    } else if (vKmh <= maxSpeedGlobal.value) {
                        speedAlertActive = false
                    }
                }
            }
        }
        val locationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { perms ->
            if (perms[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
                startLocationUpdates(locationRequest)
            }
        }
        // When permission is not yet granted, both fine and coarse are requested, but only a fine
        // grant starts updates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates(locationRequest)
        } else {
            locationPermissionLauncher.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ))
        }
        // --- Fin de la configuración inicial ---

        lifecycleScope.launch {
            // Content is set only after the saved limit loads, though the callback may already
            // compare against 90 until then.
            maxSpeedGlobal.value = SpeedPreferences.loadMaxSpeed(applicationContext)
            setContent {
                MainActivityContent(maxSpeedGlobal, this@MainActivity, speedKmh)
            }
        }
    }


    private fun startLocationUpdates(request: LocationRequest) {
        // Callbacks run on the main looper, so the state writes happen on the UI thread.
        fusedLocationClient.requestLocationUpdates(request, locationCallback, mainLooper)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the callback stops further writes to this activity's state; speech is stopped
        // and then its engine is released.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        tts?.stop()
        tts?.shutdown()
    }

}
