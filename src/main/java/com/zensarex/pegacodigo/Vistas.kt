package com.zensarex.pegacodigo

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.IOException

// Piezas comunes de las pantallas, construidas en código, sobre la actividad (o el contexto). Las
// que alguna pantalla llama con el contexto delante tienen también esa forma, que solo reenvía.

/** Lenguajes que se pueden elegir: código que guarda el servidor y nombre que se muestra. */
val LENGUAJES = listOf(
    "texto" to "Texto plano", "kotlin" to "Kotlin", "java" to "Java", "python" to "Python",
    "javascript" to "JavaScript", "php" to "PHP", "html" to "HTML", "css" to "CSS",
    "sql" to "SQL", "bash" to "Bash", "c" to "C", "cpp" to "C++", "csharp" to "C#",
)

/** Caducidades: horas (0, nunca) y texto. */
val CADUCIDADES = listOf(
    0 to "No caduca", 1 to "1 hora", 24 to "1 día", 24 * 7 to "1 semana",
    24 * 30 to "1 mes", 24 * 365 to "1 año",
)

fun nombreLenguaje(codigo: String): String = LENGUAJES.firstOrNull { it.first == codigo }?.second ?: codigo

fun Context.dp(valor: Int): Int = (valor * resources.displayMetrics.density).toInt()

/** Icono de la app en la barra de acción. */
fun Activity.iconoBarra() {
    actionBar?.setIcon(R.drawable.ic_barra)
    actionBar?.setDisplayShowHomeEnabled(true)
}
@JvmName("iconoBarraCon") fun iconoBarra(a: Activity) = a.iconoBarra()

fun Context.columna(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
@JvmName("columnaCon") fun columna(c: Context) = c.columna()

/** Añade una vista a lo ancho (o con las medidas que ya traiga) y el peso que se pida. */
fun LinearLayout.add(v: View, peso: Float = 0f) {
    val lp = v.layoutParams as? LinearLayout.LayoutParams
        ?: LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, context.dp(4), 0, context.dp(4)) }
    lp.weight = peso
    addView(v, lp)
}

fun Context.etiqueta(texto: String, tamaño: Float = 15f, negrita: Boolean = false): TextView =
    TextView(this).apply {
        text = texto
        textSize = tamaño
        setTextColor(0xFF1D2A25.toInt())
        if (negrita) setTypeface(typeface, Typeface.BOLD)
    }
@JvmName("etiquetaCon") fun etiqueta(c: Context, texto: String, medida: Float = 15f, negrita: Boolean = false) = c.etiqueta(texto, medida, negrita)

fun Context.campo(pista: String, multilinea: Boolean = false): EditText = EditText(this).apply {
    hint = pista
    inputType = InputType.TYPE_CLASS_TEXT or
        if (multilinea) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
    if (multilinea) { minLines = 5; gravity = Gravity.TOP or Gravity.START }
}
@JvmName("campoCon") fun campo(c: Context, pista: String, multilinea: Boolean = false) = c.campo(pista, multilinea)

