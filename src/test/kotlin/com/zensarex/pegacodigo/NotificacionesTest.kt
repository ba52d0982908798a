/*
 * Checks the periodic work that ListaActivity schedules to announce edits. The screen must ask for
 * POST_NOTIFICATIONS and enqueue unique work "avisos-ediciones" that repeats every 15 minutes.
 * Each call to pasada forces one period through the WorkManager test driver, then collects and
 * cancels the posted notifications, so each pass sees only its own. After a first pass that only
 * records state, an edit by luis gives exactly one notification, while a repeat or ana's own edit
 * gives none.
 */
package com.zensarex.pegacodigo

import android.Manifest
import android.app.NotificationManager
import android.app.Notification
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificacionesTest : Prueba() {
    @Test
    fun laListaProgramaLosAvisosYSoloSeAvisaDeEdicionesAjenasNuevas() {
        val ana = entrar("ana")
        val lista = abrir(ListaActivity::class.java)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(lista).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val trabajo = WorkManager.getInstance(app).getWorkInfosForUniqueWork("avisos-ediciones").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, trabajo.state)
        assertEquals(15 * 60_000L, trabajo.periodicityInfo!!.repeatIntervalMillis)
        val avisos = app.getSystemService(NotificationManager::class.java)!!
        fun pasada(): List<Notification> {
            // Marks the period delay as met, so the worker runs now instead of after 15 minutes.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(trabajo.id)
            return shadowOf(avisos).allNotifications.also { avisos.cancelAll() }
        }
        assertTrue(pasada().isEmpty()) // la primera pasada solo toma nota
        val hola = Api.listar(ana).first { it.titulo == "Hola mundo" }
        val luis = Api.entrar("luis", "luis123", "prueba").getString("token")
        // The server stamps editado in whole seconds (milliseconds / 1000), so waiting over a
        // second makes this edit's time later than the state already seen.
        Thread.sleep(1100)
        // luis may edit "Hola mundo" because his email is in its correos list on the server.
        Api.editar(luis, hola.id, hola.titulo, hola.lenguaje, "// luis")
        val aviso = pasada().single()
        assertEquals("Nueva edición en «Hola mundo»", aviso.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Editado por luis", aviso.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(pasada().isEmpty()) // la misma edición no se repite
        Thread.sleep(1100)
        Api.editar(ana, hola.id, hola.titulo, hola.lenguaje, "// ana")
        assertTrue(pasada().isEmpty()) // ni se avisa de las propias
    }
}
