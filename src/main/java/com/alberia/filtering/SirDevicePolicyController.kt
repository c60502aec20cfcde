/*
 * Enforces a JSON filtering policy on an Android device where this app is Device Owner, and undoes
 * it on release. applyPolicy works out a level from the policy and its time schedules and maps
 * that level to a mode. From these it sets user restrictions, DNS and always-on VPN settings, and
 * a set of suspended packages. That set is saved in the sir_agent preferences, so the next apply
 * can unsuspend packages that dropped out and releaseManagement can unsuspend all of them before
 * it gives up Device Owner status. applyPolicy, releaseManagement and refreshPublicAdminIdentity
 * do nothing unless the app is Device Owner.
 */
package com.alberia.filtering

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.util.Log
import org.json.JSONObject
import java.util.Calendar
import java.util.concurrent.Executors

/**
 * Centralised Device Owner enforcement.
 *
 * Uses package suspension, user restrictions, always-on VPN and encrypted-DNS controls.
 * The app's own package and protected system packages are never suspended.
 */
object SirDevicePolicyController {
    /**
     * One preferences file holds both the cached policy JSON under policy_json and the set of
     * packages this object last suspended.
     */
    private const val PREFS = "sir_agent"
    private const val MANAGED_PACKAGES_KEY = "managed_blocked_packages"
    private const val TAG = "SirDevicePolicy"

    private val storePackages = setOf(
        "com.android.vending",
        "com.sec.android.app.samsungapps"
    )
    /**
     * Browsers and stores are blocked at level 4 and above, and are hidden as well as suspended.
     */
    private val browserPackages = setOf(
        "com.android.chrome",
        "com.sec.android.app.sbrowser",
        "org.mozilla.firefox",
        "com.microsoft.emmx",
        "com.opera.browser",
        "com.brave.browser"
    )
    /**
     * safePackage rejects these, so they are never suspended or hidden.
     */
    private val protectedPackages = setOf(
        "com.android.settings",
        "com.android.systemui",
        "com.google.android.gms"
    )

    /**
     * A single thread runs queued Private DNS calls one at a time, in the order they were
     * submitted, away from the caller's thread.
     */
    private val policyExecutor = Executors.newSingleThreadExecutor()

    private fun manager(context: Context): DevicePolicyManager =
        context.getSystemService(DevicePolicyManager::class.java)

    private fun admin(context: Context): ComponentName =
        ComponentName(context, SirDeviceAdminReceiver::class.java)

    fun isDeviceOwner(context: Context): Boolean =
        manager(context).isDeviceOwnerApp(context.packageName)

    fun isAdminActive(context: Context): Boolean =
        manager(context).isAdminActive(admin(context))

    /**
     * Each setter has its own runCatching, so one failure is logged and does not stop the others.
     */
    fun refreshPublicAdminIdentity(context: Context) {
        if (!isDeviceOwner(context)) return
        val dpm = manager(context)
        val receiver = admin(context)
        runCatching { dpm.setOrganizationName(receiver, "Acme Shield") }
            .onFailure { Log.w(TAG, "Could not refresh the public organization label", it) }
        runCatching {
            dpm.setShortSupportMessage(
                receiver,
                "Managed by Acme Shield. Contact company support for authorized release."
            )
        }.onFailure { Log.w(TAG, "Could not refresh the short support message", it) }
        runCatching {
            dpm.setLongSupportMessage(
                receiver,
                "This device is protected by Acme Shield. Removal requires a valid, one-time company release authorization."
            )
        }.onFailure { Log.w(TAG, "Could not refresh the long support message", it) }
    }

    fun applyCachedPolicy(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // If nothing is cached, nothing happens; malformed JSON or a failing apply is logged and
        // not rethrown.
        prefs.getString("policy_json", null)?.let { cached ->
            runCatching { applyPolicy(context, JSONObject(cached)) }
                .onFailure { Log.e(TAG, "Cached policy could not be applied", it) }
        }
    }

