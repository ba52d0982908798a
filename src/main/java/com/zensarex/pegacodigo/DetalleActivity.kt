/*
 * Shows one code fragment, opened with an "id" extra, and closes at once if that extra or the
 * session token is missing. onResume first shows the cached copy, then, for ids not starting with
 * "local-", loads the fragment from the network in the background and caches it. Every render goes
 * through mostrar, which stores the fragment that copy, share and edit read from. Edit times are
 * compared with the previous visit, which is read once per screen instance. Deleting a fragment or
 * a single edition first asks for confirmation in a dialog.
 */
package com.zensarex.pegacodigo

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DetalleActivity : Activity() {
    /**
     * Formats caduca and editado, which are stored in seconds and multiplied by 1000 before
     * formatting.
     */
    private val formato = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.forLanguageTag("es-ES"))
    private lateinit var titulo: TextView
    private lateinit var meta: TextView
    private lateinit var estado: TextView
    private lateinit var historial: TextView
    private lateinit var cambiosCodigo: LinearLayout
    private lateinit var btnEnlace: Button
    private lateinit var btnEditar: Button
    private lateinit var btnBorrar: Button
    /**
     * Set only in onCreate. It stays null when the screen closed early, and onResume then stops
     * before touching the unbuilt views.
     */
    private var id: String? = null
    /**
     * Null until the first mostrar. Until then copiar, compartir and editar do nothing, and load
     * errors are written into estado instead of shown with aviso.
     */
    private var fragmento: Fragmento? = null
    /**
     * Read from Vistos once, on the first mostrar. vistoLeido keeps later renders, including those
     * after Vistos.marcar, from replacing it, so new edits stay highlighted while the screen is
     * open.
     */
    private var vistoAnterior = -1L
    private var vistoLeido = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iconoBarra()
        val extra = intent.getStringExtra("id")
        // Returns before any view is built, so the lateinit views stay unassigned on this path.
        if (extra == null || Sesion.token(this) == null) return finish()
        id = extra
        titulo = etiqueta("", 20f, true).apply { setTextColor(Color.WHITE) }
        meta = etiqueta("", 13f).apply { setTextColor(0xFFE4EEE6.toInt()) }
        estado = etiqueta("", 13f).apply { setTextColor(0xFFC9E5CF.toInt()) }
        historial = etiqueta("", 13f)
        cambiosCodigo = columna()
        // These three buttons are kept in fields so mostrar can disable or hide them. The copy
        // button is always shown, so it is not kept.
        btnEnlace = botonVerde("Compartir enlace") { compartir() }
        btnEditar = botonVerde("Editar") { editar() }
        btnBorrar = botonVerde("Borrar") { confirmarBorrar() }

        val cabecera = columna().apply {
            background = fondoCabecera()
            setPadding(dp(18), dp(18), dp(18), dp(18))
            add(titulo)
            add(meta)
            add(estado)
        }
        setContentView(ScrollView(this).apply {
            addView(columna().apply {
                setPadding(dp(14), dp(14), dp(14), dp(14))
                add(cabecera)
                add(historial)
                add(cambiosCodigo)
                add(filaDeBotones(botonVerde("Copiar código") { copiar() }, btnEnlace))
                add(filaDeBotones(btnEditar, btnBorrar))
            })
        })
    }

    // Dos botones a partes iguales en una misma fila.
    private fun filaDeBotones(a: Button, b: Button): LinearLayout {
        val fila = LinearLayout(this)
        fila.orientation = LinearLayout.HORIZONTAL
        for (boton in listOf(a, b)) {
            // A width of 0 with weight 1 on both buttons splits the row's width evenly between
            // them.
            boton.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                setMargins(dp(5), dp(5), dp(5), dp(5))
            }
            fila.addView(boton)
        }
        return fila
    }

    override fun onResume() {
        super.onResume()
        val id = id ?: return
        // Shows the cached copy first, if there is one, so the screen has content while the
        // network request runs.
        Cache.detalle(this, id)?.let { mostrar(it) }
        // Ids starting with "local-" have no server copy yet, so nothing is fetched for them.
        if (!id.startsWith("local-")) cargarDeRed()
    }

    private fun cargarDeRed() {
        val token = Sesion.token(this) ?: return
        val actual = id ?: return
        enSegundoPlano(
            { Api.ver(token, actual) },
            {
                // No se pisa la copia local si tiene cambios sin subir.
                if (!Cache.tienePendiente(this, actual)) {
                    Cache.guardarDetalle(this, it); mostrar(it)
                }
                // Marks the fragment as seen even when the local copy was kept because of pending
                // changes.
                Vistos.marcar(this, it)
            },
            {
                if (fragmento == null) estado.text = textoError(it) else aviso(textoError(it))
            }
        )
    }

    private fun mostrar(x: Fragmento) {
        fragmento = x
        if (!vistoLeido) {
            vistoAnterior = Vistos.visto(this, x.id)
            vistoLeido = true
        }
        titulo.text = x.titulo.ifBlank { "Sin título" }
        // A value of 0 means no expiry. For example, caduca = 90 becomes Date(90000).
        val caduca = if (x.caduca == 0L) "nunca" else formato.format(Date(x.caduca * 1000))
        val lenguaje = nombreLenguaje(x.lenguaje)
        val autor = if (x.autor.isNotBlank()) "Autor: ${x.autor}" else ""
        val editadoPor = if (x.editado > 0L)
            "Editado por ${x.editadoPor.ifBlank { "otra cuenta" }} el ${formato.format(Date(x.editado * 1000))}"
        else ""
        // Blank parts are dropped so the " · " separators never double up. With no author and no
        // edit the line reads, for example, "<language> · Caduca: nunca".
        val datos = listOf(lenguaje, autor, "Caduca: $caduca", editadoPor).filter { it.isNotBlank() }
        meta.text = datos.joinToString(" · ")
        historial.text = if (x.historial.isEmpty()) "" else "Historial:\n" + x.historial.joinToString("\n")
        // Expired fragments hide Editar, Borrar and each edition's Borrar, even when the account may
        // edit them.
        val editable = x.editable && !x.caducado
        pintarCambios(x.ediciones, editable)
        estado.text = when {
            // The "local-" check comes first, so an unsent fragment shows that message even if it
            // also has pending changes.
            id!!.startsWith("local-") -> "Pendiente de subir: se publicará cuando haya conexión."
            Cache.tienePendiente(this, id!!) -> "Tiene cambios pendientes de subir."
            else -> ""
        }
        btnEnlace.isEnabled = x.enlace.isNotEmpty()
        btnEditar.visibility = if (editable) View.VISIBLE else View.GONE
        btnBorrar.visibility = if (editable) View.VISIBLE else View.GONE
    }

    // Con más de tres ediciones se muestran las tres primeras y el resto queda plegado.
    private fun pintarCambios(lista: List<Edicion>, editable: Boolean) {
        cambiosCodigo.removeAllViews()
        // Example: with 5 editions, the first 3 are shown, the first of them forced yellow, and
        // the other 2 go into a hidden container behind a "Ver 2 edición(es) más ▾" button.
        val pocas = lista.size <= 3
        lista.take(if (pocas) lista.size else 3).forEachIndexed { indice, edicion ->
            val destacada = if (pocas || indice != 0) null else Estilo.AMARILLO
            cambiosCodigo.add(filaEdicion(edicion, editable, destacada))
        }
        if (!pocas) {
            val antiguas = lista.drop(3)
            val contenedor = columna().apply { visibility = View.GONE }
            antiguas.forEach { contenedor.add(filaEdicion(it, editable)) }
            // Starts with an empty handler, which is replaced next because the real handler must
            // change the button's own text.
            val boton = botonClaro("Ver ${antiguas.size} edición(es) más ▾") {}
            boton.setOnClickListener {
                // True when the container is about to be opened.
                val abierto = contenedor.visibility == View.GONE
                contenedor.visibility = if (abierto) View.VISIBLE else View.GONE
                boton.text = if (abierto) "Ocultar ediciones antiguas ▴"
                    else "Ver ${antiguas.size} edición(es) más ▾"
            }
            cambiosCodigo.add(boton)
            cambiosCodigo.add(contenedor)
        }
    }

    private fun filaEdicion(e: Edicion, editable: Boolean, estilo: Estilo? = null): View {
        val codigo = TextView(this).apply {
            setTypeface(Typeface.MONOSPACE)
            textSize = 12f
            setTextIsSelectable(true)
            setPadding(dp(10), dp(6), dp(10), dp(6))
            setBackgroundColor(0xFFF2F2F2.toInt())
            // Only editions with both a before and an after text show code. Otherwise a fixed
            // message is shown.
            text = if (e.antes == null || e.despues == null)
                "Esta edición no tiene código guardado."
            else "ANTES:\n${e.antes}\n\nDESPUÉS:\n${e.despues}"
        }
        val contenido = columna().apply {
            visibility = View.GONE
            addView(codigo)
            if (editable) add(botonColor("Borrar esta edición", 0xFFC62828.toInt(), 0xFF8E1B1B.toInt()) {
                confirmarBorrarEdicion(e.indice)
            })
        }
        // Se resalta si se pide o si la edición es posterior a la última visita.
        val nueva = estilo == Estilo.AMARILLO ||
                (estilo == null && e.cuando > 0 && e.cuando > vistoAnterior)
        val (fondoNormal, fondoPulsado) = if (nueva) {
            0xFFF5C518.toInt() to 0xFFD4A514.toInt()
        } else {
            0xFFB9531A.toInt() to 0xFF8F3E12.toInt()
        }
        val fondoOculto = fondoBoton(fondoNormal, fondoPulsado)
        val textoOculto = if (nueva) 0xFF1D2A25.toInt() else Color.WHITE
        // The click handler is set below, because it needs the button and the colors chosen here.
        val boton = botonNaranja("Ver código · ${e.linea}") {}.apply {
            background = fondoOculto
            setTextColor(textoOculto)
        }
        boton.setOnClickListener {
            val abierto = contenido.visibility == View.GONE
            contenido.visibility = if (abierto) View.VISIBLE else View.GONE
            // An opened row turns green. Closing it restores fondoOculto, so the row again shows
            // yellow or orange as set by nueva.
            boton.background = if (abierto) fondoBoton(0xFF2E7D32.toInt(), 0xFF1B5E20.toInt()) else fondoOculto
            boton.setTextColor(if (abierto) Color.WHITE else textoOculto)
        }
        return columna().apply {
            add(boton)
            add(contenido)
        }
    }

    /**
     * Has a single value. Passing null means the highlight depends on the previous visit instead.
     */
    private enum class Estilo { AMARILLO }

    private fun confirmarBorrarEdicion(indice: Int) {
        AlertDialog.Builder(this)
            .setMessage("¿Borrar esta edición del historial? Se quita también su código guardado. El código actual no cambia.")
            .setPositiveButton("Borrar") { _, _ -> borrarEdicion(indice) }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun borrarEdicion(indice: Int) {
        val token = Sesion.token(this) ?: return
        val actual = id ?: return
        enSegundoPlano(
            { Api.borrarEdicion(token, actual, indice) },
            {
                // The server's updated fragment replaces the cached copy and is shown again.
                // Unlike cargarDeRed, pending changes are not checked.
                Cache.guardarDetalle(this, it); mostrar(it)
                aviso("Edición borrada.")
            },
            { aviso(textoError(it)) }
        )
    }

    private fun copiar() {
        val x = fragmento ?: return
        // Copies the fragment's texto as plain text.
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("Pegacódigo", x.texto))
        aviso("Código copiado.")
    }

    private fun compartir() {
        val x = fragmento ?: return
        // An empty enlace means the fragment is not uploaded yet. mostrar also disables this
        // button in that case.
        if (x.enlace.isEmpty()) return aviso("El enlace existirá cuando el fragmento se suba.")
        val envio = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, x.enlace)
        startActivity(Intent.createChooser(envio, "Compartir enlace"))
    }

    private fun editar() {
        val x = fragmento ?: return
        // Passes the editor every field it needs as an extra, with the mail and account lists
        // joined with ", ".
        startActivity(Intent(this, EditorActivity::class.java)
            .putExtra("id", x.id)
            .putExtra("titulo", x.titulo)
            .putExtra("lenguaje", x.lenguaje)
            .putExtra("texto", x.texto)
            .putExtra("puedeCompartir", x.puedeCompartir)
            .putExtra("correos", x.correos.joinToString(", "))
            .putExtra("cuentas", x.cuentas.joinToString(", "))
            .putExtra("todos", x.todos))
    }

    private fun confirmarBorrar() {
        AlertDialog.Builder(this)
            .setMessage("¿Borrar este fragmento? Su enlace dejará de funcionar.")
            .setPositiveButton("Borrar") { _, _ -> borrar() }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun borrar() {
        // Deletes locally first, then subirPendientes runs. The text says "completed later" only
        // when there is a result with pendientes other than 0. The screen closes in both cases.
        Cache.borrarPendiente(this, id!!)
        subirPendientes { resultado ->
            aviso(if (resultado != null && resultado.pendientes != 0) "Borrado en el teléfono. Se completará cuando haya conexión." else "Fragmento borrado.")
            finish()
        }
    }
}
