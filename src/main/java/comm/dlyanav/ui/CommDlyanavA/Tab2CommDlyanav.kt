/*
 * Shows a user's photos in a three-column grid ranked by like count, with the data held in view
 * models shared with the host activity. Two observers drive the screen. One waits for the
 * backend-ready flag, then removes itself and renders once. The other watches the photo value:
 * null means data is needed, so it starts the spinner, detaches pull-to-refresh and asks
 * IvmCommDlyanav for photos; non-null re-attaches the listener, stops the spinner and fills the
 * grid. Pulling to refresh writes null back, which restarts that cycle, and every action goes
 * through onEventFragment by an Events value.
 */
package comm.dlyanav.ui.CommDlyanavA

import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.squareup.picasso.Picasso

import comm.dlyanav.CommDlyanavEntity.CommDlyanavUserPhotos.CommDlyanavEdgesItem
import comm.dlyanav.CommDlyanavEntity.CommDlyanavUserPhotos.CommDlyanavPhotosOfUser
import comm.dlyanav.IvmCommDlyanav
import comm.dlyanav.MAvmCommDlyanav
import comm.dlyanav.MainActivity
import comm.dlyanav.R

class Tab2CommDlyanav : Fragment() {

    private lateinit var viewModel: ViewModel
    /**
     * Activity-scoped, so they outlive this fragment's view. They are only assigned when activity
     * is non-null, and onEventFragment reads them without checking, so they must be set before any
     * subscribe or show event runs.
     */
    private lateinit var vmCommDlyanavI: IvmCommDlyanav
    private lateinit var vmCommDlyanavMain: MAvmCommDlyanav

