/*
 * Hosts the navigation graph, the drawer and the sign-in form. It wires the activity-scoped view
 * models together and turns their LiveData requests into navigation, snackbars, toasts and a
 * balance item in the action bar. A stored session cookie skips the form. Otherwise signIn sends
 * the credentials off the main thread, and on success onSignedIn hides the form, marks the back
 * end ready and asks for the balance, whose answer rebuilds the options menu.
 */
package comm.dlyanav

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import comm.dlyanav.CommDlyanavCommon.ApiCommDlyanav
import kotlin.concurrent.thread

/**
 * Hosts the sections: signs in, then hands the shared view models their readiness and follows
 * their requests (navigation, snackbars, toasts); the action bar shows the balance.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var vmCommDlyanavMain: MAvmCommDlyanav
    private lateinit var vmCommDlyanav: CvmCommDlyanav
    private lateinit var navController: NavController
    private lateinit var toggle: ActionBarDrawerToggle

    override fun onCreate(savedInstanceState: Bundle?) {
        // The lateinit fields of ApiCommDlyanav must be set before any view model or fragment uses
        // them, and super.onCreate may already recreate fragments, so init comes first.
        ApiCommDlyanav.init(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.commdlyanav_main)
        vmCommDlyanavMain = ViewModelProviders.of(this).get(MAvmCommDlyanav::class.java)
        vmCommDlyanav = ViewModelProviders.of(this).get(CvmCommDlyanav::class.java)
        // Fragments asking the activity for these view models get the same instances.
        // IvmCommDlyanav needs this reference before any of its requests can report a failure.
        ViewModelProviders.of(this).get(IvmCommDlyanav::class.java).vmCommDlyanavMain = vmCommDlyanavMain

        navController = (supportFragmentManager.findFragmentById(R.id.navHostCommDlyanav) as NavHostFragment).navController
        val drawer = findViewById<DrawerLayout>(R.id.drawerCommDlyanav)
        toggle = ActionBarDrawerToggle(this, drawer, R.string.app_name, R.string.app_name)
        drawer.addDrawerListener(toggle)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // syncState runs after the up button is enabled, so the drawer indicator matches the
        // drawer's current state.
        toggle.syncState()
        NavigationUI.setupWithNavController(findViewById<NavigationView>(R.id.navViewCommDlyanav), navController)
        // Destinations with a label (the comments section) show it; the analysis fragments set their own titles.
        navController.addOnDestinationChangedListener { _, destination, _ -> destination.label?.let { supportActionBar?.title = it } }

        // The navigation, snackbar and toast requests are single-shot LiveData, so a recreated
        // activity does not replay an old request. They are handled only while this activity is at
        // least started.
        vmCommDlyanavMain.mCommDlyanavNavSwitcher.observe(this, Observer {
            if (it.id == 0) navController.popBackStack() else navController.navigate(it.id, it.bundle)
        })
        vmCommDlyanavMain.mCommDlyanavSnake.observe(this, Observer {
            // it.color is a colour resource id, resolved into a colour here.
            Snackbar.make(drawer, it.text, Snackbar.LENGTH_LONG).setBackgroundTint(ContextCompat.getColor(this, it.color)).show()
        })
        vmCommDlyanavMain.mCommDlyanavToast.observe(this, Observer { Toast.makeText(this, it, Toast.LENGTH_LONG).show() })
        // invalidateOptionsMenu makes onCreateOptionsMenu run again, so each new balance redraws
        // its item.
        vmCommDlyanav.mCommDlyanavAppInitC.observe(this, Observer { invalidateOptionsMenu() })

        findViewById<Button>(R.id.buttonSignInCommDlyanav).setOnClickListener { signIn() }
        // Only the cookie's presence is checked; a stored session is not validated against the
        // server before the form is skipped.
        if (ApiCommDlyanav.findCurrentValueCookieByName(getString(R.string.keyCommDlyanav_ds_user_id)) == null) {
            findViewById<View>(R.id.signInCommDlyanav).visibility = View.VISIBLE
        } else {
            onSignedIn()
        }
    }

    private fun signIn() {
        val username = findViewById<EditText>(R.id.usernameCommDlyanav).text.toString()
        val password = findViewById<EditText>(R.id.passwordCommDlyanav).text.toString()
        // The old error is cleared first, so a non-empty error text always belongs to the latest
        // attempt.
        findViewById<TextView>(R.id.textSignInErrorCommDlyanav).text = ""
        thread {
            // An exception, such as an HTTP status other than 200 or a malformed answer, is shown
            // in the form as its toString text, just like a refusal message.
            val refusal = try { ApiCommDlyanav.signIn(username, password) } catch (e: Exception) { e.toString() }
            runOnUiThread {
                if (refusal == null) onSignedIn() else findViewById<TextView>(R.id.textSignInErrorCommDlyanav).text = refusal
            }
        }
    }

    /**
     * The order matters: the readiness flag is set before the balance request, and the balance's
     * answer later triggers the menu rebuild.
     */
    private fun onSignedIn() {
        findViewById<View>(R.id.signInCommDlyanav).visibility = View.GONE
        vmCommDlyanavMain.mCommDlyanavIsBackEndReady.value = true
        vmCommDlyanav.onEvent(CvmCommDlyanav.Events.CommDlyanav_BALANCE)
    }

    /** The balance, once known, as an action of the action bar. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item exists only once a balance is known. The Double is shown with its toString, so
        // a balance of 12 appears as "12.0".
        vmCommDlyanav.mCommDlyanavAppInitC.value?.commDlyanavResp?.balance?.let {
            menu.add(0, Menu.FIRST, 0, getString(R.string.textCommDlyanav_balance, it.toString()))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu.FIRST is the id given to the balance item in onCreateOptionsMenu.
        if (item.itemId == Menu.FIRST) {
            // The balance opens the coins tab of the comments section.
            if (navController.currentDestination?.id != R.id.nav_commdlyanav_c) navController.navigate(R.id.nav_commdlyanav_c)
            vmCommDlyanavMain.mCommDlyanavClickBalance.value = true
            return true
        }
        // The toggle goes first, so the home button opens the drawer instead of reaching the
        // default handling.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    }
}
