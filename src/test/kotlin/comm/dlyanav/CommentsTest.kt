/*
 * Robolectric tests of the comments section: a photo grid tab, two empty tabs, a coins tab, the
 * photo screen that orders comments against a coin balance, and the billing flow. Tests act
 * through clicks and text entry. They then check HostCommDlyanav.backEnd's stored orders and
 * balances and the balance held by CvmCommDlyanav. The back end charges one coin per comment and
 * credits a purchase by the coins in its product id, once per token. As the assertions show, anna
 * starts at 12 coins, boris's account is private and clara has no photos.
 */
package comm.dlyanav

import android.app.AlertDialog.BUTTON_POSITIVE
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import comm.dlyanav.HostCommDlyanav.currentDestination
import comm.dlyanav.HostCommDlyanav.screen
import comm.dlyanav.HostCommDlyanav.waitFor
import comm.dlyanav.ui.CommDlyanavDlg.DlgCommDlyanavEditComment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommentsTest {

    private lateinit var activity: MainActivity

    /**
     * Null until the comments view model has its first answer, which openComments waits for.
     */
    private fun balance() = ViewModelProviders.of(activity).get(CvmCommDlyanav::class.java).mCommDlyanavAppInitC.value?.commDlyanavResp?.balance

    private fun grid() = activity.findViewById<RecyclerView>(R.id.recyclerbuttoncommdlyanavPeFsTb0C)

    /** Signed in, in the comments section, with the first page of photos shown. */
    private fun openComments(username: String = "anna") {
        activity = HostCommDlyanav.launch()
        HostCommDlyanav.signIn(activity, username, "$username-pass")
        waitFor("the first section") { activity.findViewById<RecyclerView>(R.id.recyclercommdlyanavVUByLFr).adapter != null }
        activity.findViewById<NavigationView>(R.id.navViewCommDlyanav).menu.performIdentifierAction(R.id.nav_commdlyanav_c, 0)
        // Waits for the balance as well as for visible cells, because the tests that follow
        // compare against it.
        waitFor("the photos") { grid()?.childCount ?: 0 > 0 && balance() != null }
    }

    private fun openPhoto(position: Int = 0) {
        grid().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The photo screen counts as open once its text field has text.
        waitFor("the photo screen") { activity.findViewById<TextView>(R.id.textcommdlyanavViewT0Cs1Tp)?.text?.isNotEmpty() == true }
    }

    private fun selectTab(position: Int) {
        activity.findViewById<TabLayout>(R.id.tabLayout_comments).getTabAt(position)!!.select()
        // A condition that is always true only lets the main thread run once, so the selected
        // tab's fragment gets shown.
        waitFor("tab $position") { true }
    }

    /**
     * The six coin products, found through resource ids built by name from their coin counts.
     */
    private fun products() = listOf(20, 50, 200, 500, 2000, 5000).map { activity.findViewById<View>(resources("buttoncommdlyanavPCs$it")) }

    private fun resources(id: String) = activity.resources.getIdentifier(id, "id", activity.packageName)

    @Test
    fun everyTabOpensAndTheBalanceOpensTheCoinsTab() {
        openComments()
        selectTab(1)
        assertTrue(activity.findViewById<View>(R.id.view_no_commdlyanav_inf).isShown)
        selectTab(2)
        assertTrue(activity.findViewById<View>(R.id.view_no_commdlyanav_inf).isShown)
        selectTab(3)
        assertTrue(products().all { it.isShown })
        selectTab(0)
        waitFor("the photos again") { grid()?.childCount ?: 0 > 0 }

        // Menu.FIRST is the id of the options item that must switch to the coins tab, position 3.
        assertTrue(shadowOf(activity).clickMenuItem(Menu.FIRST))
        waitFor("the coins tab") { activity.findViewById<TabLayout>(R.id.tabLayout_comments).selectedTabPosition == 3 }
        assertTrue(products().all { it.isShown })
    }

    @Test
    fun thePhotoGridLoadsTheNextPageOnScrollAndATapOpensThePhoto() {
        openComments()
        assertEquals(12, grid().adapter!!.itemCount)
        // A page holds 12 photos; scrolling to the last one must load the next page, which brings
        // the total to 15.
        grid().scrollToPosition(11)
        waitFor("the next page") { grid().adapter!!.itemCount == 15 }
        grid().scrollToPosition(0)
        waitFor("the first row") { grid().findViewHolderForAdapterPosition(0) != null }
        openPhoto()
        assertEquals(R.id.nav_commdlyanav_get_c, currentDestination(activity))
        // The photo screen shows the post's comment count, 2 for the first photo.
        assertTrue(screen(activity).contains("View comments (2)"))
    }

    @Test
    fun anAccountWithoutPhotosShowsTheEmptyView() {
        activity = HostCommDlyanav.launch()
        HostCommDlyanav.signIn(activity, "clara", "clara-pass")
        activity.findViewById<NavigationView>(R.id.navViewCommDlyanav).menu.performIdentifierAction(R.id.nav_commdlyanav_c, 0)
        // clara has no photos, so the grid's container shows the empty view and the adapter stays
        // at zero.
        waitFor("the empty view") { activity.findViewById<View>(R.id.containerbuttoncommdlyanavPeFsT0Cs)?.findViewById<View>(R.id.view_no_commdlyanav_inf)?.isShown == true }
        assertEquals(0, grid().adapter!!.itemCount)
    }

    @Test
    fun thePhotoScreenOrdersWhatTheBalanceCovers() {
        openComments()
        openPhoto()
        val main = ViewModelProviders.of(activity).get(MAvmCommDlyanav::class.java)
        fun alpha(id: Int) = activity.findViewById<View>(id).alpha
        // With 12 coins, the 10-comment option is enabled and the 25-comment one is dimmed.
        // Tapping it anyway shows a toast with the 13 coins missing (25 − 12).
        assertEquals(main.mCommDlyanavEnable, alpha(R.id.imagecommdlyanavViewT0C1B10))
        assertEquals(main.mCommDlyanavDisable, alpha(R.id.imagecommdlyanavViewT0C1B25))
        activity.findViewById<View>(R.id.imagecommdlyanavViewT0C1B25).performClick()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Not enough coins: 13.0 more needed", ShadowToast.getTextOfLatestToast())

        val comment = activity.findViewById<EditText>(R.id.textSimgleComment)
        activity.findViewById<View>(R.id.buttoncommdlyanavSC).performClick()
        // Sending an empty comment only flags the field; no order reaches the back end.
        assertEquals("Write a comment first", comment.error)
        assertTrue(HostCommDlyanav.backEnd.orders.isEmpty())

        comment.setText("Hello there")
        activity.findViewById<View>(R.id.buttoncommdlyanavSC).performClick()
        // One comment costs one coin, so 12 becomes 11.
        waitFor("the new balance") { balance() == 11.0 }
        // the snackbar the app asks for (on screen, a second one may be replacing it)
        assertEquals("The order is placed", main.mCommDlyanavSnake.value?.text)
        // After a placed order the app returns to the comments section.
        assertEquals(R.id.nav_commdlyanav_c, currentDestination(activity))
        assertEquals(listOf("Hello there"), HostCommDlyanav.backEnd.orders.single().comments)
    }

    @Test
    fun aCommentSentTwiceBeforeTheAnswerGoesBackOnce() {
        openComments()
        openPhoto()
        activity.findViewById<EditText>(R.id.textSimgleComment).setText("Hello there")
        activity.findViewById<View>(R.id.buttoncommdlyanavSC).performClick()
        activity.findViewById<View>(R.id.buttoncommdlyanavSC).performClick()
        // If both taps went through, going back twice would leave the comments section; the
        // destination check below catches that.
        waitFor("the new balance") { balance() != 12.0 }
        assertEquals(R.id.nav_commdlyanav_c, currentDestination(activity))
    }

    @Test
    fun viewCommentsListsThePostsComments() {
        openComments()
        openPhoto()
        activity.findViewById<View>(R.id.buttoncommdlyanavT0C1Tp).performClick()
        waitFor("the comments") { currentDestination(activity) == R.id.nav_commdlyanav_Comments }
        // Comments are listed one per line as "name: text".
        assertTrue(screen(activity).contains("clara: Lovely light\ndmitri: Where is this?"))
        assertEquals("Comments", activity.supportActionBar?.title)
    }

    @Test
    fun aPrivateAccountIsRefused() {
        openComments("boris")
        openPhoto()
        // Ordering from boris's photo is refused with a toast, and the photo screen stays open.
        activity.findViewById<View>(R.id.imagecommdlyanavViewT0C1B5).performClick()
        assertEquals("The account is private", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.nav_commdlyanav_get_c, currentDestination(activity))
    }

    @Test
    fun anOrderSendsTheSuggestedCommentsAsEdited() {
        openComments()
        openPhoto()
        activity.findViewById<View>(R.id.imagecommdlyanavViewT0C1B5).performClick()
        val rows = { activity.findViewById<RecyclerView>(R.id.recyclercommdlyanavT0C1EtCts) }
        // The 5-comment option lists five suggestions, taken in turn from the back end's list.
        waitFor("the suggested comments") { rows()?.childCount == 5 }
        rows().getChildAt(1).performClick()
        // Tapping row 1 opens the edit dialog on that suggestion; OK writes the new text into the
        // shared list and redraws only that row.
        val dialog = ShadowDialog.getLatestDialog() as DlgCommDlyanavEditComment
        assertEquals("Love the colours", dialog.text.text.toString())
        dialog.text.setText("Edited")
        dialog.getButton(BUTTON_POSITIVE).performClick()
        waitFor("the edited row") { screen(activity).contains("Beautiful shot!\nEdited\nThis made my day") }

        activity.findViewById<View>(R.id.makeOrderTab0Comments1EditComments).performClick()
        // Five comments cost five coins (12 becomes 7), and the second comment sent is the edited
        // text.
        waitFor("the new balance") { balance() == 7.0 }
        assertEquals("The order is placed", ViewModelProviders.of(activity).get(MAvmCommDlyanav::class.java).mCommDlyanavSnake.value?.text)
        assertEquals("Edited", HostCommDlyanav.backEnd.orders.single().comments!![1])
    }

    @Test
    fun anOrderTheBalanceNoLongerCoversIsRefused() {
        openComments()
        openPhoto()
        activity.findViewById<View>(R.id.imagecommdlyanavViewT0C1B10).performClick()
        waitFor("the suggested comments") { activity.findViewById<RecyclerView>(R.id.recyclercommdlyanavT0C1EtCts)?.adapter?.itemCount == 10 }
        // The balance drops to 3 after the ten suggestions were loaded, so the server refuses the
        // order. The app stays on the photo screen and no order is stored.
        HostCommDlyanav.backEnd.data.balances["1"] = 3.0
        activity.findViewById<View>(R.id.makeOrderTab0Comments1EditComments).performClick()
        waitFor("the refusal") { screen(activity).contains("The order failed") }
        assertEquals(R.id.nav_commdlyanav_get_c, currentDestination(activity))
        assertTrue(HostCommDlyanav.backEnd.orders.isEmpty())
    }

    @Test
    fun coinsAreSoldUnpaidAndAPurchaseIsCheckedOnce() {
        openComments()
        selectTab(3)
        val main = ViewModelProviders.of(activity).get(MAvmCommDlyanav::class.java)
        assertEquals("20 coins", products()[0].findViewById<TextView>(R.id.textcommdlyanavViewPe).text.toString())
        // Prices are 5 cents a coin, so the 5000-coin product costs $250.00.
        assertEquals("$250.00", products()[5].findViewById<TextView>(R.id.textViewcommdlyanavPP).text.toString())
        assertTrue(products().all { it.alpha == main.mCommDlyanavEnable })
        products()[0].performClick()
        waitFor("the answer") { true }
        // Every billing flow is answered unpaid, so buying leaves the balance at 12.
        assertEquals(12.0, HostCommDlyanav.backEnd.balance("1"), 0.0)

        // a purchase the store holds is checked, consumed and credited; the same token again only consumed
        repeat(2) {
            // Each pass re-enters the coins tab, which queries held purchases. The first pass
            // checks and consumes token-1, crediting 20 coins (12 to 32). The second pass consumes
            // the same token, but the back end refuses it as already credited, so the balance
            // stays at 32.
            BillingClient.purchasesHeld.add(Purchase(activity.packageName + ".20ocmm", "token-1"))
            selectTab(0)
            selectTab(3)
            waitFor("the purchase consumed") { BillingClient.purchasesHeld.isEmpty() }
            waitFor("the balance") { balance() == 32.0 }
        }
        assertEquals(32.0, HostCommDlyanav.backEnd.balance("1"), 0.0)
    }
}
