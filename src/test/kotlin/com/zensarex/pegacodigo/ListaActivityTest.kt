/*
 * Drives ListaActivity under Robolectric against the test server that Prueba starts. Each test
 * logs in with entrar, opens the screen and waits with esperar until the list has arrived. It then
 * clicks by visible text and checks the intent read by siguiente, or the stored session and cache.
 * The tests cover the move to each screen, a 401 that leaves the cached list on screen, and
 * logging out on both the app and the server.
 */
package com.zensarex.pegacodigo

import com.zensarex.pegacodigo.stubs.Servidor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ListaActivityTest : Prueba() {
    @Test
    fun muestraLosFragmentosYAbreCadaPantalla() {
        entrar("ana")
        val lista = abrir(ListaActivity::class.java)
        esperar { "Hola mundo" in textos(lista) && "Usuarios activos" in textos(lista) }
        pulsar(lista, "Hola mundo")
        val detalle = siguiente(lista)
        assertEquals(DetalleActivity::class.java.name, detalle.component?.className)
        // The detail screen gets the fragment id as the "id" extra, matched against the Cache
        // listing that the screen filled from the server.
        assertEquals(Cache.listado(app).first { it.titulo == "Hola mundo" }.id, detalle.getStringExtra("id"))
        for ((boton, pantalla) in listOf("Nuevo fragmento" to EditorActivity::class.java,
                "Mi plan" to PlanActivity::class.java, "Soporte" to SoporteActivity::class.java)) {
            pulsar(lista, boton)
            assertEquals(pantalla.name, siguiente(lista).component?.className)
        }
        // La siguiente vez la caché se ve al momento, antes de que conteste el servidor.
        assertTrue("Usuarios activos" in textos(abrir(ListaActivity::class.java)))
    }

    @Test
    fun un401AlListarSeMuestraYLaCacheSigue() {
        entrar("ana")
        esperar { "Hola mundo" in textos(abrir(ListaActivity::class.java)) }
        Servidor.reiniciar() // el servidor olvida los tokens
        val lista = abrir(ListaActivity::class.java)
        esperar { "Tu sesión ha caducado" in textos(lista) }
        // The old items stay on screen from the cache, next to the expired-session message.
        assertTrue("Hola mundo" in textos(lista))
    }

    @Test
    fun salirCierraLaSesionEnElServidorYBorraSesionYCache() {
        val token = entrar("ana")
        val lista = abrir(ListaActivity::class.java)
        esperar { "Hola mundo" in textos(lista) }
        // Logging out must also revoke the token on the server, not just delete it locally.
        pulsar(lista, "Salir")
        esperar { lista.isFinishing }
        assertEquals(LoginActivity::class.java.name, siguiente(lista).component?.className)
        assertNull(Sesion.token(app))
        assertTrue(Cache.listado(app).isEmpty())
        // If Api.listar throws anything but an ApiException with codigo 401, or throws nothing,
        // the cast or the comparison fails the test.
        assertEquals(401, runCatching { Api.listar(token) }.exceptionOrNull().let { (it as ApiException).codigo })
    }
}
