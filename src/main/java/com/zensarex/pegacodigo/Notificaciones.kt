package com.zensarex.pegacodigo

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/* Avisos cuando alguien edita uno de tus fragmentos.
 *
 * Cada cierto tiempo se mira la lista en segundo plano y, si alguien
 * más modificó uno de tus fragmentos, se muestra un aviso. Lo que se
 * conoce de cada fragmento (su id y la hora de su última edición) se
 * guarda en el propio teléfono. */
object Notificaciones {

    private const val PREFS = "avisos"
    private const val CLAVE = "editados"
    private const val INICIADO = "iniciado"
    private const val CANAL = "ediciones"
    private const val TRABAJO = "avisos-ediciones"
    private const val ID_AVISO = 41

    /* Prepara el canal del aviso y deja funcionando la revisión periódica.
     * WorkManager no duplicará la tarea si ya estaba programada. */
    fun programar(c: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canal = NotificationChannel(
                CANAL, "Ediciones de tus fragmentos",
                NotificationManager.IMPORTANCE_DEFAULT,
            )
            c.getSystemService(NotificationManager::class.java).createNotificationChannel(canal)
        }
        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        val revision = PeriodicWorkRequestBuilder<AvisosWorker>(15, TimeUnit.MINUTES).build()
        // KEEP leaves an already scheduled task and its timing untouched.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
            TRABAJO, ExistingPeriodicWorkPolicy.KEEP, revision,
        )
    }

    /* Android 13 en adelante exige permiso explícito para mostrar avisos. */
    fun pedirPermiso(a: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            a.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), ID_AVISO)
        }
    }

    /* Mira la lista de fragmentos y avisa de las ediciones ajenas nuevas.
     * Se llama con la lista ya cargada. */
    @Synchronized
    fun revisar(c: Context, lista: List<Fragmento>, miUsuario: String) {
        val sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // If the stored map can't be read, it starts empty. Every edited fragment then counts as
        // unseen on this pass.
        val vistos = try { JSONObject(sp.getString(CLAVE, "{}") ?: "{}") }
            catch (e: Exception) { JSONObject() }
        val iniciado = sp.getBoolean(INICIADO, false)
        val nuevos = mutableListOf<Fragmento>()
        for (f in lista) {
            if (!f.mio || f.editado <= 0L) continue
            // -1 makes any recorded edit time (always > 0 here) newer than "unknown".
            val conocido = vistos.optLong(f.id, -1L)
            // Solo avisamos si la edición es más reciente que la que
            // teníamos anotada y la hizo otra cuenta. La primera pasada
            // no avisa: sirve para tomar nota del estado actual.
            if (iniciado && miUsuario.isNotBlank() &&
                f.editado > conocido && f.editadoPor != miUsuario
            ) nuevos.add(f)
            // The time is recorded whether or not it is announced, so the same edit never triggers
            // twice.
            vistos.put(f.id, f.editado)
        }
        // Saved before showing the notice, so a failed notice doesn't cause a repeat.
        sp.edit().putString(CLAVE, vistos.toString()).putBoolean(INICIADO, true).apply()
        if (nuevos.isNotEmpty()) mostrarAviso(c, nuevos)
    }

    private fun mostrarAviso(c: Context, nuevos: List<Fragmento>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) return  // sin permiso no se muestra nada
        // Android 12 and later requires a mutability flag; FLAG_UPDATE_CURRENT refreshes any
        // existing intent.
        val entrar = PendingIntent.getActivity(
            c, 0,
            Intent(c, SplashActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // For example, 3 new edits give «Nuevas ediciones en 3 fragmentos».
        val titulo = if (nuevos.size == 1) {
            val f = nuevos[0]
            val nombre = f.titulo.ifBlank { "Sin título" }
            "Nueva edición en «$nombre»"
        } else {
            "Nuevas ediciones en ${nuevos.size} fragmentos"
        }
        // One name per fragment, comma-separated, so the same editor can repeat.
        val quien = nuevos.joinToString { it.editadoPor.ifBlank { "otra cuenta" } }
        val aviso = NotificationCompat.Builder(c, CANAL)
            .setSmallIcon(R.drawable.ic_notificacion)
            .setContentTitle(titulo)
            .setContentText("Editado por $quien")
            .setAutoCancel(true)
            .setContentIntent(entrar)
            .build()
        // A fixed id replaces the previous notice instead of stacking a new one.
        NotificationManagerCompat.from(c).notify(ID_AVISO, aviso)
    }
}
