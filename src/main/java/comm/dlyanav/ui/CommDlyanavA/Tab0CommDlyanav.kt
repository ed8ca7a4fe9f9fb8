/*
 * Shows the users who liked the current account's media, ranked by a like count kept in
 * ratingOfLiker, and caches that ranking in shared preferences for each user id taken from a
 * cookie. Every step is an event handled by onEventFragment, and the fragment-scoped listLikers
 * value decides the path. A non-empty list is saved and shown, an empty list shows the
 * placeholder, and null starts a reload. The reload fetches the profile's photos through the
 * activity-scoped IvmCommDlyanav and then requests likers one photo at a time. Pull-to-refresh
 * sets listLikers back to null, but it is only enabled while no load is running.
 */
package comm.dlyanav.ui.CommDlyanavA

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import comm.dlyanav.CommDlyanavCommon.ApiCommDlyanav
import comm.dlyanav.CommDlyanavCommon.SingleLiveEventCommDlyanav
import comm.dlyanav.CommDlyanavEntity.CommDlyanavGetLikers.CommDlyanavEdgesItem
import comm.dlyanav.CommDlyanavEntity.CommDlyanavGetLikers.CommDlyanavGetLikers
import comm.dlyanav.CommDlyanavEntity.CommDlyanavUserPhotos.CommDlyanavPhotosOfUser
import comm.dlyanav.IvmCommDlyanav
import comm.dlyanav.MAvmCommDlyanav
import comm.dlyanav.MainActivity
import comm.dlyanav.R

/**
 *   На этой вкладке показываем юзеров которые лайкали мединый контетн из страничек,
 *   в порядке убывания количества лайков.
 *   Сначала подгружаем пачку публикаций в профиле, а в каждой из них отдельно подгружаем
 *   лайки.
 *   Если список юзеров устарел - листнуть вниз для обновления.
 */
class Tab0CommDlyanav : Fragment() {

    /**
     * Activity-scoped, so it outlives this view; it supplies the backend-ready flag and the error
     * stream.
     */
    private lateinit var vmCommDlyanavMain: MAvmCommDlyanav
    /**
     * Activity-scoped model that runs the photo and liker requests and exposes their results as
     * LiveData.
     */
    lateinit var vmCommDlyanavI: IvmCommDlyanav
    /**
     * Fragment-scoped, so the likers list and edgesSize survive a view recreation but not the
     * fragment itself.
     */
    lateinit var viewModel: ViewModel

    companion object { const val tag = "Tab0CommDlyanav" }

    /**
     * Every lifecycle step, load step and UI update is routed through onEventFragment with one of
     * these values, sometimes with a param.
     */
    enum class Events {
        OBSERVERS_CommDlyanav_SUBSCRIBE, SHOW_CommDlyanav, OBSERVERS_CommDlyanav_UNSUBSCRIBE,
        GET_CommDlyanav_LIKERS, RECYCLER_CommDlyanav_FILL, LISTENERS_CommDlyanav_SET,
        LISTENERS_CommDlyanav_REMOVE, RECYCLER_CommDlyanav_CLEAR
    }

    // лайкеры юзера
    class ViewModel(application: Application) : AndroidViewModel(application) {
        /**
         * Null means reload needed, an empty list means nothing to show, and a non-empty list is
         * cached and displayed.
         */
        val listLikers = SingleLiveEventCommDlyanav<ArrayList<CommDlyanavEdgesItem>>()
        enum class Events {  }
        /**
         * The photo count at the start of a liker pass, used only in the progress toast; null
         * until the first liker response arrives.
         */
        var edgesSize: Int? = null
        fun onEventViewModel(event: Events, param: Any? = null) {  }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.commdlyanav_027, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Obtained before subscribing, because the SUBSCRIBE branch reads it at once.
        viewModel = ViewModelProviders.of(this).get(ViewModel::class.java)
        activity?.let {
            // Both are fetched from the activity, so every fragment of that activity sees the same
            // instances and results.
            vmCommDlyanavMain = ViewModelProviders.of(it).get(MAvmCommDlyanav::class.java)
            vmCommDlyanavI = ViewModelProviders.of(it).get(IvmCommDlyanav::class.java)
            // выбираем титул вкладки на тулбаре
            (it as MainActivity).supportActionBar?.title =
                getString(R.string.titleCommDlyanav_fragment_users_by_likes)
        }
        // Observers are bound to this fragment and are paired with the UNSUBSCRIBE in
        // onDestroyView.
        onEventFragment(Events.OBSERVERS_CommDlyanav_SUBSCRIBE)
    }

