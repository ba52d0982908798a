/*
 * Wraps the fragment server's JSON HTTP interface for accounts, fragments, their history, limits,
 * plans, rewards and support. Most public calls build an action name plus either query parameters
 * or a JSON body and pass them to the private llamar. llamar opens a HttpURLConnection, adds the
 * optional bearer token and returns the parsed JSON, or throws ApiException carrying the server's
 * message. fraseDelDia and versionDisponible skip llamar and read their own endpoints without a
 * token. Every URL is built from the mutable servidor field, and every call blocks on network I/O.
 */
package com.zensarex.pegacodigo

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

// Cliente HTTP del servidor de fragmentos, con HttpURLConnection.
object Api {

    // Dirección del servidor, de la que salen sus tres URL.
    var servidor = "https://servidor.example"
    private val BASE get() = "$servidor/api-pegados.php"

    // Llama al servidor y devuelve el JSON de éxito; lanza ApiException si falla.
    // 'extra' son parámetros de la URL (GET); 'cuerpo' es el JSON del cuerpo (POST).
    private fun llamar(
        metodo: String,
        accion: String,
        token: String?,
        extra: String = "",
        cuerpo: JSONObject? = null,
    ): JSONObject {
        // The action goes in as given, and extra must already start with '&' and be URL-encoded,
        // as ver and soporteVer do, giving for example ".../api-pegados.php?a=ver&id=abc".
        val url = URL("$BASE?a=$accion$extra")
        val con = url.openConnection() as HttpURLConnection
        try {
            con.apply {
                requestMethod = metodo
                connectTimeout = 15000
                readTimeout = 20000
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (cuerpo != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is written and closed before responseCode is read, because reading
                    // the code is what completes the request.
                    outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            // Connection or read failures surface here as plain IOExceptions, not ApiException;
            // only answers the server actually gave are turned into ApiException below.
            val codigo = con.responseCode
            // Non-2xx answers are read from errorStream, which can be null when the server sent no
            // body.
            val flujo = if (codigo in 200..299) con.inputStream
                        else con.errorStream ?: throw ApiException(codigo, "Sin respuesta del servidor ($codigo).")
            val texto = flujo.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A body that is not a JSON object, such as an HTML error page, becomes a generic
            // ApiException that still keeps the HTTP code.
            val json = try { JSONObject(texto) } catch (e: Exception) {
                throw ApiException(codigo, "El servidor no responde bien. Inténtalo más tarde.")
            }
            // A 404 with {"error":"No existe"} yields the message "No existe"; without an error
            // field it yields "Error 404".
            if (codigo !in 200..299) throw ApiException(codigo, json.optString("error", "Error $codigo"))
            return json
        } finally {
            // Runs on both return and throw, so the connection is released even when parsing
            // fails.
            con.disconnect()
        }
    }

    // --- Cuenta ---

    fun entrar(acceso: String, clave: String, dispositivo: String): JSONObject =
        llamar("POST", "entrar", null, cuerpo = JSONObject()
            .put("acceso", acceso).put("clave", clave).put("dispositivo", dispositivo))

    fun salir(token: String) { llamar("POST", "salir", token) }

    // --- Fragmentos ---

    fun listar(token: String): List<Fragmento> {
        val r = llamar("GET", "listar", token)
        // getJSONArray throws JSONException if the key is missing, unlike the opt reads used by
        // the public endpoints.
        val arr = r.getJSONArray("fragmentos")
        // Keeps the server's order; an empty array gives an empty list.
        return (0 until arr.length()).map { Fragmento.de(arr.getJSONObject(it)) }
    }

    fun ver(token: String, id: String): Fragmento {
        val enc = java.net.URLEncoder.encode(id, "UTF-8")
        val r = llamar("GET", "ver", token, extra = "&id=$enc")
        return Fragmento.de(r.getJSONObject("fragmento"))
    }

    // --- Historial / versiones ---

    // Borra una versión anterior del historial; devuelve el fragmento actualizado.
    fun borrarEdicion(token: String, id: String, indice: Int): Fragmento {
        val r = llamar("POST", "borrar_edicion", token,
            cuerpo = JSONObject().put("id", id).put("indice", indice))
        return Fragmento.de(r.getJSONObject("fragmento"))
    }

    fun crear(token: String, titulo: String, lenguaje: String, texto: String,
              horas: Int, correos: String, todos: Boolean) {
        llamar("POST", "crear", token, cuerpo = JSONObject()
            .put("titulo", titulo).put("lenguaje", lenguaje).put("texto", texto)
            .put("horas", horas).put("correos", correos).put("todos", todos))
    }

    fun editar(token: String, id: String, titulo: String, lenguaje: String, texto: String,
               horas: Int? = null, correos: String? = null, todos: Boolean? = null) {
        // id, titulo, lenguaje and texto are always sent.
        val cuerpo = JSONObject().put("id", id).put("titulo", titulo)
            .put("lenguaje", lenguaje).put("texto", texto)
        // Las horas y los correos solo se mandan si vienen; si no, se dejan como están.
        if (horas != null) cuerpo.put("horas", horas)
        if (correos != null && todos != null) cuerpo.put("correos", correos).put("todos", todos)
        llamar("POST", "editar", token, cuerpo = cuerpo)
    }

    fun borrar(token: String, id: String) {
        llamar("POST", "borrar", token, cuerpo = JSONObject().put("id", id))
    }

    // --- Límite ---

    fun limite(token: String): JSONObject =
        llamar("GET", "limite", token).getJSONObject("limite")

    // Planes en venta.
    fun planes(token: String): JSONArray = llamar("GET", "planes", token).getJSONArray("planes")

    // Activa la prueba. Devuelve el mensaje del servidor.
    fun probar(token: String): String =
        llamar("POST", "prueba", token, cuerpo = JSONObject()).getString("mensaje")

    // Canjea un código. Devuelve el mensaje.
    fun canjear(token: String, codigo: String): String =
        llamar("POST", "canjear", token, cuerpo = JSONObject().put("codigo", codigo))
            .getString("mensaje")

    // Pide el premio por compartir. Devuelve el mensaje.
    fun premioCompartir(token: String): String =
        llamar("POST", "premio", token, cuerpo = JSONObject().put("tipo", "compartir"))
            .getString("mensaje")

    // Frase del día (pública, sin autenticación).
    fun fraseDelDia(): String {
        // Plain GET with no Accept header or token; a non-2xx answer makes inputStream throw an
        // IOException instead of ApiException.
        val con = (URL("$servidor/api-frases.php")
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
        }
        try {
            val texto = con.inputStream.bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            // Yields an empty string when the frase field is absent.
            return JSONObject(texto).optString("frase")
        } finally {
            con.disconnect()
        }
    }

    // --- Versión de la app (aviso de actualización) ---

    // Pregunta la versión más reciente. Pública, sin token.
    fun versionDisponible(): VersionApp {
        val con = (URL("$servidor/api-version.php")
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
        }
        try {
            // Missing fields fall back to empty strings and codigo 0, so a sparse answer still
            // builds a VersionApp.
            val o = JSONObject(con.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            return VersionApp(
                version = o.optString("version"),
                url = o.optString("url"),
                codigo = o.optLong("codigo", 0),
                sha256 = o.optString("sha256", ""),
            )
        } finally {
            con.disconnect()
        }
    }

    // --- Soporte ---

    fun soporteListar(token: String): JSONArray =
        llamar("GET", "soporte_listar", token).getJSONArray("consultas")

    fun soporteNuevo(token: String, asunto: String, texto: String): String {
        val r = llamar("POST", "soporte_nuevo", token,
            cuerpo = JSONObject().put("asunto", asunto).put("texto", texto))
        // optString returns an empty string instead of throwing when the server omits id.
        return r.optString("id")
    }

    /**
     * The id is URL-encoded here because llamar appends extra to the query unchanged.
     */
    fun soporteVer(token: String, id: String): JSONObject =
        llamar("GET", "soporte_ver", token, extra = "&id=${java.net.URLEncoder.encode(id, "UTF-8")}")

    fun soporteResponder(token: String, id: String, texto: String) {
        llamar("POST", "soporte_responder", token,
            cuerpo = JSONObject().put("id", id).put("texto", texto))
    }
}
