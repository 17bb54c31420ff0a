// Stand-in for com.huawei.hms.aaid.HmsInstanceId of Huawei Mobile Services, which no registry
// here serves. getToken hands out a token generated once per install and kept in the app's
// SharedPreferences (file "hms_stand_in").
package com.huawei.hms.aaid

import android.content.Context
import java.util.UUID

class HmsInstanceId private constructor(private val context: Context) {
    /**
     * appId is ignored here, unlike HMS, which issues a token per app.
     */
    fun getToken(appId: String?): String {
        val prefs = context.getSharedPreferences("hms_stand_in", Context.MODE_PRIVATE)
        return prefs.getString("token", null) ?: "hms-${UUID.randomUUID()}".also {
            prefs.edit().putString("token", it).apply()
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): HmsInstanceId = HmsInstanceId(context.applicationContext)
    }
}
