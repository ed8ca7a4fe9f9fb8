package comm.dlyanav.ui.CommDlyanavC

import androidx.fragment.app.Fragment
import comm.dlyanav.R

/** Tab 1 of the comments section: no content yet, the shared empty view. */
class Tab1CommDlyanavC : Fragment(R.layout.commdlyanav_no_inf)
