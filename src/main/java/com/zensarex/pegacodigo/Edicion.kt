/*
 * Immutable record of one change: index, line, optional before/after texts, time.
 */
package com.zensarex.pegacodigo

data class Edicion(
    val indice: Int,
    val linea: String,
    val antes: String?,
    val despues: String?,
    val cuando: Long = 0L
)
