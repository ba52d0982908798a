package com.zensarex.pegacodigo

import com.sun.net.httpserver.HttpServer
import com.zensarex.pegacodigo.stubs.Servidor
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CacheTest : Prueba() {
    @Test
    fun sinRedLaColaEsperaCifradaYSaleEnOrdenAlVolver() {
        val token = entrar("ana")
        Cache.guardarListado(app, Api.listar(token))
        val hola = Cache.listado(app).first { it.titulo == "Hola mundo" }.id
        val usuarios = Cache.listado(app).first { it.titulo == "Usuarios activos" }.id
        Api.servidor = "http://127.0.0.1:1"
        val e = abrir(EditorActivity::class.java)
        escribir(e, "Código o texto", "SELECT 1;")
        escribir(e, "Título", "Sin red")
        pulsar(e, "Guardar")
        esperar { e.isFinishing }
        Cache.cambiarPendiente(app, hola, "Hola otra vez", "kotlin", "fun main() {}")
        Cache.borrarPendiente(app, usuarios)
        assertEquals(3, Cache.pendientes(app))
        assertFalse(String(File(app.filesDir, "pegacodigo.json").readBytes(), Charsets.ISO_8859_1).contains("Sin red"))
        Api.servidor = Servidor.direccion
        val lista = abrir(ListaActivity::class.java)
        esperar { "Actualizando…" !in textos(lista) }
        assertTrue("Sin red" in textos(lista) && "Usuarios activos" !in textos(lista))
        assertEquals(0, Cache.pendientes(app))
        assertEquals(listOf("Hola otra vez", "Sin red"), Api.listar(token).map { it.titulo }.sorted())
    }

    @Test
    fun un401ParaLaColaYUnRechazoDescartaSoloEsaOperacion() {
        val token = entrar("ana")
        Api.crear(token, "Tercero", "texto", "3", 0, "", false) // en el límite: crear se rechaza
        Cache.nuevoPendiente(app, "Rechazado", "texto", "x", 0, "", false)
        val hola = Api.listar(token).first { it.titulo == "Hola mundo" }.id
        Cache.cambiarPendiente(app, hola, "Editado", "kotlin", "x")
        val parada = Cache.sincronizar(app, "token-caducado")
        assertEquals(listOf(2, 0), listOf(parada.pendientes, parada.descartados))
        val r = Cache.sincronizar(app, token)
        assertEquals(listOf(0, 1), listOf(r.pendientes, r.descartados))
        assertTrue(Cache.listado(app).none { it.titulo == "Rechazado" })
        assertEquals("Editado", Api.ver(token, hola).titulo)
    }

    @Test
    fun loQueSeEncolaMientrasSeVaciaLaColaNoSePierde() {
        val token = entrar("ana")
        Cache.nuevoPendiente(app, "Primero", "texto", "1", 0, "", false)
        // Mientras el servidor atiende la primera operación, otro hilo encola una creación nueva.
        val lento = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        lento.createContext("/") { ex ->
            Cache.nuevoPendiente(app, "Segundo", "texto", "2", 0, "", false)
            Api.servidor = Servidor.direccion
            ex.sendResponseHeaders(500, -1); ex.close()
        }
        lento.start()
        Api.servidor = "http://127.0.0.1:${lento.address.port}"
        try { Cache.sincronizar(app, token) } finally { lento.stop(0) }
        assertEquals(0, Cache.pendientes(app))
        assertTrue(Api.listar(token).any { it.titulo == "Segundo" })
    }

    @Test
    fun lasEdicionesPendientesSeFundenYLasDeUnLocalVanEnSuCreacion() {
        val token = entrar("ana")
        val hola = Api.listar(token).first { it.titulo == "Hola mundo" }.id
        Cache.cambiarPendiente(app, hola, "Uno", "kotlin", "1", horas = 5, acceso = "otro@example.com" to true)
        Cache.cambiarPendiente(app, hola, "Dos", "kotlin", "2")
        Cache.nuevoPendiente(app, "Local", "texto", "a", 0, "", false)
        Cache.cambiarPendiente(app, Cache.listado(app).first { it.titulo == "Local" }.id, "Local cambiado", "texto", "b", horas = 1)
        assertEquals(2, Cache.pendientes(app))
        Cache.sincronizar(app, token)
        val f = Api.ver(token, hola)
        assertEquals(listOf("Dos", "2", "otro@example.com", true), listOf(f.titulo, f.texto, f.correos.single(), f.todos))
        assertTrue(f.caduca > 0)
        val local = Api.listar(token).single { it.titulo == "Local cambiado" }
        assertEquals("b", local.texto)
        assertTrue(local.caduca > 0)
    }

    @Test
    fun fragmentoIdaYVueltaPorJson() {
        val f = Fragmento("1", "t", "kotlin", "Ana", 10, 20, true, "e", "x", 30, "luis", listOf("h"),
            listOf(Edicion(1, "l", null, "d", 5), Edicion(2, "m", "a", null)), listOf("c"), true, true, listOf("luis"), true)
        assertEquals(f, Fragmento.de(f.aJson()))
    }
}
