/*
 * Exposes a React Native module that gets VPN consent, starts SirVpnService in the foreground,
 * reports whether it runs and opens Wi-Fi settings. When consent is still needed, activate parks
 * its promise in permissionPromise and the activity listener settles it once the matching result
 * arrives.
 */
package com.alberia.filtering

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SirVpnModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  private val requestCode = 7412
  private var permissionPromise: Promise? = null
  private val listener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, code: Int, result: Int, data: Intent?) {
      // Results for other activity requests also reach this listener and are ignored.
      if (code != requestCode) return
      if (result == Activity.RESULT_OK) {
        startFilter()
        permissionPromise?.resolve(true)
      } else permissionPromise?.resolve(false)
      // Cleared so that a later result cannot settle a promise that was already settled.
      permissionPromise = null
    }
  }

  init { context.addActivityEventListener(listener) }

  override fun getName() = "SirVpn"

  @ReactMethod
  fun activate(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) { promise.reject("NO_ACTIVITY", "The Android activity is unavailable."); return }
    val prepared = VpnService.prepare(context)
    // A null intent means consent was already given, so the service starts without showing any
    // screen.
    if (prepared == null) { startFilter(); promise.resolve(true); return }
    // Only one consent request is tracked, so an earlier pending promise is rejected before it is
    // replaced.
    permissionPromise?.reject("ACTIVATION_REPLACED", "A newer activation request replaced this one.")
    permissionPromise = promise
    activity.startActivityForResult(prepared, requestCode)
  }

  @ReactMethod
  fun status(promise: Promise) = promise.resolve(SirVpnService.isRunning())

  @ReactMethod
  fun openWifiSettings(promise: Promise) {
    try {
      // NEW_TASK is needed because the module's context is not an activity.
      Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).also(context::startActivity)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("WIFI_SETTINGS_FAILED", "Android Wi-Fi settings could not be opened.", error)
    }
  }

  private fun startFilter() = ContextCompat.startForegroundService(context, Intent(context, SirVpnService::class.java).setAction(SirVpnService.ACTION_START))
}
