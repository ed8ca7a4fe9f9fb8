/*
 * Robolectric tests of the analysis sections. Each test signs in through HostCommDlyanav, opens a
 * section from the navigation drawer and waits for its RecyclerView to get an adapter. It then
 * checks the rendered text, the activity's IvmCommDlyanav data and the preferences cache. Some
 * tests drive reloads and failure paths by nulling LiveData values, editing
 * HostCommDlyanav.network's data or stopping that network, because the sections react to those
 * changes.
 */
package comm.dlyanav

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import comm.dlyanav.CommDlyanavCommon.ApiCommDlyanav
import comm.dlyanav.HostCommDlyanav.screen
import comm.dlyanav.HostCommDlyanav.waitFor
import comm.dlyanav.ui.CommDlyanavA.Tab0CommDlyanav
import comm.dlyanav.ui.CommDlyanavA.Tab2CommDlyanav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalysisTest {

    /**
     * The users-by-likes section is never picked from the drawer, because it is already shown
     * after sign-in; every other section is opened through performIdentifierAction.
     */
    private fun open(section: Int, recycler: Int): MainActivity {
        val activity = HostCommDlyanav.launch()
        HostCommDlyanav.signIn(activity, "anna", "anna-pass")
        if (section != R.id.nav_commdlyanav_users_by_likes) {
            activity.findViewById<NavigationView>(R.id.navViewCommDlyanav).menu.performIdentifierAction(section, 0)
        }
        // Waiting for the adapter rather than for rows lets callers check sections whose list is
        // empty.
        waitFor("the section's list") { activity.findViewById<RecyclerView>(recycler)?.adapter != null }
        return activity
    }

    /**
     * The view model is scoped to the activity, so the test reads and resets the same instance the
     * sections' fragments observe.
     */
    private fun ivm(activity: MainActivity) = ViewModelProviders.of(activity).get(IvmCommDlyanav::class.java)

    /**
     * Takes the first child of the navigation host fragment, so the cast fails if another section
     * is on top.
     */
    private fun usersByLikes(activity: MainActivity) = activity.supportFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.fragments.first() as Tab0CommDlyanav

    @Test
    fun usersByLikesRanksTheLikersOfAllPhotosAndKeepsTheCache() {
        val activity = open(R.id.nav_commdlyanav_users_by_likes, R.id.recyclercommdlyanavVUByLFr)
        // Rows read rank, name and like count, most likes first: clara with 8 is #1 and elena with
        // 4 is #2.
        assertTrue(screen(activity).contains("#1  clara  8\n#2  elena  4\n"))
        assertTrue(screen(activity).contains("#5  galina  1"))
        // The ranking is cached in shared preferences under a key carrying the signed-in user's
        // id, "1" for anna; the next test reads it back offline.
        assertNotNull(ApiCommDlyanav.mSharedPreferences.getString("data_user_by_likes_1", null))
        // the photos held stay whole: the other sections still see the first page
        assertEquals(12, ivm(activity).mCommDlyanavPhotosOfUser.value!!.commDlyanavData.user.commDlyanavEdgeOwnerToTimelineMedia.edges.size)
    }

    @Test
    fun usersByLikesShowsTheCacheWhenTheNetworkFailsAndElseTheEmptyView() {
        open(R.id.nav_commdlyanav_users_by_likes, R.id.recyclercommdlyanavVUByLFr)
        // This second launch starts with the cache left by the first. Stopping the network then
        // makes the section fall back to that cache.
        val activity = HostCommDlyanav.launch()
        HostCommDlyanav.network.stop()
        // Five rows is the whole cached ranking, with galina last at #5.
        waitFor("the cached rows") { activity.findViewById<RecyclerView>(R.id.recyclercommdlyanavVUByLFr).childCount == 5 }
        assertTrue(screen(activity).contains("#1  clara  8"))

        // a refresh fails: the empty view
        val fragment = usersByLikes(activity)
        // Clearing the rows and nulling listLikers acts as a refresh that got nothing; the section
        // must then show the empty view with zero items.
        fragment.onEventFragment(Tab0CommDlyanav.Events.RECYCLER_CommDlyanav_CLEAR)
        fragment.viewModel.listLikers.value = null
        waitFor("the empty view") { activity.findViewById<View>(R.id.view_no_commdlyanav_inf).visibility == View.VISIBLE }
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recyclercommdlyanavVUByLFr).adapter!!.itemCount)
    }

    @Test
    fun newFollowersListsOnlyFollowItemsWithTheirDates() {
        val activity = open(R.id.nav_commdlyanav_new_followers, R.id.recyclercommdlyanavNUFragment)
        waitFor("the title") { activity.supportActionBar?.title == "New followers" }
        val rows = activity.findViewById<RecyclerView>(R.id.recyclercommdlyanavNUFragment)
        // Only follow items count: two rows, each with its date, and dmitri must not appear.
        assertEquals(2, rows.adapter!!.itemCount)
        assertTrue(screen(activity).contains("elena  12/8/25"))
        assertTrue(screen(activity).contains("clara  12/6/25"))
        assertFalse(screen(activity).contains("dmitri"))
    }

    @Test
    fun photosByLikesFillsTheGridWithCountsAndRanks() {
        val activity = open(R.id.nav_commdlyanav_photo_by_likes, R.id.recyclercommdlyanavPhByLFr)
        waitFor("the title") { activity.supportActionBar?.title == "Photos by likes" }
        val grid = activity.findViewById<RecyclerView>(R.id.recyclercommdlyanavPhByLFr)
        // More than three bound cells are needed before view holders 0 to 3 can be looked up.
        waitFor("the cells") { grid.childCount > 3 }
        assertEquals(12, grid.adapter!!.itemCount)
        fun cell(position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView
        fun rankColor(position: Int) = (cell(position).findViewById<TextView>(R.id.textcommdlyanavViewRatingA).background as ColorDrawable).color
        // Ranked by likes, most first, while the shared list keeps the network's order (A01 has 3).
        val counts = (grid.adapter as Tab2CommDlyanav.Adapter).data.map { it.commDlyanavNode.commDlyanavEdgeMediaPreviewLike.count }
        // The adapter holds its own copy sorted by likes, non-increasing. The top cell has 5 likes
        // and rank 1 and the next has 3, while the view model's list still starts with A01.
        assertEquals(counts.sortedDescending(), counts)
        assertEquals("5", cell(0).findViewById<TextView>(R.id.cntcommdlyanavL).text.toString())
        assertEquals("1", cell(0).findViewById<TextView>(R.id.textcommdlyanavViewRatingA).text.toString())
        assertEquals("3", cell(1).findViewById<TextView>(R.id.cntcommdlyanavL).text.toString())
        assertEquals("A01", ivm(activity).mCommDlyanavPhotosOfUser.value!!.commDlyanavData.user.commDlyanavEdgeOwnerToTimelineMedia.edges[0].commDlyanavNode.shortcode)
        // Ranks 1 to 3 (positions 0 to 2) get the heart colour; rank 4 (position 3) gets the
        // half-transparent one.
        assertEquals(ContextCompat.getColor(activity, R.color.colorHeartCommDlyanav), rankColor(0))
        assertEquals(ContextCompat.getColor(activity, R.color.colorHeartCommDlyanav), rankColor(2))
        assertEquals(ContextCompat.getColor(activity, R.color.colorHalfTransparentCommDlyanav), rankColor(3))
    }

    @Test
    fun unsubscribedUsersListsAFollowerGoneSinceTheLastLoadUntilRemoved() {
        // Right after the first load nobody has left yet, so the list is empty and the empty view
        // shows.
        val activity = open(R.id.nav_commdlyanav_unsubscribed_users, R.id.recyclercommdlyanavUFll)
        val rows = activity.findViewById<RecyclerView>(R.id.recyclercommdlyanavUFll)
        assertEquals(0, rows.adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_no_commdlyanav_inf).visibility)

        // Dropping follower "4" from user "1" and nulling the followers value forces a reload that
        // is compared with the last one, so the missing follower, dmitri, shows up as a row.
        HostCommDlyanav.network.data.followers["1"]!!.remove("4")
        ivm(activity).mCommDlyanavGetFollowers.value = null
        waitFor("dmitri's row") { rows.childCount == 1 }
        assertTrue(screen(activity).contains("dmitri"))

        // The remove button drops the row at once.
        rows.getChildAt(0).findViewById<View>(R.id.removecommdlyanavItemA).performClick()
        assertEquals(0, rows.adapter!!.itemCount)
        ivm(activity).mCommDlyanavGetFollowers.value = null
        // The next reload must not bring the removed row back.
        waitFor("the next load") { ivm(activity).mCommDlyanavGetFollowers.value != null }
        assertEquals(0, rows.adapter!!.itemCount)
    }
}
