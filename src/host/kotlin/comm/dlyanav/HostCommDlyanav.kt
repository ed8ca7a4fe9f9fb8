package comm.dlyanav

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import comm.dlyanav.stubs.BackEndStubCommDlyanav
import comm.dlyanav.stubs.NetworkStubCommDlyanav
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.time.Duration

/**
 * The app's host for a run on this machine: starts the servers' replacements from stubs/ at the
 * ports of the app's settings and opens MainActivity under Robolectric, doing the host's part
 * (Picasso's provider, which Robolectric creates lazily) and no more.
 */
object HostCommDlyanav {

    val network = NetworkStubCommDlyanav(File("stubs/network-data.json"))
    val backEnd = BackEndStubCommDlyanav(File("stubs/backend-data.json"))

    /** Starts the replacements (or reloads their data) and opens the app. */
    fun launch(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        network.start(URL(context.getString(R.string.urlCommDlyanav_network)).port)
        backEnd.start(URL(context.getString(R.string.urlCommDlyanav_back_end)).port)
        Robolectric.setupContentProvider(PicassoProvider::class.java, context.packageName + ".com.squareup.picasso")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main thread until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }

    /** Types into the sign-in form, presses its button and waits for the answer. */
    fun signIn(activity: MainActivity, username: String, password: String) {
        activity.findViewById<EditText>(R.id.usernameCommDlyanav).setText(username)
        activity.findViewById<EditText>(R.id.passwordCommDlyanav).setText(password)
        activity.findViewById<Button>(R.id.buttonSignInCommDlyanav).performClick()
        waitFor("the sign-in's answer") {
            activity.findViewById<View>(R.id.signInCommDlyanav).visibility == View.GONE ||
                activity.findViewById<TextView>(R.id.textSignInErrorCommDlyanav).text.isNotEmpty()
        }
    }

    fun currentDestination(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.navHostCommDlyanav) as NavHostFragment).navController.currentDestination?.id

    /** What the screen shows: the title, then a line for each text shown and each row of a list. */
    fun screen(activity: MainActivity): String =
        "[" + activity.supportActionBar?.title + "]\n" + lines(activity.window.decorView).joinToString("\n")

    private fun lines(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is RecyclerView -> (0 until view.childCount).map { lines(view.getChildAt(it)).joinToString("  ") }
        view is ViewGroup -> (0 until view.childCount).flatMap { lines(view.getChildAt(it)) }
        view is EditText -> listOf("[" + view.text.ifEmpty { view.hint } + "]")
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
