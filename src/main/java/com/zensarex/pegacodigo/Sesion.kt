/*
 * Keeps the session token, display name and user in EncryptedSharedPreferences protected by an
 * AES256-GCM master key. Each accessor rebuilds the preferences through prefs, which also deletes
 * the old "sesion" file on every call.
 */
package com.zensarex.pegacodigo

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Sesión del usuario, guardada en preferencias cifradas.
 */
object Sesion {

    private const val PREFS = "sesion_segura"
    private const val PREFS_ANTIGUO = "sesion"

    private fun prefs(c: Context): SharedPreferences {
        val clave = MasterKey.Builder(c)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        val p = EncryptedSharedPreferences.create(
            c, PREFS, clave,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        // Se borran las preferencias antiguas.
        c.deleteSharedPreferences(PREFS_ANTIGUO)
        return p
    }

    /**
     * Returns null when no token is stored, which PlanActivity treats as signed out.
     */
    fun token(c: Context): String? = prefs(c).getString("token", null)

    fun guardar(c: Context, token: String, nombre: String, usuario: String = "") {
        prefs(c).edit().putString("token", token).putString("nombre", nombre)
            .putString("usuario", usuario).apply()
    }

    /**
     * A missing user becomes an empty string.
     */
    fun usuario(c: Context): String = prefs(c).getString("usuario", "").orEmpty()

    /**
     * Clearing removes every key, including the token, so the next token() call returns null.
     */
    fun borrar(c: Context) { prefs(c).edit().clear().apply() }
}
