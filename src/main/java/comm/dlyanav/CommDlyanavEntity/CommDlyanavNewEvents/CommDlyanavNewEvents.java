/*
 * Gson maps graphql.user.activity_feed.edge_web_activity_feed.edges onto these classes, one class
 * for each JSON level. Code that reads the feed must walk every level, and any level is null when
 * the answer lacks its key.
 */
package comm.dlyanav.CommDlyanavEntity.CommDlyanavNewEvents;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** The user's activity feed. */
public class CommDlyanavNewEvents {
    @SerializedName("graphql")
    public Graphql commDlyanavGraphql;

    public static class Graphql {
        public User user;
    }

    public static class User {
        @SerializedName("activity_feed")
        public ActivityFeed commDlyanavActivityFeed;
    }

    public static class ActivityFeed {
        @SerializedName("edge_web_activity_feed")
        public Feed commDlyanavEdgeWebActivityFeed;
    }

    public static class Feed {
        public ArrayList<CommDlyanavEdgesItem> edges;
    }
}
