package com.zensarex.pegacodigo

import android.content.Context

/** Recuerda, por fragmento, la edición más reciente que se vio en la última visita. */
object Vistos {
    private const val PREFS = "vistos"

    /** Hora (segundos) de la edición más reciente vista la última vez; 0 si nunca se abrió. */
    fun visto(c: Context, id: String): Long =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(id, 0L)

    fun marcar(c: Context, f: Fragmento) {
        val ultima = (f.ediciones.map { it.cuando } + f.editado).max()
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(f.id, ultima).apply()
    }
}
