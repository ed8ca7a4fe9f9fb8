/*
 * Shows a user's photos as a three-column grid, loads more pages as the grid nears its end, and
 * opens a photo's detail screen on tap. The setup starts only after the activity-scoped main view
 * model reports the back end ready: the fragment then builds a Picasso loader, a layout manager
 * and an adapter, and observes the photos LiveData of IvmCommDlyanav. A null value shows a
 * progress child fragment and requests the first page with an empty cursor. A non-null value fills
 * the adapter, arms the scroll listener and replaces the progress with either the grid or an
 * empty-state stub. The scroll listener disarms itself when it requests the next page by end
 * cursor, and the next value re-arms it.
 */
package comm.dlyanav.ui.CommDlyanavC

import android.app.Application
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import comm.dlyanav.CommDlyanavEntity.CommDlyanavUserPhotos.CommDlyanavPhotosOfUser
import comm.dlyanav.CommDlyanavEntity.ParamsCommDlyanav.Params04CommDlyanav
import comm.dlyanav.CvmCommDlyanav
import comm.dlyanav.IvmCommDlyanav
import comm.dlyanav.MAvmCommDlyanav
import comm.dlyanav.R
import comm.dlyanav.ui.CommDlyanavCommon.CommDlyanavProgress
import comm.dlyanav.ui.CommDlyanavCommon.CommDlyanavStub

class Tab0CommDlyanavC : Fragment() {

