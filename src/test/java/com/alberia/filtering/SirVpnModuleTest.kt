/*
 * Calls SirVpn the way JavaScript does, on modules that reactModules takes from MainApplication's
 * React host, with JsPromise recording each outcome. hostActivity registers a resumed activity as
 * the context's current one, which activate needs to ask for consent. Answers reach the module
 * through onActivityResult with the same request code. Started activities and services are read
 * back from Robolectric's application shadow.
 */
package com.alberia.filtering

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The application's React Native host and the SirVpn module, called as JavaScript calls them. */
@RunWith(RobolectricTestRunner::class)
class SirVpnModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val context = BridgeReactContext(app)
  private val modules = reactModules(app, context)
  private val vpn = modules.getValue("SirVpn") as SirVpnModule

  private fun hostActivity() = Robolectric.buildActivity(Activity::class.java).setup().get().also(context::onHostResume)

  @Test
  fun hostHandsOutSirVpnPackageWithBothModules() {
    // reactModules filters out MainReactPackage's modules, so only SirVpnPackage's two remain.
    assertEquals(setOf("SirVpn", "SirEnrollment"), modules.keys)
  }

  @Test
  fun activateWithoutActivityRejects() {
    val promise = JsPromise().also(vpn::activate)
    assertEquals("NO_ACTIVITY", promise.code)
  }

  @Test
  fun activateAsksForConsentAndStartsTheFilterWhenGranted() {
    val activity = hostActivity()
    val promise = JsPromise().also(vpn::activate)
    assertEquals(7412, shadowOf(activity).nextStartedActivityForResult.requestCode)
    // The promise stays pending until the consent answer arrives.
    assertNull(promise.value)

    context.onActivityResult(activity, 7412, Activity.RESULT_OK, null)
    assertEquals(true, promise.value)
    assertEquals(SirVpnService.ACTION_START, shadowOf(app).nextStartedService.action)
  }

  @Test
  fun activateResolvesFalseWhenConsentIsRefused() {
    val activity = hostActivity()
    val promise = JsPromise().also(vpn::activate)
    context.onActivityResult(activity, 7412, Activity.RESULT_CANCELED, null)
    assertEquals(false, promise.value)
    // Refused consent resolves false and starts no service.
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun activateStartsTheFilterAtOnceWhenAlreadyAllowed() {
    // A null prepare result means consent was already given, so activate starts the service
    // without asking.
    ShadowVpnService.setPrepareResult(null)
    val activity = hostActivity()
    val promise = JsPromise().also(vpn::activate)
    assertEquals(true, promise.value)
    assertNull(shadowOf(activity).nextStartedActivityForResult)
    assertEquals(SirVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
  }

  @Test
  fun openWifiSettingsOpensItInANewTaskOrRejects() {
    val opened = JsPromise().also(vpn::openWifiSettings)
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_WIFI_SETTINGS, intent.action)
    // The flags are masked so only the new-task bit is compared.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    assertEquals(true, opened.value)

    // With activity checks on, starting an intent that nothing resolves throws, and
    // openWifiSettings then rejects with WIFI_SETTINGS_FAILED.
    shadowOf(app).checkActivities(true)
    assertEquals("WIFI_SETTINGS_FAILED", JsPromise().also(vpn::openWifiSettings).code)
  }
}
