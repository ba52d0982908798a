package com.zensarex.pegacodigo

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import com.zensarex.pegacodigo.stubs.Servidor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class ActualizadorTest : Prueba() {
    private val apk = ByteArray(100_000) { (it % 251).toByte() }

    private fun aviso(): AlertDialog {
        esperar { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestDialog() as AlertDialog
    }

    private fun mensaje(d: AlertDialog) = shadowOf(d).message.toString()

    private fun permitirInstalar(si: Boolean = true) = shadowOf(app.packageManager).setCanRequestPackageInstalls(si)

    @Test
    fun conVersionNuevaElAvisoParaElInicioYMasTardeSigue() {
        permitirInstalar(false)
        Servidor.publicarVersion("2.0", 2, apk)
        val splash = abrir(SplashActivity::class.java)
        val d = aviso()
        assertTrue(mensaje(d).startsWith("Ya está disponible Pegacódigo 2.0. Tienes la 1.0."))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500))
        assertNull(shadowOf(splash).nextStartedActivity)
        pulsar(d, DialogInterface.BUTTON_POSITIVE)
        assertTrue(mensaje(d).contains("«Permitir de esta fuente»"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, siguiente(splash).action)
        pulsar(d, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(LoginActivity::class.java.name, siguiente(splash).component?.className)
    }

    private fun pulsar(d: AlertDialog, boton: Int) {
        d.getButton(boton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun conPermisoDescargaCompruebaInstalaYElResultadoLlegaAlReceptor() {
        permitirInstalar()
        Servidor.publicarVersion("2.0", 2, apk)
        abrir(SplashActivity::class.java)
        val d = aviso()
        pulsar(d, DialogInterface.BUTTON_POSITIVE)
        esperar { mensaje(d).endsWith("Instalando… Confirma en la ventana de Android.") }
        assertTrue(d.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled)
        val instalador = app.packageManager.packageInstaller
        // El sistema contesta por el IntentSender que recibió commit().
        val sesion = instalador.openSession(instalador.allSessions.single().sessionId)
        ReflectionHelpers.getField<IntentSender>(Shadow.extract(sesion), "statusReceiver")
            .sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        esperar { ShadowToast.getTextOfLatestToast() == "Pegacódigo actualizado." }
    }

    @Test
    fun unSha256QueNoCoincideFallaYDevuelveLosBotones() {
        permitirInstalar()
        Servidor.publicarVersion("2.0", 2, apk, sha256 = "0".repeat(64))
        abrir(SplashActivity::class.java)
        val d = aviso()
        pulsar(d, DialogInterface.BUTTON_POSITIVE)
        esperar { mensaje(d).contains("no coincide con el publicado. Pulsa «Actualizar» para intentarlo otra vez.") }
        assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled && d.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled)
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun unFalloDelInstaladorSeVuelveAMostrarAlVolver() {
        permitirInstalar()
        Servidor.publicarVersion("2.0", 2, apk)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val d = aviso()
        pulsar(d, DialogInterface.BUTTON_POSITIVE)
        esperar { mensaje(d).contains("Instalando…") }
        splash.pause()
        InstalacionReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        splash.resume()
        assertTrue(mensaje(d).endsWith("Actualización cancelada."))
    }

    @Test
    fun elReceptorPideConfirmarOAvisaDeCadaFallo() {
        val confirmar = Intent("confirmar")
        InstalacionReceiver().onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmar))
        val abierta = shadowOf(app).nextStartedActivity
        assertEquals("confirmar", abierta.action)
        assertTrue(abierta.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        for ((estado, texto) in listOf(
            PackageInstaller.STATUS_FAILURE_CONFLICT to "firmada con otra clave",
            PackageInstaller.STATUS_FAILURE_STORAGE to "No hay espacio",
            PackageInstaller.STATUS_FAILURE_INVALID to "No se ha podido instalar la actualización: error 4",
        )) {
            InstalacionReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, estado))
            assertTrue(texto, Actualizador.error!!.contains(texto))
            assertEquals(Actualizador.error, ShadowToast.getTextOfLatestToast())
        }
    }
}
