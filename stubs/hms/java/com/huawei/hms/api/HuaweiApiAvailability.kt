// Stand-in for com.huawei.hms.api.HuaweiApiAvailability of Huawei Mobile Services, which no
// registry here serves. Only what the app calls: it always reports HMS as available.
package com.huawei.hms.api

import android.content.Context

class HuaweiApiAvailability private constructor() {
    /**
     * HMS returns other codes when HMS Core is missing.
     */
    fun isHuaweiMobileServicesAvailable(context: Context?): Int = ConnectionResult.SUCCESS

    companion object {
        private val instance = HuaweiApiAvailability()

        @JvmStatic
        fun getInstance(): HuaweiApiAvailability = instance
    }
}
