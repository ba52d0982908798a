/*
 * Shows the sign-in screen, or jumps straight to ListaActivity when Sesion already holds a token.
 * Otherwise it builds a single column holding a username field, a row with the password field and
 * its show/hide button, a submit button, a status label, a signup link and a boxed description. On
 * submit, empty input is caught locally. Otherwise Api.entrar runs through enSegundoPlano with the
 * device model. Its result is stored with Sesion.guardar before moving to the list, and any error
 * is written into the status label through textoError.
 */
package com.zensarex.pegacodigo

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Opened in an external viewer by the clickable span that textoRegistro builds.
 */
private const val REGISTRO_URL =
    "https://cuentas.example/cuenta.php?modo=registro&volver=pegacodigo.php"

/* Pantalla de entrada. Pide usuario o correo y contraseña, da una
 * fila «Ver» para mostrar la contraseña y un «Entrar» verde. Al entrar
 * guarda el token y pasa a la lista. */
class LoginActivity : Activity() {

    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        iconoBarra(this)
        // Si ya hay sesión, no hay nada que hacer aquí.
        if (Sesion.token(this) != null) return irALista()

        val usuario = campo("Usuario o correo")
        val clave = campo("Contraseña")
        // The password variation only applies when combined with TYPE_CLASS_TEXT, so both flags
        // are always set together.
        clave.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PASSWORD

        // «Ver» alterna la contraseña entre oculta y visible.
        var verClave = false
        // The button starts with an empty action because the real listener must refer to verBoton
        // itself to relabel it, and it cannot do that inside its own initializer.
        val verBoton = botonClaro("Ver") {}
        verBoton.setOnClickListener {
            verClave = !verClave
            clave.inputType = InputType.TYPE_CLASS_TEXT or
                if (verClave) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                else InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Changing inputType can move the caret, so it is put back after the last typed
            // character.
            clave.setSelection(clave.text.length)
            verBoton.text = if (verClave) "Ocultar" else "Ver"
        }

        val fila = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // A width of 0 with weight 1 lets the password field take whatever space the Ver
            // button leaves.
            addView(clave, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(verBoton, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(dp(8), 0, 0, 0) })
        }

        val mensaje = etiqueta("")
        val entrar = botonVerde("Entrar") {
            // Only the username is trimmed, so a whitespace-only username counts as empty. Spaces
            // in the password are sent unchanged.
            val u = usuario.text.toString().trim()
            val c = clave.text.toString()
            if (u.isEmpty() || c.isEmpty()) {
                mensaje.text = "Escribe el usuario y la contraseña."
                return@botonVerde
            }
            mensaje.text = "Entrando…"
            enSegundoPlano({ Api.entrar(u, c, Build.MODEL) }, { r ->
                val token = r.getString("token")
                val nombre = r.optString("nombre", r.optString("usuario"))
                val usuarioReal = r.optString("usuario")
                Sesion.guardar(this, token, nombre, usuarioReal)
                // The session is saved before leaving, so the next onCreate finds the token and
                // skips this screen.
                irALista()
            }, { e -> mensaje.text = textoError(e) })
        }

        actionBar?.hide()
        val raiz = columna().apply {
            setPadding(dp(24), dp(32), dp(24), dp(24))
            add(logo(width = 340))
            add(etiqueta("Pegacódigo", tamaño = 26f, negrita = true))
            add(textoRegistro())
            add(usuario)
            add(fila)
            add(entrar)
            add(mensaje)
            // Descripción de la app, en una caja suave.
            add(etiqueta(
                """
                Pegacódigo es tu cuaderno de código de bolsillo: ejemplos, trucos y soluciones que hemos ido probando en nuestros proyectos, siempre a mano.

                Pega un fragmento, ponle nombre y compártelo con un enlace en un solo toque.

                Decide cuánto vive: desde una hora hasta un año, o para siempre. Y elige quién lo ve: cualquiera con el enlace o solo las cuentas que tú señales.

                Si alguien lo cambia, el historial te cuenta quién fue, qué líneas tocó y cómo era antes.

                Con esta app puedes ver, crear, editar y borrar tus fragmentos desde el móvil, copiarlos al portapapeles y escribir a soporte cuando lo necesites.
                """.trimIndent(),
                tamaño = 16f,
            ).apply {
                setTextColor(0xFF1F4D35.toInt())
                setLineSpacing(0f, 1.25f)
                setPadding(dp(20), dp(20), dp(20), dp(20))
                background = GradientDrawable().apply {
                    setColor(0xFFEEF6F1.toInt())
                    cornerRadius = dp(12).toFloat()
                    setStroke(dp(1), 0xFFB9D6C4.toInt())
                }
            }, peso = 1f)
        }
        setContentView(raiz)
    }

    /* Texto con un enlace en verde que lleva a crear una cuenta gratis. */
    private fun textoRegistro(): TextView {
        val texto = "Entra con tu cuenta. Si no tienes cuenta, regístrate gratis."
        // This offset depends on the exact phrase appearing in texto. If the sentence is edited
        // without it, indexOf returns -1 and setSpan fails.
        val inicio = texto.indexOf("regístrate gratis")
        val span = SpannableString(texto)
        span.setSpan(
            object : ClickableSpan() {
                override fun onClick(vista: View) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(REGISTRO_URL)))
                }
                // This replaces the default link look with an underlined, green, fake-bold style.
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = true
                    ds.color = 0xFF2E7D32.toInt()
                    ds.isFakeBoldText = true
                }
            },
            inicio, inicio + "regístrate gratis".length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        return TextView(this).apply {
            text = span
            textSize = 14f
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            movementMethod = LinkMovementMethod.getInstance()
            setTextColor(0xFF1D2A25.toInt())
        }
    }

    private fun irALista() {
        startActivity(Intent(this, ListaActivity::class.java))
        // Finishing removes the login screen from the back stack, so pressing back in the list
        // does not return here.
        finish()
    }
}
