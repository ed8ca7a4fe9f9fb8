/*
 * Sells six in-app products through the Play Billing library and passes each purchase to
 * CvmCommDlyanav for a check before it is consumed. The nested ViewModel owns the BillingClient.
 * It connects, queries the six SKUs, and publishes the SKU details, the owned purchases and a
 * disconnected flag as LiveData. The fragment waits for the activity-scoped ready flag in
 * MAvmCommDlyanav, then observes that LiveData, fills one button per SKU and greys the buttons out
 * through alpha while billing is down. Purchases are handled one at a time: the ViewModel consumes
 * the head of the list after an accepted reply and re-emits the rest, which starts the next check.
 */
package comm.dlyanav.ui.CommDlyanavC

import android.app.Application
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import comm.dlyanav.CvmCommDlyanav
import comm.dlyanav.MAvmCommDlyanav
import comm.dlyanav.R

class Tab3CommDlyanavC : Fragment() {
    companion object {
        const val tag: String = "Tab3CommDlyanavC"
    }

    /**
     * Scoped to this fragment, while the two models below come from the activity, so they are the
     * same instances other fragments of that activity get.
     */
    private lateinit var viewModel: ViewModel
    private lateinit var vmCommDlyanavMain: MAvmCommDlyanav
    private lateinit var vmCommDlyanavComments: CvmCommDlyanav

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.commdlyanav_066, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this@Tab3CommDlyanavC).get(ViewModel::class.java)
        // The subscribe step runs only after both shared models are assigned, because it reads
        // vmCommDlyanavMain straight away.
        activity?.let {
            vmCommDlyanavMain = ViewModelProviders.of(it).get(MAvmCommDlyanav::class.java)
            vmCommDlyanavComments = ViewModelProviders.of(it).get(CvmCommDlyanav::class.java)
            onEventFragment(Events.OBSERVERS_CommDlyanav_SUBSCRIBE)
        }
    }

    enum class Events {
        OBSERVERS_CommDlyanav_SUBSCRIBE,
        SKU_CommDlyanav_REFRESH,
        SET_CommDlyanav_VIEW,
        BUTTOT_CommDlyanav_DISABLE,
        BUTTOT_CommDlyanav_ENABLE
    }

    /**
     * Single dispatcher for all fragment events. param is read only by SKU_CommDlyanav_REFRESH,
     * which casts it to List<SkuDetails>.
     */
    private fun onEventFragment(event: Events, param: Any? = null) {
        Log.i(toString(), event.toString())
        when (event) {
// ОБСЕРВЕРЫ

            Events.OBSERVERS_CommDlyanav_SUBSCRIBE -> {
                // Only a true value sets up the billing observers. A false value does nothing.
                vmCommDlyanavMain.mCommDlyanavIsBackEndReadyC.observe(this@Tab3CommDlyanavC, Observer {
                    if (it) onEventFragment(Events.SET_CommDlyanav_VIEW)
                })
            }
// СОБЫТИЯ

            Events.SKU_CommDlyanav_REFRESH -> {
                // Each returned SKU is matched to a button by its position in skuListID: index 0
                // fills buttoncommdlyanavPCs20, 1 fills PCs50, and so on up to 5, which fills
                // PCs5000. SKUs not in that list are skipped.
                @Suppress("UNCHECKED_CAST")
                for (it in (param as List<SkuDetails>)) when (it.sku) {
                    viewModel.skuListID[0] -> {
                        val b = view!!.findViewById<View>(R.id.buttoncommdlyanavPCs20)
                        // The tag carries the SkuDetails, so the click listener can build the
                        // billing flow from the button alone.
                        b.tag = it
                        b.findViewById<TextView>(R.id.textcommdlyanavViewPe).text = it.description
                        b.findViewById<TextView>(R.id.textViewcommdlyanavPP).text = it.price
                        b.findViewById<ImageView>(R.id.iconcommdlyanavPr).setImageResource(R.drawable.commdlyanav_096)
                        // Alpha doubles as the enabled flag, taken from isReady at the moment the
                        // details arrive. The disable and enable events overwrite it later.
                        b.alpha = if (viewModel.billingClient.isReady) vmCommDlyanavMain.mCommDlyanavEnable else vmCommDlyanavMain.mCommDlyanavDisable
                        b.setOnClickListener {
                            // A tap counts only when alpha exactly equals the enable value, so a
                            // greyed button ignores taps. The purchase result comes back to
                            // ViewModel.onPurchasesUpdated.
                            if (it.alpha == vmCommDlyanavMain.mCommDlyanavEnable)
                                viewModel.billingClient.launchBillingFlow(
                                    activity, BillingFlowParams.newBuilder().setSkuDetails(it.tag as SkuDetails).build()
                                )
                        }
                    }
                    viewModel.skuListID[1] -> {
                        val b = view!!.findViewById<View>(R.id.buttoncommdlyanavPCs50)
                        b.tag = it
                        b.findViewById<TextView>(R.id.textcommdlyanavViewPe).text = it.description
                        b.findViewById<TextView>(R.id.textViewcommdlyanavPP).text = it.price
                        b.findViewById<ImageView>(R.id.iconcommdlyanavPr).setImageResource(R.drawable.commdlyanav_096)
                        b.alpha = if (viewModel.billingClient.isReady) vmCommDlyanavMain.mCommDlyanavEnable else vmCommDlyanavMain.mCommDlyanavDisable
                        b.setOnClickListener {
                            if (it.alpha == vmCommDlyanavMain.mCommDlyanavEnable)
                                viewModel.billingClient.launchBillingFlow(
                                    activity, BillingFlowParams.newBuilder().setSkuDetails(it.tag as SkuDetails).build()
                                )
                        }
                    }
                    viewModel.skuListID[2] -> {
                        val b = view!!.findViewById<View>(R.id.buttoncommdlyanavPCs200)
                        b.tag = it
                        b.findViewById<TextView>(R.id.textcommdlyanavViewPe).text = it.description
                        b.findViewById<TextView>(R.id.textViewcommdlyanavPP).text = it.price
                        b.findViewById<ImageView>(R.id.iconcommdlyanavPr).setImageResource(R.drawable.commdlyanav_096)
                        b.alpha = if (viewModel.billingClient.isReady) vmCommDlyanavMain.mCommDlyanavEnable else vmCommDlyanavMain.mCommDlyanavDisable
                        b.setOnClickListener {
                            if (it.alpha == vmCommDlyanavMain.mCommDlyanavEnable)
                                viewModel.billingClient.launchBillingFlow(
                                    activity, BillingFlowParams.newBuilder().setSkuDetails(it.tag as SkuDetails).build()
                                )
                        }
                    }
                    viewModel.skuListID[3] -> {
                        val b = view!!.findViewById<View>(R.id.buttoncommdlyanavPCs500)
                        b.tag = it
                        b.findViewById<TextView>(R.id.textcommdlyanavViewPe).text = it.description
                        b.findViewById<TextView>(R.id.textViewcommdlyanavPP).text = it.price
                        b.findViewById<ImageView>(R.id.iconcommdlyanavPr).setImageResource(R.drawable.commdlyanav_096)
                        b.alpha = if (viewModel.billingClient.isReady) vmCommDlyanavMain.mCommDlyanavEnable else vmCommDlyanavMain.mCommDlyanavDisable

                        b.setOnClickListener {
                            if (it.alpha == vmCommDlyanavMain.mCommDlyanavEnable)
                                viewModel.billingClient.launchBillingFlow(
                                    activity, BillingFlowParams.newBuilder().setSkuDetails(it.tag as SkuDetails).build()
                                )
                        }
                    }
                    viewModel.skuListID[4] -> {
                        val b = view!!.findViewById<View>(R.id.buttoncommdlyanavPCs2000)
                        b.tag = it
                        b.findViewById<TextView>(R.id.textcommdlyanavViewPe).text = it.description
                        b.findViewById<TextView>(R.id.textViewcommdlyanavPP).text = it.price
                        b.findViewById<ImageView>(R.id.iconcommdlyanavPr).setImageResource(R.drawable.commdlyanav_096)
                        b.alpha = if (viewModel.billingClient.isReady) vmCommDlyanavMain.mCommDlyanavEnable else vmCommDlyanavMain.mCommDlyanavDisable
                        b.setOnClickListener {
                            if (it.alpha == vmCommDlyanavMain.mCommDlyanavEnable)
                                viewModel.billingClient.launchBillingFlow(
                                    activity, BillingFlowParams.newBuilder().setSkuDetails(it.tag as SkuDetails).build()
                                )
                        }
                    }
                    viewModel.skuListID[5] -> {
                        val b = view!!.findViewById<View>(R.id.buttoncommdlyanavPCs5000)
                        b.tag = it
                        b.findViewById<TextView>(R.id.textcommdlyanavViewPe).text = it.description
                        b.findViewById<TextView>(R.id.textViewcommdlyanavPP).text = it.price
                        b.findViewById<ImageView>(R.id.iconcommdlyanavPr).setImageResource(R.drawable.commdlyanav_096)
                        b.alpha = if (viewModel.billingClient.isReady) vmCommDlyanavMain.mCommDlyanavEnable else vmCommDlyanavMain.mCommDlyanavDisable
                        b.setOnClickListener {
                            if (it.alpha == vmCommDlyanavMain.mCommDlyanavEnable)
                                viewModel.billingClient.launchBillingFlow(
                                    activity, BillingFlowParams.newBuilder().setSkuDetails(it.tag as SkuDetails).build()
                                )
                        }
                    }
                }
            }

            Events.SET_CommDlyanav_VIEW -> {
                // True greys out all six buttons and false restores them. Because the ViewModel
                // starts with true, the buttons stay disabled until billing setup succeeds.
                viewModel.onBillingServiceDisconnected.observe(this@Tab3CommDlyanavC, Observer {
                    if (it) onEventFragment(Events.BUTTOT_CommDlyanav_DISABLE)
                    else onEventFragment(Events.BUTTOT_CommDlyanav_ENABLE)
                })

                viewModel.skuList.observe(this@Tab3CommDlyanavC, Observer {
                    onEventFragment(Events.SKU_CommDlyanav_REFRESH, it)
                })

                // Runs for every new purchase list. It registers a one-shot reply observer, then
                // asks for a check of the first purchase.
                viewModel.listPurchase.observe(this@Tab3CommDlyanavC, Observer { listPurchase ->
                    vmCommDlyanavComments.mCommDlyanavAppPurchase.observe(this@Tab3CommDlyanavC, Observer {
                        // Drops this fragment's observers on that LiveData at the first reply, so
                        // each check is handled once.
                        vmCommDlyanavComments.mCommDlyanavAppPurchase.removeObservers(this)
                        if (it != null) {
                            // The reply is accepted when its status equals R.string.ok or its
                            // error equals R.string.dupped_item. Both are compared after
                            // lowercasing the reply, so the resource strings must be lowercase to
                            // match. Any other reply, or a null one, marks billing as disconnected
                            // and leaves the purchase unconsumed.
                            if (getString(R.string.ok) != it.commDlyanavResp.status.toLowerCase()
                                && getString(R.string.dupped_item) != it.commDlyanavResp.error.toLowerCase()
                            )
                                viewModel.onBillingServiceDisconnected.value = true
                            else {
                                // Consuming re-emits the list without its head. For example, [A,
                                // B] consumes A and emits [B], which triggers a check of B. The
                                // balance is refreshed after each accepted purchase.
                                viewModel.onEventViewModel(ViewModel.Events.CONSUME, listPurchase)
                                vmCommDlyanavComments.onEvent(CvmCommDlyanav.Events.CommDlyanav_BALANCE)
                            }
                        } else viewModel.onBillingServiceDisconnected.value = true
                    })
                    // An empty list ends the chain and removes the reply observer just added.
                    if (listPurchase.size > 0) vmCommDlyanavComments.onEvent(
                        CvmCommDlyanav.Events.CommDlyanav_CHECKPURCHASE, listPurchase[0]
                    )
                    else vmCommDlyanavComments.mCommDlyanavAppPurchase.removeObservers(this@Tab3CommDlyanavC)
                })

                viewModel.skuList.observe(this@Tab3CommDlyanavC, Observer {
                    onEventFragment(Events.SKU_CommDlyanav_REFRESH, it)
                })
            }

            // The safe call skips any button missing from the layout, but view!! still needs the
            // fragment view to exist.
            Events.BUTTOT_CommDlyanav_DISABLE -> {
                view!!.findViewById<View>(R.id.buttoncommdlyanavPCs20)?.alpha = vmCommDlyanavMain.mCommDlyanavDisable
                view!!.findViewById<View>(R.id.buttoncommdlyanavPCs50)?.alpha = vmCommDlyanavMain.mCommDlyanavDisable
                view!!.findViewById<View>(R.id.buttoncommdlyanavPCs200)?.alpha = vmCommDlyanavMain.mCommDlyanavDisable
                view!!.findViewById<View>(R.id.buttoncommdlyanavPCs500)?.alpha = vmCommDlyanavMain.mCommDlyanavDisable
                view!!.findViewById<View>(R.id.buttoncommdlyanavPCs2000)?.alpha = vmCommDlyanavMain.mCommDlyanavDisable
                view!!.findViewById<View>(R.id.buttoncommdlyanavPCs5000)?.alpha = vmCommDlyanavMain.mCommDlyanavDisable
            }

            // Mirrors the disable branch, setting all six buttons back to the enable alpha.
            Events.BUTTOT_CommDlyanav_ENABLE -> {
                view!!.findViewById<View>(R.id.buttoncommdlyanavPCs20)?.alpha = vmCommDlyanavMain.mCommDlyanavEnable
                view!!.findViewById<View>(R.id.buttoncommdlyanavPCs50)?.alpha = vmCommDlyanavMain.mCommDlyanavEnable
                view!!.findViewById<View>(R.id.buttoncommdlyanavPCs200)?.alpha = vmCommDlyanavMain.mCommDlyanavEnable
                view!!.findViewById<View>(R.id.buttoncommdlyanavPCs500)?.alpha = vmCommDlyanavMain.mCommDlyanavEnable
                view!!.findViewById<View>(R.id.buttoncommdlyanavPCs2000)?.alpha = vmCommDlyanavMain.mCommDlyanavEnable
                view!!.findViewById<View>(R.id.buttoncommdlyanavPCs5000)?.alpha = vmCommDlyanavMain.mCommDlyanavEnable
            }
        }
    }

