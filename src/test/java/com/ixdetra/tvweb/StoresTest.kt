package com.ixdetra.tvweb

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pairingStoresKeepAndClearWhatPairingSaved() {
        Panel.device(app)
        val session = SessionStore3.load(app)!!
        assertEquals(mapOf("live" to listOf("2", "1")), session.order)
        DeviceTokenStore3.savePairCode(app, "ABC123")
        DeviceTokenStore3.clearAuth(app)
        assertNull(DeviceTokenStore3.token(app))
        assertEquals("ABC123", DeviceTokenStore3.pairCode(app))
        DeviceTokenStore3.save(app, " ")
        assertNull(DeviceTokenStore3.token(app))
        SessionStore3.clear(app)
        assertNull(SessionStore3.load(app))
    }

    @Test
    fun sessionJsonRules() {
        val top = JSONObject("""{"server":"s","username":"u","password":"p",
            "hidden_categories":{"live":["a","a","b"],"movie":"x"},"category_order":{"live":["b","a","b"]}}""")
        val session = SessionStore3.fromJson(top)!!
        assertEquals(mapOf("live" to setOf("a", "b")), session.hidden)
        assertEquals(listOf("b", "a", "b"), session.order["live"])
        assertEquals(session, SessionStore3.fromJson(JSONObject().put("data", SessionStore3.toJson(session))))
        assertNull(SessionStore3.fromJson(JSONObject("""{"data":{"server":"s","username":"u","password":""}}""")))
    }

    @Test
    fun searchRules() {
        val store = LocalSearchStore(app)
        store.replace(listOf(LocalSearchStore.Item("movie", "1", "Canción N°1!", "", "mp4")))
        store.replace(listOf(LocalSearchStore.Item("series", "2", "Los Años", "", "")))
        assertEquals(0, store.search("cancion").length())
        assertEquals("2", store.search("AÑOS").getJSONObject(0).getString("id"))
        assertEquals(0, store.search("é").length())
    }
}