    /**
     * Returns false with no changes when not Device Owner. Otherwise returns true even if single
     * calls failed, because those failures are caught and logged.
     */
    fun applyPolicy(context: Context, policy: JSONObject): Boolean {
        if (!isDeviceOwner(context)) return false
        val dpm = manager(context)
        val receiver = admin(context)
        // The level is read once from the current time, so both effectiveMode calls below see the
        // same value.
        val level = effectiveLevel(policy)

        refreshPublicAdminIdentity(context)
        dpm.setUninstallBlocked(receiver, context.packageName, true)
        // Only this app's own uninstall is blocked; the general restriction is cleared so other
        // apps stay removable.
        clearRestriction(dpm, receiver, UserManager.DISALLOW_UNINSTALL_APPS)
        addRestriction(dpm, receiver, UserManager.DISALLOW_FACTORY_RESET)
        addRestriction(dpm, receiver, UserManager.DISALLOW_SAFE_BOOT)
        addRestriction(dpm, receiver, UserManager.DISALLOW_CONFIG_VPN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            addRestriction(dpm, receiver, UserManager.DISALLOW_CONFIG_PRIVATE_DNS)
            policyExecutor.execute {
                runCatching { dpm.setGlobalPrivateDnsModeOpportunistic(receiver) }
                    .onFailure { Log.w(TAG, "Managed Private DNS mode could not be set", it) }
            }
        }

        runCatching {
            // Turning off DNS-over-HTTPS in Chrome keeps its lookups on the system resolver.
            val chromeOptions = Bundle().apply { putString("DnsOverHttpsMode", "off") }
            dpm.setApplicationRestrictions(receiver, "com.android.chrome", chromeOptions)
        }.onFailure { Log.w(TAG, "Chrome encrypted-DNS policy could not be set", it) }

        if (level >= 4) {
            addRestriction(dpm, receiver, UserManager.DISALLOW_INSTALL_APPS)
            addRestriction(dpm, receiver, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
        } else {
            clearRestriction(dpm, receiver, UserManager.DISALLOW_INSTALL_APPS)
            clearRestriction(dpm, receiver, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
        }
        // Only level 5 (deny_all) turns on lockdown, in which Android drops traffic that does not
        // pass through the VPN.
        val lockDown = effectiveMode(policy, level) == "deny_all"
        runCatching { dpm.setAlwaysOnVpnPackage(receiver, context.packageName, lockDown) }
            .onFailure { Log.w(TAG, "Always-on VPN could not be set", it) }

        val desiredBlocked = linkedSetOf<String>()
        val explicitlyAllowed = linkedSetOf<String>()
        val explicitlyBlocked = linkedSetOf<String>()
        // Non-object entries and blank or unsafe names are skipped, and actions other than allow
        // and block are ignored.
        policy.optJSONArray("apps")?.let { apps ->
            for (index in 0 until apps.length()) {
                val entry = apps.optJSONObject(index) ?: continue
                // Names are trimmed but keep their case, as Android's package names are
                // case-sensitive.
                val packageName = entry.optString("packageName").trim()
                if (!safePackage(context, packageName)) continue
                when (entry.optString("action")) {
                    "allow" -> explicitlyAllowed += packageName
                    "block" -> explicitlyBlocked += packageName
                }
            }
        }

        if (level >= 4) desiredBlocked.addAll(browserPackages + storePackages)
        if (effectiveMode(policy, level) == "apps_only") {
            // At level 4 every non-system user app is suspended unless it is explicitly allowed.
            desiredBlocked.addAll(installedUserPackages(context).filterNot { it in explicitlyAllowed })
        }
        desiredBlocked.addAll(explicitlyBlocked)
        // Allow wins: a package listed as both allow and block ends up unblocked.
        desiredBlocked.removeAll(explicitlyAllowed)

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // toSet copies the stored set, because a set returned by getStringSet must not be
        // modified.
        val previous = prefs.getStringSet(MANAGED_PACKAGES_KEY, emptySet())?.toSet() ?: emptySet()
        (previous - desiredBlocked).forEach { setPackageBlocked(context, dpm, receiver, it, false) }
        // Packages that left the set are unsuspended first, then the whole desired set is
        // suspended again, so repeated applies give the same result.
        desiredBlocked.forEach { setPackageBlocked(context, dpm, receiver, it, true) }
        prefs.edit().putStringSet(MANAGED_PACKAGES_KEY, desiredBlocked).apply()
        return true
    }

    fun releaseManagement(context: Context): Boolean {
        if (!isDeviceOwner(context)) return false
        val dpm = manager(context)
        val receiver = admin(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Packages are unsuspended while Device Owner rights still allow the call.
        prefs.getStringSet(MANAGED_PACKAGES_KEY, emptySet())?.toSet()?.forEach {
            setPackageBlocked(context, dpm, receiver, it, false)
        }

        clearRestriction(dpm, receiver, UserManager.DISALLOW_FACTORY_RESET)
        clearRestriction(dpm, receiver, UserManager.DISALLOW_SAFE_BOOT)
        clearRestriction(dpm, receiver, UserManager.DISALLOW_CONFIG_VPN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            clearRestriction(dpm, receiver, UserManager.DISALLOW_CONFIG_PRIVATE_DNS)
            runCatching { dpm.setGlobalPrivateDnsModeOpportunistic(receiver) }
        }
        clearRestriction(dpm, receiver, UserManager.DISALLOW_INSTALL_APPS)
        clearRestriction(dpm, receiver, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
        runCatching { dpm.setAlwaysOnVpnPackage(receiver, null, false) }
        runCatching { dpm.setApplicationRestrictions(receiver, "com.android.chrome", Bundle()) }
        runCatching { dpm.setUninstallBlocked(receiver, context.packageName, false) }
        context.stopService(Intent(context, SirVpnService::class.java))
        prefs.edit().remove(MANAGED_PACKAGES_KEY).apply()

        // Every policy call must come before this line, because after it this app can no longer
        // make them.
        dpm.clearDeviceOwnerApp(context.packageName)

        // The result reports whether the Device Owner status really ended.
        return !isDeviceOwner(context)
    }

    /**
     * Failures are ignored here, with no log entry.
     */
    private fun addRestriction(dpm: DevicePolicyManager, receiver: ComponentName, restriction: String) {
        runCatching { dpm.addUserRestriction(receiver, restriction) }
    }

    private fun clearRestriction(dpm: DevicePolicyManager, receiver: ComponentName, restriction: String) {
        runCatching { dpm.clearUserRestriction(receiver, restriction) }
    }

    private fun setPackageBlocked(
        context: Context,
        dpm: DevicePolicyManager,
        receiver: ComponentName,
        packageName: String,
        blocked: Boolean
    ) {
        // Unsafe names are skipped, so the saved set can hold names that are never acted on.
        if (!safePackage(context, packageName)) return
        runCatching { dpm.setPackagesSuspended(receiver, arrayOf(packageName), blocked) }
            .onFailure { Log.w(TAG, "Could not change suspension for $packageName", it) }
        // Hiding is applied and undone together with suspension, only for the store and browser
        // lists.
        if (packageName in storePackages || packageName in browserPackages) {
            runCatching { dpm.setApplicationHidden(receiver, packageName, blocked) }
                .onFailure { Log.w(TAG, "Could not change visibility for $packageName", it) }
        }
    }

    private fun safePackage(context: Context, packageName: String): Boolean {
        // Blank names, this app itself and protected packages are refused before the package
        // manager is asked.
        if (packageName.isBlank()) return false
        if (packageName == context.packageName) return false
        if (packageName in protectedPackages) return false
        // Only packages that are actually installed count as safe targets; hidden ones still count
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.MATCH_UNINSTALLED_PACKAGES.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES)
            }
            // Reached only if the lookup did not throw; a missing package throws and gives false
            // through getOrDefault.
            true
        }.getOrDefault(false)
    }

    private fun installedUserPackages(context: Context): Set<String> {
        val applications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstalledApplications(0)
        }
        // Apps that are system apps or updated system apps are left out, and what remains goes
        // through the same checks as safePackage.
        return applications
            .asSequence()
            .filterNot { info ->
                (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                    (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            }
            .map { it.packageName }
            .filter { safePackage(context, it) }
            .toSet()
    }

    private fun effectiveLevel(policy: JSONObject): Int {
        // Level 2 is used when the policy has no level; this base is not limited to the range 1 to
        // 5.
        val base = policy.optInt("level", 2)
        val schedules = policy.optJSONArray("schedules") ?: return base
        val now = Calendar.getInstance()
        // Sunday = 0 ... Saturday = 6
        val today = now.get(Calendar.DAY_OF_WEEK) - 1
        // Minutes since midnight, e.g. 14:30 gives 14*60+30 = 870.
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        for (index in 0 until schedules.length()) {
            val entry = schedules.optJSONObject(index) ?: continue
            // "1,3,5" gives [1,3,5]; parts that are not numbers are dropped, so an entry with no
            // valid day never matches.
            val days = entry.optString("daysOfWeek").split(',').mapNotNull { it.toIntOrNull() }
            if (today !in days) continue
            val start = entry.optInt("startMinute", -1)
            // When both start and end are missing, both are -1, the range -1 until -1 is empty,
            // and the entry never matches.
            val end = entry.optInt("endMinute", -1)
            // A window with start > end wraps past midnight
            val inWindow = if (start <= end) minute in start until end else minute >= start || minute < end
            if (!inWindow) continue
            // The first matching entry decides, so the order of schedules matters; only the level
            // action is limited to the range 1 to 5.
            return when (entry.optString("action")) {
                "block" -> 5
                "allow" -> 1
                "level" -> entry.optInt("level", base).coerceIn(1, 5)
                else -> base
            }
        }
        return base
    }

    /**
     * Only a base level outside 1 to 5 falls through to the policy's own mode string.
     */
    private fun effectiveMode(policy: JSONObject, level: Int): String = when (level) {
        1 -> "deny_known_bad"
        2 -> "deny_by_category"
        3 -> "allow_by_policy"
        4 -> "apps_only"
        5 -> "deny_all"
        else -> policy.optString("mode")
    }
}
