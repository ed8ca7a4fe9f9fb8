package comm.dlyanav.CommDlyanavEntity.CommDlyanavAppCommentsOrderPut;

import com.google.gson.annotations.SerializedName;

/** The comments back end's answer to an order or a purchase check: status "ok", or an error. */
public class CommDlyanavAppOrderPutC {
    @SerializedName("resp")
    public Resp commDlyanavResp;

    public static class Resp {
        public String status;
        public String error;
    }
}
