package com.zensarex.pegacodigo

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Caché local de los fragmentos (cifrada en disco), con su cola de pendientes.
 *
 * Todo vive cifrado con una clave maestra AES256_GCM. La caché guarda el listado, los
 * detalles abiertos (con su texto) y la cola de operaciones pendientes (crear, editar o borrar
 * mientras no hay conexión); al sincronizar se mandan una a una al servidor.
 */
object Cache {
    private const val ARCHIVO = "pegacodigo.json"

    private fun cifrado(c: Context, f: File): EncryptedFile =
        EncryptedFile.Builder(
            c, f, MasterKey.Builder(c).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()

    /** El contenido completo de la caché, o un objeto vacío si no hay nada guardado todavía. */
    private fun cargar(c: Context): JSONObject {
        val f = File(c.filesDir, ARCHIVO)
        // Every reader treats a missing file as empty, so before the first write each key falls
        // back to its empty default.
        if (!f.exists()) return JSONObject()
        return try {
            cifrado(c, f).openFileInput().bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: Exception) {
            // Si no se puede descifrar, se intenta leer el fichero en claro.
            try { JSONObject(f.readText()) } catch (e2: Exception) { JSONObject() }
        }
    }

    /** Persiste el contenido completo, reescribiendo el fichero cifrado. */
    private fun guardar(c: Context, j: JSONObject) {
        val f = File(c.filesDir, ARCHIVO)
        // EncryptedFile refuses to open an output over an existing file, so the old one is deleted
        // first.
        if (f.exists()) f.delete()
        cifrado(c, f).openFileOutput().use { it.write(j.toString().toByteArray()) }
    }

    /** Listado de fragmentos guardado; vacío si todavía no se ha sincronizado nunca. */
    @Synchronized
    fun listado(c: Context): List<Fragmento> {
        val arr = cargar(c).optJSONArray("listado") ?: return emptyList()
        return List(arr.length()) { Fragmento.de(arr.getJSONObject(it)) }
    }

    /** Renueva la vista en caché conservando los fragmentos locales que aún no se subieron. */
    @Synchronized
    fun guardarListado(c: Context, lista: List<Fragmento>) {
        // Only entries with the "local-" prefix are kept. They go after the fresh server list, so
        // refreshing never drops unsent creations.
        val locales = listado(c).filter { it.id.startsWith("local-") }
        escribirListado(c, lista + locales)
    }

    @Synchronized
    private fun escribirListado(c: Context, lista: List<Fragmento>) {
        val j = cargar(c)
        val arr = JSONArray()
        lista.forEach { arr.put(it.aJson()) }
        j.put("listado", arr)
        guardar(c, j)
    }

    /** Detalle guardado de un fragmento (con su texto), o null si no estaba en caché. */
    @Synchronized
    fun detalle(c: Context, id: String): Fragmento? =
        cargar(c).optJSONObject("detalles")?.optJSONObject(id)?.let { Fragmento.de(it) }

    /** Guarda (o sustituye) el detalle de un fragmento en caché. */
    @Synchronized
    fun guardarDetalle(c: Context, f: Fragmento) = escribirDetalle(c, f)

    @Synchronized
    private fun escribirDetalle(c: Context, f: Fragmento) {
        val j = cargar(c)
        val todos = j.optJSONObject("detalles") ?: JSONObject()
        todos.put(f.id, f.aJson())
        j.put("detalles", todos)
        guardar(c, j)
    }

    @Synchronized
    private fun quitarDetalle(c: Context, id: String) {
        val j = cargar(c)
        j.optJSONObject("detalles")?.remove(id)
        guardar(c, j)
    }

    @Synchronized
    private fun cola(c: Context): MutableList<JSONObject> {
        val arr = cargar(c).optJSONArray("cola") ?: return mutableListOf()
        return MutableList(arr.length()) { arr.getJSONObject(it) }
    }

    @Synchronized
    private fun escribirCola(c: Context, ops: List<JSONObject>) {
        val j = cargar(c)
        val arr = JSONArray()
        ops.forEach { arr.put(it) }
        j.put("cola", arr)
        guardar(c, j)
    }

    /** Nº de operaciones pendientes de subir. */
    @Synchronized
    fun pendientes(c: Context): Int = cola(c).size

    /** ¿Hay alguna operación pendiente sobre este fragmento (por id real o por id local)? */
    @Synchronized
    fun tienePendiente(c: Context, id: String): Boolean =
        cola(c).any { it.optString("id") == id || it.optString("local") == id }

    /** Guarda un fragmento nuevo en caché y lo encola para subirlo al servidor cuando vuelva la red. */
    @Synchronized
    fun nuevoPendiente(c: Context, titulo: String, lenguaje: String, texto: String, horas: Int, correos: String, todos: Boolean) {
        // The "local-" prefix is how the listing, the details and the queue tell unsent fragments
        // apart from uploaded ones.
        val local = "local-${System.currentTimeMillis()}"
        escribirCola(c, cola(c).apply {
            add(
                JSONObject()
                    .put("op", "crear").put("local", local)
                    .put("titulo", titulo).put("lenguaje", lenguaje)
                    .put("texto", texto).put("horas", horas)
                    .put("correos", correos).put("todos", todos)
            )
        })
        // Times are in seconds. With horas = 2 the expiry is ahora + 7200, and horas <= 0 stores
        // 0.
        val ahora = System.currentTimeMillis() / 1000
        val f = Fragmento(local, titulo, lenguaje, "Pendiente de subir", ahora,
            if (horas > 0) ahora + horas * 3600L else 0L, true, "", texto)
        escribirDetalle(c, f)
        // The new fragment goes at the head of the cached listing.
        escribirListado(c, listOf(f) + listado(c))
    }

    /**
     * Edita un fragmento pendiente. Si es local, actualiza su operación de creación; si ya está
     * subido (id real), se acumula en una operación de edición única por fragmento (las ediciones
     * se funden entre sí).
     */
    @Synchronized
    fun cambiarPendiente(
        c: Context, id: String, titulo: String, lenguaje: String, texto: String,
        horas: Int? = null, acceso: Pair<String, Boolean>? = null
    ) {
        val q = cola(c)
        if (id.startsWith("local-")) {
            // If the creation was already sent and left the queue, nothing matches here. Only the
            // cached copy changes.
            q.find { it.optString("op") == "crear" && it.optString("local") == id }?.let { op ->
                op.put("titulo", titulo)
                op.put("lenguaje", lenguaje)
                op.put("texto", texto)
                horas?.let { op.put("horas", it) }
            }
            escribirCola(c, q)
            actualizarEnCache(c, id) { f ->
                f.copy(
                    titulo = titulo, lenguaje = lenguaje, texto = texto,
                    caduca = horas?.let { if (it > 0) System.currentTimeMillis() / 1000 + it * 3600L else 0L } ?: f.caduca
                )
            }
            return
        }
        // Fundir con las ediciones pendientes anteriores de este mismo fragmento.
        val previa = q.firstOrNull { it.optString("op") == "editar" && it.optString("id") == id }
        // A null argument keeps the previous edit's value. If the last edit set horas = 5 and this
        // one passes null, the merged edit still carries 5.
        val horasF = horas ?: previa?.let { if (it.has("horas")) it.optInt("horas") else null }
        val accesoF = acceso
            ?: previa?.let { if (it.optBoolean("acceso")) it.optString("correos") to it.optBoolean("todos") else null }
        // Earlier edits are removed and a single merged edit is appended. It now sits at the tail,
        // after any operations queued since.
        q.removeAll { it.optString("op") == "editar" && it.optString("id") == id }
        q += JSONObject()
            .put("op", "editar").put("id", id)
            .put("titulo", titulo).put("lenguaje", lenguaje).put("texto", texto).apply {
                if (horasF != null) put("horas", horasF)
                accesoF?.let { put("acceso", true).put("correos", it.first).put("todos", it.second) }
            }
        escribirCola(c, q)
        actualizarEnCache(c, id) { f ->
            f.copy(
                titulo = titulo, lenguaje = lenguaje, texto = texto,
                caduca = horas?.let { if (it > 0) System.currentTimeMillis() / 1000 + it * 3600L else 0L } ?: f.caduca,
                correos = accesoF?.let { it.first.split(",").map { s -> s.trim() }.filter { s -> s.isNotEmpty() } } ?: f.correos,
                todos = accesoF?.second ?: f.todos
            )
        }
    }

    /**
     * Borra un fragmento: quita su trabajo pendiente y, si ya está subido, encola un borrado en
     * el servidor.
     *
     * Los fragmentos locales solo existen dentro de esta caché, así que basta con quitar su
     * creación pendiente.
     */
    @Synchronized
    fun borrarPendiente(c: Context, id: String) {
        val q = cola(c)
        if (id.startsWith("local-")) {
            q.removeAll { it.optString("op") == "crear" && it.optString("local") == id }
        } else {
            // Purga cualquier edición pendiente: no tiene sentido editar algo que se va a borrar.
            q.removeAll { it.optString("op") == "editar" && it.optString("id") == id }
            // Any creation or edit for a real id has already left the queue, so only this delete
            // is queued.
            q += JSONObject().put("op", "borrar").put("id", id)
        }
        escribirCola(c, q)
        // The fragment leaves the cached listing and details at once, before the server delete
        // runs.
        quitarDeCache(c, id)
    }

    /**
     * Resultado de un vaciado: nº de operaciones que siguen pendientes y nº que se descartaron
     * por error.
     */
    class Resultado(val pendientes: Int, val descartados: Int)

    // Serializa los vaciados de la cola para no mandar el mismo pendiente dos veces.
    private val syncLock = Any()

    /**
     * Vacía la cola contra el servidor, en orden. Se para en el primer fallo de red o de sesión
     * (401); cualquier otro error descarta esa operación para no bloquear el resto de la cola.
     */
    fun sincronizar(c: Context, token: String): Resultado = synchronized(syncLock) {
        /**
         * This lock only keeps two sync runs from overlapping. Other Cache calls still take the
         * Cache monitor between the steps of a run.
         */
        enviarCola(c, token)
    }

    private fun enviarCola(c: Context, token: String): Resultado {
        var q = cola(c)
        var descartados = 0
        while (q.isNotEmpty()) {
            // The head is handled first, so operations reach the server in the order they were
            // queued.
            val op = q[0]
            try {
                when (op.optString("op")) {
                    "crear" -> {
                        Api.crear(
                            token, op.optString("titulo"), op.optString("lenguaje"),
                            op.optString("texto"), op.optInt("horas"), op.optString("correos"),
                            op.optBoolean("todos")
                        )
                        // La entrada local deja de hacer falta una vez subida.
                        quitarDeCache(c, op.optString("local"))
                    }
                    "editar" -> {
                        Api.editar(
                            token, op.optString("id"), op.optString("titulo"),
                            op.optString("lenguaje"), op.optString("texto"),
                            op.takeIf { it.has("horas") }?.optInt("horas"),
                            op.takeIf { it.optBoolean("acceso") }?.optString("correos"),
                            op.takeIf { it.optBoolean("acceso") }?.optBoolean("todos")
                        )
                    }
                    "borrar" -> Api.borrar(token, op.optString("id"))
                }
            } catch (e: IOException) {
                // Breaking leaves this operation at the head and still persisted, so the next sync
                // retries it first.
                break                                                  // sin red: reintenta más tarde
            } catch (e: ApiException) {
                if (e.codigo == 401) break                             // sesión caducada: hay que reconectar
                descartados++                                          // rechazo del servidor: descartar para no atascar
                descartar(c, op)
            } catch (e: Exception) {
                descartados++                                          // error inesperado: tampoco bloquear
                descartar(c, op)
            }
            // The queue is rewritten after every operation. If the process stops mid-run, only the
            // current operation can be sent again. It is read again under the Cache monitor and
            // only this operation leaves it (a creation by its local id), so operations queued
            // meanwhile stay.
            q = synchronized(this) {
                cola(c).apply { remove(firstOrNull { it.optString("local", "$it") == op.optString("local", "$op") }) }
                    .also { escribirCola(c, it) }
            }
        }
        // pendientes counts what is still queued after the first stop, including the operation
        // that stopped the run.
        return Resultado(q.size, descartados)
    }

    /** Quita de la caché la entrada local asociada a una operación de creación. */
    private fun descartar(c: Context, op: JSONObject) {
        // A failed creation has no server copy, so its local placeholder is dropped too.
        if (op.optString("op") == "crear") quitarDeCache(c, op.optString("local"))
    }

    /** Aplica un cambio a un fragmento de la caché (tras su edición) sin re-sincronizar. */
    private fun actualizarEnCache(c: Context, id: String, cambio: (Fragmento) -> Fragmento) {
        // A fragment missing from the listing is left as it is. The details entry is only
        // rewritten if it exists.
        escribirListado(c, listado(c).map { if (it.id == id) cambio(it) else it })
        detalle(c, id)?.let { escribirDetalle(c, cambio(it)) }
    }

    @Synchronized
    private fun quitarDeCache(c: Context, id: String) {
        escribirListado(c, listado(c).filter { it.id != id })
        quitarDetalle(c, id)
    }

    @Synchronized
    fun borrarTodo(c: Context) {
        // This deletes the listing, the details and the pending queue together.
        File(c.filesDir, ARCHIVO).delete()
    }
}
