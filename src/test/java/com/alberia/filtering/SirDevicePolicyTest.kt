/*
 * Checks what device-owner policies do to a Robolectric device holding six installed packages, one
 * of them a system app. Policies arrive through the controller directly, through SirEnrollment,
 * through application start, or as a broadcast to SirPolicyTestReceiver. Most tests call own()
 * first, because without a device owner nothing changes. Effects are read back from user
 * restrictions, the suspended and uninstall-blocked sets, hidden flags, application restrictions
 * and the always-on VPN settings.
 */
package com.alberia.filtering

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.os.UserManager
import com.alberia.filtering.stubs.ShadowDevicePolicyService
import com.facebook.react.bridge.BridgeReactContext
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.util.ReflectionHelpers

/** Device-owner policy through SirDevicePolicyController, SirEnrollment and SirPolicyTestReceiver. */
@RunWith(RobolectricTestRunner::class)
class SirDevicePolicyTest {
  private val app = RuntimeEnvironment.getApplication()
  private val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
  private val admin = ComponentName(app, SirDeviceAdminReceiver::class.java)
  private val prefs = app.getSharedPreferences("sir_agent", Context.MODE_PRIVATE)
  private val enrollment = SirEnrollmentModule(BridgeReactContext(app))

  init {
    // A mixed-case name and a system-flagged package are included; level 4 is expected to suspend
    // the first and spare the second.
    mapOf("com.android.chrome" to 0, "com.android.vending" to 0, "com.game.example" to 0, "com.notes.example" to 0,
      "com.Mixed.Example" to 0, "com.system.example" to ApplicationInfo.FLAG_SYSTEM).forEach { (name, appFlags) ->
      shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().apply { packageName = name; flags = appFlags }
      })
    }
  }

  /**
   * own() makes the admin device owner through this shadow, and application restrictions are read
   * back through it.
   */
  private val service = Shadow.extract<ShadowDevicePolicyService>(dpm)

  private fun own() = service.setDeviceOwner(admin)
  private fun apply(policy: String) = SirDevicePolicyController.applyPolicy(app, JSONObject(policy))
  private fun installsBlocked() = app.getSystemService(UserManager::class.java)!!.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS)
  // Robolectric's device-policy service keeps these sets; its getters need an active admin and can't see hidden packages.
  private fun inSet(set: String, name: String) = name in ReflectionHelpers.getStaticField<Set<String>>(ShadowDevicePolicyManager::class.java, set)
  private fun suspended(name: String) = inSet("suspendedPackages", name)
  /**
   * Checks the app's own package, which level 4 is expected to protect from uninstall.
   */
  private fun uninstallBlocked() = inSet("uninstallBlockedPackages", app.packageName)
  private fun hidden(name: String) = app.packageManager.getApplicationHiddenSettingAsUser(name, Process.myUserHandle())

  @Test
  fun levelFourLocksTheDeviceDown() {
    own()
    // Level 4 blocks installs, suspends and hides both com.android packages, and sets
    // DnsOverHttpsMode off for com.android.chrome. It also pins the app as always-on VPN without
    // lockdown and leaves the app itself unsuspended.
    assertTrue(apply("""{"level":4}"""))
    assertTrue(installsBlocked())
    for (name in listOf("com.android.chrome", "com.android.vending")) {
      assertTrue(suspended(name))
      assertTrue(hidden(name))
    }
    assertEquals("off", service.getApplicationRestrictions("com.android.chrome").getString("DnsOverHttpsMode"))
    assertTrue(uninstallBlocked())
    assertEquals(app.packageName, dpm.getAlwaysOnVpnPackage(admin))
    assertFalse(dpm.isAlwaysOnVpnLockdownEnabled(admin))
    assertFalse(suspended(app.packageName))
  }

  @Test
  fun denyAllAndSchedulesForNowSetLockdown() {
    own()
    // Level 5 turns on always-on VPN lockdown.
    apply("""{"level":5}""")
    assertTrue(dpm.isAlwaysOnVpnLockdownEnabled(admin))

    // DAY_OF_WEEK runs from 1 for Sunday to 7, so today is 0 to 6, and (today + 1) % 7 is
    // tomorrow, which turns Saturday's 6 into 0.
    val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
    // A whole-day block schedule (minutes 0 to 1440) for another day leaves lockdown off; the same
    // schedule for today turns it on, along with the install block.
    apply("""{"level":1,"schedules":[{"daysOfWeek":"${(today + 1) % 7}","startMinute":0,"endMinute":1440,"action":"block"}]}""")
    assertFalse(dpm.isAlwaysOnVpnLockdownEnabled(admin))
    apply("""{"level":1,"schedules":[{"daysOfWeek":"$today","startMinute":0,"endMinute":1440,"action":"block"}]}""")
    assertTrue(dpm.isAlwaysOnVpnLockdownEnabled(admin))
    assertTrue(installsBlocked())
  }

  @Test
  fun appEntriesAppsOnlyAndLaterLowerLevels() {
    own()
    // At level 4, allow entries spare their packages, while each other non-system package, the
    // mixed-case one included, stays suspended.
    apply("""{"level":4,"apps":[{"packageName":"com.android.chrome","action":"allow"},{"packageName":"com.game.example","action":"allow"}]}""")
    assertFalse(suspended("com.android.chrome"))
    assertFalse(hidden("com.android.chrome"))
    assertTrue(suspended("com.android.vending"))
    assertFalse(suspended("com.game.example"))
    assertTrue(suspended("com.notes.example"))
    assertFalse(suspended("com.system.example"))
    assertTrue(suspended("com.Mixed.Example"))

    // A later level 2 policy lifts level 4's suspensions, hiding and install block; only its own
    // block entries stay suspended.
    apply("""{"level":2,"apps":[{"packageName":"com.game.example","action":"block"},{"packageName":"com.Mixed.Example","action":"block"}]}""")
    assertFalse(suspended("com.android.vending"))
    assertFalse(hidden("com.android.vending"))
    assertFalse(suspended("com.notes.example"))
    assertTrue(suspended("com.game.example"))
    assertTrue(suspended("com.Mixed.Example"))
    assertFalse(installsBlocked())
  }

  @Test
  fun withoutDeviceOwnerNothingChanges() {
    // Without own(), applyPolicy returns false and leaves the device untouched.
    assertFalse(apply("""{"level":4}"""))
    assertFalse(installsBlocked())
    assertFalse(suspended("com.android.chrome"))
  }

  @Test
  fun applicationStartReappliesTheStoredPolicy() {
    own()
    // No stored policy, and then unreadable JSON, both leave the device unchanged without
    // throwing; onCreate reapplies a readable policy.
    SirDevicePolicyController.applyCachedPolicy(app)
    assertFalse(installsBlocked())
    prefs.edit().putString("policy_json", "{broken").commit()
    SirDevicePolicyController.applyCachedPolicy(app)
    assertFalse(installsBlocked())
    prefs.edit().putString("policy_json", """{"level":4}""").commit()
    app.onCreate()
    assertTrue(installsBlocked())
  }

  @Test
  fun enrollmentAppliesStoresAndRejectsPolicies() {
    // The app is not owner yet, so the policy is still stored but applying it resolves false.
    assertEquals(false, JsPromise().also { enrollment.applyPolicy("""{"level":4}""", it) }.value)
    assertEquals(4, JSONObject(prefs.getString("policy_json", null)!!).getInt("level"))
    assertFalse(installsBlocked())

    own()
    assertEquals(true, JsPromise().also { enrollment.applyPolicy("""{"level":5}""", it) }.value)
    assertEquals(5, JSONObject(prefs.getString("policy_json", null)!!).getInt("level"))
    assertTrue(installsBlocked())

    // Invalid JSON rejects with INVALID_POLICY and keeps the level 5 policy stored.
    assertEquals("INVALID_POLICY", JsPromise().also { enrollment.applyPolicy("{level", it) }.code)
    assertEquals(5, JSONObject(prefs.getString("policy_json", null)!!).getInt("level"))
  }

  @Test
  fun releaseManagementThroughEnrollmentUndoesEverything() {
    own()
    apply("""{"level":5}""")
    assertEquals(true, JsPromise().also(enrollment::isDeviceOwner).value)
    assertEquals(true, JsPromise().also(enrollment::isAdminActive).value)

    // Releasing lifts the restrictions, suspensions, hiding, VPN pin, uninstall block and
    // application restrictions. It also stops SirVpnService and leaves the app neither owner nor
    // active admin.
    assertEquals(true, JsPromise().also(enrollment::releaseManagement).value)
    assertFalse(installsBlocked())
    assertFalse(suspended("com.android.chrome"))
    assertFalse(hidden("com.android.vending"))
    assertNull(dpm.getAlwaysOnVpnPackage(admin))
    assertFalse(uninstallBlocked())
    assertTrue(service.getApplicationRestrictions("com.android.chrome").isEmpty)
    assertEquals(SirVpnService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals(false, JsPromise().also(enrollment::isDeviceOwner).value)
    assertEquals(false, JsPromise().also(enrollment::isAdminActive).value)
  }

  @Test
  fun testReceiverStoresAndAppliesItsPolicyOnlyAsDeviceOwner() {
    // block is a comma list with spaces, and the stored policy is expected to hold it split and
    // trimmed, in order.
    val broadcast = Intent().setComponent(ComponentName(app, SirPolicyTestReceiver::class.java))
      .putExtra("level", 4).putExtra("allow", "school.example").putExtra("block", "example.org, ads.example")
    app.sendBroadcast(broadcast)
    // Idling the main looper delivers the queued broadcast before the check.
    shadowOf(Looper.getMainLooper()).idle()
    // Without a device owner the receiver stores nothing.
    assertNull(prefs.getString("policy_json", null))

    own()
    app.sendBroadcast(broadcast)
    shadowOf(Looper.getMainLooper()).idle()
    val policy = JSONObject(prefs.getString("policy_json", null)!!)
    // Level 4 is expected to be stored as mode apps_only.
    assertEquals("apps_only", policy.getString("mode"))
    assertEquals("""["example.org","ads.example"]""", policy.getJSONObject("domains").getJSONArray("block").toString())
    assertEquals("""["school.example"]""", policy.getJSONObject("domains").getJSONArray("allow").toString())
    assertTrue(suspended("com.android.vending"))
  }
}
