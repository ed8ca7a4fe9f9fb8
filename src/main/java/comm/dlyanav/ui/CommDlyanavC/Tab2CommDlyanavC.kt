package comm.dlyanav.ui.CommDlyanavC

import androidx.fragment.app.Fragment
import comm.dlyanav.R

/** Tab 2 of the comments section: no content yet, the shared empty view. */
class Tab2CommDlyanavC : Fragment(R.layout.commdlyanav_no_inf)
