/*
 * Robolectric tests of start-up: sign-in through HostCommDlyanav, keeping the session across a new
 * launch, and the drawer switching between the five sections. MAvmCommDlyanav's
 * mCommDlyanavIsBackEndReady flag shows whether sign-in went through. A failed attempt leaves the
 * sign-in form on screen, and a later launch must skip it.
 */
package comm.dlyanav

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import comm.dlyanav.CommDlyanavCommon.ApiCommDlyanav
import comm.dlyanav.HostCommDlyanav.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun signInRefusesAWrongPasswordThenKeepsTheSession() {
        val activity = HostCommDlyanav.launch()
        val main = ViewModelProviders.of(activity).get(MAvmCommDlyanav::class.java)
        HostCommDlyanav.signIn(activity, "anna", "wrong")
        // A wrong password leaves the form visible with the error text, and the back end is not
        // ready.
        assertEquals("The password is incorrect.", activity.findViewById<TextView>(R.id.textSignInErrorCommDlyanav).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signInCommDlyanav).visibility)
        assertFalse(main.mCommDlyanavIsBackEndReady.value!!)

        HostCommDlyanav.signIn(activity, "anna", "anna-pass")
        assertTrue(main.mCommDlyanavIsBackEndReady.value!!)
        // Signing in stores anna's id "1" in the ds_user_id cookie; the other tests use the same
        // id as the back end's user key.
        assertEquals("1", ApiCommDlyanav.findCurrentValueCookieByName("ds_user_id"))
        waitFor("the first section's rows") { activity.findViewById<RecyclerView>(R.id.recyclercommdlyanavVUByLFr).childCount > 0 }
        assertTrue(HostCommDlyanav.screen(activity).contains("#1  clara  8"))

        // a later start finds the stored session and asks for nothing
        val again = HostCommDlyanav.launch()
        // The new launch hides the sign-in form and is ready at once, so the stored session was
        // reused.
        assertEquals(View.GONE, again.findViewById<View>(R.id.signInCommDlyanav).visibility)
        assertTrue(ViewModelProviders.of(again).get(MAvmCommDlyanav::class.java).mCommDlyanavIsBackEndReady.value!!)
    }

    @Test
    fun theNavigationMenuOpensEverySectionWithItsTitle() {
        val activity = HostCommDlyanav.launch()
        HostCommDlyanav.signIn(activity, "anna", "anna-pass")
        val menu = activity.findViewById<NavigationView>(R.id.navViewCommDlyanav).menu
        mapOf(
            R.id.nav_commdlyanav_new_followers to "New followers",
            R.id.nav_commdlyanav_photo_by_likes to "Photos by likes",
            R.id.nav_commdlyanav_unsubscribed_users to "Unsubscribed users",
            R.id.nav_commdlyanav_c to "Comments",
            R.id.nav_commdlyanav_users_by_likes to "Users by likes"
        ).forEach { (item, title) ->
            menu.performIdentifierAction(item, 0)
            // Both the destination and the action-bar title are awaited, so a section that opens
            // under the wrong title fails the test.
            waitFor("section $item") { HostCommDlyanav.currentDestination(activity) == item }
            waitFor("the title $title") { activity.supportActionBar?.title == title }
        }
    }
}
