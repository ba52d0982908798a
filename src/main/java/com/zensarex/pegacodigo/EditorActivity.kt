/*
 * Shows a scrollable form that creates a fragment, or edits one when the starting intent carries
 * an id, and fills it from the intent extras. On save, the content goes to Cache as a pending
 * change. subirPendientes then tries to upload it, and its callback shows a notice and closes the
 * screen. Without a session token the screen closes before anything is built.
 */
package com.zensarex.pegacodigo

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

/** Crear o editar un fragmento en el propio teléfono. */
class EditorActivity : Activity() {

    /**
     * Id from the intent. Null means a new fragment, and guardar uses this to choose between
     * creating and changing a pending entry.
     */
    private var idExistente: String? = null
    private lateinit var titulo: EditText
    private lateinit var lenguaje: Spinner
    private lateinit var texto: EditText
    private lateinit var caducidad: Spinner
    private lateinit var estado: TextView

    private var puedeCompartir = false
    private lateinit var correos: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iconoBarra(this)

        // Without a token the activity closes at once, so the lateinit views are never touched.
        if (Sesion.token(this) == null) { finish(); return }

        val id = intent.getStringExtra("id")
        idExistente = id
        val editando = id != null

        titulo = campo("Título (opcional)")
        titulo.setText(intent.getStringExtra("titulo") ?: "")

        lenguaje = selector(LENGUAJES.map { it.second })
        val lenActual = intent.getStringExtra("lenguaje") ?: "texto"
        // indexOfFirst gives -1 for an unknown code, and coerceAtLeast(0) then selects the first
        // entry of LENGUAJES.
        lenguaje.setSelection(LENGUAJES.indexOfFirst { it.first == lenActual }.coerceAtLeast(0))

        texto = campo("Código o texto", true)
        texto.setText(intent.getStringExtra("texto") ?: "")

        // Al editar, la primera opción es "No cambiar".
        val opcionesCaducidad = (if (editando) listOf("No cambiar") else emptyList()) +
                CADUCIDADES.map { it.second }
        // When editing, spinner positions are one ahead of CADUCIDADES: position 3 maps to
        // CADUCIDADES[2], and guardar reads position 0 as no change.
        caducidad = selector(opcionesCaducidad)

        // El bloque de acceso asoma en un fragmento nuevo o si puedo compartir este.
        puedeCompartir = intent.getBooleanExtra("puedeCompartir", false)
        // Built even when the access block is hidden. For a new fragment, guardar reads its
        // trimmed text as the initial access.
        correos = campo("Correos con acceso (opcional, separados por comas)")
        correos.setText(intent.getStringExtra("correos") ?: "")

        val cuentas = intent.getStringExtra("cuentas") ?: ""

        estado = etiqueta("", 13f)

        // Contenedor desplazable.
        val scroll = ScrollView(this)
        val col = columna()
        col.setPadding(dp(14), dp(14), dp(14), dp(14))

        // Cabecera.
        col.add(columna().apply {
            background = fondoCabecera()
            setPadding(dp(18), dp(18), dp(18), dp(18))
            add(etiqueta(if (editando) "Editar fragmento" else "Nuevo fragmento", 22f, true)
                .apply { setTextColor(Color.WHITE) })
            add(etiqueta(
                if (editando) "Cambia el título, el lenguaje o el código."
                else "Pega el código, elige el lenguaje y, si quieres, una caducidad.",
                14f)
                .apply { setTextColor(Color.rgb(0xE4, 0xEE, 0xE6)) })
        })

        col.add(etiqueta("Título")); col.add(titulo)
        col.add(etiqueta("Lenguaje")); col.add(lenguaje)
        col.add(etiqueta("Código")); col.add(texto)

        col.add(etiqueta("Caducidad")); col.add(caducidad)

        // The access section appears for a new fragment, or when editing with sharing allowed. The
        // account list shows only if the cuentas extra is not empty.
        if (!editando || puedeCompartir) {
            col.add(etiqueta("Acceso"))
            if (editando && cuentas.isNotEmpty()) {
                col.add(etiqueta("Cuentas con acceso: $cuentas", 14f))
            }
            col.add(correos)
        }

        col.add(estado)
        col.add(botonVerde("Guardar") { guardar() })
        col.add(boton("Cancelar") { finish() })

        scroll.addView(col)
        setContentView(scroll)
    }

    private fun guardar() {
        val cod = texto.text.toString()
        if (cod.isBlank()) { estado.text = "Escribe el código o el texto."; return }

        val tit = titulo.text.toString().trim()
        // Positions match LENGUAJES one to one, since the spinner was built from that list.
        val lang = LENGUAJES[lenguaje.selectedItemPosition].first
        val id = idExistente

        if (id == null) {
            val cad = CADUCIDADES[caducidad.selectedItemPosition].first
            val accesoInicial = correos.text.toString().trim()
            Cache.nuevoPendiente(this, tit, lang, cod, cad, accesoInicial, false)
        } else {
            // Editar: caducidad solo si cambia; gestión de acceso solo si puedo compartir.
            val cad: Int? = if (caducidad.selectedItemPosition == 0) null
                            else CADUCIDADES[caducidad.selectedItemPosition - 1].first

            val acceso: Pair<String, Boolean>? = if (puedeCompartir)
                Pair(correos.text.toString().trim(), intent.getBooleanExtra("todos", false))
            else null

            Cache.cambiarPendiente(this, id, tit, lang, cod, cad, acceso)
        }

        // El cambio queda en el teléfono; se intenta subir y luego se vuelve.
        estado.text = "Guardando…"
        // A non-null result with a nonzero pendientes count shows the offline notice, while a null
        // result or a zero count shows "Guardado.". In every case the activity then finishes.
        subirPendientes(this) { resultado ->
            aviso(this, if (resultado != null && resultado.pendientes != 0)
                "Guardado en el teléfono. Se subirá cuando haya conexión."
            else "Guardado.")
            finish()
        }
    }
}
