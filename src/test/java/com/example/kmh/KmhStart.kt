// The start, standing in for the Android host and the GPS receiver: taps past the splash, hands MainActivity
// each speed (m/s) of -Dspeeds as a fix, prints what shows and is spoken, and draws target/kmh.png.
package com.example.kmh

import android.Manifest
import android.graphics.*
import android.location.Location
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.*
import com.google.android.gms.location.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

/**
 * NATIVE graphics mode makes view.draw paint real pixels, so the PNG holds an actual image of the
 * screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KmhStart {
    /**
     * An empty compose rule starts no activity of its own; it queries the composition that the
     * Robolectric-built MainActivity sets up.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val activity = speedometer(rule)
        // Fetched after launch, so this is the last TextToSpeech created by then.
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Repeated spaces leave blank pieces, which are dropped; with no property set, no fixes
        // are sent and only the picture is drawn; a non-numeric piece makes toFloat throw.
        for (speed in System.getProperty("speeds", "").split(" ").filter(String::isNotBlank)) {
            fix(activity, speed.toFloat())
            // Every node with Text semantics, its parts joined, e.g. "108.0 km/h | Límite: 90.0
            // km/h | Cambiar límite" after a 30 m/s fix.
            val shown = rule.onAllNodes(SemanticsMatcher.keyIsDefined(Text)).fetchSemanticsNodes().map { it.config[Text].joinToString() }
            println("$speed m/s: ${shown.joinToString(" | ")}; voz: ${speech.lastSpokenText ?: "-"}")
            // Cleared so that a fix that speaks nothing prints "-" rather than the previous
            // utterance.
            speech.clearLastSpokenText()
        }
        val view = activity.window.decorView
        // The decor view has been laid out by setup, so its size is known here.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        File("target/kmh.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

const val SPLASH = "Toca para empezar"

/** Starts MainActivity and waits until it has loaded the limit and shows the splash. */
fun launch(rule: ComposeTestRule, grantFine: Boolean) = Robolectric.buildActivity(MainActivity::class.java).also {
    // Granted before setup so the activity already holds the permission while it is being created.
    if (grantFine) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    it.setup()
    // waitUntil polls until the splash node exists and fails after its default timeout.
    rule.waitUntil { rule.onAllNodesWithText(SPLASH).fetchSemanticsNodes().isNotEmpty() }
}

/** Starts MainActivity with fine location granted and taps past the splash, as a user does. */
fun speedometer(rule: ComposeTestRule) = launch(rule, true).get().also { rule.onNodeWithText(SPLASH).performClick() }

/** Hands the LocationCallback that MainActivity registered a fix of this speed (m/s), or none. */
fun fix(activity: MainActivity, speed: Float?) {
    // The callback is a private field read by reflection; it must already be assigned, or the cast
    // fails on null.
    val callback = MainActivity::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
    // A null speed yields an empty list, i.e. a LocationResult with no locations.
    val fixes = listOfNotNull(speed?.let { Location("gps").apply { this.speed = it } })
    (callback.get(activity) as LocationCallback).onLocationResult(LocationResult.create(fixes))
}
