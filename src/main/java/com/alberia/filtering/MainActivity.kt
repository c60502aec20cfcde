/*
 * Activity that hosts the React Native root component named main.
 */
package com.alberia.filtering

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  override fun getMainComponentName() = "main"
}
