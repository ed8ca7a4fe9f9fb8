/*
 * Shows a list of comments and lets the user submit an order, once the back end reports ready. Two
 * view models scoped to the host activity carry all shared state. Setup runs in two steps. First
 * it waits for the ready flag. Then it parses the fragment arguments from JSON, clears and
 * observes the order-result and comments-list LiveData, and asks for the list. The list response
 * fills a RecyclerView whose rows open an edit dialog. It also wires a navigation text and an
 * order button, and the order result posts a message and switches navigation.
 */
package comm.dlyanav.ui.CommDlyanavC

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import comm.dlyanav.CommDlyanavEntity.CommDlyanavAppCommentsList.CommDlyanavAppListC
import comm.dlyanav.CommDlyanavEntity.CommDlyanavAppCommentsOrderPut.CommDlyanavAppOrderPutC
import comm.dlyanav.CommDlyanavEntity.ParamsCommDlyanav.Params04CommDlyanav
import comm.dlyanav.CommDlyanavEntity.ParamsCommDlyanav.Params09CommDlyanav
import comm.dlyanav.CommDlyanavEntity.ParamsCommDlyanav.Params15CommDlyanav
import comm.dlyanav.CvmCommDlyanav
import comm.dlyanav.MAvmCommDlyanav
import comm.dlyanav.R
import comm.dlyanav.ui.CommDlyanavDlg.DlgCommDlyanavEditComment

class Tab0CommDlyanavC3PO : Fragment(){

    /**
     * SUBSCRIBE must run before SET, which is triggered only from the ready observer and never
     * called directly.
     */
    enum class Events { OBSERVERS_CommDlyanav_SUBSCRIBE, SET_CommDlyanav_VIEW }

