/*
 * Shows a post, found by the shortcode in the fragment arguments, and lets the user spend coin
 * balance on comment orders for it. Once the view exists, the coin and send controls are dimmed
 * and the fragment waits on a readiness flag from the activity ViewModel. When that flag is ready,
 * it requests the post's extra data, draws the preview and the comment count, then recolours and
 * wires the buttons by balance. Every action runs through onEventFragment, and a control's alpha
 * also serves as its enabled state, which the send button reads back. Results leave the screen
 * only through the shared toast, snackbar and navigation-switcher LiveData.
 */
package comm.dlyanav.ui.CommDlyanavC

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson
import com.squareup.picasso.Picasso

import comm.dlyanav.CommDlyanavEntity.CommDlyanavAddData.CommDlyanavAddData
import comm.dlyanav.CommDlyanavEntity.CommDlyanavAppCommentsList.CommDlyanavAppListC
import comm.dlyanav.CommDlyanavEntity.CommDlyanavAppCommentsOrderPut.CommDlyanavAppOrderPutC
import comm.dlyanav.CommDlyanavEntity.ParamsCommDlyanav.Params04CommDlyanav
import comm.dlyanav.CommDlyanavEntity.ParamsCommDlyanav.Params09CommDlyanav
import comm.dlyanav.CommDlyanavEntity.ParamsCommDlyanav.Params15CommDlyanav
import comm.dlyanav.CvmCommDlyanav
import comm.dlyanav.IvmCommDlyanav
import comm.dlyanav.MAvmCommDlyanav
import comm.dlyanav.R

import kotlin.math.abs

/**
 * The ViewModels it uses are scoped to the activity, so order results, balance and navigation
 * requests are shared with the activity's other screens.
 */
class Tab0CommDlyanavC1 : Fragment() {

  /**
   * Actions handled by onEventFragment; only MAKE_CommDlyanav_ORDER reads the param, which must
   * then be an Int coin amount.
   */
  enum class Events{
    OBSERVERS_CommDlyanav_SUBSCRIBE,
    BUTTONS_CommDlyanav_ENABLE,
    BUTTONS_CommDlyanav_DISABLE,
    MAKE_CommDlyanav_ORDER,
    SET_CommDlyanav_VIEW
  }

  companion object {
    const val tag = "Tab0CommDlyanavC1"
  }

  /**
   * Holds the readiness flags, the enable and disable alpha levels, and the toast, snackbar and
   * navigation LiveData; it is assigned in onViewCreated and must be set before any event runs,
   * since reading an unset lateinit property throws.
   */
  lateinit var vmCommDlyanavMain: MAvmCommDlyanav
  /**
   * Supplies the init response with the balance, the comment list, the order-put result and the
   * PUTORDER and BALANCE events.
   */
  lateinit var vmCommDlyanav: CvmCommDlyanav
  /**
   * Fetches the post's extra data for a shortcode and publishes it in mCommDlyanavAddData.
   */
  private lateinit var vmCommDlyanavI: IvmCommDlyanav
  override fun onCreateView(
     inflater: LayoutInflater,
     container: ViewGroup?,
     savedInstanceState: Bundle?
  ): View? {
    // Inflated without attaching, because the fragment manager adds the returned view to the
    // container.
    return inflater.inflate(R.layout.commdlyanav_057, container, false)
  }
  /**
   * Post data from the first fetch result; it stays null until the SET_CommDlyanav_VIEW observer
   * stores it, and the view-comments, send and coin-order paths all read it.
   */
  var commDlyanavAddData: CommDlyanavAddData? = null

  override fun onViewCreated(
      view: View,
      savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)

