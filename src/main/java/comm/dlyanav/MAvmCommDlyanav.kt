package comm.dlyanav

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import comm.dlyanav.CommDlyanavCommon.SingleLiveEventCommDlyanav
import comm.dlyanav.CommDlyanavEntity.ParamsCommDlyanav.Params04CommDlyanav
import comm.dlyanav.CommDlyanavEntity.ParamsCommDlyanav.Params09CommDlyanav

/** The activity's shared state: readiness, requests to the activity, failed network requests. */
class MAvmCommDlyanav(application: Application) : AndroidViewModel(application) {
    /** True once a session is signed in. */
    val mCommDlyanavIsBackEndReady = MutableLiveData(false)
    /** The comments section's readiness, promoted by CommDlyanavC. */
    val mCommDlyanavIsBackEndReadyC = MutableLiveData(false)
    /** A request to open the coins tab of the comments section. */
    val mCommDlyanavClickBalance = MutableLiveData<Any>()
    val mCommDlyanavNavSwitcher = SingleLiveEventCommDlyanav<Params04CommDlyanav>()
    val mCommDlyanavSnake = SingleLiveEventCommDlyanav<Params09CommDlyanav>()
    val mCommDlyanavToast = SingleLiveEventCommDlyanav<String>()
    /** Failed requests of IvmCommDlyanav. */
    val throwable = SingleLiveEventCommDlyanav<Throwable>()
    /** Alpha of an enabled and of a disabled control. */
    val mCommDlyanavEnable = 1f
    val mCommDlyanavDisable = 0.4f
}
