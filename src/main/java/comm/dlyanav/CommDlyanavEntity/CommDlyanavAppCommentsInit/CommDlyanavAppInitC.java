package comm.dlyanav.CommDlyanavEntity.CommDlyanavAppCommentsInit;

import com.google.gson.annotations.SerializedName;

/** The comments back end's answer with the user's balance of coins. */
public class CommDlyanavAppInitC {
    @SerializedName("resp")
    public Resp commDlyanavResp;

    public static class Resp {
        public Double balance;
    }
}
