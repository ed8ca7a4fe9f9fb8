package comm.dlyanav.CommDlyanavCommon

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A MutableLiveData that hands an observer only the values set after it subscribed, each once,
 * null included.
 */
class SingleLiveEventCommDlyanav<T> : MutableLiveData<T>() {

    private var version = 0

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        var seen = version
        super.observe(owner, Observer<T> {
            if (seen != version) {
                seen = version
                observer.onChanged(it)
            }
        })
    }

    override fun setValue(value: T?) {
        version++
        super.setValue(value)
    }
}
