// Replacement of the photo network's web API, which can't be had here: a small HTTP server on
// this machine that computes every answer from its data file (stubs/network-data.json): sign-in
// with cookies (a wrong password refused), the session's user taken from its cookie, the user's
// photos paged by cursor, a photo's likers, the activity feed, the followers, a post by its
// shortcode, and plain placeholder images for the image URLs.
package comm.dlyanav.stubs

import com.google.gson.Gson
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO

class NetworkStubCommDlyanav(private val dataFile: File) : StubServerCommDlyanav() {

    class User(val id: String, val username: String, val password: String?, val is_private: Boolean)
    class Comment(val user: String, val text: String)
    class Photo(val shortcode: String, val owner: String, val width: Int, val height: Int, val likers: List<String>, val comments: List<Comment>)
    class FeedItem(val type: Int, val user: String, val to: String, val timestamp: Long)
    class Data(val users: List<User>, val photos: List<Photo>, val followers: MutableMap<String, MutableList<String>>, val feed: List<FeedItem>)

    lateinit var data: Data
    private val sessions = HashMap<String, String>()

    override fun load() {
        data = Gson().fromJson(dataFile.readText(), Data::class.java)
    }

    override fun route(request: StubRequest): StubAnswer {
        val base = "http://" + request.exchange.requestHeaders.getFirst("Host") + "/"
        if (request.path == "/accounts/login/") return signIn(request)
        if (request.path.startsWith("/img/")) return image(request.path.removePrefix("/img/"))
        val me = sessions[request.cookies["sessionid"]] ?: return StubAnswer(403, mapOf("message" to "login_required"))
        fun user(id: String) = data.users.first { it.id == id }.let {
            mapOf("id" to it.id, "username" to it.username, "profile_pic_url" to "${base}img/u${it.id}.png", "is_private" to it.is_private)
        }
        fun edges(nodes: List<Any>) = mapOf("edges" to nodes.map { mapOf("node" to it) })
        return when {
            request.path == "/api/photos/" -> {
                val mine = data.photos.filter { it.owner == me }
                val from = request.params["after"].orEmpty().ifEmpty { "0" }.toInt()
                val page = mine.drop(from).take(PAGE)
                val nodes = page.map {
                    mapOf("shortcode" to it.shortcode, "display_url" to "${base}img/${it.shortcode}.png",
                        "dimensions" to mapOf("width" to it.width, "height" to it.height),
                        "edge_media_preview_like" to mapOf("count" to it.likers.size))
                }
                val next = from + page.size
                StubAnswer(200, mapOf("data" to mapOf("user" to mapOf("edge_owner_to_timeline_media" to
                    edges(nodes) + mapOf("count" to mine.size,
                        "page_info" to mapOf("has_next_page" to (next < mine.size), "end_cursor" to next.toString()))))))
            }
            request.path == "/api/likers/" -> {
                val photo = data.photos.firstOrNull { it.shortcode == request.params["shortcode"] } ?: return StubAnswer(404, null)
                StubAnswer(200, mapOf("data" to mapOf("shortcode_media" to mapOf("edge_liked_by" to edges(photo.likers.map { user(it) })))))
            }
            request.path == "/api/feed/" -> {
                val items = data.feed.filter { it.to == me }.sortedByDescending { it.timestamp }
                    .map { mapOf("type" to it.type, "timestamp" to it.timestamp, "user" to user(it.user)) }
                StubAnswer(200, mapOf("graphql" to mapOf("user" to mapOf("activity_feed" to mapOf("edge_web_activity_feed" to edges(items))))))
            }
            request.path == "/api/followers/" -> {
                val followers = data.followers[me].orEmpty().map { user(it) }
                StubAnswer(200, mapOf("data" to mapOf("user" to mapOf("edge_followed_by" to edges(followers)))))
            }
            request.path.startsWith("/p/") -> {
                val photo = data.photos.firstOrNull { it.shortcode == request.path.removePrefix("/p/").trim('/') } ?: return StubAnswer(404, null)
                val comments = photo.comments.map { mapOf("text" to it.text, "owner" to user(it.user)) }
                StubAnswer(200, mapOf("graphql" to mapOf("shortcode_media" to mapOf("shortcode" to photo.shortcode,
                    "display_url" to "${base}img/${photo.shortcode}.png", "owner" to user(photo.owner),
                    "edge_media_preview_comment" to edges(comments) + mapOf("count" to comments.size)))))
            }
            else -> StubAnswer(404, null)
        }
    }

    private fun signIn(request: StubRequest): StubAnswer {
        val user = data.users.firstOrNull { it.username == request.params["username"] }
            ?: return StubAnswer(200, mapOf("authenticated" to false, "message" to "No account with that username."))
        if (user.password != request.params["password"]) {
            return StubAnswer(200, mapOf("authenticated" to false, "message" to "The password is incorrect."))
        }
        val session = UUID.randomUUID().toString()
        sessions[session] = user.id
        request.exchange.responseHeaders.add("Set-Cookie", "sessionid=$session; Path=/; HttpOnly")
        request.exchange.responseHeaders.add("Set-Cookie", "ds_user_id=${user.id}; Path=/")
        return StubAnswer(200, mapOf("authenticated" to true, "user" to user.id))
    }

    /** A plain placeholder: one solid colour a name. */
    private fun image(name: String): StubAnswer {
        // Every image URL in this stub gets a 60 by 60 PNG of one solid colour, not a photo. The
        // hue comes only from the low 8 bits of the name's hash code, scaled to 0..1, so the same
        // name always gets the same colour.
        val picture = BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB)
        val graphics = picture.createGraphics()
        graphics.color = Color.getHSBColor((name.hashCode() and 0xff) / 255f, 0.5f, 0.8f)
        graphics.fillRect(0, 0, 60, 60)
        graphics.dispose()
        return StubAnswer(200, ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray(), "image/png")
    }

    companion object {
        const val PAGE = 12
    }
}
