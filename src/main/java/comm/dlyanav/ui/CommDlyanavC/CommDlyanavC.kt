/*
 * Hosts a four-tab comments screen and swaps one child fragment per tab into a single container.
 * After the view is created it fetches three view models scoped to the activity, so other
 * fragments in the same activity share their state. It waits for two back-end readiness flags
 * before it builds the tabs. Building the tabs restores the child that is already shown, or adds
 * tab 0, and then ties each tab selection to a child replacement. A balance-click request held in
 * a view model switches the screen to tab 3.
 */
package comm.dlyanav.ui.CommDlyanavC

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.tabs.TabLayout

import comm.dlyanav.BuildConfig
import comm.dlyanav.CvmCommDlyanav
import comm.dlyanav.IvmCommDlyanav
import comm.dlyanav.MAvmCommDlyanav
import comm.dlyanav.MainActivity
import comm.dlyanav.R

class CommDlyanavC : Fragment() {

    /**
     * Setup steps in their required order: SUBSCRIBE must run first, and it triggers
     * SET_CommDlyanav_VIEW once both readiness flags are true.
     */
    enum class Events {
        OBSERVERS_CommDlyanav_SUBSCRIBE,
        SET_CommDlyanav_VIEW
    }

    /**
     * Assigned only in onViewCreated; onEventFragment reads them, so they must be set before it
     * runs.
     */
    private lateinit var vmCommDlyanavMain: MAvmCommDlyanav
    private lateinit var vmCommDlyanavI: IvmCommDlyanav
    private lateinit var vmCommDlyanav: CvmCommDlyanav

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.commdlyanav_008, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Passing the activity as the owner makes these view models shared with the activity; if
        // no activity is attached, none of the setup runs.
        activity?.run {
            vmCommDlyanavMain = ViewModelProviders.of(this).get(MAvmCommDlyanav::class.java)
            vmCommDlyanavI = ViewModelProviders.of(this).get(IvmCommDlyanav::class.java)
            vmCommDlyanav = ViewModelProviders.of(this).get(CvmCommDlyanav::class.java)

            // Assumes the host is MainActivity; any other host throws ClassCastException here when
            // the flag is set.
            if (BuildConfig.hideNavMenu) {
                (this as MainActivity).supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_action_commdlyanav_logout)
            }

