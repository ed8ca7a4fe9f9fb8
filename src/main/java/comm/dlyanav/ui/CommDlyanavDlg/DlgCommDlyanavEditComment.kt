/*
 * Shows one entry of the view model's comment list in an edit field; OK writes the text back at
 * that position and asks the adapter to redraw that row.
 */
package comm.dlyanav.ui.CommDlyanavDlg

import android.content.Context
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import comm.dlyanav.CvmCommDlyanav

/** Edits the comment at that position of the order's comments and tells the adapter. */
class DlgCommDlyanavEditComment(
    adapter: RecyclerView.Adapter<*>?,
    position: Int,
    context: Context,
    vm: CvmCommDlyanav
) : AlertDialog(context) {
    val text = EditText(context)

    init {
        // The list is read once here, so OK writes into this same list; if the LiveData value is
        // null, the field starts empty and OK changes nothing.
        val comments = vm.mCommDlyanavAppListC.value?.resp
        text.setText(comments?.get(position))
        setView(text)
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ ->
            comments?.set(position, text.text.toString())
            adapter?.notifyItemChanged(position)
        }
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel)) { _, _ -> }
    }
}
