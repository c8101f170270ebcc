package ru.dorvolio.mediascope

/** Audience measurement set-up: who measures (the app id), on which device type, for which ad id. */
object MediaScope {

    var appId: String? = null
        private set
    var deviceType: MediaScopeDeviceType? = null
        private set
    var advertisingId: String? = null
        private set

    fun init(appId: String, deviceType: MediaScopeDeviceType, advertisingId: String?) {
        this.appId = appId
        this.deviceType = deviceType
        this.advertisingId = advertisingId
    }
}
