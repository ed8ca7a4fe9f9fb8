package comm.dlyanav.ui.CommDlyanavCommon

import androidx.fragment.app.Fragment
import comm.dlyanav.R

/** The shared empty view. */
class CommDlyanavStub : Fragment(R.layout.commdlyanav_no_inf)
