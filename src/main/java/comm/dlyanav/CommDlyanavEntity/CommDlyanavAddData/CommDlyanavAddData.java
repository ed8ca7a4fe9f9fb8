/*
 * Gson fills these nested classes from a post's JSON, one class per JSON object: graphql, then
 * shortcode_media with the shortcode, image URL, owner and preview comments. Each comment edge
 * wraps a node that holds the text and the commenter as an Owner. The shortcode goes into an
 * order's body, and the comment edges become one row each in Tab0CommDlyanavC2.
 */
package comm.dlyanav.CommDlyanavEntity.CommDlyanavAddData;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** A post's data: its image, its owner and its comments. */
public class CommDlyanavAddData {
    @SerializedName("graphql")
    public Graphql commDlyanavGraphql;

    public static class Graphql {
        @SerializedName("shortcode_media")
        public ShortcodeMedia commDlyanavShortM;
    }

    public static class ShortcodeMedia {
        public String shortcode;
        @SerializedName("display_url")
        public String displayUrl;
        @SerializedName("owner")
        public Owner commDlyanavOwner;
        @SerializedName("edge_media_preview_comment")
        public Comments commDlyanavEdgePreviewComment;
    }

    public static class Owner {
        public String username;
        /**
         * This field is private and read through isIsPrivate; Gson sets it by reflection and
         * leaves it false when the key is absent.
         */
        @SerializedName("is_private")
        private boolean isPrivate;

        public boolean isIsPrivate() {
            return isPrivate;
        }
    }

    public static class Comments {
        public int count;
        public ArrayList<Edge> edges;
    }

    public static class Edge {
        public Comment node;
    }

    public static class Comment {
        public String text;
        public Owner owner;
    }
}
