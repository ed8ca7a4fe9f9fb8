/*
 * Shows one post's comments in a RecyclerView built in code, with no layout file for the list. The
 * post arrives as JSON in the fragment's arguments and is parsed again on each onCreateView. Each
 * comment edge becomes one row reading "username: text".
 */
package comm.dlyanav.ui.CommDlyanavC

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import comm.dlyanav.CommDlyanavEntity.CommDlyanavAddData.CommDlyanavAddData
import comm.dlyanav.R

/** The comments of the post handed over as JSON under key_additionaldataloaded. */
class Tab0CommDlyanavC2 : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With no argument, Gson returns null for the null string, so the list below ends up
        // empty.
        val addData = Gson().fromJson(arguments?.getString(getString(R.string.key_additionaldataloaded)), CommDlyanavAddData::class.java)
        // A missing level anywhere on the path gives an empty list instead of an error.
        val comments = addData?.commDlyanavGraphql?.commDlyanavShortM?.commDlyanavEdgePreviewComment?.edges.orEmpty()
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                    object : RecyclerView.ViewHolder(inflater.inflate(R.layout.commdlyanav_063, parent, false)) {}

                override fun getItemCount() = comments.size

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    // For example, a commenter "user1" who wrote "nice" shows as "user1: nice".
                    holder.itemView.findViewById<TextView>(R.id.textcommdlyanavViewIT0C1EtCts).text =
                        comments[position].node.owner.username + ": " + comments[position].node.text
                }
            }
        }
    }
}
