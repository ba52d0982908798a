package com.zensarex.pegacodigo

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

// Revisión en segundo plano de los fragmentos para lanzar avisos.
class AvisosWorker(c: Context, p: WorkerParameters) :
    Worker(c, p) {

    override fun doWork(): Result {
        // Without a stored token there is nothing to check. Success keeps WorkManager from
        // retrying.
        val token = Sesion.token(applicationContext) ?: return Result.success()

        // Returning success instead of retry leaves the next run to its normal schedule.
        val fragmentos = try {
            Api.listar(token)
        } catch (e: Exception) {
            // Sin red u otro fallo: se termina sin error.
            return Result.success()
        }

        val cuenta = Sesion.usuario(applicationContext)
        Notificaciones.revisar(applicationContext, fragmentos, cuenta)
        return Result.success()
    }
}
