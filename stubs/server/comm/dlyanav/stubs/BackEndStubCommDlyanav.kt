// Replacement of the app's comments back end, which can't be had here: a small HTTP server on
// this machine that keeps each user's coins (starting balances from stubs/backend-data.json),
// suggests the asked number of comments from its own list, takes an order only when the balance
// covers one coin a comment (and deducts it), and credits a purchase by the number of coins in
// its product id, once per purchase token.
package comm.dlyanav.stubs

import com.google.gson.Gson
import java.io.File

class BackEndStubCommDlyanav(private val dataFile: File) : StubServerCommDlyanav() {

    class Data(val balances: MutableMap<String, Double>, val comments: List<String>)
    class Order(val user: String, val shortcode: String?, val comments: List<String>?)
    class PurchaseCheck(val user: String, val sku: String, val token: String)

    lateinit var data: Data
    /** The orders taken. */
    val orders = ArrayList<Order>()
    private val tokensCredited = HashSet<String>()

    override fun load() {
        data = Gson().fromJson(dataFile.readText(), Data::class.java)
        orders.clear()
        tokensCredited.clear()
    }

    fun balance(user: String) = data.balances[user] ?: 0.0

    override fun route(request: StubRequest): StubAnswer = when (request.path) {
        "/balance" -> StubAnswer(200, mapOf("resp" to mapOf("balance" to balance(request.params["user"].orEmpty()))))
        "/comments" -> {
            val count = request.params["count"]!!.toInt()
            StubAnswer(200, mapOf("resp" to List(count) { data.comments[it % data.comments.size] }))
        }
        "/order" -> {
            val order = Gson().fromJson(request.body, Order::class.java)
            val comments = order.comments.orEmpty()
            when {
                comments.isEmpty() || order.shortcode == null -> refuse("empty_order")
                balance(order.user) < comments.size -> refuse("not_enough_coins")
                else -> {
                    data.balances[order.user] = balance(order.user) - comments.size
                    orders.add(order)
                    StubAnswer(200, mapOf("resp" to mapOf("status" to "ok")))
                }
            }
        }
        "/purchase" -> {
            val purchase = Gson().fromJson(request.body, PurchaseCheck::class.java)
            if (!tokensCredited.add(purchase.token)) refuse("dupped_item")
            else {
                val coins = purchase.sku.substringAfterLast('.').takeWhile { it.isDigit() }.toDouble()
                data.balances[purchase.user] = balance(purchase.user) + coins
                StubAnswer(200, mapOf("resp" to mapOf("status" to "ok")))
            }
        }
        else -> StubAnswer(404, null)
    }

    private fun refuse(error: String) = StubAnswer(200, mapOf("resp" to mapOf("status" to "error", "error" to error)))
}
