/*
 * Runs a support screen that swaps three views inside one shared container: the buyer's list of
 * queries, a form to open a new query, and a single query's thread with a reply box. Each view
 * first clears contenido, so only one view shows at a time. Every network call goes through
 * enSegundoPlano with one callback that builds the view from the result and another that writes
 * textoError into a status label. The session token is read once in onCreate. After a successful
 * send, the list or thread is reloaded from the server rather than edited in place.
 */
package com.zensarex.pegacodigo

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView

/** Soporte: el comprador abre consultas y la persona administradora las responde. */
class SoporteActivity : Activity() {
    private var token = ""
    /**
     * Every view rebuilds this container; it is lateinit, so the view methods may only run after
     * onCreate assigns it.
     */
    private lateinit var contenido: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iconoBarra()
        // With no token the activity finishes and returns before contenido is assigned or any
        // request is made.
        token = Sesion.token(this) ?: run { finish(); return }
        title = "Soporte"
        contenido = columna()
        // Header block added once above contenido; the views only clear contenido, so the header
        // always stays.
        val cabecera = columna().apply {
            background = fondoCabecera(this@SoporteActivity)
            setPadding(dp(18), dp(18), dp(18), dp(18))
            add(etiqueta("Soporte", 22f, true).also { it.setTextColor(Color.WHITE) })
            add(etiqueta("Escribe tu pregunta sobre Pegacódigo y te responderemos aquí.", 14f).also {
                it.setTextColor(0xFFE4EEE6.toInt())
            })
        }
        setContentView(ScrollView(this).apply {
            addView(columna().apply {
                setPadding(dp(14), dp(14), dp(14), dp(14))
                add(cabecera); add(contenido)
            })
        })
        mostrarLista()
    }

    private fun mostrarLista() {
        contenido.removeAllViews()
        contenido.add(botonVerde("Nueva consulta") { mostrarNueva() })
        // Added before the request so it shows while loading; on success it becomes empty when
        // there are rows, or a notice when the array has length 0.
        val estado = etiqueta("Cargando…").also { contenido.add(it) }
        enSegundoPlano({ Api.soporteListar(token) }, { arr ->
            // A late answer, after another view has replaced this one, adds nothing.
            if (estado.parent == null) return@enSegundoPlano
            estado.text = if (arr.length() == 0) "Todavía no tienes consultas." else ""
            for (i in 0 until arr.length()) {
                val t = arr.getJSONObject(i)
                // For example, a query with "nuevo" true shows as "asunto", a line break, then
                // "estado · respuesta nueva".
                val nuevo = if (t.optBoolean("nuevo")) " · respuesta nueva" else ""
                // Copied into a local per row so each button's click opens its own query.
                val id = t.optString("id")
                contenido.add(boton("${t.optString("asunto")}\n${t.optString("estado")}$nuevo") {
                    mostrarConsulta(id) })
            }
        }, { estado.text = textoError(it) })
    }

    private fun mostrarNueva() {
        contenido.removeAllViews()
        contenido.add(etiqueta("Nueva consulta", 20f, true))
        val asunto = campo("Asunto"); val mensaje = campo("Tu pregunta", multilinea = true)
        val estado = etiqueta("")
        contenido.add(asunto); contenido.add(mensaje); contenido.add(estado)
        contenido.add(botonVerde("Enviar consulta") {
            val a = asunto.text.toString().trim(); val m = mensaje.text.toString().trim()
            // Both fields are trimmed first, so input of only spaces counts as empty and no
            // request is sent.
            if (a.isEmpty() || m.isEmpty()) { estado.text = "Escribe el asunto y tu pregunta."; return@botonVerde }
            estado.text = "Enviando…"
            enSegundoPlano({ Api.soporteNuevo(token, a, m) }, {
                aviso(this, "Consulta enviada. Te responderemos aquí."); mostrarLista()
            }, { estado.text = textoError(it) })
        })
        contenido.add(boton("Volver") { mostrarLista() })
    }

    private fun mostrarConsulta(id: String) {
        contenido.removeAllViews()
        val cargando = etiqueta("Cargando…").also { contenido.add(it) }
        enSegundoPlano({ Api.soporteVer(token, id) }, { respuesta ->
            contenido.removeAllViews()
            val ticket = respuesta.getJSONObject("ticket")
            contenido.add(etiqueta(ticket.optString("asunto"), 18f, true))
            contenido.add(boton("← Mis consultas") { mostrarLista() })
            val mensajes = respuesta.getJSONArray("mensajes")
            for (i in 0 until mensajes.length()) {
                val m = mensajes.getJSONObject(i)
                // Any author value other than "comprador" is shown under the other party's name.
                val quien = if (m.optString("autor") == "comprador") "Tú" else "TallerSur"
                contenido.add(etiqueta("$quien · ${m.optString("creado")}", 12f, true))
                contenido.add(etiqueta(m.optString("texto"), 15f))
            }
            // A closed query returns here, before the reply field and send button are added, so it
            // cannot be written to.
            if (ticket.optString("estado") == "cerrado") {
                contenido.add(etiqueta("Esta consulta está cerrada. Ya no puedes escribir en ella."))
                return@enSegundoPlano
            }
            val mensaje = campo("Tu mensaje", multilinea = true); val estado = etiqueta("")
            contenido.add(mensaje); contenido.add(estado)
            contenido.add(botonVerde("Enviar mensaje") {
                val texto = mensaje.text.toString().trim()
                if (texto.isEmpty()) { estado.text = "Escribe tu mensaje."; return@botonVerde }
                estado.text = "Enviando…"
                enSegundoPlano({ Api.soporteResponder(token, id, texto) },
                    { mostrarConsulta(id) }, { estado.text = textoError(it) })
            })
        }, { cargando.text = textoError(it) })
    }
}
