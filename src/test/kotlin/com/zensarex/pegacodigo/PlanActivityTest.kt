/*
 * Tests PlanActivity against the test server's plan replies. abrirPlan logs in as ana and waits
 * for the free-plan text. aviso clicks a button and returns the Toast it causes. One test checks
 * usage, rewards, prices and the store link. The other checks the messages for an empty key, a
 * refused key and a refused trial, and the one-reward-per-day rule.
 */
package com.zensarex.pegacodigo

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class PlanActivityTest : Prueba() {
    private fun abrirPlan(): PlanActivity {
        entrar("ana")
        val p = abrir(PlanActivity::class.java)
        esperar { "Plan gratuito" in textos(p) }
        return p
    }

    private fun aviso(p: PlanActivity, boton: String): String {
        // Clears earlier toasts so that one from a previous click is not taken as this click's
        // answer.
        ShadowToast.reset()
        pulsar(p, boton)
        esperar { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun muestraPlanUsoPremiosYPlanesSumaUnPremioYAbreLaTienda() {
        val p = abrirPlan()
        val t = textos(p)
        // ana owns two of the three seed fragments, the free limit is 3, and 0 of 5 rewards are
        // used; prices show a decimal comma and €.
        for (dato in listOf("Fragmentos propios: 2 de 3.", "Premios gratuitos: 0 de 5.", "• Plan anual: 12,00 €", "• Plan para siempre: 29,99 €"))
            assertTrue(dato, dato in t)
        assertEquals(View.VISIBLE, vista(p, "Probar 15 días gratis").visibility)
        assertTrue(aviso(p, "+1 por compartir").startsWith("¡Gracias por compartir!"))
        // One reward adds one to the limit, 3 + 1 = 4, giving "2 de 4" and "1 de 5".
        esperar { "Fragmentos propios: 2 de 4." in textos(p) && "Premios gratuitos: 1 de 5." in textos(p) }
        pulsar(p, "Comprar un plan en la web")
        val tienda = siguiente(p)
        assertEquals(Intent.ACTION_VIEW, tienda.action)
        assertTrue(tienda.dataString!!.endsWith("#planes"))
    }

    @Test
    fun llaveVaciaLlaveYPruebaRechazadasYUnSoloPremioAlDia() {
        val p = abrirPlan()
        // The test server has no such message, so the empty key is caught on the screen.
        assertEquals("Escribe la llave.", aviso(p, "Canjear llave"))
        escribir(p, "Escribe la llave", "ABCD-EFGH-IJKL-MNOP")
        assertEquals("La llave no es válida.", aviso(p, "Canjear llave"))
        assertEquals("No se ha podido activar la prueba gratuita.", aviso(p, "Probar 15 días gratis"))
        aviso(p, "+1 por compartir")
        // A second reward on the same day hits the server's ultimoPremio check, so the count stays
        // at 1 of 5.
        assertTrue(aviso(p, "+1 por compartir").startsWith("Hoy ya has recibido el premio"))
        esperar { "Premios gratuitos: 1 de 5." in textos(p) }
        assertTrue("Plan gratuito" in textos(p))
    }
}
