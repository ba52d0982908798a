package com.zensarex.pegacodigo

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.os.Looper
import com.zensarex.pegacodigo.stubs.Servidor
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class DetalleActivityTest : Prueba() {
    private fun id(token: String, titulo: String) = Api.listar(token).first { it.titulo == titulo }.id

    private fun detalle(id: String) = abrir(DetalleActivity::class.java, Intent(app, DetalleActivity::class.java).putExtra("id", id))

    /** luis, que tiene acceso, cambia la línea 2 de «Hola mundo» de ana. */
    private fun editaLuis(id: String, linea: String) {
        val luis = Api.entrar("luis", "luis123", "prueba").getString("token")
        Api.editar(luis, id, "Hola mundo", "kotlin", "fun main() {\n    $linea\n}")
    }

    private fun confirmar() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun muestraLaCacheLuegoElServidorYPliegaLasEdiciones() {
        val token = entrar("ana")
        val id = id(token, "Hola mundo")
        for (n in 1..4) editaLuis(id, "println($n)")
        Cache.guardarDetalle(app, Api.ver(token, id).copy(titulo = "Copia en caché"))
        Api.servidor = "http://127.0.0.1:1" // sin red: queda la copia de la caché y un aviso
        val sinRed = detalle(id)
        esperar { ShadowToast.getTextOfLatestToast()?.startsWith("No hay conexión") == true }
        assertTrue("Copia en caché" in textos(sinRed))
        Api.servidor = Servidor.direccion
        val d = detalle(id)
        esperar { "Hola mundo" in textos(d) }
        val t = textos(d)
        for (dato in listOf("Kotlin", "Autor: Ana", "Caduca: nunca", "Editado por luis", "Historial:", "luis editó la(s) línea(s) 2"))
            assertTrue(dato, dato in t)
        assertEquals(3, todas(d, "Ver código").size)
        pulsar(d, "Ver 1 edición(es) más")
        assertEquals(4, todas(d, "Ver código").size)
        pulsar(d, "Ver código")
        assertTrue("ANTES:\n    println(3)\n\nDESPUÉS:\n    println(4)" in textos(d))
    }

    @Test
    fun lasEdicionesPosterioresALaUltimaVisitaSeResaltan() {
        val token = entrar("ana")
        val id = id(token, "Hola mundo")
        editaLuis(id, "println(1)")
        val primera = detalle(id)
        esperar { Vistos.visto(app, id) > 0 }
        primera.finish()
        Thread.sleep(1100)
        editaLuis(id, "println(2)")
        val d = detalle(id)
        esperar { todas(d, "Ver código").size == 2 }
        // La nueva lleva texto oscuro sobre amarillo; la ya vista, blanco sobre naranja.
        assertEquals(listOf(0xFF1D2A25.toInt(), Color.WHITE), todas(d, "Ver código").map { it.currentTextColor })
    }

    @Test
    fun copiaElCodigoYCompartePorEnlaceSoloSiEstaSubido() {
        val token = entrar("ana")
        val d = detalle(id(token, "Hola mundo"))
        esperar { "Hola mundo" in textos(d) }
        pulsar(d, "Copiar código")
        assertEquals("fun main() {\n    println(\"Hola\")\n}",
            app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        pulsar(d, "Compartir enlace")
        val envio = siguiente(d).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/p/" + id(token, "Hola mundo")))
        Cache.nuevoPendiente(app, "Local", "texto", "x", 0, "", false)
        val local = detalle(Cache.listado(app).first().id)
        assertFalse(vista(local, "Compartir enlace").isEnabled)
        pulsar(local, "Compartir enlace")
        assertEquals("El enlace existirá cuando el fragmento se suba.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun borrarConfirmadoLoQuitaDelTelefonoYDelServidor() {
        val token = entrar("ana")
        val id = id(token, "Usuarios activos")
        Cache.guardarListado(app, Api.listar(token))
        val d = detalle(id)
        esperar { "Usuarios activos" in textos(d) }
        pulsar(d, "Borrar")
        confirmar()
        assertTrue(Cache.listado(app).none { it.id == id })
        esperar { d.isFinishing }
        assertEquals("Fragmento borrado.", ShadowToast.getTextOfLatestToast())
        assertTrue(Api.listar(token).none { it.id == id })
    }

    @Test
    fun borrarUnaEdicionConfirmadaLaQuitaYRedibuja() {
        val token = entrar("ana")
        val id = id(token, "Hola mundo")
        editaLuis(id, "println(1)")
        val d = detalle(id)
        esperar { "Ver código" in textos(d) }
        pulsar(d, "Ver código")
        pulsar(d, "Borrar esta edición")
        confirmar()
        esperar { ShadowToast.getTextOfLatestToast() == "Edición borrada." }
        assertFalse("Ver código" in textos(d))
        assertTrue(Api.ver(token, id).ediciones.isEmpty())
    }
}
