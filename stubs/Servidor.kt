/*
 * Stand-in for the app's server, not the real one: an HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) with its state in memory. It answers every action that Api.kt sends,
 * in the shapes its callers read: two accounts (ana / ana123 and luis / luis123), tokens (401
 * without a valid one), fragments with owner, access, expiry, link and edit history, the free
 * plan's limit and rewards, support queries, the phrase of the day, and the version and update
 * file that a run publishes. As billing and licence server it answers unpaid and refuses every
 * key and trial.
 */
package com.zensarex.pegacodigo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Servidor {
    private class Cuenta(val usuario: String, val correo: String, val clave: String, val nombre: String) {
        var extra = 0
        var ultimoPremio: LocalDate? = null
    }

    private class Frag(
        val id: String, val dueño: Cuenta, var titulo: String, var lenguaje: String, var texto: String,
        val creado: Long, var caduca: Long, var correos: List<String>, var todos: Boolean,
    ) {
        var editado = 0L
        var editadoPor = ""
        var siguienteEdicion = 1
        val historial = mutableListOf<String>()
        val ediciones = mutableListOf<JSONObject>()
    }

    private class Consulta(val id: String, val cuenta: Cuenta, val asunto: String) {
        var estado = "abierto"
        var nuevo = false
        val mensajes = JSONArray()
    }

    private const val LIMITE_GRATIS = 3
    private const val MAX_EXTRA = 5
    private val FRASES = listOf(
        "El mejor código es el que se entiende a la primera.",
        "Guarda hoy el truco que mañana volverás a buscar.",
        "Compartir un fragmento ahorra una tarde a otra persona.",
        "Primero que funcione, luego que sea bonito.",
    )

    private var http: HttpServer? = null
    private lateinit var cuentas: List<Cuenta>
    private val tokens = mutableMapOf<String, Cuenta>()
    private val fragmentos = linkedMapOf<String, Frag>()
    private val consultas = linkedMapOf<String, Consulta>()
    private lateinit var version: JSONObject
    private var archivo = ByteArray(0)

    val direccion: String get() = "http://127.0.0.1:${http!!.address.port}"

    /** Arranca en un puerto libre (una sola vez) y devuelve su dirección. */
    @Synchronized
    fun arrancar(): String {
        if (http == null) {
            reiniciar()
            http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { atender(it) }
                start()
            }
        }
        return direccion
    }

    /** Vuelve a los datos de partida: dos cuentas, tres fragmentos y una consulta respondida. */
    @Synchronized
    fun reiniciar() {
        val ana = Cuenta("ana", "ana@example.com", "ana123", "Ana")
        val luis = Cuenta("luis", "luis@example.com", "luis123", "Luis")
        cuentas = listOf(ana, luis)
        tokens.clear(); fragmentos.clear(); consultas.clear()
        version = JSONObject().put("version", "").put("codigo", 0).put("url", "").put("sha256", "")
        nuevo(ana, "Hola mundo", "kotlin", "fun main() {\n    println(\"Hola\")\n}", 0, listOf(luis.correo), false)
        nuevo(ana, "Usuarios activos", "sql", "SELECT * FROM usuarios WHERE activo = 1;", 0, emptyList(), true)
        nuevo(luis, "Copia de seguridad", "bash", "tar czf copia.tgz datos/", 0, emptyList(), false)
        val c = Consulta("c1", ana, "¿Cómo comparto un fragmento?")
        consultas[c.id] = c
        mensaje(c, "comprador", "No encuentro cómo compartir un fragmento.")
        responder(c.id, "Abre el fragmento y pulsa «Compartir enlace».")
    }

    /** Publica una versión con su archivo; el SHA-256 anunciado es el del archivo si no se da otro. */
    @Synchronized
    fun publicarVersion(nombre: String, codigo: Long, datos: ByteArray, sha256: String = sha(datos)) {
        archivo = datos
        version = JSONObject().put("version", nombre).put("codigo", codigo)
            .put("url", "$direccion/actualizacion.apk").put("sha256", sha256)
    }

    /** Soporte contesta una consulta. */
    @Synchronized
    fun responder(id: String, texto: String) {
        val c = consultas.getValue(id)
        mensaje(c, "soporte", texto)
        c.estado = "respondido"; c.nuevo = true
    }

    @Synchronized
    fun cerrar(id: String) { consultas.getValue(id).estado = "cerrado" }

    private fun sha(d: ByteArray) = MessageDigest.getInstance("SHA-256").digest(d).joinToString("") { "%02x".format(it) }
    private fun ahora() = System.currentTimeMillis() / 1000
    private fun fecha() = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.forLanguageTag("es-ES")).format(Date())

    private fun nuevo(c: Cuenta, titulo: String, lenguaje: String, texto: String, horas: Int, correos: List<String>, todos: Boolean): Frag {
        val f = Frag(UUID.randomUUID().toString().take(8), c, titulo, lenguaje, texto, ahora(),
            if (horas > 0) ahora() + horas * 3600L else 0L, correos, todos)
        fragmentos[f.id] = f
        return f
    }

    private fun mensaje(c: Consulta, autor: String, texto: String) {
        c.mensajes.put(JSONObject().put("autor", autor).put("texto", texto).put("creado", fecha()))
    }

    private class Fallo(val codigo: Int, mensaje: String) : Exception(mensaje)

    @Synchronized
    private fun atender(ex: HttpExchange) {
        val (codigo, cuerpo) = try {
            200 to when (ex.requestURI.path) {
                "/api-frases.php" -> JSONObject().put("frase", FRASES[LocalDate.now().dayOfYear % FRASES.size]).toString()
                "/api-version.php" -> version.toString()
                "/actualizacion.apk" -> return enviar(ex, 200, archivo, "application/vnd.android.package-archive")
                "/api-pegados.php" -> accion(ex).toString()
                else -> throw Fallo(404, "No existe.")
            }
        } catch (e: Fallo) {
            e.codigo to JSONObject().put("error", e.message).toString()
        }
        enviar(ex, codigo, cuerpo.toByteArray(), "application/json; charset=utf-8")
    }

    private fun enviar(ex: HttpExchange, codigo: Int, datos: ByteArray, tipo: String) {
        ex.responseHeaders.add("Content-Type", tipo)
        ex.sendResponseHeaders(codigo, if (datos.isEmpty()) -1 else datos.size.toLong())
        ex.responseBody.use { it.write(datos) }
    }

    private fun accion(ex: HttpExchange): JSONObject {
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val texto = ex.requestBody.bufferedReader().readText()
        val b = if (texto.isBlank()) JSONObject() else JSONObject(texto)
        val a = query["a"]
        if (a == "entrar") return entrar(b)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val cuenta = tokens[token] ?: throw Fallo(401, "Tu sesión ha caducado. Vuelve a entrar.")
        val ok = JSONObject().put("ok", true)
        return when (a) {
            "salir" -> { tokens.remove(token); ok }
            "listar" -> JSONObject().put("fragmentos", JSONArray(
                fragmentos.values.filter { it.dueño == cuenta || acceso(it, cuenta) }.map { json(it, cuenta) }))
            "ver" -> JSONObject().put("fragmento", json(visible(query["id"], cuenta), cuenta))
            "crear" -> crear(b, cuenta)
            "editar" -> { editar(b, cuenta); ok }
            "borrar" -> {
                val f = visible(b.optString("id"), cuenta)
                if (f.dueño != cuenta) throw Fallo(403, "Solo quien creó el fragmento puede borrarlo.")
                fragmentos.remove(f.id); ok
            }
            "borrar_edicion" -> {
                val f = editable(b.optString("id"), cuenta)
                if (!f.ediciones.removeAll { it.getInt("indice") == b.optInt("indice") })
                    throw Fallo(404, "Esa edición ya no existe.")
                JSONObject().put("fragmento", json(f, cuenta))
            }
            "limite" -> JSONObject().put("limite", JSONObject()
                .put("plan", false).put("plan_caduca", 0).put("prueba", false).put("prueba_disponible", true)
                .put("limite", LIMITE_GRATIS + cuenta.extra).put("usados", fragmentos.values.count { it.dueño == cuenta })
                .put("extra", cuenta.extra).put("max_extra", MAX_EXTRA))
            "planes" -> JSONObject().put("planes", JSONArray()
                .put(JSONObject().put("titulo", "Plan anual").put("precio", 12.0))
                .put(JSONObject().put("titulo", "Plan para siempre").put("precio", 29.99)))
            "prueba" -> throw Fallo(403, "No se ha podido activar la prueba gratuita.")
            "canjear" -> throw Fallo(403, "La llave no es válida.")
            "premio" -> premio(cuenta)
            "soporte_listar" -> JSONObject().put("consultas", JSONArray(consultas.values.filter { it.cuenta == cuenta }.map {
                JSONObject().put("id", it.id).put("asunto", it.asunto).put("estado", it.estado).put("nuevo", it.nuevo)
            }))
            "soporte_nuevo" -> {
                val asunto = b.optString("asunto").trim()
                val t = b.optString("texto").trim()
                if (asunto.isEmpty() || t.isEmpty()) throw Fallo(400, "Escribe el asunto y tu pregunta.")
                val c = Consulta("c${consultas.size + 1}", cuenta, asunto)
                consultas[c.id] = c
                mensaje(c, "comprador", t)
                JSONObject().put("id", c.id)
            }
            "soporte_ver" -> {
                val c = consulta(query["id"], cuenta)
                c.nuevo = false
                JSONObject().put("ticket", JSONObject().put("id", c.id).put("asunto", c.asunto).put("estado", c.estado))
                    .put("mensajes", c.mensajes)
            }
            "soporte_responder" -> {
                val c = consulta(b.optString("id"), cuenta)
                if (c.estado == "cerrado") throw Fallo(409, "Esta consulta está cerrada.")
                val t = b.optString("texto").trim()
                if (t.isEmpty()) throw Fallo(400, "Escribe tu mensaje.")
                mensaje(c, "comprador", t)
                c.estado = "abierto"
                ok
            }
            else -> throw Fallo(400, "Acción desconocida.")
        }
    }

    private fun entrar(b: JSONObject): JSONObject {
        val acceso = b.optString("acceso").trim()
        val c = cuentas.firstOrNull { it.usuario.equals(acceso, true) || it.correo.equals(acceso, true) }
        if (c == null || c.clave != b.optString("clave")) throw Fallo(401, "Usuario o contraseña incorrectos.")
        val token = UUID.randomUUID().toString()
        tokens[token] = c
        return JSONObject().put("token", token).put("nombre", c.nombre).put("usuario", c.usuario)
    }

    private fun acceso(f: Frag, c: Cuenta) = c.correo in f.correos || c.usuario in f.correos

    private fun visible(id: String?, c: Cuenta): Frag {
        val f = fragmentos[id] ?: throw Fallo(404, "El fragmento no existe o se ha borrado.")
        if (f.dueño != c && !acceso(f, c) && !f.todos) throw Fallo(403, "No tienes acceso a este fragmento.")
        return f
    }

    private fun editable(id: String?, c: Cuenta): Frag {
        val f = visible(id, c)
        if (f.dueño != c && !acceso(f, c)) throw Fallo(403, "No puedes editar este fragmento.")
        return f
    }

    private fun consulta(id: String?, c: Cuenta): Consulta =
        consultas[id]?.takeIf { it.cuenta == c } ?: throw Fallo(404, "La consulta no existe.")

    private fun lista(s: String) = s.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    private fun crear(b: JSONObject, c: Cuenta): JSONObject {
        val limite = LIMITE_GRATIS + c.extra
        if (fragmentos.values.count { it.dueño == c } >= limite)
            throw Fallo(403, "Has llegado al límite de $limite fragmentos del plan gratuito.")
        if (b.optString("texto").isBlank()) throw Fallo(400, "El fragmento no tiene código.")
        val f = nuevo(c, b.optString("titulo"), b.optString("lenguaje", "texto"), b.optString("texto"),
            b.optInt("horas"), lista(b.optString("correos")), b.optBoolean("todos"))
        return JSONObject().put("ok", true).put("id", f.id)
    }

    private fun editar(b: JSONObject, c: Cuenta) {
        val f = editable(b.optString("id"), c)
        val antes = f.texto.lines()
        val despues = b.optString("texto").lines()
        val cambiadas = (0 until maxOf(antes.size, despues.size)).filter { antes.getOrNull(it) != despues.getOrNull(it) }
        f.titulo = b.optString("titulo"); f.lenguaje = b.optString("lenguaje", f.lenguaje); f.texto = b.optString("texto")
        if (b.has("horas")) b.getInt("horas").let { f.caduca = if (it > 0) ahora() + it * 3600L else 0L }
        if (b.has("correos") && f.dueño == c) { f.correos = lista(b.getString("correos")); f.todos = b.optBoolean("todos") }
        f.editado = ahora(); f.editadoPor = c.usuario
        val lineas = cambiadas.joinToString(", ") { "${it + 1}" }
        f.historial.add(0, "${fecha()} · ${c.usuario} editó " + if (cambiadas.isEmpty()) "los datos" else "la(s) línea(s) $lineas")
        if (cambiadas.isNotEmpty()) f.ediciones.add(0, JSONObject()
            .put("indice", f.siguienteEdicion++).put("linea", "línea(s) $lineas · ${c.usuario}").put("cuando", f.editado)
            .put("antes", cambiadas.mapNotNull { antes.getOrNull(it) }.joinToString("\n"))
            .put("despues", cambiadas.mapNotNull { despues.getOrNull(it) }.joinToString("\n")))
    }

    private fun premio(c: Cuenta): JSONObject {
        val hoy = LocalDate.now()
        if (c.ultimoPremio == hoy) throw Fallo(409, "Hoy ya has recibido el premio por compartir. Vuelve mañana.")
        if (c.extra >= MAX_EXTRA) throw Fallo(409, "Ya tienes todos los premios gratuitos.")
        c.extra++; c.ultimoPremio = hoy
        return JSONObject().put("mensaje", "¡Gracias por compartir! Puedes guardar un fragmento más.")
    }

    private fun json(f: Frag, c: Cuenta): JSONObject = JSONObject()
        .put("id", f.id).put("titulo", f.titulo).put("lenguaje", f.lenguaje).put("autor", f.dueño.nombre)
        .put("creado", f.creado).put("caduca", f.caduca).put("editable", f.dueño == c || acceso(f, c))
        .put("enlace", "$direccion/p/${f.id}").put("texto", f.texto)
        .put("editado", f.editado).put("editado_por", f.editadoPor)
        .put("historial", JSONArray(f.historial)).put("historial_ediciones", JSONArray(f.ediciones))
        .put("correos", JSONArray(f.correos)).put("todos", f.todos)
        .put("puede_compartir", f.dueño == c)
        .put("cuentas", JSONArray(cuentas.filter { acceso(f, it) }.map { it.usuario }))
        .put("mio", f.dueño == c)
}
