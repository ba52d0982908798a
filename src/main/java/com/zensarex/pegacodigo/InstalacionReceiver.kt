package com.zensarex.pegacodigo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

// Recibe el resultado de la instalación de la actualización.
class InstalacionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status counts as STATUS_FAILURE, which goes to the else branch.
        val estado = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE)

        when (estado) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Hace falta que el usuario confirme la instalación en el
                // instalador del sistema.
                val confirmacion = intentConfirmacion(intent) ?: return
                // A receiver's context is not an Activity, so starting one from it needs a new
                // task.
                confirmacion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try { context.startActivity(confirmacion) }
                catch (e: Exception) {
                    avisar(context, "No se ha podido abrir el instalador: ${e.message}")
                }
            }
            PackageInstaller.STATUS_SUCCESS ->
                Toast.makeText(context, "Pegacódigo actualizado.", Toast.LENGTH_LONG).show()

            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                // Se trata como versión firmada con otra clave que la
                // instalada: hay que desinstalar y volver a instalar.
                avisar(context, "No se puede actualizar: la versión nueva está " +
                        "firmada con otra clave que la instalada. Desinstala " +
                        "Pegacódigo e instala la versión nueva desde " +
                        "descargas.example/actualizacion.php.")

            PackageInstaller.STATUS_FAILURE_STORAGE ->
                avisar(context, "No hay espacio en el móvil para instalar " +
                        "la actualización.")

            PackageInstaller.STATUS_FAILURE_ABORTED ->
                avisar(context, "Actualización cancelada.")

            else -> {
                // Covers every other failure code. The system message can be null, so the numeric
                // status is shown instead.
                val mensaje = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                avisar(context, "No se ha podido instalar la actualización: " +
                        (mensaje ?: "error $estado"))
            }
        }
    }

    // Se anota el motivo en Actualizador y se muestra en un toast.
    private fun avisar(c: Context, texto: String) {
        // The reason stays recorded here after the toast has gone.
        Actualizador.error = texto
        Toast.makeText(c, texto, Toast.LENGTH_LONG).show()
    }

    /**
     * API 33 added the typed getParcelableExtra. Older versions only have the untyped, deprecated
     * one.
     */
    @Suppress("DEPRECATION")
    private fun intentConfirmacion(i: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        else i.getParcelableExtra(Intent.EXTRA_INTENT)
}
