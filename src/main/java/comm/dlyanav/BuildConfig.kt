package comm.dlyanav

/** Build settings: this build shows the navigation menu. */
object BuildConfig {
    const val hideNavMenu = false
}
