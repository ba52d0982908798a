/*
 * Stand-in for the phone's keystore, not a real one. Robolectric has no "AndroidKeyStore", which
 * MasterKey, EncryptedSharedPreferences and EncryptedFile need: this is a small JCA provider by
 * that name with a KeyStore and an AES KeyGenerator that takes KeyGenParameterSpec. The keys live
 * in memory only. The start and the tests call instalar() before the app runs.
 */
package com.zensarex.pegacodigo.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AlmacenClaves {
    private val claves = ConcurrentHashMap<String, SecretKey>()

    fun instalar() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(Proveedor())
    }

    class Proveedor : Provider("AndroidKeyStore", "1.0", "Almacén de claves en memoria") {
        init {
            put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
            put("KeyGenerator.AES", Generador::class.java.name)
        }
    }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = claves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (claves.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            claves[alias] = SecretKeySpec(key.encoded, key.algorithm)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { claves.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(claves.keys.toList())
        override fun engineContainsAlias(alias: String) = claves.containsKey(alias)
        override fun engineSize() = claves.size
        override fun engineIsKeyEntry(alias: String) = claves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Genera una clave AES con el alias y el tamaño que pide el KeyGenParameterSpec y la guarda. */
    class Generador : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var azar = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("Hace falta un KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Se lee por reflexión: la clase del spec es la del sandbox de Robolectric que lo creó.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val tam = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (tam > 0) bits = tam
            if (random != null) azar = random
        }
        override fun engineGenerateKey(): SecretKey {
            val clave = SecretKeySpec(ByteArray(bits / 8).also { azar.nextBytes(it) }, "AES")
            claves[alias ?: throw IllegalStateException("Generador sin iniciar")] = clave
            return clave
        }
    }
}
