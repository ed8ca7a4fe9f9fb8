package comm.dlyanav.CommDlyanavEntity.CommDlyanavNewEvents;

import com.google.gson.annotations.SerializedName;

/** One item of the activity feed; type 3 is a new follower, timestamp in seconds. */
public class CommDlyanavEdgesItem {
    @SerializedName("node")
    public Node commDlyanavNode;

    public static class Node {
        public int type;
        public long timestamp;
        public User user;
    }

    public static class User {
        public String username;
        @SerializedName("profile_pic_url")
        public String profilePicUrl;
    }
}