    /**
     * The lifecycle callbacks send only PREPARE, SUBSCRIBE and UNSUBSCRIBE. The other events come
     * from the observers or from SHOW.
     */
    enum class Events {
        OBSERVERS_CommDlyanav_SUBSCRIBE,
        SHOW_CommDlyanav,
        OBSERVERS_CommDlyanav_UNSUBSCRIBE,
        PREPARE_CommDlyanav,
        LISTENERS_CommDlyanav_REMOVE,
        LISTENERS_CommDlyanav_SET,
        RECYCLER_CommDlyanav_FILL
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.commdlyanav_025, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ViewModel::class.java)
        activity?.let {
            vmCommDlyanavMain = ViewModelProviders.of(it).get(MAvmCommDlyanav::class.java)
            vmCommDlyanavI = ViewModelProviders.of(it).get(IvmCommDlyanav::class.java)
        }
        onEventFragment(Events.PREPARE_CommDlyanav)
        // Subscribing comes after the view models are fetched, because both observers dereference
        // them.
        onEventFragment(Events.OBSERVERS_CommDlyanav_SUBSCRIBE)
    }

    override fun onDestroyView() {
        // Observers are bound to the fragment rather than its view lifecycle, so they are removed
        // here; otherwise a later callback could reach requireView() with no view and throw.
        onEventFragment(Events.OBSERVERS_CommDlyanav_UNSUBSCRIBE)
        super.onDestroyView()
    }

    private fun onEventFragment(event: Events, data: Any? = null) {
        when (event) {
            Events.OBSERVERS_CommDlyanav_SUBSCRIBE -> {
                vmCommDlyanavMain.mCommDlyanavIsBackEndReady.observe(this, Observer { isReady ->
                    if (isReady) {
                        // Removing this observer before dispatching makes SHOW run at most once
                        // per subscription, even if the flag turns true again.
                        vmCommDlyanavMain.mCommDlyanavIsBackEndReady.removeObservers(this)
                        onEventFragment(Events.SHOW_CommDlyanav)
                    }
                })
                // LiveData hands the current value to a new active observer, so a null value at
                // subscribe time starts a load straight away.
                vmCommDlyanavI.mCommDlyanavPhotosOfUser.observe(this, Observer { photos ->
                    if (photos != null) {
                        onEventFragment(Events.LISTENERS_CommDlyanav_SET)
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshcommdlyanavPhByLFr).isRefreshing =
                            false
                        onEventFragment(Events.RECYCLER_CommDlyanav_FILL, photos)
                    } else {
                        // No data yet: show the refresh indicator and request the photos
                        requireView().findViewById<LinearLayout>(R.id.view_no_commdlyanav_inf).visibility =
                            View.INVISIBLE
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshcommdlyanavPhByLFr).isRefreshing =
                            true
                        // The refresh listener stays off while a request is pending, so a second
                        // pull cannot reset the value mid-load. LISTENERS_SET restores it once
                        // data arrives.
                        onEventFragment(Events.LISTENERS_CommDlyanav_REMOVE)
                        vmCommDlyanavI.onEvent(IvmCommDlyanav.Events.CommDlyanav_PHOTOS)
                    }
                })
            }
            Events.OBSERVERS_CommDlyanav_UNSUBSCRIBE -> {
                vmCommDlyanavMain.mCommDlyanavIsBackEndReady.removeObservers(this)
                vmCommDlyanavI.mCommDlyanavPhotosOfUser.removeObservers(this)
            }
            Events.SHOW_CommDlyanav -> {
                // If photos exist, the grid is filled directly. If not, assigning null again still
                // notifies observers, so the photo observer's null branch sends the request.
                onEventFragment(Events.PREPARE_CommDlyanav)
                val photos = vmCommDlyanavI.mCommDlyanavPhotosOfUser
                if (photos.value != null)
                    onEventFragment(Events.RECYCLER_CommDlyanav_FILL, photos.value!!)
                else
                    photos.value = null
            }
            Events.PREPARE_CommDlyanav -> {
                // Posting to the main looper defers the title change until after the current work.
                // The cast assumes the host is MainActivity.
                activity?.let { act ->
                    Handler(act.mainLooper).post {
                        (act as MainActivity).supportActionBar?.title =
                            getString(R.string.titleCommDlyanav_fragment_photo_by_likes)
                    }
                }
            }
            Events.LISTENERS_CommDlyanav_REMOVE -> {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshcommdlyanavPhByLFr).setOnRefreshListener(
                    null
                )
            }
            Events.LISTENERS_CommDlyanav_SET -> {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshcommdlyanavPhByLFr).setOnRefreshListener {
                    // Clearing the value is the whole refresh: the photo observer sees null, shows
                    // the spinner and requests fresh photos.
                    vmCommDlyanavI.mCommDlyanavPhotosOfUser.value = null
                }
            }
            Events.RECYCLER_CommDlyanav_FILL -> {
                if (data != null) {
                    requireView().findViewById<RecyclerView>(R.id.recyclercommdlyanavPhByLFr)
                        .layoutManager = GridLayoutManager(context, 3)
                    // Sorted by like count, highest first; for example, counts 5, 12 and 8 become
                    // 12, 8, 5, so adapter position 0 holds the most-liked photo.
                    val list = (data as CommDlyanavPhotosOfUser).commDlyanavData.user
                        .commDlyanavEdgeOwnerToTimelineMedia.edges
                        .sortedByDescending { it.commDlyanavNode.commDlyanavEdgeMediaPreviewLike.count }
                    requireView().findViewById<RecyclerView>(R.id.recyclercommdlyanavPhByLFr).adapter =
                        Adapter(list)
                    // The empty-state panel shows only when the sorted list has no items.
                    if (list.size > 0)
                        requireView().findViewById<LinearLayout>(R.id.view_no_commdlyanav_inf).visibility =
                            View.INVISIBLE
                    else
                        requireView().findViewById<LinearLayout>(R.id.view_no_commdlyanav_inf).visibility =
                            View.VISIBLE
                }
            }
        }

    }

    /**
     * Binds the already sorted list. A rank comes only from the adapter position, so the list
     * order must not change without a new adapter.
     */
    inner class Adapter(var data: List<CommDlyanavEdgesItem>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(
                layoutInflater.inflate(R.layout.commdlyanav_021, parent, false)
            ) {}
        }

        override fun getItemCount(): Int = data.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.findViewById<ImageView>(R.id.imagecommdlyanavViewItemA)?.let {
                Picasso.get().load(data[position].commDlyanavNode?.displayUrl)
                    .into(it)
            }
            holder.itemView.findViewById<TextView>(R.id.cntcommdlyanavL)?.let {
                // Shows the same count the list was sorted by.
                it.text = (data[position].commDlyanavNode.commDlyanavEdgeMediaPreviewLike.count).toString()
            }
            // Rank label; the first three get a highlighted background
            holder.itemView.findViewById<TextView>(R.id.textcommdlyanavViewRatingA)?.let {
                it.text = (position + 1).toString()
                // Positions 0 to 2 show ranks 1 to 3 on the heart colour; for example, position 3
                // shows "4" on the half-transparent colour. Both branches set a colour, so a
                // recycled view never keeps a stale background.
                if (position < 3)
                    it.setBackgroundColor(resources.getColor(R.color.colorHeartCommDlyanav))
                else
                    it.setBackgroundColor(resources.getColor(R.color.colorHalfTransparentCommDlyanav))
            }
        }
    }

    class ViewModel(application: Application) : AndroidViewModel(application) {

    }

    companion object {
        const val tag = "Tab2CommDlyanav"
    }
}
