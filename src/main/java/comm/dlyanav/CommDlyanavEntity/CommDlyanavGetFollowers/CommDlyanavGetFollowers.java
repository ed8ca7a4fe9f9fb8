/*
 * Gson fills data.user.edge_followed_by.edges with these nested classes. toHashMap then turns the
 * edges into a lookup of each follower's node by id.
 */
package comm.dlyanav.CommDlyanavEntity.CommDlyanavGetFollowers;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

/** The user's followers. */
public class CommDlyanavGetFollowers {
    public Data data;

    public static class Data {
        public User user;
    }

    public static class User {
        @SerializedName("edge_followed_by")
        public FollowedBy edgeFollowedBy;
    }

    public static class FollowedBy {
        public ArrayList<Edge> edges;
    }

    public static class Edge {
        public CommDlyanavNode node;
    }

    /** The followers keyed by their id. */
    public HashMap<String, CommDlyanavNode> toHashMap() {
        HashMap<String, CommDlyanavNode> map = new HashMap<>();
        // A missing data, user or edges level throws NullPointerException here. When two edges
        // share an id, only the later node is kept.
        for (Edge edge : data.user.edgeFollowedBy.edges) {
            map.put(edge.node.id, edge.node);
        }
        return map;
    }
}
