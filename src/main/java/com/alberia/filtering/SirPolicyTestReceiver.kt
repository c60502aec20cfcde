/*
 * Turns a broadcast's level, allow and block extras into a policy JSON object, saves it and hands
 * it to SirDevicePolicyController, but does nothing unless isDeviceOwner returns true.
 */
package com.alberia.filtering

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.json.JSONArray
import org.json.JSONObject

/** Builds a policy from the intent extras, stores it and applies it when the app is device owner. */
class SirPolicyTestReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (!SirDevicePolicyController.isDeviceOwner(context)) return
    // A missing level defaults to 2, and out-of-range values are clamped, so 0 becomes 1 and 7
    // becomes 5; the clamped level also picks the mode.
    val level = intent.getIntExtra("level", 2).coerceIn(1, 5)
    val allow = parseList(intent.getStringExtra("allow"))
    val block = parseList(intent.getStringExtra("block"))
    // Version runs from 9001 for level 1 to 9005 for level 5.
    val version = 9_000 + level
    val policy = JSONObject()
      .put("version", version).put("level", level)
      .put("mode", when (level) { 5 -> "deny_all"; 4 -> "apps_only"; 3 -> "allow_by_policy"; 2 -> "deny_by_category"; else -> "deny_known_bad" })
      .put("safeSearch", true)
      .put("domains", JSONObject().put("allow", JSONArray(allow)).put("block", JSONArray(block)))
      .put("categories", JSONArray()).put("apps", JSONArray()).put("schedules", JSONArray())
    // commit() writes synchronously, so the JSON is stored before applyPolicy runs.
    context.getSharedPreferences("sir_agent", Context.MODE_PRIVATE)
      .edit().putString("policy_json", policy.toString()).commit()
    SirDevicePolicyController.applyPolicy(context, policy)
  }

  // Splits a comma-separated extra into trimmed, non-blank entries.
  private fun parseList(v: String?) = v.orEmpty().split(',').map { it.trim() }.filter { it.isNotBlank() }
}
