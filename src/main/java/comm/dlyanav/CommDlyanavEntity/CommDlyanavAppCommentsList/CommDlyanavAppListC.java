package comm.dlyanav.CommDlyanavEntity.CommDlyanavAppCommentsList;

import java.util.ArrayList;

/** The comments of an order: suggested by the back end, edited by the user. */
public class CommDlyanavAppListC {
    public ArrayList<String> resp;
}