    // When the fragment has no activity, nothing is set up and the lateinit ViewModels stay unset.
    activity?.let { activity ->

      vmCommDlyanavMain = ViewModelProviders.of(activity).get(MAvmCommDlyanav::class.java)
      vmCommDlyanav = ViewModelProviders.of(activity).get(CvmCommDlyanav::class.java)
      vmCommDlyanavI = ViewModelProviders.of(activity).get(IvmCommDlyanav::class.java)

      // Dims the coin and send controls before the readiness observer can fire, so they stay
      // dimmed until a balance arrives and BUTTONS_CommDlyanav_ENABLE recolours them.
      onEventFragment(
          Events.BUTTONS_CommDlyanav_DISABLE
      )

      onEventFragment(
          Events.OBSERVERS_CommDlyanav_SUBSCRIBE
      )
    }

  }

  /**
   * Single dispatcher for all screen actions; param is used only by MAKE_CommDlyanav_ORDER.
   */
  fun onEventFragment(
      event: Events,
      param: Any? = null
  ) {
    when (event) {

      Events.OBSERVERS_CommDlyanav_SUBSCRIBE -> {

        // LiveData replays its current value on subscription, so if the flag is already true the
        // view is set up at once.
        vmCommDlyanavMain.mCommDlyanavIsBackEndReadyC.observe(
            viewLifecycleOwner,
            Observer { isItState ->

              if (isItState) {

                onEventFragment(
                    Events.SET_CommDlyanav_VIEW
                )
              } else {

                // On false, removing every observer of this owner also drops the current one, so
                // later true values of this flag no longer rebuild the view; the fragment waits on
                // the other ready flag instead.
                vmCommDlyanavMain.mCommDlyanavIsBackEndReadyC.removeObservers(
                    viewLifecycleOwner
                )
                vmCommDlyanavMain.mCommDlyanavIsBackEndReady.observe(
                    viewLifecycleOwner,
                    Observer { isItBackEndReady ->

                      if (isItBackEndReady) {

                        vmCommDlyanavMain.mCommDlyanavIsBackEndReady.removeObservers(
                            viewLifecycleOwner
                        )

                        // The wait observer is detached first, so the request to go to
                        // nav_commdlyanav_c, with no bundle, is made only once.
                        vmCommDlyanavMain.mCommDlyanavNavSwitcher.value =
                            Params04CommDlyanav(
                                R.id.nav_commdlyanav_c,
                                null
                            )
                      }
                    }
                )
              }
            }
        )
      }

      Events.BUTTONS_CommDlyanav_ENABLE -> {

        // Recolouring needs a balance; when the init response, its resp or its balance is null,
        // the controls keep their current alpha, but the listeners below are still set.
        vmCommDlyanav.mCommDlyanavAppInitC.value?.let { init ->

          init.commDlyanavResp?.let { resp ->

            resp.balance?.let { balance ->

              val balanceF = balance.toFloat()

              // Each control is enabled once the balance reaches its price: 1 for the
              // single-comment send, and 5, 10, 25 and 50 for the coin images. With a balance of
              // 12, the send, 5 and 10 controls get the enable alpha, and 25 and 50 get the
              // disable alpha.
              view!!.findViewById<LinearLayout>(
                  R.id.buttoncommdlyanavSC
              )?.let { buttoncommdlyanavSC ->

                buttoncommdlyanavSC.alpha = if (balanceF < 1) {
                  vmCommDlyanavMain.mCommDlyanavDisable
                } else {
                  vmCommDlyanavMain.mCommDlyanavEnable
                }
              }

              view!!.findViewById<ImageView>(
                  R.id.imagecommdlyanavViewT0C1B5
              )?.let { coins5 ->

                coins5.alpha = if (balanceF < 5) {
                  vmCommDlyanavMain.mCommDlyanavDisable
                } else {
                  vmCommDlyanavMain.mCommDlyanavEnable
                }
              }

              view!!.findViewById<ImageView>(
                  R.id.imagecommdlyanavViewT0C1B10
              )?.let { coins10 ->

                coins10.alpha = if (balanceF < 10) {
                  vmCommDlyanavMain.mCommDlyanavDisable
                } else {
                  vmCommDlyanavMain.mCommDlyanavEnable
                }
              }

              view!!.findViewById<ImageView>(
                  R.id.imagecommdlyanavViewT0C1B25
              )?.let { coins25 ->

                coins25.alpha = if (balanceF < 25) {
                  vmCommDlyanavMain.mCommDlyanavDisable
                } else {
                  vmCommDlyanavMain.mCommDlyanavEnable
                }
              }

              view!!.findViewById<ImageView>(
                  R.id.imagecommdlyanavViewT0C1B50
              )?.let { coins50 ->

                coins50.alpha = if (balanceF < 50) {
                  vmCommDlyanavMain.mCommDlyanavDisable
                } else {
                  vmCommDlyanavMain.mCommDlyanavEnable
                }
              }
            }
          }
        }

        // Coin images stay clickable even when dimmed; MAKE_CommDlyanav_ORDER checks the balance
        // again and shows a shortfall toast instead of ordering.
        view!!.findViewById<ImageView>(
            R.id.imagecommdlyanavViewT0C1B5
        ).setOnClickListener {

          onEventFragment(
              Events.MAKE_CommDlyanav_ORDER,
              5
          )
        }

        view!!.findViewById<ImageView>(
            R.id.imagecommdlyanavViewT0C1B10
        ).setOnClickListener {

          onEventFragment(
              Events.MAKE_CommDlyanav_ORDER,
              10
          )
        }

        view!!.findViewById<ImageView>(
            R.id.imagecommdlyanavViewT0C1B25
        ).setOnClickListener {

          onEventFragment(
              Events.MAKE_CommDlyanav_ORDER,
              25
          )
        }

        view!!.findViewById<ImageView>(
            R.id.imagecommdlyanavViewT0C1B50
        ).setOnClickListener {

          onEventFragment(
              Events.MAKE_CommDlyanav_ORDER,
              50
          )
        }

        // The view-comments button is always shown enabled here, but its click does nothing until
        // commDlyanavAddData is set.
        view!!.findViewById<LinearLayout>(
            R.id.buttoncommdlyanavT0C1Tp
        ).alpha = vmCommDlyanavMain.mCommDlyanavEnable

        view!!.findViewById<LinearLayout>(
            R.id.buttoncommdlyanavT0C1Tp
        ).setOnClickListener {

          if (commDlyanavAddData != null) {

            val bundle =
                Bundle()
            // The post data goes to the comments screen as a JSON string under the
            // key_additionaldataloaded key.
            bundle.putString(
                getString(
                    R.string.key_additionaldataloaded
                ), Gson().toJson(commDlyanavAddData)
            )

            vmCommDlyanavMain.mCommDlyanavNavSwitcher.value =
                Params04CommDlyanav(
                    R.id.action_commdlyanav_get_Comments_to_nav_commdlyanav_Comments,
                    bundle
                )
          }
        }

        view!!.findViewById<LinearLayout>(
            R.id.buttoncommdlyanavSC
        ).setOnClickListener {

          // The button's alpha is its only enabled flag: it counts as enabled only when the alpha
          // equals mCommDlyanavEnable exactly, which the code above sets for a balance of at least
          // 1.
          if (view!!.findViewById<LinearLayout>(
                  R.id.buttoncommdlyanavSC
              )?.let { buttonCommdlyanavSC ->

                buttonCommdlyanavSC.alpha == vmCommDlyanavMain.mCommDlyanavEnable
              } == true) {

            view!!.findViewById<EditText>(
                R.id.textSimgleComment
            ).text.toString().let { text ->

              if (TextUtils.isEmpty(
                      text
                  )
              ) {

                // An empty comment puts an error on the field and sends nothing.
                view!!.findViewById<EditText>(
                    R.id.textSimgleComment
                ).error = getString(
                    R.string.empty
                )
              } else {

                // Result handler: a non-null answer shows a success snackbar, resets navigation
                // with id 0 and asks for the balance again; a null answer shows the generic error
                // snackbar and resets navigation without refreshing the balance.
                val observerPutOrder =
                    Observer<CommDlyanavAppOrderPutC?> { observed ->

                      // Removed on the first answer, so the observer of an earlier send does not
                      // handle a later one again.
                      vmCommDlyanav.mCommDlyanavAppOrderPutC.removeObservers(
                          this
                      )

                      if (observed != null) {

                        vmCommDlyanavMain.mCommDlyanavSnake.value =
                            Params09CommDlyanav(
                                getString(
                                    R.string.orderCommDlyanav_put_success
                                ), R.color.colorSuccessCommDlyanav
                            )
                        vmCommDlyanavMain.mCommDlyanavNavSwitcher.value =
                            Params04CommDlyanav(0, null)

                        vmCommDlyanav.onEvent(
                            CvmCommDlyanav.Events.CommDlyanav_BALANCE
                        )
                      } else {
                        vmCommDlyanavMain.mCommDlyanavSnake.value =
                            Params09CommDlyanav(
                                getString(
                                    R.string.unknownCommDlyanav_error
                                ), R.color.colorAccentCommDlyanav
                            )
                        vmCommDlyanavMain.mCommDlyanavNavSwitcher.value =
                            Params04CommDlyanav(0, null)
                      }
                    }

                // Subscribed with the fragment itself as owner, before the put request is sent.
                vmCommDlyanav.mCommDlyanavAppOrderPutC.observe(
                    this,
                    observerPutOrder
                )

                // The list LiveData is replaced by a fresh object, so when the put event runs the
                // list holds exactly one entry, the typed text.
                vmCommDlyanav.mCommDlyanavAppListC.value =
                    CommDlyanavAppListC()

                vmCommDlyanav.mCommDlyanavAppListC.value?.let { ordersList ->

                  ordersList.resp = ArrayList()
                }

                vmCommDlyanav.mCommDlyanavAppListC.value?.let { ordersList ->

                  ordersList.resp?.let { ordersAL ->

                    ordersAL.add(
                        text
                    )
                  }
                }

                // Built with 1, the same amount the send button needs in balance, together with
                // the current post data, which may be null.
                val putOrderParams =
                    Params15CommDlyanav(
                        1,
                        commDlyanavAddData
                    )

                vmCommDlyanav.onEvent(
                    CvmCommDlyanav.Events.CommDlyanav_PUTORDER,
                    putOrderParams
                )
              }
            }
          } else {

            // A dimmed send button shows the shortfall to 1 coin; a balance of 0.25 gives abs(1 -
            // 0.25) = 0.75. Nothing is shown when no balance is loaded.
            vmCommDlyanav.mCommDlyanavAppInitC.value?.let { init ->

              init.commDlyanavResp?.let { resp ->

                resp.balance?.let { balance ->

                  val balanceF = balance.toFloat()

                  vmCommDlyanavMain.mCommDlyanavToast.value =
                      getString(
                          R.string.textCommDlyanav_enouth_coins,
                          abs(1 - balanceF).toString()
                      )
                }
              }
            }
          }
        }
      }

      Events.BUTTONS_CommDlyanav_DISABLE -> {

        // Applies the disable alpha to the four coin images and the send button; the view-comments
        // button keeps whatever alpha it has.
        view!!.findViewById<ImageView>(
            R.id.imagecommdlyanavViewT0C1B5
        ).alpha = vmCommDlyanavMain.mCommDlyanavDisable

        view!!.findViewById<ImageView>(
            R.id.imagecommdlyanavViewT0C1B10
        ).alpha = vmCommDlyanavMain.mCommDlyanavDisable

        view!!.findViewById<ImageView>(
            R.id.imagecommdlyanavViewT0C1B25
        ).alpha = vmCommDlyanavMain.mCommDlyanavDisable

        view!!.findViewById<ImageView>(
            R.id.imagecommdlyanavViewT0C1B50
        ).alpha = vmCommDlyanavMain.mCommDlyanavDisable

        view!!.findViewById<LinearLayout>(
            R.id.buttoncommdlyanavSC
        ).alpha = vmCommDlyanavMain.mCommDlyanavDisable
      }

      Events.MAKE_CommDlyanav_ORDER -> {

        // Without a loaded balance, the order event does nothing.
        vmCommDlyanav.mCommDlyanavAppInitC.value?.let { init ->

          init.commDlyanavResp?.let { resp ->

            resp.balance?.let { balance ->

              val balanceF = balance.toFloat()

              // param is cast to Int and compared with the balance for each price. Choosing 25
              // with a balance of 10 shows the shortfall abs(25 - 10.0) = 15.0 and returns.
              // Amounts other than 5, 10, 25 or 50 skip these checks.
              if (param as Int == 5 && balanceF < 5) {

                vmCommDlyanavMain.mCommDlyanavToast.value =
                    getString(
                        R.string.textCommDlyanav_enouth_coins,
                        abs(param - balanceF).toString()
                    )
                return
              } else if (param == 10 && balanceF < 10) {

                vmCommDlyanavMain.mCommDlyanavToast.value =
                    getString(
                        R.string.textCommDlyanav_enouth_coins,
                        abs(param - balanceF).toString()
                    )
                return
              } else if (param == 25 && balanceF < 25) {

                vmCommDlyanavMain.mCommDlyanavToast.value =
                    getString(
                        R.string.textCommDlyanav_enouth_coins,
                        abs(param - balanceF).toString()
                    )
                return
              } else if (param == 50 && balanceF < 50) {

                vmCommDlyanavMain.mCommDlyanavToast.value =
                    getString(
                        R.string.textCommDlyanav_enouth_coins,
                        abs(param - balanceF).toString()
                    )
                return
              } else if (commDlyanavAddData != null) {

                commDlyanavAddData?.commDlyanavGraphql?.commDlyanavShortM?.commDlyanavOwner?.let { owner ->
                  if (owner.isIsPrivate) {

                    vmCommDlyanavMain.mCommDlyanavToast.value =
                        getString(
                            R.string.textCommDlyanav_private_account
                        )
                    return
                  }
                }
              }

              // The amount and the post data go to the edit screen as JSON of Params15CommDlyanav
              // under the put-order key; the post data in that JSON may be null.
              val bundle =
                  Bundle()
              bundle.putString(
                  getString(
                      R.string.keyCommDlyanav_params_put_order_comments
                  ),
                  Gson().toJson(
                      Params15CommDlyanav(
                          param,
                          commDlyanavAddData
                      )
                  )
              )

              vmCommDlyanavMain.mCommDlyanavNavSwitcher.value =
                  Params04CommDlyanav(
                      R.id.action_commdlyanav_get_C_to_commdlyanav_edit_C,
                      bundle
                  )
            }
          }
        }
      }

      Events.SET_CommDlyanav_VIEW -> {

        // Without arguments or a shortcode, the view is not filled in and the buttons stay dimmed.
        arguments?.let { arg ->

          arg.getString(
              getString(
                  R.string.keyCommDlyanav_shortcode
              )
          )?.let { shortcode ->

            view!!.findViewById<ImageView>(
                R.id.imagecommdlyanavViewT0C1Top
            )?.let { imagecommdlyanavViewT0C1Top ->

              imagecommdlyanavViewT0C1Top.setImageResource(
                  R.drawable.anim_commdlyanav_01
              )
            }

            // The animated drawable set above stays in the top image until displayUrl loads. Only
            // the first non-null result is handled: it removes every observer of this LiveData
            // owned by the fragment, then stores and shows the data. Null values are ignored and
            // the observer stays attached.
            val observer =
                Observer<CommDlyanavAddData?> { observed ->

                  observed?.let { result ->

                    vmCommDlyanavI.mCommDlyanavAddData.removeObservers(
                        this
                    )
                    // Stored before the lookups below and before BUTTONS_CommDlyanav_ENABLE, whose
                    // click handlers read it.
                    commDlyanavAddData = result

                    commDlyanavAddData?.commDlyanavGraphql?.commDlyanavShortM?.displayUrl?.let { displayUrl ->

                      view!!.findViewById<ImageView>(
                          R.id.imagecommdlyanavViewT0C1Top
                      )?.let { imagecommdlyanavViewT0C1Top ->

                        Picasso.get()
                            .load(
                                displayUrl
                            )
                            .into(
                                imagecommdlyanavViewT0C1Top
                            )
                      }
                    }

                    // The count text and the view-comments alpha are updated only when the
                    // preview-comment edge is present.
                    commDlyanavAddData?.commDlyanavGraphql?.commDlyanavShortM?.commDlyanavEdgePreviewComment?.let { comments ->

                      val countComments = comments.count

                      view!!.findViewById<TextView>(
                          R.id.textcommdlyanavViewT0Cs1Tp
                      )?.let { textcommdlyanavViewT0Cs1Tp ->

                        textcommdlyanavViewT0Cs1Tp.text =
                            getString(
                                R.string.buttonCommDlyanav_view_comments,
                                countComments.toString()
                            )
                      }

                      view!!.findViewById<LinearLayout>(
                          R.id.buttoncommdlyanavT0C1Tp
                      )?.let { buttoncommdlyanavT0C1Tp ->

                        buttoncommdlyanavT0C1Tp.alpha = vmCommDlyanavMain.mCommDlyanavEnable
                      }
                    }

                    // Enabling runs after the data is stored, so the new click handlers see it.
                    onEventFragment(
                        Events.BUTTONS_CommDlyanav_ENABLE
                    )
                  }
                }

            // The fragment is the owner, so the subscription lasts beyond the view's lifecycle
            // until the first result removes it.
            vmCommDlyanavI.mCommDlyanavAddData.observe(
                this,
                observer
            )

            // Request the additional data of the post by its shortcode
            vmCommDlyanavI.onEvent(
                IvmCommDlyanav.Events.CommDlyanav_GET_ADD_DATA_GSON,
                "p/$shortcode"
            )
          }
        }
      }
    }
  }
}