fun Context.selector(opciones: List<String>): Spinner = Spinner(this).apply {
    adapter = ArrayAdapter(this@selector, android.R.layout.simple_spinner_item, opciones).apply {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}

/** Fondo redondeado de botón: su color, otro al pulsarlo y gris si está desactivado. */
fun Context.fondoBoton(normal: Int, pulsado: Int): Drawable {
    fun forma(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(8).toFloat() }
    return StateListDrawable().apply {
        addState(intArrayOf(-android.R.attr.state_enabled), forma(0xFF9E9E9E.toInt()))
        addState(intArrayOf(android.R.attr.state_pressed), forma(pulsado))
        addState(intArrayOf(), forma(normal))
    }
}

fun Context.botonColor(texto: String, normal: Int, pulsado: Int, accion: () -> Unit): Button =
    Button(this).apply {
        text = texto
        isAllCaps = false
        setTextColor(Color.WHITE)
        background = fondoBoton(normal, pulsado)
        setPadding(dp(16), dp(10), dp(16), dp(10))
        setOnClickListener { accion() }
    }

fun Context.botonVerde(texto: String, accion: () -> Unit) =
    botonColor(texto, 0xFF2E7D32.toInt(), 0xFF1B5E20.toInt(), accion)
@JvmName("botonVerdeCon") fun botonVerde(c: Context, texto: String, accion: () -> Unit) = c.botonVerde(texto, accion)

fun Context.botonNaranja(texto: String, accion: () -> Unit) =
    botonColor(texto, 0xFFB9531A.toInt(), 0xFF8F3E12.toInt(), accion)
@JvmName("botonNaranjaCon") fun botonNaranja(c: Context, texto: String, accion: () -> Unit) = c.botonNaranja(texto, accion)

fun Context.botonClaro(texto: String, accion: () -> Unit) =
    botonColor(texto, 0xFFDCEFE2.toInt(), 0xFFB9D6C4.toInt(), accion).apply { setTextColor(0xFF1F4D35.toInt()) }
@JvmName("botonClaroCon") fun botonClaro(c: Context, texto: String, accion: () -> Unit) = c.botonClaro(texto, accion)

fun Context.boton(texto: String, accion: () -> Unit) =
    botonColor(texto, 0xFFE3E6E4.toInt(), 0xFFC4C9C6.toInt(), accion).apply { setTextColor(0xFF1D2A25.toInt()) }

fun Context.fondoCabecera(): Drawable = GradientDrawable(
    GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF2E7D32.toInt(), 0xFF1B5E20.toInt()),
).apply { cornerRadius = dp(12).toFloat() }
@JvmName("fondoCabeceraCon") fun fondoCabecera(c: Context) = c.fondoCabecera()

/** El logo, de [width] dp de ancho y centrado. */
fun Context.logo(width: Int): ImageView = ImageView(this).apply {
    setImageResource(R.drawable.logo_pegacodigo)
    adjustViewBounds = true
    contentDescription = "Pegacódigo"
    layoutParams = LinearLayout.LayoutParams(dp(width), LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { gravity = Gravity.CENTER_HORIZONTAL }
}

fun Context.aviso(texto: String) = Toast.makeText(this, texto, Toast.LENGTH_LONG).show()
@JvmName("avisoCon") fun aviso(c: Context, texto: String) = c.aviso(texto)

/** Texto para el usuario de un fallo: el del servidor, la falta de red o el error sin más. */
fun textoError(e: Throwable): String = when (e) {
    is ApiException -> e.message.orEmpty()
    is IOException -> "No hay conexión con el servidor. Inténtalo más tarde."
    else -> "Ha ocurrido un error: ${e.message ?: e}"
}

/** Hace [tarea] en otro hilo y entrega su resultado, o su fallo, en el hilo principal. */
fun <T> Context.enSegundoPlano(tarea: () -> T, alTerminar: (T) -> Unit, alError: (Exception) -> Unit) {
    val principal = Handler(Looper.getMainLooper())
    Thread {
        try {
            val r = tarea()
            principal.post { alTerminar(r) }
        } catch (e: Exception) {
            principal.post { alError(e) }
        }
    }.start()
}
@JvmName("enSegundoPlanoCon") fun <T> enSegundoPlano(c: Context, tarea: () -> T, alTerminar: (T) -> Unit, alError: (Exception) -> Unit) =
    c.enSegundoPlano(tarea, alTerminar, alError)

/** Sube la cola de la caché; entrega su resultado, o null sin sesión o si falla. */
fun Context.subirPendientes(alTerminar: (Cache.Resultado?) -> Unit) {
    val token = Sesion.token(this) ?: return alTerminar(null)
    val app = applicationContext
    enSegundoPlano({ Cache.sincronizar(app, token) }, alTerminar, { alTerminar(null) })
}
@JvmName("subirPendientesCon") fun subirPendientes(c: Context, alTerminar: (Cache.Resultado?) -> Unit) = c.subirPendientes(alTerminar)
