package com.zensarex.pegacodigo

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Lista de fragmentos: primero la de la caché, luego sube lo pendiente y trae la del servidor. */
class ListaActivity : Activity() {
    private lateinit var estado: TextView
    private lateinit var lista: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iconoBarra()
        if (Sesion.token(this) == null) return irALogin()
        estado = etiqueta("", 13f).apply { setTextColor(0xFFC9E5CF.toInt()) }
        lista = columna()
        val cabecera = columna().apply {
            background = fondoCabecera()
            setPadding(dp(18), dp(18), dp(18), dp(18))
            add(etiqueta("Mis fragmentos", 22f, true).apply { setTextColor(Color.WHITE) })
            add(estado)
        }
        setContentView(ScrollView(this).apply {
            addView(columna().apply {
                setPadding(dp(14), dp(14), dp(14), dp(14))
                add(cabecera)
                add(botonVerde("Nuevo fragmento") { abrir(EditorActivity::class.java) })
                add(lista)
                add(botonClaro("Mi plan") { abrir(PlanActivity::class.java) })
                add(botonClaro("Soporte") { abrir(SoporteActivity::class.java) })
                add(boton("Salir") { salir() })
            })
        })
        Notificaciones.programar(this)
        Notificaciones.pedirPermiso(this)
    }

    override fun onResume() {
        super.onResume()
        if (!::lista.isInitialized) return
        pintar(Cache.listado(this))
        estado.text = "Actualizando…"
        subirPendientes { _ ->
            val token = Sesion.token(this) ?: return@subirPendientes
            enSegundoPlano({ Api.listar(token) }, {
                Cache.guardarListado(this, it)
                pintar(Cache.listado(this))
                estado.text = ""
            }, { estado.text = textoError(it) })
        }
    }

    private fun pintar(fragmentos: List<Fragmento>) {
        lista.removeAllViews()
        if (fragmentos.isEmpty()) lista.add(etiqueta("Todavía no tienes fragmentos."))
        for (f in fragmentos) {
            val datos = listOf(nombreLenguaje(f.lenguaje), f.autor, if (f.caducado) "Caducado" else "")
                .filter { it.isNotBlank() }.joinToString(" · ")
            lista.add(boton("${f.titulo.ifBlank { "Sin título" }}\n$datos") {
                startActivity(Intent(this, DetalleActivity::class.java).putExtra("id", f.id))
            })
        }
    }

    private fun abrir(pantalla: Class<out Activity>) = startActivity(Intent(this, pantalla))

    /** Cierra la sesión en el servidor y, pase lo que pase, borra la sesión y la caché. */
    private fun salir() {
        val token = Sesion.token(this) ?: return irALogin()
        val fin = { _: Any ->
            Sesion.borrar(this)
            Cache.borrarTodo(this)
            irALogin()
        }
        enSegundoPlano({ Api.salir(token) }, fin, fin)
    }

    private fun irALogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