            onEventFragment(Events.OBSERVERS_CommDlyanav_SUBSCRIBE)
        }
    }

    private fun onEventFragment(event: Events, param: Any? = null) {
        // Logs each event, using the fragment's toString() as the log tag.
        Log.i(toString(), event.toString())
        when (event) {

            Events.OBSERVERS_CommDlyanav_SUBSCRIBE -> {
                // Once the back end is ready, wait for this screen's own readiness flag
                vmCommDlyanavMain.mCommDlyanavIsBackEndReady.observe(viewLifecycleOwner,
                    object : Observer<Boolean> {
                        override fun onChanged(ready: Boolean) {
                            if (ready) {
                                // The inner observer is registered only after the outer flag
                                // reports true.
                                vmCommDlyanavMain.mCommDlyanavIsBackEndReadyC.observe(viewLifecycleOwner,
                                    object : Observer<Boolean> {
                                        override fun onChanged(readyC: Boolean) {
                                            if (readyC) {
                                                // Only observers registered with the fragment itself
                                                // as owner are removed, not those tied to
                                                // viewLifecycleOwner.
                                                vmCommDlyanav.mCommDlyanavAppInitC.removeObservers(this@CommDlyanavC)
                                                vmCommDlyanav.mCommDlyanavAppUserAuthC.removeObservers(this@CommDlyanavC)
                                                vmCommDlyanav.mCommDlyanavAppUserDataC.removeObservers(this@CommDlyanavC)

                                                onEventFragment(Events.SET_CommDlyanav_VIEW)
                                            } else {
                                                // If the first flag is true and this one is false,
                                                // setting this one to true re-dispatches to this
                                                // observer with true. For example, the values true
                                                // and false become true and true, which leads on to
                                                // SET_CommDlyanav_VIEW.
                                                if (vmCommDlyanavMain.mCommDlyanavIsBackEndReady.value == true) {
                                                    vmCommDlyanavMain.mCommDlyanavIsBackEndReadyC.value = true
                                                }
                                            }
                                        }
                                    })
                            }
                        }
                    })
            }
            Events.SET_CommDlyanav_VIEW -> {
                // After recreation, the child fragment manager still holds the last child, so its
                // tag decides which tab to reselect. Because every swap uses replace, at most one
                // tab tag is found, and tags are checked in order 0 to 3.
                if (childFragmentManager.findFragmentByTag("Tab0CommDlyanavC") != null) {
                    view!!.findViewById<TabLayout>(R.id.tabLayout_comments)?.getTabAt(0)
                        ?.select()
                } else if (childFragmentManager.findFragmentByTag("Tab1CommDlyanavC") != null) {
                    view!!.findViewById<TabLayout>(R.id.tabLayout_comments)?.getTabAt(1)
                        ?.select()
                } else if (childFragmentManager.findFragmentByTag("Tab2CommDlyanavC") != null) {
                    view!!.findViewById<TabLayout>(R.id.tabLayout_comments)?.getTabAt(2)
                        ?.select()
                } else if (childFragmentManager.findFragmentByTag("Tab3CommDlyanavC") != null) {
                    view!!.findViewById<TabLayout>(R.id.tabLayout_comments)?.getTabAt(3)
                        ?.select()
                } else {
                    // No child was found, as on first display, so tab 0's fragment is shown.
                    childFragmentManager
                        .beginTransaction()
                        .replace(
                            R.id.container_commdlyanav_f_c,
                            Tab0CommDlyanavC(),
                            "Tab0CommDlyanavC"
                        )
                        .commit()
                }

                // The listener is added after the initial selection, so restoring the tab does not
                // replace the restored child again.
                view!!.findViewById<TabLayout>(R.id.tabLayout_comments)
                    .addOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
                        override fun onTabReselected(tab: TabLayout.Tab?) {
                        }

                        override fun onTabUnselected(tab: TabLayout.Tab?) {
                        }

                        override fun onTabSelected(tab: TabLayout.Tab?) {
                            // A null tab or a position outside 0 to 3 matches no branch and
                            // changes nothing.
                            when (tab?.position) {
                                0 -> {
                                    // replace removes whatever child is in the container, so only
                                    // the fragment for the selected tab stays attached.
                                    childFragmentManager
                                        .beginTransaction()
                                        .replace(
                                            R.id.container_commdlyanav_f_c,
                                            Tab0CommDlyanavC(),
                                            "Tab0CommDlyanavC"
                                        )
                                        .commit()
                                }
                                1 -> {
                                    childFragmentManager
                                        .beginTransaction()
                                        .replace(
                                            R.id.container_commdlyanav_f_c,
                                            Tab1CommDlyanavC(),
                                            "Tab1CommDlyanavC"
                                        )
                                        .commit()
                                }
                                2 -> {
                                    childFragmentManager
                                        .beginTransaction()
                                        .replace(
                                            R.id.container_commdlyanav_f_c,
                                            Tab2CommDlyanavC(),
                                            "Tab2CommDlyanavC"
                                        )
                                        .commit()
                                }
                                3 -> {
                                    childFragmentManager
                                        .beginTransaction()
                                        .replace(
                                            R.id.container_commdlyanav_f_c,
                                            Tab3CommDlyanavC(),
                                            "Tab3CommDlyanavC"
                                        )
                                        .commit()
                                }
                            }
                        }
                    })

                // LiveData delivers its latest value to a new observer, so a request still pending
                // when the view is recreated is handled then.
                vmCommDlyanavMain.mCommDlyanavClickBalance.observe(
                    viewLifecycleOwner,
                    object : Observer<Any> {
                        override fun onChanged(request: Any?) {
                            if (request != null) {
                                // Selecting tab 3 fires the listener above, which puts
                                // Tab3CommDlyanavC into the container.
                                view!!.findViewById<TabLayout>(R.id.tabLayout_comments)
                                    .getTabAt(3)?.select()

                                // Clearing the request stops it from being handled again. The null
                                // this sends to this observer is ignored.
                                vmCommDlyanavMain.mCommDlyanavClickBalance.value = null
                            }
                        }
                    })

            }
        }
    }

    companion object {
        /**
         * Compile-time constant, readable as CommDlyanavC.tag without an instance.
         */
        const val tag = "CommDlyanavC"
    }
}
