// Stand-in for com.huawei.hms.api.ConnectionResult of Huawei Mobile Services, which no registry
// here serves. Only the SUCCESS code the app compares with.
package com.huawei.hms.api

class ConnectionResult {
    companion object {
        const val SUCCESS = 0
    }
}
