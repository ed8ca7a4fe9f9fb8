/*
 * Robolectric tests of IvmCommDlyanav's paging and accumulation rules and of
 * SingleLiveEventCommDlyanav, run after a real sign-in against HostCommDlyanav's network. Each
 * test first waits until the first section has its adapter, so that section's own requests are
 * done before the test resets LiveData values and calls onEvent directly.
 */
package comm.dlyanav

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import comm.dlyanav.CommDlyanavCommon.SingleLiveEventCommDlyanav
import comm.dlyanav.HostCommDlyanav.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IvmCommDlyanavTest {

    /** Signed in, once the first section's own run of requests is over. */
    private fun signedIn(): MainActivity = HostCommDlyanav.launch().also {
        // The sign-in starts the first section, whose own loads would otherwise mix with the
        // test's requests.
        HostCommDlyanav.signIn(it, "anna", "anna-pass")
        waitFor("the first section") { it.findViewById<RecyclerView>(R.id.recyclercommdlyanavVUByLFr).adapter != null }
    }

    @Test
    fun aCursorAddsTheNextPageAndNoCursorStartsAgain() {
        val ivm = ViewModelProviders.of(signedIn()).get(IvmCommDlyanav::class.java)
        fun media() = ivm.mCommDlyanavPhotosOfUser.value!!.commDlyanavData.user.commDlyanavEdgeOwnerToTimelineMedia
        // Nulling the value first means the wait below only ends on this request's answer.
        ivm.mCommDlyanavPhotosOfUser.value = null
        ivm.onEvent(IvmCommDlyanav.Events.CommDlyanav_PHOTOS, "")
        waitFor("the first page") { ivm.mCommDlyanavPhotosOfUser.value != null }
        assertEquals(12, media().edges.size)
        assertTrue(media().commDlyanavPageInfo.isHasNextPage)

        // Passing the end cursor appends the next page: 12 photos grow to 15, A13 follows A12, and
        // no further page is reported.
        ivm.onEvent(IvmCommDlyanav.Events.CommDlyanav_PHOTOS, media().commDlyanavPageInfo.endCursor)
        waitFor("the second page") { media().edges.size > 12 }
        assertEquals(listOf("A01", "A12", "A13", "A15"), listOf(0, 11, 12, 14).map { media().edges[it].commDlyanavNode.shortcode })
        assertFalse(media().commDlyanavPageInfo.isHasNextPage)

        // Without a cursor the photos load from the start and replace the list, so it is back to
        // 12.
        ivm.onEvent(IvmCommDlyanav.Events.CommDlyanav_PHOTOS)
        waitFor("the first page again") { media().edges.size == 12 }
    }

    @Test
    fun likersAddUpUntilNulledAndFailuresLandOnThrowable() {
        val activity = signedIn()
        val ivm = ViewModelProviders.of(activity).get(IvmCommDlyanav::class.java)
        fun likers() = ivm.mCommDlyanavGetLikers.value?.commDlyanavData?.commDlyanavShortcodeMedia?.commDlyanavEdgeLikedBy?.edges?.map { it.commDlyanavNode.username }
        ivm.mCommDlyanavGetLikers.value = null
        ivm.onEvent(IvmCommDlyanav.Events.CommDlyanav_L_BY_PHOTO, "A01")
        waitFor("A01's likers") { likers() != null }
        // Without a reset, A02's likers are appended to A01's with duplicates kept: three names
        // plus two.
        ivm.onEvent(IvmCommDlyanav.Events.CommDlyanav_L_BY_PHOTO, "A02")
        waitFor("A02's likers") { likers()!!.size > 3 }
        assertEquals(listOf("clara", "dmitri", "elena", "clara", "dmitri"), likers())

        // Nulling the value makes the next answer start a fresh list: A03 alone gives just clara.
        ivm.mCommDlyanavGetLikers.value = null
        ivm.onEvent(IvmCommDlyanav.Events.CommDlyanav_L_BY_PHOTO, "A03")
        waitFor("A03's likers") { likers() != null }
        assertEquals(listOf("clara"), likers())

        val main = ViewModelProviders.of(activity).get(MAvmCommDlyanav::class.java)
        // A failed request lands on the main view model's throwable and leaves the likers as they
        // were.
        ivm.onEvent(IvmCommDlyanav.Events.CommDlyanav_L_BY_PHOTO, "NO-SUCH-PHOTO")
        waitFor("the failure") { main.throwable.value != null }
        assertEquals(listOf("clara"), likers())
    }

    @Test
    fun aSingleLiveEventHandsEachLaterValueOnceAndNoEarlierOne() {
        val activity = signedIn()
        val event = SingleLiveEventCommDlyanav<String>()
        // A value set before observing is not delivered. Each later set, null included, reaches
        // the observer once.
        event.value = "earlier"
        val seen = ArrayList<String?>()
        event.observe(activity, Observer { seen.add(it) })
        waitFor("a pass of the main thread") { true }
        assertEquals(emptyList<String?>(), seen)
        event.value = null
        event.value = "later"
        waitFor("a pass of the main thread") { true }
        assertEquals(listOf(null, "later"), seen)
    }
}
