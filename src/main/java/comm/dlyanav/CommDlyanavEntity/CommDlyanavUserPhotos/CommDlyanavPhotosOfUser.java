/*
 * Gson maps data.user.edge_owner_to_timeline_media onto these classes: one page's edges plus its
 * page_info. IvmCommDlyanav appends each later page's edges to the page it holds and replaces that
 * page's commDlyanavPageInfo. So edges must stay mutable and the field must stay assignable.
 */
package comm.dlyanav.CommDlyanavEntity.CommDlyanavUserPhotos;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** A page of the signed-in user's photos, as the network answers it. */
public class CommDlyanavPhotosOfUser {
    @SerializedName("data")
    public Data commDlyanavData;

    public static class Data {
        public User user;
    }

    public static class User {
        @SerializedName("edge_owner_to_timeline_media")
        public Media commDlyanavEdgeOwnerToTimelineMedia;
    }

    public static class Media {
        @SerializedName("page_info")
        public PageInfo commDlyanavPageInfo;
        public ArrayList<CommDlyanavEdgesItem> edges;
    }

    public static class PageInfo {
        /**
         * Gson sets this private field by reflection from has_next_page; it is false when the key
         * is absent.
         */
        @SerializedName("has_next_page")
        private boolean hasNextPage;
        @SerializedName("end_cursor")
        public String endCursor;

        public boolean isHasNextPage() {
            return hasNextPage;
        }
    }
}
