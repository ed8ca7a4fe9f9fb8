/*
 * Gson fills data.shortcode_media.edge_liked_by.edges with these classes. IvmCommDlyanav inserts
 * the likers it already holds at the front of this list, so the list must stay a mutable
 * ArrayList.
 */
package comm.dlyanav.CommDlyanavEntity.CommDlyanavGetLikers;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** The users who liked a photo. */
public class CommDlyanavGetLikers {
    @SerializedName("data")
    public Data commDlyanavData;

    public static class Data {
        @SerializedName("shortcode_media")
        public Media commDlyanavShortcodeMedia;
    }

    public static class Media {
        @SerializedName("edge_liked_by")
        public LikedBy commDlyanavEdgeLikedBy;
    }

    public static class LikedBy {
        public ArrayList<CommDlyanavEdgesItem> edges;
    }
}
