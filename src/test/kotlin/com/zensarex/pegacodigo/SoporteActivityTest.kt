/*
 * Takes SoporteActivity through its list, thread and new-query views, using ana's seed query c1,
 * which already has a support reply flagged as new. It also checks the messages for blank fields
 * and for an account without queries. It checks a query closed straight on the server, which must
 * show a notice and hide the send button.
 */
package com.zensarex.pegacodigo

import com.zensarex.pegacodigo.stubs.Servidor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SoporteActivityTest : Prueba() {
    @Test
    fun listaAbreUnaConsultaNuevaVeElHiloYResponde() {
        entrar("ana")
        val s = abrir(SoporteActivity::class.java)
        // Each row shows the subject, then on the next line the state and the new-reply mark; the
        // seed reply leaves c1 as respondido and new.
        esperar { "¿Cómo comparto un fragmento?\nrespondido · respuesta nueva" in textos(s) }
        pulsar(s, "¿Cómo comparto")
        esperar { "Enviar mensaje" in textos(s) }
        assertTrue("Tú · " in textos(s) && "TallerSur · " in textos(s) && "pulsa «Compartir enlace»" in textos(s))
        escribir(s, "Tu mensaje", "¡Gracias!")
        pulsar(s, "Enviar mensaje")
        // Waits until the thread, reloaded after sending, shows two messages of ana's.
        esperar { todas(s, "Tú · ").size == 2 }
        pulsar(s, "← Mis consultas")
        // Sending sets the state back to abierto, and viewing the thread cleared the new flag, so
        // the mark is gone.
        esperar { "¿Cómo comparto un fragmento?\nabierto" in textos(s) }
        assertFalse("respuesta nueva" in textos(s))
        pulsar(s, "Nueva consulta")
        escribir(s, "Asunto", "Cuenta")
        escribir(s, "Tu pregunta", "¿Cómo cambio la clave?")
        pulsar(s, "Enviar consulta")
        esperar { "Cuenta\nabierto" in textos(s) }
    }

    @Test
    fun listaVaciaCamposVaciosYConsultaCerrada() {
        entrar("luis")
        val s = abrir(SoporteActivity::class.java)
        esperar { "Todavía no tienes consultas." in textos(s) }
        pulsar(s, "Nueva consulta")
        // A subject of only spaces must count as empty.
        escribir(s, "Asunto", "   ")
        escribir(s, "Tu pregunta", "Hola")
        pulsar(s, "Enviar consulta")
        assertTrue("Escribe el asunto y tu pregunta." in textos(s))
        // The session saved for ana replaces luis's, so the second screen lists ana's queries.
        entrar("ana")
        val a = abrir(SoporteActivity::class.java)
        esperar { "¿Cómo comparto" in textos(a) }
        pulsar(a, "¿Cómo comparto")
        esperar { "Enviar mensaje" in textos(a) }
        pulsar(a, "Enviar mensaje")
        assertTrue("Escribe tu mensaje." in textos(a))
        // Closes c1 directly on the server; going back to the list reloads it with its new state.
        Servidor.cerrar("c1")
        pulsar(a, "← Mis consultas")
        esperar { "cerrado" in textos(a) }
        pulsar(a, "¿Cómo comparto")
        esperar { "Esta consulta está cerrada." in textos(a) }
        assertFalse("Enviar mensaje" in textos(a))
    }
}
