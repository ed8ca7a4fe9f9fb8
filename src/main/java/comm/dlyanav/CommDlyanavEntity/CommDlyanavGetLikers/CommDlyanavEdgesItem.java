package comm.dlyanav.CommDlyanavEntity.CommDlyanavGetLikers;

import com.google.gson.annotations.SerializedName;

/** One liker; ratingOfLiker is how many of the user's photos they liked. */
public class CommDlyanavEdgesItem {
    @SerializedName("node")
    public Node commDlyanavNode;
    public int ratingOfLiker;

    public static class Node {
        public String id;
        public String username;
        @SerializedName("profile_pic_url")
        public String profilePicUrl;
    }
}