    override fun onDestroyView() {
        // The observers are bound to the fragment, so a recreated view would add a second set.
        onEventFragment(Events.OBSERVERS_CommDlyanav_UNSUBSCRIBE)
        super.onDestroyView()
    }

    /**
     * Central dispatcher: param is used by RECYCLER_FILL, which expects a likers list, and by
     * GET_LIKERS, which expects a photo list; the casts are unchecked.
     */
    fun onEventFragment(event: Events, param: Any? = null) { when (event) {
        Events.OBSERVERS_CommDlyanav_SUBSCRIBE -> {
            // ожидание готовности бэкенда
            vmCommDlyanavMain.mCommDlyanavIsBackEndReady.observe(this,
                Observer<Boolean> {
                    // Only the first true value matters, so the observer removes itself and SHOW
                    // runs once per subscription.
                    if (it) {
                        vmCommDlyanavMain.mCommDlyanavIsBackEndReady.removeObservers(this)
                        onEventFragment(Events.SHOW_CommDlyanav)
                } })
            // наблюдение за изменением списка юзеров
            viewModel.listLikers.observe(this,
                Observer<ArrayList<CommDlyanavEdgesItem>> {
                    // логика обработки списка
                    if (it != null) {
                        // An empty list is not written, so a failed or empty pass leaves the
                        // previous cache in place.
                        if (it.size > 0) { // есть данные - сохраняем их
                            // The key is a format string filled with the user id cookie, so each
                            // account keeps its own cached ranking.
                            ApiCommDlyanav.mSharedPreferences.edit().
                            putString(getString(R.string.keyCommDlyanav_data_user_by_likes,
                                ApiCommDlyanav.findCurrentValueCookieByName(getString(R.string.keyCommDlyanav_ds_user_id))), Gson().toJson(it)).
                            apply()
                        }
                        // Runs for both empty and non-empty lists, so the placeholder and spinner
                        // state are always updated.
                        onEventFragment(Events.RECYCLER_CommDlyanav_FILL, it)
                    } else { // собираем список юзеров которые лайкнули посты
                        // Null branch: a full reload starts here, with the spinner on and refresh
                        // disabled until RECYCLER_FILL sets the listener again.
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipecommdlyanavRefreshLayout).isRefreshing = true // включаем "спиннер" обновления
                        onEventFragment(Events.LISTENERS_CommDlyanav_REMOVE)
                        requireView().findViewById<LinearLayout>(R.id.view_no_commdlyanav_inf).visibility =
                            View.INVISIBLE
                        // Both results are reset so values from an earlier pass are not reused as
                        // fresh responses.
                        vmCommDlyanavI.mCommDlyanavPhotosOfUser.value = null // очистка
                        vmCommDlyanavI.mCommDlyanavGetLikers.value = null
                        // наблюдение за получением фоточек юзера
                        vmCommDlyanavI.mCommDlyanavPhotosOfUser.observe(this,
                            Observer<CommDlyanavPhotosOfUser> {
                                it?.let {
                                    // The photos arrive once per reload, so the observer is
                                    // dropped before the liker pass starts.
                                    vmCommDlyanavI.mCommDlyanavPhotosOfUser.removeObservers(this)
                                    // собираем все фоточки из страницы пользователя в список
                                    val list = it.commDlyanavData.user.commDlyanavEdgeOwnerToTimelineMedia.edges
                                    // собираем лайки по каждой фотке пользователя и суммируем, чтобы наверх спика
                                    // перебросить тех юзеров, которые больше всех лайкали фоточки
                                    onEventFragment(Events.GET_CommDlyanav_LIKERS, ArrayList(list))
                                }
                            }
                        )
                        // Cleared so the first liker response of this pass records the new photo
                        // total.
                        viewModel.edgesSize = null // сбрасываем запомненное количество фоточек
                        vmCommDlyanavI.onEvent(IvmCommDlyanav.Events.CommDlyanav_PHOTOS) // получаем фоточки юзера
                    }
                }
            )
            // при ошибке показываем сохранённый список или пустой
            vmCommDlyanavMain.throwable.observe(this,
                Observer<Throwable> {
                    // On error, an existing list triggers SHOW again, which reloads from the
                    // cache; otherwise an empty list ends the spinner and shows the placeholder.
                    if (viewModel.listLikers.value != null) {
                        onEventFragment(Events.SHOW_CommDlyanav)
                    } else {
                        viewModel.listLikers.value = ArrayList()
                    }
                }
            )
        }
        // Removes what SUBSCRIBE and the reload path added, so a recreated view does not get
        // duplicate callbacks.
        Events.OBSERVERS_CommDlyanav_UNSUBSCRIBE -> {
            vmCommDlyanavMain.mCommDlyanavIsBackEndReady.removeObservers(this)
            viewModel.listLikers.removeObservers(this)
            vmCommDlyanavMain.throwable.removeObservers(this)
            vmCommDlyanavI.mCommDlyanavPhotosOfUser.removeObservers(this)
        }
        Events.SHOW_CommDlyanav -> {
            // Reads the cached JSON under the same per-user key that the listLikers observer
            // writes.
            ApiCommDlyanav.mSharedPreferences.getString(
                getString(R.string.keyCommDlyanav_data_user_by_likes,
                ApiCommDlyanav.findCurrentValueCookieByName(
                    getString(R.string.keyCommDlyanav_ds_user_id))), null
            )?.let {
                // Gson parses the JSON into an array, which is wrapped in an ArrayList because
                // listLikers holds that type.
                val users = Gson().fromJson(it, Array<CommDlyanavEdgesItem>::class.java).toList()
                viewModel.listLikers.value = ArrayList(users)
            } ?: run {
                // No cache for this user, so null sends the observer down the reload path.
                viewModel.listLikers.value = null }
        }
        Events.GET_CommDlyanav_LIKERS -> {
            // The param holds photo edges, a different EdgesItem type than the likers, hence the
            // full name; the list is a copy made in the photos observer, so shrinking it does not
            // touch the response.
            with(param as ArrayList<comm.dlyanav.CommDlyanavEntity.CommDlyanavUserPhotos.CommDlyanavEdgesItem>) {
                // если массив опустел, значит все фоточки юзера перебрали - можно показать юзеров
                if (isNotEmpty()) {
                    // позбираем всех юзеров с каждой фоточки в список
                    vmCommDlyanavI.mCommDlyanavGetLikers.observe(this@Tab0CommDlyanav,
                        Observer<CommDlyanavGetLikers> {
                            // Each step handles one response and removes its observer before the
                            // recursive call adds the next one.
                            vmCommDlyanavI.mCommDlyanavGetLikers.removeObservers(this@Tab0CommDlyanav)
                            if (viewModel.edgesSize == null) {
                                // Set on the first response, while the list still has every photo.
                                viewModel.edgesSize = size // запоминаем исходное количество фоточек
                            }
                            // показываем прогресс на каждой десятой фоточке
                            if (size % 10 == 0) {
                                // Size is checked before removal: with 25 photos, toasts show
                                // "20(25)" and "10(25)".
                                Toast.makeText(context, "$size(${viewModel.edgesSize})", Toast.LENGTH_SHORT).show()
                            }
                            // Drops the handled photo, so the recursion ends on the empty branch
                            // once every shortcode has been requested.
                            this.removeAt(0)
                            // вызываем рекурсию и уходим с новым списком
                            onEventFragment(Events.GET_CommDlyanav_LIKERS, this)
                        }
                    )
                    // запрос лайкеров первой фоточки из списка
                    vmCommDlyanavI.onEvent(IvmCommDlyanav.Events.CommDlyanav_L_BY_PHOTO, this[0].commDlyanavNode.shortcode)
                } else { // список опустел и можно наконец-то показать юзеров
                    // Keyed by node id, so repeated users become one entry whose ratingOfLiker is
                    // raised.
                    val likersById = HashMap<String, CommDlyanavEdgesItem>()
                    // Counts are taken from the liker response currently held in
                    // mCommDlyanavGetLikers.
                    vmCommDlyanavI.mCommDlyanavGetLikers.value?.let {
                        it.commDlyanavData?.commDlyanavShortcodeMedia?.commDlyanavEdgeLikedBy?.edges?.let { edges ->
                            // если придут из пачек одинаковые объекты, то надо суммировать их лайки
                            edges.forEach { obj ->
                                if (likersById.containsKey(obj.commDlyanavNode.id)) {
                                    // Safe to dereference because containsKey was checked just
                                    // above.
                                    likersById[obj.commDlyanavNode.id]!!.ratingOfLiker++
                                } else {
                                    // The first occurrence resets any rating left on the object
                                    // from an earlier pass.
                                    obj.ratingOfLiker = 1
                                    likersById[obj.commDlyanavNode.id] = obj
                                }
                            }
                            // отправляем отсортированный список лайкеров
                            viewModel.listLikers.value =
                                ArrayList<CommDlyanavEdgesItem>(likersById.values).apply {
                                    // Highest count first; the adapter turns list position into
                                    // the rank shown.
                                    sortByDescending { it.ratingOfLiker }
                                }
                            // Non-local return from onEventFragment, so the empty-list fallback
                            // below is skipped once likers were found.
                            return
                        }
                    }
                    // лайкеров не получили - показываем пустой список
                    viewModel.listLikers.value = ArrayList()
                }
            }
        }
        // Builds a new adapter on each fill and enables pull-to-refresh only once data has been
        // shown.
        Events.RECYCLER_CommDlyanav_FILL -> {
            view?.let { fragmentView ->
                param?.let {
                    // Unchecked cast; the listLikers observer is the only caller that passes a
                    // param.
                    val data = param as ArrayList<CommDlyanavEdgesItem>
                    // Лист юзеров, который нужно показать
                    requireView().findViewById<RecyclerView>(R.id.recyclercommdlyanavVUByLFr).
                        layoutManager = LinearLayoutManager(fragmentView.context)
                    requireView().findViewById<RecyclerView>(R.id.recyclercommdlyanavVUByLFr).
                        adapter = Adapter(data)
                    // Re-enables refresh, which LISTENERS_REMOVE turned off at the start of the
                    // reload.
                    onEventFragment(Events.LISTENERS_CommDlyanav_SET)
                    // показываем заглушку, если список пуст
                    if (data.isNotEmpty()) requireView().findViewById<LinearLayout>(R.id.view_no_commdlyanav_inf).visibility =
                        View.INVISIBLE
                    else requireView().findViewById<LinearLayout>(R.id.view_no_commdlyanav_inf).visibility =
                        View.VISIBLE
                }
            }
            // выключаем спиннер обновления
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipecommdlyanavRefreshLayout).isRefreshing = false
        }
        // The safe call skips the clear if no adapter has been set yet.
        Events.RECYCLER_CommDlyanav_CLEAR -> {
            requireView().findViewById<RecyclerView>(R.id.recyclercommdlyanavVUByLFr).
                adapter?.apply { (this as Adapter).data.clear(); notifyDataSetChanged() }
        }
        Events.LISTENERS_CommDlyanav_SET -> {
            // A refresh clears the rows at once, so stale rows are not shown while loading.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipecommdlyanavRefreshLayout).setOnRefreshListener {
                onEventFragment(Events.RECYCLER_CommDlyanav_CLEAR)
                // Setting null sends the listLikers observer into its reload branch.
                viewModel.listLikers.value = null // запускаем загрузку заново
            }
        }
        Events.LISTENERS_CommDlyanav_REMOVE -> {
            // Disables refresh so a second pass cannot start while one is running.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipecommdlyanavRefreshLayout).setOnRefreshListener(null)
        }
    } }

    // адаптер списка лайкеров
    inner class Adapter(var data: ArrayList<CommDlyanavEdgesItem>)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Uses an anonymous holder, so views are looked up by id on each bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(
                layoutInflater.inflate(R.layout.commdlyanav_020, parent, false)){}
        }
        override fun getItemCount(): Int { return data.size }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // никнейм
            holder.itemView.findViewById<TextView>(R.id.usernamecommdlyanavItemA)?.apply {
                this.text = data[position].commDlyanavNode.username
            }
            // фотка юзера
            holder.itemView.findViewById<ImageView>(R.id.imagecommdlyanavViewItemA)?.apply {
                // Picasso loads the profile picture from its URL straight into the row's
                // ImageView.
                Picasso.get().load(data[position].commDlyanavNode.profilePicUrl).into(this)
            }
            // его место
            holder.itemView.findViewById<TextView>(R.id.ratingcommdlyanavItemA)?.apply {
                // Position is zero-based, so the first row shows "#1".
                text = "#" + (position + 1)
            }
            // количество его лайков
            holder.itemView.findViewById<TextView>(R.id.infoItemAnalysis)?.apply {
                // Shows the count set during aggregation, or the value read back from the cache.
                text = data[position].ratingOfLiker.toString()
            }
        }
    }

}
