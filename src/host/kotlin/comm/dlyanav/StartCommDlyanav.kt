package comm.dlyanav

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): opens the app and prints its screen; given -Dusername and
 * -Dpassword, signs in through the form and prints the first section.
 */
@RunWith(RobolectricTestRunner::class)
class StartCommDlyanav {

    @Test
    fun start() {
        val activity = HostCommDlyanav.launch()
        System.getProperty("username")?.let { username ->
            HostCommDlyanav.signIn(activity, username, System.getProperty("password").orEmpty())
            if (activity.findViewById<View>(R.id.signInCommDlyanav).visibility == View.GONE) {
                HostCommDlyanav.waitFor("the first section") {
                    activity.findViewById<RecyclerView>(R.id.recyclercommdlyanavVUByLFr)?.adapter != null
                }
            }
        }
        println(HostCommDlyanav.screen(activity))
    }
}
