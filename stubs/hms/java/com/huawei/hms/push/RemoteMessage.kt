// Stand-in for com.huawei.hms.push.RemoteMessage of Huawei Mobile Services, which no registry
// here serves. Holds only the message's data: a JSON string, as the push host delivers it.
package com.huawei.hms.push

class RemoteMessage(val data: String?)
