/*
 * Tests that Konto.merken keeps only valid pages and communities, and that unreadable stored JSON
 * reads back as empty lists.
 */
package de.telranix.app

import android.content.Context
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KontoTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    /**
     * 50 characters, which are cut to the first 40 when stored.
     */
    private val lang = "x".repeat(50)

    @Test
    fun seitenOhneNamenOderMitFalschemPfadFallenWeg() {
        // " Tausch " is trimmed. The blank name, the capital in "/Gross/", the two-level "/a/b/"
        // and the bare 5 are dropped. A missing nsm reads as false.
        Konto.merken(c, seiten = JSONArray("""[{"name":" Tausch ","pfad":"/tausch/","nsm":true},
            {"name":" ","pfad":"/leer/"},{"name":"Groß","pfad":"/Gross/"},{"name":"Weg","pfad":"/a/b/"},
            {"name":"$lang","pfad":"/lang/"},5]"""))
        val s = Konto.seiten(c)
        assertEquals(listOf("Tausch", "x".repeat(40)), s.map { it.name })
        assertEquals(listOf("/tausch/", "/lang/"), s.map { it.pfad })
        assertEquals(listOf(true, false), s.map { it.nsm })
    }

    @Test
    fun communitiesOhneNamenOderMitFalscherKennungFallenWeg() {
        Konto.merken(c, communities = JSONArray("""[{"id":"nordlicht","name":"$lang"},
            {"id":"eisen","name":""},{"id":"-x","name":"Strich"},{"id":"a/b","name":"Pfad"}]"""))
        assertEquals(listOf("nordlicht" to "x".repeat(40)),
            Konto.communities(c).map { it.id to it.name })
        // Corrupt JSON in both keys must give empty lists rather than throw.
        c.getSharedPreferences("konto", Context.MODE_PRIVATE).edit()
            .putString("communities", "{kaputt").putString("seiten", "[{").commit()
        assertEquals(0, Konto.communities(c).size + Konto.seiten(c).size)
    }

}
