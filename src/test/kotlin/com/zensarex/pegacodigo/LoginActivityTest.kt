/*
 * Tests LoginActivity by filling fields found by their hint and clicking buttons found by their
 * text. A good login stores the token and user through Sesion and starts ListaActivity. Empty
 * fields or a wrong password show a message and save no token. The one link in the intro text
 * starts a view intent for the registration page.
 */
package com.zensarex.pegacodigo

import android.content.Intent
import android.text.InputType
import android.text.Spanned
import android.text.style.ClickableSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginActivityTest : Prueba() {
    @Test
    fun entraGuardaElTokenYAbreLaLista() {
        val login = abrir(LoginActivity::class.java)
        // The surrounding spaces and the email form must still log in as ana, because the test
        // server trims the access value and also matches the email, ignoring case.
        escribir(login, "Usuario", " ana@example.com ")
        escribir(login, "Contraseña", "ana123")
        pulsar(login, "Ver")
        // After "Ver", the password field, found by its own text, must have the visible-password
        // variation bit set in its inputType.
        assertTrue(vista(login, "ana123").inputType and InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD != 0)
        pulsar(login, "Ocultar")
        pulsar(login, "Entrar")
        esperar { login.isFinishing }
        assertNotNull(Sesion.token(app))
        // Sesion keeps the usuario from the server reply, not the email that was typed.
        assertEquals("ana", Sesion.usuario(app))
        assertEquals(ListaActivity::class.java.name, siguiente(login).component?.className)
    }

    @Test
    fun camposVaciosYClaveMalaDanSuMensaje() {
        val login = abrir(LoginActivity::class.java)
        escribir(login, "Usuario", "ana")
        pulsar(login, "Entrar")
        // vista throws when no visible text starts with this, so this line is the check, and it
        // needs no esperar.
        vista(login, "Escribe el usuario y la contraseña.")
        escribir(login, "Contraseña", "mala")
        pulsar(login, "Entrar")
        esperar { "Usuario o contraseña incorrectos." in textos(login) }
        assertEquals(null, Sesion.token(app))
    }

    @Test
    fun registrateGratisAbreLaPaginaDeRegistro() {
        val login = abrir(LoginActivity::class.java)
        val texto = vista(login, "Entra con tu cuenta")
        (texto.text as Spanned).getSpans(0, texto.text.length, ClickableSpan::class.java).single().onClick(texto)
        val i = siguiente(login)
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertTrue(i.dataString!!.contains("modo=registro"))
    }
}
