package com.alberia.filtering.stubs;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the parts of Android's device-policy service that Robolectric's own leaves empty:
 * the always-on VPN with its lockdown, setting the private DNS mode and dropping device ownership;
 * and suspension, which Android applies to hidden packages too while Robolectric's own treats them
 * as missing.
 */
@Implements(DevicePolicyManager.class)
public class ShadowDevicePolicyService extends ShadowDevicePolicyManager {
  private String alwaysOnVpnPackage;
  private boolean lockdown;

  @Implementation
  protected void setAlwaysOnVpnPackage(ComponentName admin, String vpnPackage, boolean lockdownEnabled) {
    alwaysOnVpnPackage = vpnPackage;
    lockdown = vpnPackage != null && lockdownEnabled;
  }

  @Implementation
  protected String getAlwaysOnVpnPackage(ComponentName admin) {
    return alwaysOnVpnPackage;
  }

  @Implementation
  protected boolean isAlwaysOnVpnLockdownEnabled(ComponentName admin) {
    return lockdown;
  }

  @Implementation
  protected int setGlobalPrivateDnsModeOpportunistic(ComponentName admin) {
    return DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR;
  }

  @Implementation
  protected String[] setPackagesSuspended(ComponentName admin, String[] packageNames, boolean suspended) {
    Set<String> suspendedPackages = ReflectionHelpers.getStaticField(ShadowDevicePolicyManager.class, "suspendedPackages");
    List<String> failed = new ArrayList<>();
    for (String name : packageNames) {
      try {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(name, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if (suspended) suspendedPackages.add(name);
        else suspendedPackages.remove(name);
      } catch (PackageManager.NameNotFoundException missing) {
        failed.add(name);
      }
    }
    return failed.toArray(new String[0]);
  }

  /** Drops device ownership and the owner's admin, as Android does. */
  @Implementation
  protected void clearDeviceOwnerApp(String packageName) {
    ComponentName owner = getDeviceOwnerComponentOnAnyUser();
    if (owner == null || !owner.getPackageName().equals(packageName)) return;
    removeActiveAdmin(owner);
    ReflectionHelpers.setStaticField(ShadowDevicePolicyManager.class, "deviceOwner", null);
  }
}
