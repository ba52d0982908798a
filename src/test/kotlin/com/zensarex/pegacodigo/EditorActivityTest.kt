package com.zensarex.pegacodigo

import android.content.Intent
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class EditorActivityTest : Prueba() {
    private fun guardar(e: EditorActivity) {
        pulsar(e, "Guardar")
        esperar { e.isFinishing }
    }

    @Test
    fun creaElFragmentoEnElTelefonoYLoSube() {
        val token = entrar("ana")
        val e = abrir(EditorActivity::class.java)
        escribir(e, "Título", "Saludo")
        (vista(e, "Texto plano").parent as Spinner).setSelection(LENGUAJES.indexOfFirst { it.first == "python" })
        escribir(e, "Código o texto", "print('hola')")
        (vista(e, "No caduca").parent as Spinner).setSelection(CADUCIDADES.indexOfFirst { it.first == 24 })
        escribir(e, "Correos con acceso", "luis@example.com")
        guardar(e)
        assertEquals("Guardado.", ShadowToast.getTextOfLatestToast())
        val f = Api.listar(token).single { it.titulo == "Saludo" }
        assertEquals(listOf("python", "print('hola')", "luis@example.com"), listOf(f.lenguaje, f.texto, f.correos.single()))
        assertTrue(f.caduca > System.currentTimeMillis() / 1000 + 23 * 3600)
        assertEquals(0, Cache.pendientes(app))
    }

    @Test
    fun sinCodigoNoSeGuardaYElLimiteDelServidorDescartaLaCreacion() {
        val token = entrar("ana")
        val e = abrir(EditorActivity::class.java)
        pulsar(e, "Guardar")
        assertTrue("Escribe el código o el texto." in textos(e))
        assertEquals(0, Cache.pendientes(app))
        Api.crear(token, "Tercero", "texto", "3", 0, "", false) // ana llega a su límite de 3
        escribir(e, "Código o texto", "4")
        guardar(e)
        assertEquals(0, Cache.pendientes(app))
        assertTrue(Cache.listado(app).none { it.id.startsWith("local-") })
        assertEquals(3, Api.listar(token).count { it.mio })
    }

    @Test
    fun editarDesdeElDetalleSubeElCambioYElDueñoVeLaEdicion() {
        val ana = entrar("ana")
        val id = Api.listar(ana).first { it.titulo == "Hola mundo" }.id
        entrar("luis") // luis tiene acceso, pero no puede compartirlo
        val d = abrir(DetalleActivity::class.java, Intent(app, DetalleActivity::class.java).putExtra("id", id))
        esperar { "Hola mundo" in textos(d) }
        pulsar(d, "Editar")
        val e = abrir(EditorActivity::class.java, siguiente(d))
        assertTrue("Correos con acceso" !in textos(e) && "No cambiar" in textos(e))
        escribir(e, "Código o texto", "fun main() {\n    println(\"Adiós\")\n}")
        guardar(e)
        val f = Api.ver(ana, id)
        assertEquals(listOf("luis", "    println(\"Hola\")", "    println(\"Adiós\")", 0L),
            listOf(f.editadoPor, f.ediciones.single().antes, f.ediciones.single().despues, f.caduca))
        entrar("ana")
        val suyo = abrir(DetalleActivity::class.java, Intent(app, DetalleActivity::class.java).putExtra("id", id))
        esperar { "luis editó la(s) línea(s) 2" in textos(suyo) }
        pulsar(suyo, "Ver código · línea(s) 2 · luis")
        assertTrue("ANTES:\n    println(\"Hola\")\n\nDESPUÉS:\n    println(\"Adiós\")" in textos(suyo))
    }
}
