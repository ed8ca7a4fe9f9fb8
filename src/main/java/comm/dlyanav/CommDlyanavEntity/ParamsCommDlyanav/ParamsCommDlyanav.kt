package comm.dlyanav.CommDlyanavEntity.ParamsCommDlyanav

import android.os.Bundle
import comm.dlyanav.CommDlyanavEntity.CommDlyanavAddData.CommDlyanavAddData

/** A navigation request: an action or destination id with its arguments; id 0 goes back. */
class Params04CommDlyanav(val id: Int, val bundle: Bundle?)

/** A snackbar: its text and the colour resource of its background. */
class Params09CommDlyanav(val text: String, val color: Int)

/** An order: how many comments, on which post. */
class Params15CommDlyanav(val need_comments: Int, val addData: CommDlyanavAddData?)