// ViewModel --------------------------------------------------------------------------------------------

    class ViewModel(application: Application) : AndroidViewModel(application), PurchasesUpdatedListener,
        BillingClientStateListener, SkuDetailsResponseListener, ConsumeResponseListener {

        val app = application
        /**
         * Product IDs are the package name plus a suffix. Their order fixes which button each one
         * fills in SKU_CommDlyanav_REFRESH.
         */
        val skuListID = listOf(
            app.packageName + ".20ocmm",
            app.packageName + ".50ocmm",
            app.packageName + ".200ocmm",
            app.packageName + ".500ocmm",
            app.packageName + ".2000ocmm",
            app.packageName + ".5000ocmm"
        )
        /**
         * The ViewModel is its own purchase listener, so results of flows launched from the
         * fragment arrive in onPurchasesUpdated.
         */
        val billingClient: BillingClient = BillingClient.newBuilder(app.baseContext).setListener(this).build()
        val skuList = MutableLiveData<List<SkuDetails>>()
        val listPurchase = MutableLiveData<List<Purchase>>()
        val purchaseResult = MutableLiveData<Boolean>()
        val onBillingServiceDisconnected = MutableLiveData<Boolean>()
        /**
         * Counts reconnect attempts since the last successful setup.
         */
        var cntErrorBilling: Int = 0

        init {
            // Starts out as true so the buttons begin disabled until onBillingSetupFinished
            // reports OK.
            onBillingServiceDisconnected.value = true
            billingClient.startConnection(this)
        }

        enum class Events {
            PURCHASE_CHECK_BACK_END,
            CONSUME
        }

        /**
         * CONSUME expects a non-empty List<Purchase>; its only caller passes a list whose size was
         * checked. PURCHASE_CHECK_BACK_END has no action here.
         */
        fun onEventViewModel(event: Events, param: Any? = null) {
            Log.i(toString(), event.toString())
            when (event) {
// События

                Events.CONSUME -> {
                    @Suppress("UNCHECKED_CAST")
                    billingClient.consumeAsync(
                        (param as List<Purchase>)[0].purchaseToken, this@ViewModel
                    )
                    // The list is copied into a new ArrayList before the head is removed. The next
                    // purchase is emitted right away without waiting for onConsumeResponse.
                    listPurchase.value = ArrayList(param as Collection<Purchase>).apply { removeAt(0) }
                }
                else -> {
                }
            }
        }

// BILLING_LISTENERS

        override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
            // On OK the new purchases replace listPurchase, which starts the check chain in the
            // fragment. Any other code goes through the disconnect path.
            if (responseCode == BillingClient.BillingResponse.OK) listPurchase.value = purchases
            else onBillingServiceDisconnected()
        }


        override fun onBillingServiceDisconnected() {
            onBillingServiceDisconnected.value = true
            // Reconnects at most three times in a row. Calls with the counter at 0, 1 and 2 each
            // retry; a fourth failure only sets the flag. SKU, purchase and consume failures also
            // pass through here, so they use up the same retries.
            if (cntErrorBilling < 3) {
                cntErrorBilling++
                billingClient.startConnection(this)
            }

        }

        override fun onBillingSetupFinished(responseCode: Int) {
            if (responseCode != BillingClient.BillingResponse.OK) onBillingServiceDisconnected()
            else {
                // A successful setup restores the full retry budget.
                cntErrorBilling = 0
                billingClient.querySkuDetailsAsync(
                    SkuDetailsParams.newBuilder().setSkusList(skuListID).setType(BillingClient.SkuType.INAPP).build(), this
                )
                // Set right after the asynchronous SKU query is sent, so the buttons re-enable
                // before the SKU details arrive.
                onBillingServiceDisconnected.value = false
            }
        }

        override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: MutableList<SkuDetails>?) {
            if (responseCode != BillingClient.BillingResponse.OK) onBillingServiceDisconnected()
            else {
                skuList.value=skuDetailsList
                // Owned INAPP purchases from the client are loaded once the SKUs are known, so
                // purchases not yet consumed also go through the check chain.
                listPurchase.value = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
            }
        }

        override fun onConsumeResponse(responseCode: Int, purchaseToken: String?) {
            // A failed consume takes the disconnect path. The purchase has already been dropped
            // from listPurchase by CONSUME.
            if (responseCode != BillingClient.BillingResponse.OK) onBillingServiceDisconnected()
        }
    }
}
