package com.zensarex.pegacodigo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.testing.WorkManagerTestInitHelper
import com.zensarex.pegacodigo.stubs.AlmacenClaves
import com.zensarex.pegacodigo.stubs.Servidor
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Base de las pruebas: el host (almacén de claves, servidor de prueba y WorkManager) listo. */
@RunWith(RobolectricTestRunner::class)
abstract class Prueba {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun prepararHost() {
        AlmacenClaves.instalar()
        Api.servidor = Servidor.arrancar()
        Servidor.reiniciar()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    /** Deja correr el hilo principal (y los de fondo) hasta que [cond] se cumpla. */
    fun esperar(cond: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < fin) { "No se cumplió a tiempo" }
            Thread.sleep(20)
        }
    }

    /** Entra como [usuario] (su clave es usuario + "123") y deja la sesión guardada. */
    fun entrar(usuario: String): String {
        val r = Api.entrar(usuario, "${usuario}123", "prueba")
        Sesion.guardar(app, r.getString("token"), r.getString("nombre"), r.getString("usuario"))
        return r.getString("token")
    }

    fun <A : Activity> abrir(c: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(c, intent).setup().get()

    private fun vistas(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

    /** Textos a la vista en la pantalla, uno por línea. */
    fun textos(a: Activity): String = vistas(a.window.decorView)
        .filter { it is TextView && it.isShown }.joinToString("\n") { (it as TextView).text }

    /** Las vistas de texto a la vista que empiezan por [texto]. */
    fun todas(a: Activity, texto: String): List<TextView> = vistas(a.window.decorView)
        .filter { it is TextView && it.isShown && it.text.startsWith(texto) }.map { it as TextView }

    fun vista(a: Activity, texto: String): TextView = todas(a, texto).first()

    /** Escribe [texto] en el campo cuya pista empieza por [pista]. */
    fun escribir(a: Activity, pista: String, texto: String) = (vistas(a.window.decorView)
        .first { it is EditText && it.hint?.startsWith(pista) == true } as EditText).setText(texto)

    fun pulsar(a: Activity, texto: String) { check(vista(a, texto).performClick()) }

    fun siguiente(a: Activity): Intent = shadowOf(a).nextStartedActivity
}
