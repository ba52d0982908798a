package com.zensarex.pegacodigo

import android.os.Looper
import java.io.File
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
        val resto = File(app.cacheDir, "actualizacion.apk").apply { writeText("descarga a medias") }
        assertEquals(LoginActivity::class.java.name, destino())
        esperar { !resto.exists() } // sin versión nueva se limpia lo que quedó de otra
        entrar("ana")
        assertEquals(ListaActivity::class.java.name, destino())
    }
}
