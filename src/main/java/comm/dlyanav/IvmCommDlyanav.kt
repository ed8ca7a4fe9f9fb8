/*
 * Runs the photo network's five requests, each on a new thread. The answer is parsed with Gson and
 * handed to a callback on the main thread, which sets it on that event's LiveData. Photo pages and
 * likers are merged into the values already held, not replaced. Failures go to the shared
 * MAvmCommDlyanav.throwable instead, so vmCommDlyanavMain must be set before any request fails.
 */
package comm.dlyanav

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import comm.dlyanav.CommDlyanavCommon.ApiCommDlyanav
import comm.dlyanav.CommDlyanavCommon.SingleLiveEventCommDlyanav
import comm.dlyanav.CommDlyanavEntity.CommDlyanavAddData.CommDlyanavAddData
import comm.dlyanav.CommDlyanavEntity.CommDlyanavGetFollowers.CommDlyanavGetFollowers
import comm.dlyanav.CommDlyanavEntity.CommDlyanavGetLikers.CommDlyanavGetLikers
import comm.dlyanav.CommDlyanavEntity.CommDlyanavNewEvents.CommDlyanavNewEvents
import comm.dlyanav.CommDlyanavEntity.CommDlyanavUserPhotos.CommDlyanavPhotosOfUser
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * The photo network's requests. Each runs off the main thread; its parsed answer is set on its
 * LiveData, and a failure on MAvmCommDlyanav.throwable.
 */
class IvmCommDlyanav(application: Application) : AndroidViewModel(application) {

    enum class Events {
        CommDlyanav_PHOTOS,
        CommDlyanav_L_BY_PHOTO,
        CommDlyanav_EVENTS,
        CommDlyanav_F_OF_USER,
        CommDlyanav_GET_ADD_DATA_GSON
    }

    val mCommDlyanavPhotosOfUser = MutableLiveData<CommDlyanavPhotosOfUser>()
    /** The likers of every photo asked for since it was set to null. */
    val mCommDlyanavGetLikers = SingleLiveEventCommDlyanav<CommDlyanavGetLikers>()
    val mCommDlyanavNewEvents = MutableLiveData<CommDlyanavNewEvents>()
    val mCommDlyanavGetFollowers = MutableLiveData<CommDlyanavGetFollowers>()
    val mCommDlyanavAddData = SingleLiveEventCommDlyanav<CommDlyanavAddData>()

    /** Where failed requests land; handed on by MainActivity. */
    lateinit var vmCommDlyanavMain: MAvmCommDlyanav

    /**
     * Each event expects its own type of param: a cursor String or null for photos, a shortcode
     * for likers, a path for added data. The feed and followers events take no param.
     */
    fun onEvent(event: Events, param: Any? = null) {
        when (event) {
            // No cursor is the first page; a cursor adds the next page to the photos held.
            Events.CommDlyanav_PHOTOS -> load("api/photos/?after=" + URLEncoder.encode((param ?: "") as String, "UTF-8"),
                CommDlyanavPhotosOfUser::class.java) { page ->
                val held = mCommDlyanavPhotosOfUser.value?.commDlyanavData?.user?.commDlyanavEdgeOwnerToTimelineMedia
                val media = page.commDlyanavData.user.commDlyanavEdgeOwnerToTimelineMedia
                // A null or empty cursor, or no page held yet, starts over. For example, a null
                // param sends "after=" and replaces everything held, while "abc" with a held page
                // appends to it.
                if ((param as String?).isNullOrEmpty() || held == null) {
                    mCommDlyanavPhotosOfUser.value = page
                } else {
                    // The held page is changed in place. Setting the same object back on it is
                    // what notifies observers of the longer list.
                    held.edges.addAll(media.edges)
                    held.commDlyanavPageInfo = media.commDlyanavPageInfo
                    mCommDlyanavPhotosOfUser.value = mCommDlyanavPhotosOfUser.value
                }
            }
            // A photo's likers are added to those already held.
            Events.CommDlyanav_L_BY_PHOTO -> load("api/likers/?shortcode=$param", CommDlyanavGetLikers::class.java) { likers ->
                mCommDlyanavGetLikers.value?.commDlyanavData?.commDlyanavShortcodeMedia?.commDlyanavEdgeLikedBy?.edges?.let {
                    // The held likers go in front of the new answer's likers, so the list keeps
                    // every requested photo's likers in request order. A user who liked two photos
                    // appears as two items.
                    likers.commDlyanavData.commDlyanavShortcodeMedia.commDlyanavEdgeLikedBy.edges.addAll(0, it)
                }
                mCommDlyanavGetLikers.value = likers
            }
            Events.CommDlyanav_EVENTS -> load("api/feed/", CommDlyanavNewEvents::class.java) { mCommDlyanavNewEvents.value = it }
            Events.CommDlyanav_F_OF_USER -> load("api/followers/", CommDlyanavGetFollowers::class.java) { mCommDlyanavGetFollowers.value = it }
            // param is a path under urlNetwork, so "p/x" is requested as urlNetwork + "p/x/".
            Events.CommDlyanav_GET_ADD_DATA_GSON -> load("$param/", CommDlyanavAddData::class.java) { mCommDlyanavAddData.value = it }
        }
    }

    /**
     * The Handler is bound to the main looper, so deliver runs on the main thread. There it can
     * read the current values and set them with setValue without racing another request's merge.
     */
    private fun <T> load(path: String, answer: Class<T>, deliver: (T) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        thread {
            try {
                val parsed = Gson().fromJson(ApiCommDlyanav.get(ApiCommDlyanav.urlNetwork + path), answer)
                main.post { deliver(parsed) }
            } catch (e: Exception) {
                // This reads the lateinit vmCommDlyanavMain on the main thread, and it throws
                // there if MainActivity has not set it yet.
                main.post { vmCommDlyanavMain.throwable.value = e }
            }
        }
    }
}
