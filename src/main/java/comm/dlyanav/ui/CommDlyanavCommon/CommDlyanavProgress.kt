package comm.dlyanav.ui.CommDlyanavCommon

import androidx.fragment.app.Fragment
import comm.dlyanav.R

/** A progress view while a load runs. */
class CommDlyanavProgress : Fragment(R.layout.commdlyanav_progress)
