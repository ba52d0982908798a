/*
 * The start, run by the README's start command: Robolectric is the host standing in for the
 * phone. It installs the keystore stand-in, starts the server stand-in on a free port and points
 * the app's server setting at it, initialises WorkManager (the host's part), opens the launcher
 * (SplashActivity), lets 4.5 s of its clock pass, prints the screen reached and saves PNGs of the
 * splash and of that screen under target/.
 */
package com.zensarex.pegacodigo.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.work.testing.WorkManagerTestInitHelper
import com.zensarex.pegacodigo.Api
import com.zensarex.pegacodigo.SplashActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

fun main() {
    val r = JUnitCore.runClasses(Arranque::class.java)
    r.failures.forEach { println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Arranque {
    @Test
    fun arrancar() {
        AlmacenClaves.instalar()
        Api.servidor = Servidor.arrancar()
        println("Servidor de prueba en ${Servidor.direccion}")
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Deja llegar las respuestas de la frase y de la versión.
        repeat(40) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        println("Frase: ${textos(splash.findViewById(android.R.id.content)).last()}")
        guardar(splash, "target/arranque-splash.png")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500))
        val siguiente = shadowOf(splash).nextStartedActivity
            ?: error("SplashActivity no ha abierto ninguna pantalla")
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(siguiente.component!!.className) as Class<Activity>
        val pantalla = Robolectric.buildActivity(clase, siguiente).setup().get()
        repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        println("Pantalla: ${clase.simpleName}")
        guardar(pantalla, "target/arranque.png")
        println("Imagen: target/arranque.png")
    }

    private fun textos(v: View): List<String> = when (v) {
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun guardar(a: Activity, ruta: String) {
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File(ruta).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
