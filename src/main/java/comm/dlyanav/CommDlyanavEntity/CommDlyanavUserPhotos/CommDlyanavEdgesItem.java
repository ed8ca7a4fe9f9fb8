/*
 * One edge of a photos page. Gson fills the node's shortcode, image URL, width and height, and
 * like count, and each nested JSON object gets its own class.
 */
package comm.dlyanav.CommDlyanavEntity.CommDlyanavUserPhotos;

import com.google.gson.annotations.SerializedName;

/** One photo of the user. */
public class CommDlyanavEdgesItem {
    @SerializedName("node")
    public Node commDlyanavNode;

    public static class Node {
        public String shortcode;
        @SerializedName("display_url")
        public String displayUrl;
        @SerializedName("dimensions")
        public Dimensions commDlyanavDimensions;
        @SerializedName("edge_media_preview_like")
        public Count commDlyanavEdgeMediaPreviewLike;
    }

    public static class Dimensions {
        public int width;
        public int height;
    }

    /**
     * Only the count key of edge_media_preview_like is mapped, and Gson ignores the object's other
     * keys.
     */
    public static class Count {
        public int count;
    }
}
