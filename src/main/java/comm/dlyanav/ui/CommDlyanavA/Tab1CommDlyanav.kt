/*
 * Shows a list of activity-feed entries in a swipe-to-refresh list. The list is reduced to entries
 * whose node type is 3, and each row shows a username, a profile picture and a local date and
 * time. onViewCreated gets one fragment-scoped model and two activity-scoped ones, then runs every
 * step through onEventFragment with an Events value. Once the main model reports the back end
 * ready, the fragment sets the toolbar title and clears the feed LiveData to null. The feed
 * observer treats null as a request to load, and a non-null value as a result to filter and
 * display; pulling to refresh sets null again and restarts that cycle.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.Picasso
import comm.dlyanav.CommDlyanavEntity.CommDlyanavNewEvents.CommDlyanavEdgesItem
import comm.dlyanav.CommDlyanavEntity.CommDlyanavNewEvents.CommDlyanavNewEvents
import comm.dlyanav.IvmCommDlyanav
import comm.dlyanav.MAvmCommDlyanav
import comm.dlyanav.MainActivity
import comm.dlyanav.R
import java.util.Date

class Tab1CommDlyanav : Fragment() {
    companion object {
        const val tag = "Tab1CommDlyanav"
    }

    /**
     * Scoped to this fragment; the two fields below are scoped to the activity, so they are shared
     * with anything else that gets them from it.
     */
    private lateinit var viewModel: ViewModel
    private lateinit var vmCommDlyanavMain: MAvmCommDlyanav
    private lateinit var vmCommDlyanavI: IvmCommDlyanav


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.commdlyanav_024, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(ViewModel::class.java)
        // Both activity-scoped fields must be set before the subscribe step below reads them,
        // which needs the fragment to be attached to an activity.
        activity?.let {
            vmCommDlyanavMain = ViewModelProviders.of(it).get(MAvmCommDlyanav::class.java)
            vmCommDlyanavI = ViewModelProviders.of(it).get(IvmCommDlyanav::class.java)
        }

        onEventFragment(Events.OBSERVERS_CommDlyanav_SUBSCRIBE)
    }

    /**
     * Single dispatcher for the fragment's steps; param is read only by RECYCLER_CommDlyanav_FILL,
     * which expects a CommDlyanavNewEvents.
     */
    private fun onEventFragment(event: Events, param: Any? = null) {
        when (event) {
            Events.PREPARE_CommDlyanav -> {
                activity?.also {
                    // Posted to the main looper, so the title changes after the current work on
                    // that thread; the cast requires the host to be MainActivity.
                    Handler(it.mainLooper).post {
                        (it as MainActivity).supportActionBar?.setTitle(getString(R.string.titleCommDlyanav_fragment_new_followers))
                    }

                }

            }
            Events.OBSERVERS_CommDlyanav_SUBSCRIBE -> {

                // The readiness flag is acted on once: the first true value removes this observer,
                // so later changes never trigger SHOW again, and false or null values are ignored.
                vmCommDlyanavMain.mCommDlyanavIsBackEndReady.observe(viewLifecycleOwner, object : Observer<Boolean> {
                    override fun onChanged(isBackEndReady: Boolean?) {
                        if (isBackEndReady == true) {
                            vmCommDlyanavMain.mCommDlyanavIsBackEndReady.removeObservers(viewLifecycleOwner)
                            onEventFragment(Events.SHOW_CommDlyanav)
                        }
                    }
                })

                // Null and non-null values drive opposite halves of the load cycle, so any code
                // that sets this value to null starts a fetch.
                vmCommDlyanavI.mCommDlyanavNewEvents.observe(viewLifecycleOwner, object : Observer<CommDlyanavNewEvents> {
                    override fun onChanged(commDlyanavNewEvents: CommDlyanavNewEvents?) {
                        with(commDlyanavNewEvents) {
                            if (this != null) {
                                // Keep only feed items of type 3
                                with(ArrayList<CommDlyanavEdgesItem>()) {
                                    // Non-3 items are collected first and removed afterwards, so
                                    // the list is not changed while it is being iterated; the
                                    // edges list inside the observed object is changed in place.
                                    commDlyanavGraphql.user.commDlyanavActivityFeed.commDlyanavEdgeWebActivityFeed.edges.onEach { edge ->
                                        if (edge.commDlyanavNode.type != 3) {
                                            add(edge)
                                        }
                                    }
                                    commDlyanavGraphql.user.commDlyanavActivityFeed.commDlyanavEdgeWebActivityFeed.edges.removeAll(this)
                                }

                                // The list is filled before the refresh listener is attached, so a
                                // pull can restart loading only after a result has been shown.
                                onEventFragment(Events.RECYCLER_CommDlyanav_FILL, commDlyanavNewEvents)
                                requireView()
                                    .findViewById<SwipeRefreshLayout>(R.id.swipecommdlyanavRefreshLayoutNU)
                                    .isRefreshing = false
                                onEventFragment(Events.LISTENERS_CommDlyanav_SET)
                            } else {
                                // The empty-state view is hidden while loading, and the listener
                                // is detached so that a pull during loading cannot set null again.
                                requireView()
                                    .findViewById<LinearLayout>(R.id.view_no_commdlyanav_inf)
                                    .visibility = View.INVISIBLE

                                onEventFragment(Events.LISTENERS_CommDlyanav_REMOVE)

                                requireView()
                                    .findViewById<SwipeRefreshLayout>(R.id.swipecommdlyanavRefreshLayoutNU)
                                    .isRefreshing = true

                                // The result is expected to come back through
                                // mCommDlyanavNewEvents, which re-enters this observer with a
                                // non-null value.
                                vmCommDlyanavI.onEvent(IvmCommDlyanav.Events.CommDlyanav_EVENTS)
                            }
                        }
                    }
                })
            }

            Events.SHOW_CommDlyanav -> {
                onEventFragment(Events.PREPARE_CommDlyanav)
                // Setting null instead of loading directly sends the first load through the
                // observer's null branch.
                vmCommDlyanavI.mCommDlyanavNewEvents.value = null
            }
            Events.LISTENERS_CommDlyanav_REMOVE -> requireView().findViewById<SwipeRefreshLayout>(R.id.swipecommdlyanavRefreshLayoutNU).setOnRefreshListener(null)
            Events.LISTENERS_CommDlyanav_SET -> requireView().findViewById<SwipeRefreshLayout>(R.id.swipecommdlyanavRefreshLayoutNU)
                .setOnRefreshListener {
                    vmCommDlyanavI.mCommDlyanavNewEvents.value = null
                }
            // A null param does nothing; otherwise every fill creates a new LinearLayoutManager
            // and Adapter that replace the previous ones.
            Events.RECYCLER_CommDlyanav_FILL -> if (param != null) {
                requireView().findViewById<RecyclerView>(R.id.recyclercommdlyanavNUFragment).layoutManager =
                    LinearLayoutManager(context)

                with((param as CommDlyanavNewEvents).commDlyanavGraphql.user.commDlyanavActivityFeed.commDlyanavEdgeWebActivityFeed.edges) {
                    requireView().findViewById<RecyclerView>(R.id.recyclercommdlyanavNUFragment).adapter =
                        Adapter(this)

                    // The empty-state view is shown only when filtering left no entries, for
                    // example a feed of five items where none has type 3.
                    if (this.isNotEmpty())
                        requireView().findViewById<LinearLayout>(R.id.view_no_commdlyanav_inf).visibility = View.INVISIBLE
                    else
                        requireView().findViewById<LinearLayout>(R.id.view_no_commdlyanav_inf).visibility = View.VISIBLE
                }
            }
        }
    }

    enum class Events {
        PREPARE_CommDlyanav,
        OBSERVERS_CommDlyanav_SUBSCRIBE,
        SHOW_CommDlyanav,
        LISTENERS_CommDlyanav_REMOVE,
        LISTENERS_CommDlyanav_SET,
        RECYCLER_CommDlyanav_FILL,
    }

    /**
     * Carries no state of its own.
     */
    class ViewModel(application: Application) : AndroidViewModel(application)


    /**
     * An inner class, so it can use the fragment's layoutInflater and context; it holds the same
     * edges list the observer filtered.
     */
    inner class Adapter(var data: List<CommDlyanavEdgesItem>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The anonymous holder caches no views, so each bind looks its views up by id.
            return object :
                RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.commdlyanav_020, parent, false)) {}
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            with(holder) {
                // Each lookup tolerates a missing id, so a layout without one of these views
                // simply skips that part.
                itemView.findViewById<TextView>(R.id.usernamecommdlyanavItemA)?.also {
                    it.text = data[position].commDlyanavNode.user.username
                }
                itemView.findViewById<ImageView>(R.id.imagecommdlyanavViewItemA)?.also {
                    Picasso.get().load(data[position].commDlyanavNode.user.profilePicUrl).into(it)
                }
                // The heart and rating views are hidden for every row in this list.
                itemView.findViewById<ImageView>(R.id.heartItemAnalysis)?.also {
                    it.visibility = View.GONE
                }
                itemView.findViewById<TextView>(R.id.ratingcommdlyanavItemA)?.also {
                    it.visibility = View.GONE
                }
                itemView.findViewById<TextView>(R.id.infoItemAnalysis)?.also {
                    // The timestamp is read as seconds and converted to the milliseconds Date
                    // expects; for example, 60 becomes 60000 ms, one minute after the epoch.
                    val mSeconds = data[position].commDlyanavNode.timestamp.toLong() * 1000
                    val netDate = Date(mSeconds)
                    // Both formats follow the device's locale and its 12/24-hour setting, and the
                    // two results are joined with a space.
                    val dateFormat: java.text.DateFormat = android.text.format.DateFormat.getDateFormat(getContext())
                    val timeFormat: java.text.DateFormat = android.text.format.DateFormat.getTimeFormat(getContext())
                    it.text = "${dateFormat.format(netDate)} ${timeFormat.format(netDate)}"
                }
            }
        }
    }
}
