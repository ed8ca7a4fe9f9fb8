/*
 * Shows the accounts that were once stored as followers of the current user but are missing from
 * the newest followers fetch, and lets the user drop them from that list. Control runs through
 * onEventFragment. Once the activity view model reports the backend ready, the followers LiveData
 * is set to null, and the fragment's own observer takes that as a request to show the spinner and
 * ask the shared view model to fetch. A non-null result is compared against a follower map kept as
 * JSON in shared preferences; the missing accounts fill the RecyclerView, and the map is merged
 * with the new followers and saved. Pull-to-refresh repeats the cycle by nulling the LiveData
 * again.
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

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.squareup.picasso.Picasso

import comm.dlyanav.CommDlyanavCommon.ApiCommDlyanav
import comm.dlyanav.CommDlyanavEntity.CommDlyanavGetFollowers.CommDlyanavGetFollowers
import comm.dlyanav.CommDlyanavEntity.CommDlyanavGetFollowers.CommDlyanavNode
import comm.dlyanav.IvmCommDlyanav
import comm.dlyanav.MAvmCommDlyanav
import comm.dlyanav.MainActivity
import comm.dlyanav.R

import java.text.DateFormat
import java.util.Date

class Tab3CommDlyanav : Fragment() {
    companion object { const val tag = "Tab3CommDlyanav" }

    private lateinit var viewModel: ViewModel
    /**
     * Activity-scoped view model that holds the followers LiveData and receives the fetch request;
     * it is assigned in onViewCreated, which must run before any event that touches it.
     */
    private lateinit var vmCommDlyanavI: IvmCommDlyanav
    /**
     * Activity-scoped view model whose readiness flag gates the first load.
     */
    private lateinit var vmCommDlyanavMain: MAvmCommDlyanav
    class ViewModel (application: Application) : AndroidViewModel(application)

    /**
     * Binds each missing follower to a row showing the name, the picture and the time stored with
     * it, and the row's remove button sends the node back through REMOVE_CommDlyanav_UNSUBSCRIBER.
     * The list passed in is held by reference, so removals made on data change what is shown after
     * the next notify.
     */
    inner class Adapter(var data: ArrayList<CommDlyanavNode>):
        RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(
                layoutInflater.inflate(R.layout.commdlyanav_020, parent, false)) {}
        }
        override fun getItemCount(): Int = data.size
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int){
            holder.itemView.findViewById<TextView>(R.id.usernamecommdlyanavItemA)?.apply {
                text = data[position].username
            }
            holder.itemView.findViewById<ImageView>(R.id.imagecommdlyanavViewItemA)?.apply {
                Picasso.get().load(data[position].profilePicUrl).into(this)
            }
            // The heart and rating views of the row layout are hidden and the remove button shown,
            // since this screen only offers removal.
            holder.itemView.findViewById<ImageView>(R.id.heartItemAnalysis)?.apply {
                visibility = View.GONE
            }
            holder.itemView.findViewById<ImageView>(R.id.removecommdlyanavItemA)?.apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    onEventFragment(Events.REMOVE_CommDlyanav_UNSUBSCRIBER, data[position])
                }
            }
            holder.itemView.findViewById<TextView>(R.id.ratingcommdlyanavItemA)?.apply {
                visibility = View.GONE
            }
            holder.itemView.findViewById<TextView>(R.id.infoItemAnalysis)?.apply {
                // timestamp is read as milliseconds since the epoch and printed with the device's
                // locale date format followed by its time format.
                val date = Date(data[position].timestamp)
                val dateFormat: DateFormat = android.text.format.DateFormat.getDateFormat(this@Tab3CommDlyanav.context)
                val timeFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(this@Tab3CommDlyanav.context)
                text = dateFormat.format(date) + " " + timeFormat.format(date)
            }
        }
        /**
         * Refreshes the rows and toggles the empty-state panel: INVISIBLE while at least one row
         * exists, VISIBLE for zero rows. It calls requireView, so it must run while the fragment
         * has a view.
         */
        fun myNotifyDataSetChanged() {
            notifyDataSetChanged()
            if (data.size > 0) {
                requireView().findViewById<LinearLayout>(R.id.view_no_commdlyanav_inf).visibility = View.INVISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.view_no_commdlyanav_inf).visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.commdlyanav_026, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ViewModel::class.java)
        // Lookups scoped to the activity return the same instances the activity and other
        // fragments use; both lateinit fields must be set here before SUBSCRIBE dereferences them.
        activity?.let {
            vmCommDlyanavMain = ViewModelProviders.of(it).get(MAvmCommDlyanav::class.java)
            vmCommDlyanavI = ViewModelProviders.of(it).get(IvmCommDlyanav::class.java)
        }
        // Starts the flow; observers are tied to the view lifecycle, so they are dropped with the
        // view and attached again on the next onViewCreated.
        onEventFragment(Events.SUBSCRIBE_CommDlyanav)
    }

    enum class Events {
        PREPARE_CommDlyanav,
        SUBSCRIBE_CommDlyanav,
        SHOW_CommDlyanav,
        ANALYSIS_CommDlyanav_UNSUBSCRIBE,
        RECYCLER_CommDlyanav_FILL,
        REMOVE_CommDlyanav_UNSUBSCRIBER,
        LISTENERS_CommDlyanav_SET,
        LISTENERS_CommDlyanav_REMOVE
    }
    /**
     * Single dispatcher for the screen's steps. param is null for most events and is cast to the
     * type each event expects: CommDlyanavGetFollowers for analysis, an ArrayList of nodes for
     * filling, and a node for removal.
     */
    fun onEventFragment(event: Events, param: Any? = null) {
        when (event) {
            Events.LISTENERS_CommDlyanav_REMOVE -> {
                // The listener is removed while a fetch is in flight so a pull cannot null the
                // LiveData again mid-load; SET restores it once data arrives.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipecommdlyanavRefreshLUF)
                    .setOnRefreshListener(null)
            }
            Events.LISTENERS_CommDlyanav_SET -> {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipecommdlyanavRefreshLUF)
                    .setOnRefreshListener {
                        // Nulling the value is the refresh request: the observer registered in
                        // SUBSCRIBE reacts to null by starting a new fetch.
                        vmCommDlyanavI.mCommDlyanavGetFollowers.value = null
                    }
            }
            Events.PREPARE_CommDlyanav -> {
                activity?.apply {
                    // Posting to the main looper defers the title change until after the current
                    // work; the cast requires the host activity to be MainActivity.
                    Handler(mainLooper).post {
                        (this as MainActivity).supportActionBar?.apply {
                            title = this@Tab3CommDlyanav.getString(R.string.titleCommDlyanav_fragment_unsubscribed_users)
                        }
                    }
                }
            }
            Events.SUBSCRIBE_CommDlyanav -> {
                // LiveData delivers its current value on observe, so if the backend is already
                // ready SHOW runs at once; the observer removes itself on the first true, so the
                // load starts once per view.
                vmCommDlyanavMain.mCommDlyanavIsBackEndReady.observe(viewLifecycleOwner, Observer<Boolean> {
                    if (it) {
                        vmCommDlyanavMain.mCommDlyanavIsBackEndReady.removeObservers(viewLifecycleOwner)
                        onEventFragment(Events.SHOW_CommDlyanav)
                    }
                })
                vmCommDlyanavI.mCommDlyanavGetFollowers.observe(viewLifecycleOwner,
                    Observer<CommDlyanavGetFollowers?> {
                        // A non-null value is a finished result; null means a load was requested.
                        if (it != null)  {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipecommdlyanavRefreshLUF).isRefreshing = false
                            onEventFragment(Events.ANALYSIS_CommDlyanav_UNSUBSCRIBE, it)
                            onEventFragment(Events.LISTENERS_CommDlyanav_SET)
                        } else {
                            // The empty panel is hidden and the spinner shown while loading; the
                            // panel comes back only through myNotifyDataSetChanged after the
                            // result is drawn.
                            requireView().findViewById<LinearLayout>(R.id.view_no_commdlyanav_inf).visibility = View.INVISIBLE
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipecommdlyanavRefreshLUF).isRefreshing = true
                            onEventFragment(Events.LISTENERS_CommDlyanav_REMOVE)
                            // This is the only fetch request the fragment makes; the non-null
                            // branch runs once mCommDlyanavGetFollowers receives a value.
                            vmCommDlyanavI.onEvent(IvmCommDlyanav.Events.CommDlyanav_F_OF_USER )
                        }
                    }
                )
            }
            Events.SHOW_CommDlyanav -> {
                onEventFragment(Events.PREPARE_CommDlyanav)
                vmCommDlyanavI.mCommDlyanavGetFollowers.value = null
            }
            Events.ANALYSIS_CommDlyanav_UNSUBSCRIBE -> {
                param?.apply {
                    (this as CommDlyanavGetFollowers).apply {
                        // Recent followers keyed by id, which the containsKey check on each stored
                        // entry's id relies on.
                        val hashMapRecent = toHashMap()
                        // The stored map is read under a key built from the resource pattern and
                        // the current user-id cookie value, so each logged-in account keeps its
                        // own map. Gson with the raw HashMap type turns nested objects into
                        // LinkedTreeMap, which is why entries are cast that way below.
                        var hashMapPersistence = Gson().fromJson(
                            ApiCommDlyanav.mSharedPreferences.getString(getString(
                                    R.string.keyCommDlyanav_all_subscribers,
                                    ApiCommDlyanav.findCurrentValueCookieByName(
                                        getString(R.string.keyCommDlyanav_ds_user_id))
                                ), null),
                            HashMap::class.java) as HashMap<String, Any>?
                        if (hashMapPersistence == null) {
                            // With nothing stored yet, the stored map starts as a JSON round-trip
                            // copy of the recent map, so the first run lists no one because every
                            // stored id is also a recent id.
                            hashMapPersistence = Gson().fromJson(
                                Gson().toJson(toHashMap()),
                                HashMap::class.java) as HashMap<String, Any>
                        }
                        //  fill recycler view
                        val list = ArrayList<CommDlyanavNode>()
                        // Worked example: stored ids A, B, C and recent ids B, C, D list only A,
                        // and the merge below leaves A, B, C, D stored, so A keeps being listed on
                        // later loads until it appears among recent followers again or is removed.
                        hashMapPersistence.values.forEach { persistenceNode ->
                            if (!hashMapRecent.containsKey((persistenceNode as LinkedTreeMap<*, *>)["id"] as String?))
                            {
                                val node =  Gson().fromJson(
                                    Gson().toJson(persistenceNode),
                                    CommDlyanavNode::class.java
                                )
                                // A zero timestamp is replaced by the current time, in the stored
                                // entry too, so the date shown stays that of the first load that
                                // missed the account.
                                if (node.timestamp == 0L) { node.timestamp = System.currentTimeMillis()
                                    (persistenceNode as LinkedTreeMap<String, Any>)["timestamp"] = node.timestamp }
                                list.add(node)
                            }
                        }
                        // The rows are drawn before the merge and save, so they reflect the stored
                        // map as it was read.
                        onEventFragment(
                            Events.RECYCLER_CommDlyanav_FILL,
                            list
                        )
                        //  save to shared pref
                        hashMapPersistence.putAll(toHashMap())
                        // The preceding putAll overwrites stored entries for current followers
                        // with their newest data and keeps entries for accounts that left; apply
                        // writes to disk asynchronously.
                        ApiCommDlyanav.mSharedPreferences.edit().putString(getString(R.string.keyCommDlyanav_all_subscribers, ApiCommDlyanav.findCurrentValueCookieByName(getString(R.string.keyCommDlyanav_ds_user_id))), Gson().toJson(hashMapPersistence)).apply()
                    }
                }
            }
            Events.RECYCLER_CommDlyanav_FILL -> {
                param?.apply {
                    // A new layout manager and adapter are created on each fill, replacing
                    // whatever was shown; the adapter holds this same list, which REMOVE later
                    // edits.
                    requireView().findViewById<RecyclerView>(R.id.recyclercommdlyanavUFll).layoutManager = LinearLayoutManager(context)
                    requireView().findViewById<RecyclerView>(R.id.recyclercommdlyanavUFll).adapter = Adapter(this as ArrayList<CommDlyanavNode>)
                    (requireView().findViewById<RecyclerView>(R.id.recyclercommdlyanavUFll).adapter as Adapter).myNotifyDataSetChanged()
                }
            }
            Events.REMOVE_CommDlyanav_UNSUBSCRIBER -> {
                param?.apply{
                    //  remove from shared pref
                    val storedJson = ApiCommDlyanav.mSharedPreferences.getString(getString(R.string.keyCommDlyanav_all_subscribers, ApiCommDlyanav.findCurrentValueCookieByName(getString(R.string.keyCommDlyanav_ds_user_id))), null)
                    // The stored map is read again here rather than kept in memory, so the edit
                    // applies to what the last analysis saved.
                    val hashMapPersistence = Gson().fromJson(storedJson, HashMap::class.java) as HashMap<String, Any>?
                    hashMapPersistence?.apply {
                        // Once the id is removed, the next analysis no longer finds this account
                        // among stored entries, so it is not listed again unless it is stored as a
                        // follower and then leaves.
                        remove((param as CommDlyanavNode).id)
                    }
                    ApiCommDlyanav.mSharedPreferences.edit().putString(getString(R.string.keyCommDlyanav_all_subscribers, ApiCommDlyanav.findCurrentValueCookieByName(getString(R.string.keyCommDlyanav_ds_user_id))), Gson().toJson(hashMapPersistence)).apply()
                    //  remove from recycler view
                    requireView().findViewById<RecyclerView>(R.id.recyclercommdlyanavUFll).adapter?.apply {
                        (this as Adapter).apply {
                            // remove matches with equals on CommDlyanavNode; the node passed in is
                            // the same instance the row was bound from, so it is found in data.
                            data.remove(param as CommDlyanavNode)
                            myNotifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }
}
