package com.zensarex.pegacodigo

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SplashActivityTest : Prueba() {
    private fun destino(): String? {
        val splash = abrir(SplashActivity::class.java)
        // La frase por defecto deja su sitio a la del día del servidor.
        esperar { "TallerSur.example" !in textos(splash) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500))
        return siguiente(splash).component?.className
    }

    @Test
    fun sinSesionVaALoginYConSesionALaLista() {
        assertEquals(LoginActivity::class.java.name, destino())
        entrar("ana")
        assertEquals(ListaActivity::class.java.name, destino())
    }
}
