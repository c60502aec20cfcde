package com.alberia.filtering

import android.app.admin.DeviceAdminReceiver

/** The device admin component that SirDevicePolicyController acts as and provisioning names. */
class SirDeviceAdminReceiver : DeviceAdminReceiver()
