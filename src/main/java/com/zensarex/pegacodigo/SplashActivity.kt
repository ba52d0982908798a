/*
 * Shows a logo and a phrase, then after 4.5 seconds opens the list screen if a session token
 * exists, or the login screen if not. Meanwhile two background requests run: one may replace the
 * phrase, and the other asks for the available version. If Actualizador reports a newer one, a
 * non-cancellable dialog appears. While that dialog is up, avisoAbierto turns the timed jump into
 * a no-op, so leaving depends on "Más tarde". The download runs on a worker thread, and progress
 * and the result are posted back to the UI thread. onResume shows the last error saved in
 * Actualizador.error.
 */
package com.zensarex.pegacodigo

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Pantalla de inicio: muestra el logo y una frase (la del día si el sistema la da). Luego entra. */
class SplashActivity : Activity() {

    /**
     * Kept so actualizar and onResume can rewrite the dialog's message after it is shown.
     */
    private var aviso: AlertDialog? = null
    /** Hay un aviso de actualización en pantalla: no saltar a la siguiente para no taparlo. */
    private var avisoAbierto = false
    /**
     * True from the start of a download until the worker posts its result; it blocks a second
     * download and the "Más tarde" button.
     */
    private var actualizando = false
    /**
     * Kept so onResume can rebuild the dialog text for the same version.
     */
    private var versionAviso: VersionApp? = null
    private lateinit var frase: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iconoBarra()
        val logo = ImageView(this).apply {
            setImageResource(R.drawable.logo_pegacodigo)
            adjustViewBounds = true
            contentDescription = "Pegacódigo"
        }
        frase = TextView(this).apply {
            text = "TallerSur.example: cada idea merece convertirse en proyecto. Comparte tu código y construye lo que imaginas."
            textSize = 16f
            gravity = Gravity.CENTER
            setTextColor(0xFF1D2A25.toInt())
            setPadding(0, dp(24), 0, 0)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            setPadding(dp(24), dp(24), dp(24), dp(24))
            addView(logo, LinearLayout.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(frase, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        // Frase del día: la da el sistema; si no hay o falla, se queda la de por defecto.
        enSegundoPlano({ Api.fraseDelDia() }, { texto -> if (texto.isNotBlank()) frase.text = texto }, { })
        // ¿Hay versión nueva? Si la hay se ofrece instalarla aquí, antes de entrar.
        enSegundoPlano({ Api.versionDisponible() }, { v ->
            // An instance already recreated (a rotation) shows no dialog: its window is gone.
            if (isDestroyed) return@enSegundoPlano
            if (Actualizador.hayNueva(this, v)) mostrarAvisoActualizacion(v) else Actualizador.limpiar(this)
        }, { })
        // Fires once after 4500 ms; if the update dialog is open by then, irAlSiguiente returns
        // without navigating.
        Handler(Looper.getMainLooper()).postDelayed({ irAlSiguiente() }, 4500)
    }

    private fun irAlSiguiente() {
        // Both the timer and "Más tarde" call this; isFinishing stops the second call from
        // starting another screen, and isDestroyed stops the timer of an instance already
        // recreated.
        if (isFinishing || isDestroyed || avisoAbierto) return
        val destino = if (Sesion.token(this) != null) ListaActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, destino))
        finish()
    }

    private fun mostrarAvisoActualizacion(v: VersionApp) {
        avisoAbierto = true
        versionAviso = v
        // The buttons get null listeners here and their real listeners after show(), because the
        // default handling would dismiss the dialog on any tap, and the buttons can only be
        // fetched once the dialog is shown.
        val d = AlertDialog.Builder(this)
            .setTitle("Hay una versión nueva")
            .setMessage(textoAviso(v, null))
            .setCancelable(false)
            .setPositiveButton("Actualizar", null)
            .setNegativeButton("Más tarde", null)
            .show()
        aviso = d
        // El aviso se queda en pantalla si no se puede instalar todavía, así que no
        // puede cerrarse automáticamente; tampoco puede cerrarse a medio instalar.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { actualizar(v) }
        d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
            // Taps are ignored while a download is in progress.
            if (actualizando) return@setOnClickListener
            d.dismiss()
            // Cleared before the call below, which would otherwise return early.
            avisoAbierto = false
            irAlSiguiente()
        }
    }

    /**
     * With extra null the text ends at the question; with "Descargando…" that text is appended
     * after a blank line.
     */
    private fun textoAviso(v: VersionApp, extra: String?): String =
        "Ya está disponible Pegacódigo ${v.version}. Tienes la ${Actualizador.versionActual(this)}. " +
            "¿Quieres actualizarla ahora?" +
            (if (extra != null) "\n\n$extra" else "")

    private fun actualizar(v: VersionApp) {
        if (actualizando) return
        val d = aviso ?: return
        // Without install permission, the message explains what to do and the method returns
        // without downloading, so the user must tap "Actualizar" again after granting it.
        if (!Actualizador.puedeInstalar(this)) {
            d.setMessage(textoAviso(v,
                "Android tiene que dejar a Pegacódigo instalar la actualización. " +
                    "En la pantalla que se abre, activa «Permitir de esta fuente», " +
                    "vuelve atrás y pulsa «Actualizar»."))
            // The per-app unknown-sources settings screen exists only from Android 8.0 (API 26)
            // on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    startActivity(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                    )
                } catch (_: Exception) {
                    // Sin esa pantalla, el texto del aviso ya explica qué hacer.
                }
            }
            return
        }
        actualizando = true
        Actualizador.error = null
        // Both buttons stay disabled until the worker reports back, so the dialog cannot be closed
        // mid-download.
        d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        d.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = false
        d.setMessage(textoAviso(v, "Descargando…"))
        val app = applicationContext
        Thread {
            var error: String? = null
            try {
                // A negative porcentaje shows no number; 42, for example, shows "Descargando… 42
                // %".
                Actualizador.descargarEInstalar(app, v) { porcentaje ->
                    runOnUiThread {
                        d.setMessage(
                            textoAviso(v, if (porcentaje >= 0) "Descargando… $porcentaje %" else "Descargando…")
                        )
                    }
                }
            } catch (e: Exception) {
                // A failure is turned into a retry message instead of ending the thread, so the
                // block below always runs.
                error = "No se ha podido descargar la actualización: " +
                    "${e.message ?: e.toString()}. Pulsa «Actualizar» para intentarlo otra vez."
            }
            // Runs whether or not the download failed; it clears actualizando and re-enables both
            // buttons so the user can retry or leave. A failure is also stored in
            // Actualizador.error for onResume.
            runOnUiThread {
                actualizando = false
                d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                d.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = true
                if (error != null) Actualizador.error = error
                d.setMessage(textoAviso(v, error ?: "Instalando… Confirma en la ventana de Android."))
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // Al volver a la pantalla, el aviso muestra el último error de la descarga.
        val d = aviso
        val v = versionAviso
        val error = Actualizador.error
        // The error is shown again only if the dialog is still up, no download is running and an
        // error was recorded.
        if (d != null && v != null && d.isShowing && !actualizando && error != null) {
            d.setMessage(textoAviso(v, error))
        }
    }
}
