/*
 * Gives React Native a host with developer support off and two packages, the stock one and
 * SirVpnPackage. On start it loads the native libraries, then reapplies the stored device policy.
 */
package com.alberia.filtering

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getUseDeveloperSupport() = false
    override fun getPackages() = listOf<ReactPackage>(MainReactPackage(), SirVpnPackage())
  }

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
    SirDevicePolicyController.applyCachedPolicy(this)
  }
}