    /**
     * Each SET_CommDlyanav_VIEW builds a new loader and onDestroyView shuts it down. The adapter
     * loads through whichever instance is current and skips loading while this is null.
     */
    private var picasso: Picasso? = null
    /**
     * This nested ViewModel is scoped to the activity, so the saved grid position outlives this
     * fragment's view.
     */
    private var viewModel: ViewModel? = null
    /**
     * Supplies the back-end-ready flag that starts the grid setup, and the navigation switcher
     * that item clicks write to.
     */
    internal lateinit var vmCommDlyanavMain: MAvmCommDlyanav
    private var vmCommDlyanav: CvmCommDlyanav? = null
    /**
     * Supplies the photos LiveData and takes the page requests, keyed by cursor.
     */
    private lateinit var vmCommDlyanavI: IvmCommDlyanav
    /**
     * A single instance, so that removeOnScrollListener detaches the same object that
     * addOnScrollListener attached.
     */
    private val recyclerGridPhotosOnScrollListener = RecyclerGridPhotosOnScrollListener()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.commdlyanav_056, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            // All four come from the activity, so other fragments of the same activity get the
            // same instances. Without an activity, no observer is set at all.
            vmCommDlyanavMain = ViewModelProviders.of(it).get(MAvmCommDlyanav::class.java)
            vmCommDlyanav = ViewModelProviders.of(it).get(CvmCommDlyanav::class.java)
            vmCommDlyanavI = ViewModelProviders.of(it).get(IvmCommDlyanav::class.java)
            viewModel = ViewModelProviders.of(it).get(ViewModel::class.java)
            // Runs only after every lateinit field is assigned, because the observers read
            // vmCommDlyanavMain and vmCommDlyanavI.
            onEventFragment(Events.OBSERVERS_CommDlyanav_SUBSCRIBE)
        }

        // Read once the view model is there; a bundle without the key keeps the position that
        // onDestroyView stored.
        (savedInstanceState?.getParcelable<Parcelable>(getString(R.string.keyCommDlyanav_state_recycler))?.let {
            viewModel?.recyclerState = it
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Writes the key only when the view and its layout manager exist. Otherwise onViewCreated
        // finds no key and keeps the view model copy.
        view?.findViewById<RecyclerView>(R.id.recyclerbuttoncommdlyanavPeFsTb0C)
            ?.layoutManager
            ?.onSaveInstanceState()
            ?.let {
                outState.putParcelable(getString(R.string.keyCommDlyanav_state_recycler), it)
            }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        viewModel?.let {
            // Captured while the view still exists. SET_CommDlyanav_VIEW applies it once photos
            // arrive on the next view.
            it.recyclerState = requireView().findViewById<RecyclerView>(R.id.recyclerbuttoncommdlyanavPeFsTb0C)
                ?.layoutManager
                ?.onSaveInstanceState()
        }
        // The loader built for this view goes with it; the next view builds its own.
        picasso?.shutdown()
        super.onDestroyView()
    }

    enum class Events {
        OBSERVERS_CommDlyanav_SUBSCRIBE,
        SET_CommDlyanav_VIEW
    }

    private fun onEventFragment(event: Events, param: Any? = null) {
        // Every event is logged under the companion tag before it is handled.
        Log.i(tag, event.toString())
        when (event) {
            Events.OBSERVERS_CommDlyanav_SUBSCRIBE -> {
                // Observed with the view as owner, so the observers go with the view. Every true
                // value runs SET_CommDlyanav_VIEW again, building a new adapter and observer.
                vmCommDlyanavMain
                    .mCommDlyanavIsBackEndReadyC
                    .observe(viewLifecycleOwner, object : Observer<Boolean> {
                        override fun onChanged(value: Boolean) {
                            if (value) onEventFragment(Events.SET_CommDlyanav_VIEW)
                        }
                    })
            }
            Events.SET_CommDlyanav_VIEW -> {

                // The ready flag can fire when no view exists. In that case nothing is built.
                if (view != null) {

                    picasso = Picasso.Builder(context!!).build()
                    // Three columns, so the +3 lookahead in the scroll listener is one row of
                    // items.
                    val layoutManager = GridLayoutManager(context, 3)
                    requireView().findViewById<RecyclerView>(R.id.recyclerbuttoncommdlyanavPeFsTb0C).layoutManager =
                        layoutManager
                    // The new adapter starts with null data and shows zero cells until the
                    // observer below assigns a value.
                    requireView().findViewById<RecyclerView>(R.id.recyclerbuttoncommdlyanavPeFsTb0C).adapter =
                        Adapter()

                    vmCommDlyanavI
                        .mCommDlyanavPhotosOfUser
                        .observe(viewLifecycleOwner, object : Observer<CommDlyanavPhotosOfUser?> {
                            override fun onChanged(photosOfUser: CommDlyanavPhotosOfUser?) {
                                // Null means no page is loaded yet, which leads to the first-page
                                // request in the else branch.
                                if (photosOfUser != null) {
                                    (requireView().findViewById<RecyclerView>(R.id.recyclerbuttoncommdlyanavPeFsTb0C).adapter as Adapter).data =
                                        photosOfUser
                                    (requireView().findViewById<RecyclerView>(R.id.recyclerbuttoncommdlyanavPeFsTb0C).adapter as Adapter).notifyDataSetChanged()
                                    // Added again for every value, because the listener removes
                                    // itself whenever it requests a page.
                                    requireView().findViewById<RecyclerView>(R.id.recyclerbuttoncommdlyanavPeFsTb0C)
                                        .addOnScrollListener(recyclerGridPhotosOnScrollListener)
                                    // Restored after notifyDataSetChanged, so the layout manager
                                    // has items to position. Clearing it afterwards keeps later
                                    // pages from jumping back to the saved spot.
                                    viewModel?.recyclerState?.let { recyclerState ->
                                        requireView()
                                            .findViewById<RecyclerView>(R.id.recyclerbuttoncommdlyanavPeFsTb0C)
                                            ?.layoutManager
                                            ?.onRestoreInstanceState(recyclerState)
                                        viewModel?.recyclerState = null
                                    }

                                    // A missing user, media object or edges list counts as zero.
                                    // For example, null edges show the stub just as an empty list
                                    // does.
                                    if ((photosOfUser.commDlyanavData?.user?.commDlyanavEdgeOwnerToTimelineMedia?.edges?.size ?: 0) == 0) {
                                        childFragmentManager
                                            .beginTransaction()
                                            .replace(
                                                R.id.containerbuttoncommdlyanavPeFsT0Cs,
                                                CommDlyanavStub(),
                                                "CommDlyanavStub"
                                            )
                                            .commit()
                                    } else {
                                        // Drops a stub left by an earlier empty value once photos
                                        // exist.
                                        childFragmentManager
                                            .findFragmentByTag("CommDlyanavStub")
                                            ?.let {
                                                childFragmentManager
                                                    .beginTransaction()
                                                    .remove(it)
                                                    .commit()
                                            }
                                    }

                                    // The progress fragment goes away on every non-null value,
                                    // whether the grid or the stub is shown.
                                    childFragmentManager
                                        .findFragmentByTag("CommDlyanavProgress")
                                        ?.let {
                                            childFragmentManager
                                                .beginTransaction()
                                                .remove(it)
                                                .commit()
                                        }
                                } else {
                                    // replace also removes a stub that sits in the same container.
                                    childFragmentManager
                                        .beginTransaction()
                                        .replace(
                                            R.id.containerbuttoncommdlyanavPeFsT0Cs,
                                            CommDlyanavProgress(),
                                            "CommDlyanavProgress"
                                        )
                                        .commit()

                                    // With no data loaded, the grid cannot trigger page requests.
                                    // The next non-null value adds the listener back.
                                    requireView().findViewById<RecyclerView>(R.id.recyclerbuttoncommdlyanavPeFsTb0C)
                                        .removeOnScrollListener(recyclerGridPhotosOnScrollListener)

                                    // The empty cursor asks for the first page. The result comes
                                    // back through the LiveData observed above.
                                    vmCommDlyanavI
                                        .onEvent(IvmCommDlyanav.Events.CommDlyanav_PHOTOS, "")
                                }
                            }
                        })
                }
            }
        }
    }

    /**
     * Holds the whole photos object. Each cell is one timeline edge, looked up by adapter
     * position.
     */
    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var data: CommDlyanavPhotosOfUser? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(
                layoutInflater.inflate(
                    R.layout.commdlyanav_021,
                    parent,
                    false
                )
            ) {}
        }

        override fun getItemCount(): Int {
            // Reports zero items while the fragment is not added to its activity, whatever data
            // holds.
            return when (isAdded) {
                true -> data?.commDlyanavData?.user?.commDlyanavEdgeOwnerToTimelineMedia?.edges?.size ?: 0
                else -> 0
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            // Loads each photo at a third of its dimensions with integer division. For example,
            // 1080 by 1350 becomes 360 by 450, and 1000 becomes 333.
            holder.itemView.findViewById<ImageView>(R.id.imagecommdlyanavViewItemA)
                ?.let { viewAvaImage ->
                    data
                        ?.commDlyanavData
                        ?.user
                        ?.commDlyanavEdgeOwnerToTimelineMedia
                        ?.edges!![position].commDlyanavNode
                        ?.let { commDlyanavNode ->
                            picasso
                                ?.load(commDlyanavNode.displayUrl)
                                ?.resize(
                                    commDlyanavNode.commDlyanavDimensions.width / 3,
                                    commDlyanavNode.commDlyanavDimensions.height / 3
                                )
                                ?.into(viewAvaImage)
                        }
                }
            // The like count is written even though its container is hidden below.
            holder.itemView.findViewById<TextView>(R.id.cntcommdlyanavL)
                ?.let { view ->
                    data
                        ?.commDlyanavData
                        ?.user
                        ?.commDlyanavEdgeOwnerToTimelineMedia
                        ?.edges!![position].commDlyanavNode
                        .commDlyanavEdgeMediaPreviewLike.count
                        .also {
                            view.text = it.toString()
                        }
                }

            // Rating and like counter are hidden in the grid
            holder.itemView.findViewById<TextView>(R.id.textcommdlyanavViewRatingA)
                ?.let {
                    it.visibility = View.GONE
                }
            holder.itemView.findViewById<View>(R.id.cntcommdlyanavLContainer)
                ?.let {
                    it.visibility = View.GONE
                }

            // The position is captured at bind time. The shortcode is read from data only when the
            // cell is tapped.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val bundle = Bundle()
                    bundle.putString(getString(R.string.keyCommDlyanav_shortcode),
                        data
                            ?.commDlyanavData
                            ?.user
                            ?.commDlyanavEdgeOwnerToTimelineMedia
                            ?.edges!![position]
                            .commDlyanavNode
                                .shortcode
                    )
                    // The fragment does not navigate itself. It posts the action id and the
                    // shortcode bundle to the main view model's switcher.
                    vmCommDlyanavMain.mCommDlyanavNavSwitcher.value =
                        Params04CommDlyanav(R.id.action_nav_commdlyanav_c_to_nav_commdlyanav_get_c, bundle)
                }
            })
        }
    }

    /**
     * Triggers paging from grid scrolling. It is added when photos arrive and removed when it
     * fires or when data is reset to null.
     */
    inner class RecyclerGridPhotosOnScrollListener : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // Fires when the last visible position plus three reaches the loaded count. With 30
            // edges, a last visible position of 27 gives 30 and fires. With no data the count is
            // 0, so any scroll fires.
            if ((requireView().findViewById<RecyclerView>(R.id.recyclerbuttoncommdlyanavPeFsTb0C)
                    .layoutManager as GridLayoutManager).findLastVisibleItemPosition() + 3 >= (requireView().findViewById<RecyclerView>(
                    R.id.recyclerbuttoncommdlyanavPeFsTb0C
                ).adapter as Adapter).data
                    ?.commDlyanavData
                    ?.user
                    ?.commDlyanavEdgeOwnerToTimelineMedia
                    ?.edges?.size ?: 0
            ) {
                // Removed before the request, so further scrolling cannot repeat it while the page
                // loads.
                requireView().findViewById<RecyclerView>(R.id.recyclerbuttoncommdlyanavPeFsTb0C)
                    .removeOnScrollListener(recyclerGridPhotosOnScrollListener)

                // A missing page-info object or flag is treated as having a next page.
                if (((requireView().findViewById<RecyclerView>(R.id.recyclerbuttoncommdlyanavPeFsTb0C)
                        .adapter as Adapter).data
                        ?.commDlyanavData
                        ?.user
                        ?.commDlyanavEdgeOwnerToTimelineMedia
                        ?.commDlyanavPageInfo
                        ?.isHasNextPage ?: true)
                ) {

                    // Sends the end cursor of the loaded data. This can be null when page info is
                    // absent.
                    vmCommDlyanavI.onEvent(
                        IvmCommDlyanav.Events.CommDlyanav_PHOTOS,
                        (requireView().findViewById<RecyclerView>(R.id.recyclerbuttoncommdlyanavPeFsTb0C)
                            .adapter as Adapter)
                            .data
                            ?.commDlyanavData
                            ?.user
                            ?.commDlyanavEdgeOwnerToTimelineMedia
                            ?.commDlyanavPageInfo
                            ?.endCursor
                    )
                }
            }
        }
    }

    /**
     * Built by ViewModelProviders with the application. Its only state is the grid's layout state
     * held between views.
     */
    class ViewModel(application: Application) : AndroidViewModel(application) {
        var recyclerState: Parcelable? = null
    }

    companion object {
        var tab0CommDlyanavC: Tab0CommDlyanavC? = null
        /**
         * Used as the log tag in onEventFragment.
         */
        const val tag = "Tab0CommDlyanavC"
    }
}
