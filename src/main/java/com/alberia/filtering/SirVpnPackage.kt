/*
 * Registers SirVpnModule and SirEnrollmentModule with React Native, both built on the given
 * context, and supplies no view managers.
 */
package com.alberia.filtering

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SirVpnPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(SirVpnModule(context), SirEnrollmentModule(context))
  override fun createViewManagers(context: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
