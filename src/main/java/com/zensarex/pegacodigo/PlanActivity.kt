/*
 * Shows the signed-in user's plan status and offers key redemption, a free trial, a share reward
 * and a link to buy plans on the web. onCreate sends the user to LoginActivity when no session
 * token is stored; otherwise it builds a scrolling column of views and calls cargar. cargar
 * fetches the limit data and the plan list in one background task, and mostrar fills the status,
 * detail and trial button from the limit data. Each action (canjear, probar, premio) calls cargar
 * again after success so the screen reflects the server's new state.
 */
package com.zensarex.pegacodigo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class PlanActivity : Activity() {

    private lateinit var estado: TextView
    private lateinit var detalle: TextView
    private lateinit var planes: TextView
    private lateinit var llave: EditText
    private lateinit var probarBoton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iconoBarra(this)
        val token = Sesion.token(this)
        if (token == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            // Returning here leaves the lateinit views unset, which is harmless because nothing
            // else runs without a token.
            finish(); return
        }

        estado = etiqueta(this, "", 18f, negrita = true)
        detalle = etiqueta(this, "Cargando tu plan…", medida = 15f)
        planes = etiqueta(this, "", medida = 15f)
        llave = campo(this, "Escribe la llave (XXXX-XXXX-XXXX-XXXX)")

        val raiz = columna(this)
        raiz.add(etiqueta(this, "Mi plan", 22f, negrita = true))
        raiz.add(estado)
        raiz.add(detalle)

        raiz.add(etiqueta(this, "Canjear una llave", 17f, negrita = true))
        raiz.add(llave)
        probarBoton = botonVerde(this, "Probar 15 días gratis") { probar(token) }
        // Stays hidden until mostrar finds the trial available.
        probarBoton.visibility = View.GONE
        raiz.add(probarBoton)
        raiz.add(botonVerde(this, "Canjear llave") { canjear(token) })

        raiz.add(etiqueta(this, "Ganar fragmentos", 17f, negrita = true))
        raiz.add(botonClaro(this, "+1 por compartir Pegacódigo hoy") { premio(token) })

        raiz.add(etiqueta(this, "Planes de pago", 17f, negrita = true))
        raiz.add(planes)
        raiz.add(botonNaranja(this, "Comprar un plan en la web") { abrirPlanes() })

        raiz.add(botonClaro(this, "Volver") { finish() })

        val scroll = ScrollView(this).apply { addView(raiz) }
        setContentView(scroll)
        cargar(token)
    }

    /** Carga el estado del plan y la lista de planes en segundo plano. */
    private fun cargar(token: String) {
        // Both requests share one task, so if either fails only the error text in detalle changes
        // and neither the status nor the plan list is updated.
        enSegundoPlano(this,
            tarea = { Pair(Api.limite(token), Api.planes(token)) },
            alTerminar = { (limite, planesP) ->
                mostrar(limite)
                planes.text = (0 until planesP.length()).joinToString("\n") { i ->
                    val p = planesP.getJSONObject(i)
                    "• ${p.getString("titulo")}: ${String.format("%.2f", p.getDouble("precio")).replace('.', ',')} €"
                }
            },
            alError = { detalle.text = textoError(it) }
        )
    }

    private fun mostrar(l: JSONObject) {
        val plan = l.getBoolean("plan")
        val caduca = l.getLong("plan_caduca")
        // A null limit is shown as "sin límite" instead of a number.
        val limite = if (l.isNull("limite")) "sin límite" else l.getInt("limite").toString()
        estado.text = when {
            !plan -> "Plan gratuito"
            // optBoolean yields false when the key is missing, so a response without "prueba"
            // shows plain "Plan activo".
            l.optBoolean("prueba") -> "Plan activo · prueba gratuita"
            else -> "Plan activo"
        }
        // La prueba solo se ofrece sin plan activo y si el servidor la marca como disponible.
        probarBoton.visibility = when {
            plan -> View.GONE
            l.optBoolean("prueba_disponible", false) -> View.VISIBLE
            else -> View.GONE
        }
        // Expiry is in seconds and multiplied by 1000 for Date; values at or above Int.MAX_VALUE
        // are shown as no expiry, and the free plan shows no validity line.
        val validez = when {
            !plan -> ""
            caduca >= Int.MAX_VALUE -> "Sin caducidad (ilimitado)."
            else -> "Válido hasta el " +
                SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(caduca * 1000))
        }
        // getInt throws JSONException if "usados", "extra" or "max_extra" is missing.
        detalle.text = "Fragmentos propios: ${l.getInt("usados")} de $limite.\n" +
            "$validez\nPremios gratuitos: ${l.getInt("extra")} de ${l.getInt("max_extra")}."
    }

    private fun canjear(token: String) {
        val clave = llave.text.toString().trim()
        // A key that is empty after trimming is rejected locally without a request.
        if (clave.isEmpty()) { aviso(this, "Escribe la llave."); return }
        // On success the message is shown, the field is cleared and the plan is reloaded.
        enSegundoPlano(this, tarea = { Api.canjear(token, clave) },
            alTerminar = { aviso(this, it); llave.setText(""); cargar(token) },
            alError = { aviso(this, textoError(it)) })
    }

    /** Activación gratuita del período de prueba. */
    private fun probar(token: String) {
        enSegundoPlano(this, tarea = { Api.probar(token) },
            alTerminar = { aviso(this, it); cargar(token) },
            alError = { aviso(this, textoError(it)) })
    }

    private fun premio(token: String) {
        enSegundoPlano(this, tarea = { Api.premioCompartir(token) },
            alTerminar = { aviso(this, it); cargar(token) },
            alError = { aviso(this, textoError(it)) })
    }

    private fun abrirPlanes() {
        startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://tienda.example/pegacodigo.php#planes")))
    }
}
