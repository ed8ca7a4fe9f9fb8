package comm.dlyanav.CommDlyanavEntity.CommDlyanavGetFollowers;

import com.google.gson.annotations.SerializedName;

/** One follower; timestamp in milliseconds, 0 when unknown. */
public class CommDlyanavNode {
    public String id;
    public String username;
    @SerializedName("profile_pic_url")
    public String profilePicUrl;
    public long timestamp;
}
