/*
 * Checks MainActivity under Robolectric through the shared helpers launch, speedometer and fix. It
 * covers splash dismissal, the permission request when fine location is missing, m/s to km/h
 * conversion with spoken alerts, cancelling versus saving the limit dialog, the stored limit at
 * startup and speech teardown on destroy. The store is emptied before each test, so the 90 km/h
 * default holds unless a test saves otherwise. The stored and speech getters re-read on every
 * access, so each assertion sees current values.
 */
package com.example.kmh

import android.Manifest.permission.*
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Runs a blocking load on each access, so waitUntil can poll it for an asynchronous save.
     */
    private val stored get() = runBlocking { SpeedPreferences.loadMaxSpeed(app) }
    private val speech get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    // The store outlives each test's application.
    @Before fun emptyStore() = runBlocking { SpeedPreferences.clearMaxSpeed(app) }

    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    private fun setLimitInDialog(kmh: Float, button: String) {
        rule.onNodeWithText("Cambiar límite").performClick()
        // SetProgress moves the slider straight to the exact value instead of dragging it.
        rule.onNode(SemanticsMatcher.keyIsDefined(SetProgress)).performSemanticsAction(SetProgress) { it(kmh) }
        rule.onNodeWithText(button).performClick()
    }

    @Test fun splashGivesWayToSpeedometerOnTap() {
        // With fine location granted, no permission request is made at all.
        assertNull(shadowOf(launch(rule, true).get()).lastRequestedPermission)
        rule.onNodeWithText("Cambiar límite").assertDoesNotExist()
        rule.onNodeWithText(SPLASH).performClick()
        shows("0.0 km/h")
        shows("Límite: 90.0 km/h")
    }

    @Test fun locationIsAskedForWithoutFineGrant() {
        // Without the grant, fine and coarse are requested together, in that order.
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            shadowOf(launch(rule, false).get()).lastRequestedPermission.requestedPermissions)
    }

    @Test fun fixesShowInKmhAndAlertSpeaksOncePerCrossing() {
        val activity = speedometer(rule)
        // 30 m/s = 108.0 km/h crosses 90 and speaks, 31 (111.6) stays above and is silent, 25
        // (90.0) does not alert but lets the next 31 speak again, and the empty fix leaves the
        // readout at 111.6.
        listOf(30f, 31f, 25f, 31f, null).forEach { fix(activity, it) }
        shows("111.6 km/h")
        assertEquals(listOf("108.0", "111.6").map { "¡Estás yendo muy rápido! $it kilómetros por hora" }, speech.spokenTextList)
    }

    @Test fun dialogDismissLeavesLimitAndConfirmAppliesAndStoresIt() {
        speedometer(rule)
        setLimitInDialog(120f, "Cancelar")
        // The dialog closed on Cancelar, so its confirm button is gone.
        rule.onNodeWithText("Guardar").assertDoesNotExist()
        shows("Límite: 90.0 km/h")
        // Still the default, since the store was emptied before the test.
        assertEquals(90f, stored)
        setLimitInDialog(120f, "Guardar")
        shows("Límite: 120.0 km/h")
        // Saving completes asynchronously, so the store is polled rather than read once.
        rule.waitUntil { stored == 120f }
    }

    @Test fun storedLimitIsUsedAtStartAndClearGivesDefault() {
        runBlocking { SpeedPreferences.saveMaxSpeed(app, 70f) }
        // 20 m/s = 72.0 km/h, above the stored 70, so an alert is spoken.
        fix(speedometer(rule), 20f)
        shows("Límite: 70.0 km/h")
        assertEquals("¡Estás yendo muy rápido! 72.0 kilómetros por hora", speech.lastSpokenText)
        runBlocking { SpeedPreferences.clearMaxSpeed(app) }
        assertEquals(90f, stored)
    }

    @Test fun destroyShutsSpeechDown() {
        // Runs the full lifecycle through destroy.
        launch(rule, true).pause().stop().destroy()
        assertTrue(speech.isStopped && speech.isShutdown)
    }
}
