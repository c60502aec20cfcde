/*
 * Exposes SirDevicePolicyController to JavaScript as SirEnrollment and resolves each promise with
 * the controller's answer. applyPolicy parses the JSON first, stores its re-serialized text under
 * policy_json, and only then applies it.
 */
package com.alberia.filtering

import android.content.Context

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import org.json.JSONException
import org.json.JSONObject

/** Hands JavaScript the device-owner calls of SirDevicePolicyController. */
class SirEnrollmentModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "SirEnrollment"

  @ReactMethod
  fun isDeviceOwner(promise: Promise) = promise.resolve(SirDevicePolicyController.isDeviceOwner(reactApplicationContext))

  @ReactMethod
  fun isAdminActive(promise: Promise) = promise.resolve(SirDevicePolicyController.isAdminActive(reactApplicationContext))

  @ReactMethod
  fun releaseManagement(promise: Promise) = promise.resolve(SirDevicePolicyController.releaseManagement(reactApplicationContext))

  @ReactMethod
  fun applyPolicy(policyJson: String, promise: Promise) {
    // Bad JSON rejects with INVALID_POLICY and returns before storing, so the earlier stored
    // policy survives.
    val policy = try { JSONObject(policyJson) } catch (error: JSONException) {
      promise.reject("INVALID_POLICY", "The policy is not valid JSON.", error); return
    }
    // The policy is stored even when the app is not device owner, and commit writes synchronously,
    // so the next application start can reapply it.
    reactApplicationContext.getSharedPreferences("sir_agent", Context.MODE_PRIVATE)
      .edit().putString("policy_json", policy.toString()).commit()
    promise.resolve(SirDevicePolicyController.applyPolicy(reactApplicationContext, policy))
  }
}
