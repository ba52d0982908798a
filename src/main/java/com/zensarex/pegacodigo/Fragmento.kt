/*
 * Holds one code snippet with its metadata, sharing settings and edit history, and converts it to
 * and from org.json objects. aJson writes each property under a key, using snake_case where the
 * name differs, and nests each Edicion as an object. de reads the same keys back with lenient opt
 * getters, so absent keys become 0, false, an empty string or an empty list, and lenguaje falls
 * back to "texto".
 */
package com.zensarex.pegacodigo

import org.json.JSONArray
import org.json.JSONObject

// Un fragmento de código con sus datos y su historial de ediciones.
// Se pasa a JSON con aJson() y se lee de JSON con de().
data class Fragmento(
    val id: String,
    val titulo: String,
    val lenguaje: String,
    val autor: String,
    val creado: Long,
    val caduca: Long,
    val editable: Boolean,
    val enlace: String,
    val texto: String,
    val editado: Long = 0,
    val editadoPor: String = "",
    val historial: List<String> = emptyList(),
    val ediciones: List<Edicion> = emptyList(),
    val correos: List<String> = emptyList(),
    val todos: Boolean = false,
    val puedeCompartir: Boolean = false,
    val cuentas: List<String> = emptyList(),
    val mio: Boolean = false) {

    // caduca va en segundos; 0 significa que no caduca.
    val caducado: Boolean
        get() = caduca > 0 && caduca <= System.currentTimeMillis() / 1000

    /**
     * The key names here must match the ones read in de(). Renaming a key on only one side
     * silently loses that value on a round trip.
     */
    fun aJson(): JSONObject = JSONObject()
        .put("id", id).put("titulo", titulo).put("lenguaje", lenguaje)
        .put("autor", autor).put("creado", creado).put("caduca", caduca)
        .put("editable", editable).put("enlace", enlace).put("texto", texto)
        .put("editado", editado).put("editado_por", editadoPor)
        .put("historial", JSONArray(historial))
        .put("correos", JSONArray(correos))
        .put("todos", todos)
        .put("puede_compartir", puedeCompartir)
        .put("cuentas", JSONArray(cuentas))
        .put("mio", mio)
        .put("historial_ediciones", JSONArray().apply {
            // A null antes or despues is written as JSONObject.NULL so the key stays present. de()
            // turns it back into null through isNull.
            ediciones.forEach { e ->
                put(JSONObject()
                    .put("indice", e.indice).put("linea", e.linea)
                    .put("cuando", e.cuando)
                    .put("antes", e.antes ?: JSONObject.NULL)
                    .put("despues", e.despues ?: JSONObject.NULL))
            }
        })

    companion object {
        fun de(j: JSONObject): Fragmento {
            // A missing historial array yields an empty list rather than a failure. The correos
            // and cuentas lists below are read the same way.
            val historial = j.optJSONArray("historial")?.let { a ->
                (0 until a.length()).map { a.optString(it) }
            } ?: emptyList()
            return Fragmento(
                id = j.optString("id"), titulo = j.optString("titulo"),
                lenguaje = j.optString("lenguaje", "texto"),
                autor = j.optString("autor"), creado = j.optLong("creado"),
                caduca = j.optLong("caduca"), editable = j.optBoolean("editable"),
                enlace = j.optString("enlace"), texto = j.optString("texto"),
                editado = j.optLong("editado"),
                editadoPor = j.optString("editado_por"),
                historial = historial,
                ediciones = j.optJSONArray("historial_ediciones")?.let { a ->
                    (0 until a.length()).map {
                        // Unlike the lenient opt reads around it, getJSONObject throws
                        // JSONException when an entry is not an object, so a single malformed edit
                        // fails the whole parse.
                        val e = a.getJSONObject(it)
                        // The arguments are positional, so their order must follow Edicion's
                        // constructor parameters rather than the key order used in aJson.
                        Edicion(e.optInt("indice"), e.optString("linea"),
                            if (e.isNull("antes")) null else e.optString("antes"),
                            if (e.isNull("despues")) null else e.optString("despues"),
                            e.optLong("cuando"))
                    }
                } ?: emptyList(),
                correos = j.optJSONArray("correos")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }
                } ?: emptyList(),
                todos = j.optBoolean("todos"),
                puedeCompartir = j.optBoolean("puede_compartir"),
                cuentas = j.optJSONArray("cuentas")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }
                } ?: emptyList(),
                mio = j.optBoolean("mio")
            )
        }
    }
}