    private lateinit var vmCommDlyanavMain: MAvmCommDlyanav
    private lateinit var vmCommDlyanav: CvmCommDlyanav
    /**
     * Assigned only when the arguments hold the put-order-comments JSON; every later reader sits
     * inside that same branch, so it is initialised before use.
     */
    private lateinit var params15CommDlyanav: Params15CommDlyanav

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.commdlyanav_062, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val hostActivity = activity
        if (hostActivity != null) {
            // Scoped to the activity, so these instances are shared with other fragments of the
            // same activity. If activity is null here, nothing is subscribed and the view stays
            // empty.
            vmCommDlyanavMain = ViewModelProviders.of(hostActivity).get(MAvmCommDlyanav::class.java)
            vmCommDlyanav = ViewModelProviders.of(hostActivity).get(CvmCommDlyanav::class.java)
            onEventFragment(Events.OBSERVERS_CommDlyanav_SUBSCRIBE)
        }
    }

    private fun onEventFragment(event: Events, param: Any? = null) {

        when (event) {

            Events.OBSERVERS_CommDlyanav_SUBSCRIBE -> {
                vmCommDlyanavMain.mCommDlyanavIsBackEndReady.observe(viewLifecycleOwner, object : Observer<Boolean>{
                    override fun onChanged(ready: Boolean?) {
                        if(ready == true){
                            // Removed after the first true value, so the view is built once per
                            // view lifecycle; false or null values are ignored and keep waiting.
                            vmCommDlyanavMain.mCommDlyanavIsBackEndReady.removeObservers(viewLifecycleOwner)
                            onEventFragment(Events.SET_CommDlyanav_VIEW)
                        }
                    }
                })
            }

            Events.SET_CommDlyanav_VIEW -> {
                // Guards against the ready value arriving when no view exists.
                if (view != null){
                    if(arguments != null){
                        // A missing argument key skips the whole setup: no list request, no
                        // listeners.
                        arguments?.getString(getString(R.string.keyCommDlyanav_params_put_order_comments))?.let {
                            params15CommDlyanav = Gson().fromJson(it, Params15CommDlyanav::class.java)
                            // Reset before observing because LiveData hands its current value to a
                            // new observer; without it a stale order result would fire at once.
                            // Null is ignored in onChanged.
                            vmCommDlyanav.mCommDlyanavAppOrderPutC.value = null
                            vmCommDlyanav.mCommDlyanavAppOrderPutC.observe(viewLifecycleOwner, object : Observer<CommDlyanavAppOrderPutC>{
                                override fun onChanged(orderPut: CommDlyanavAppOrderPutC?) {
                                    if(orderPut != null){
                                        // Any status other than exactly "ok", including a null
                                        // response, takes the error branch. Both branches navigate
                                        // to Params04CommDlyanav(0, null), but only success
                                        // requests a balance refresh.
                                        if(orderPut.commDlyanavResp?.status == "ok"){
                                            vmCommDlyanavMain.mCommDlyanavSnake.value = Params09CommDlyanav(getString(R.string.orderCommDlyanav_put_success), R.color.colorSuccessCommDlyanav)
                                            vmCommDlyanavMain.mCommDlyanavNavSwitcher.value = Params04CommDlyanav(0, null)
                                            vmCommDlyanav.onEvent(CvmCommDlyanav.Events.CommDlyanav_BALANCE)
                                        } else {
                                            vmCommDlyanavMain.mCommDlyanavSnake.value = Params09CommDlyanav(getString(R.string.unknownCommDlyanav_error), R.color.colorAccentCommDlyanav)
                                            vmCommDlyanavMain.mCommDlyanavNavSwitcher.value = Params04CommDlyanav(0, null)
                                        }
                                    }
                                }
                            })

                            // Same reset, so the list is built only from the answer to the request
                            // sent below.
                            vmCommDlyanav.mCommDlyanavAppListC.value = null
                            vmCommDlyanav.mCommDlyanavAppListC.observe(viewLifecycleOwner, object : Observer<CommDlyanavAppListC>{
                                override fun onChanged(commentsList: CommDlyanavAppListC?) {
                                    commentsList?.let {
                                        // Removes observers registered with the fragment itself as
                                        // owner, not with viewLifecycleOwner.
                                        vmCommDlyanav.mCommDlyanavAppUserDataC.removeObservers(this@Tab0CommDlyanavC3PO)
                                        //view list comments
                                        view!!.findViewById<RecyclerView>(R.id.recyclercommdlyanavT0C1EtCts).run {
                                            // Each list response installs a fresh layout manager
                                            // and adapter, replacing any earlier ones.
                                            layoutManager = LinearLayoutManager(this@Tab0CommDlyanavC3PO.context)
                                            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
                                                override fun onCreateViewHolder(
                                                    parent: ViewGroup,
                                                    viewType: Int
                                                ): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.commdlyanav_063, parent, false)) {}

                                                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                                                    holder.itemView.findViewById<TextView>(R.id.textcommdlyanavViewIT0C1EtCts)?.text = (commentsList.resp?.get(position))

                                                    // The click listener is attached only if the
                                                    // fragment has a context at bind time.
                                                    val fragmentContext = this@Tab0CommDlyanavC3PO.context
                                                    if (fragmentContext != null) {
                                                        holder.itemView.setOnClickListener(object : View.OnClickListener {
                                                            override fun onClick(clickedView: View?) {
                                                                // The adapter is looked up from the view when the
                                                                // click happens and passed with the row position and
                                                                // view model, so the dialog can act on that entry.
                                                                DlgCommDlyanavEditComment(requireView().findViewById<RecyclerView>(R.id.recyclercommdlyanavT0C1EtCts).adapter, position, fragmentContext, vmCommDlyanav).show()
                                                            }
                                                        })
                                                    }
                                                }

                                                // A null resp counts as zero rows, so
                                                // onBindViewHolder is never reached with a null
                                                // list.
                                                override fun getItemCount(): Int = if(commentsList.resp == null) 0 else commentsList.resp.size
                                            }
                                        }
                                        // Navigates to the same target, 0, that both order
                                        // outcomes use.
                                        view!!.findViewById<TextView>(R.id.textcommdlyanavViewCT0C1EtCts).setOnClickListener(object : View.OnClickListener{
                                            override fun onClick(clickedView: View?) {
                                                vmCommDlyanavMain.mCommDlyanavNavSwitcher.value = Params04CommDlyanav(0, null)
                                            }
                                        })

                                        view!!.findViewById<FloatingActionButton>(R.id.makeOrderTab0Comments1EditComments).setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(clickedView: View?) {
                                                // Sends the parsed params; the outcome comes back
                                                // through the order-result observer registered
                                                // above.
                                                vmCommDlyanav.onEvent(CvmCommDlyanav.Events.CommDlyanav_PUTORDER, params15CommDlyanav)
                                            }
                                        })
                                    }
                                }
                            })
                            // Sent only after both observers are attached, so the reply is caught;
                            // need_comments comes from the parsed arguments.
                            vmCommDlyanav.onEvent(CvmCommDlyanav.Events.CommDlyanav_COMMENTSLIST, params15CommDlyanav.need_comments)
                        }
                    }
                }
            }
        }
    }
}
