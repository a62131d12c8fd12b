package za.co.minevel.cas

object Config {
    /**
     * The one server every request goes to. It can be changed at runtime, like DEBUG below.
     */
    var BASE_URL = "https://api.example/"
    /**
     * Built from BASE_URL, so BASE_URL must keep its trailing slash: WS_URL becomes BASE_URL +
     * "ws/".
     */
    val WS_URL get() = "${BASE_URL}ws/"
    val STATIC_URL get() = "${BASE_URL}static/"
    const val TAG = "CAS"
    const val TESTING_DELAY: Long = 500

    const val DEVICE_TOKEN = "deviceToken"
    const val USER_TOKEN = "userToken"
    const val UNI_TRACK_USER_TOKEN = "uniTrackUserToken"
    const val UNI_TRACK_DEVICE_TYPE = "uniTrackDeviceType"
    const val UNI_TRACK_TRIP_NUMBER = "uniTrackTripNumber"
    const val VIDEO_BITRATE = 3000000
    const val VIDEO_FRAME_RATE = 75
    const val VIDEO_MAX_MINUTES = 1

    const val RESOLUTION_WIDTH = 1280
    const val RESOLUTION_HEIGHT = 720

    const val MAX_PHOTOS = 10

    const val SHAKE_THRESHOLD =  10000

    /**
     * Unlike the const values, these two, like BASE_URL, can be changed at runtime.
     */
    var DEBUG = true
    var BACKGROUND_TASK_FREQUENCY = 60000
}
