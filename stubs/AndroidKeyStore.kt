/*
 * Stand-in for the phone's Android keystore (part of the device; Robolectric has no "AndroidKeyStore"
 * provider): a java.security.Provider by that name with only the services LumaAuthenticator calls, the
 * KeyStore (load, getKey) and the AES KeyGenerator (init with a KeyGenParameterSpec, generateKey). Its keys
 * are real AES keys from the JDK's own generator, held in memory by alias while the provider is installed.
 * AppRule and StartApp install it before MainActivity starts.
 */
package tech.bridarix.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStore private constructor() : Provider("AndroidKeyStore", "1.0", "stand-in for the Android keystore") {
    private val held = ConcurrentHashMap<String, SecretKey>()

    private class Made(provider: Provider, type: String, algorithm: String, private val make: () -> Any) :
        Provider.Service(provider, type, algorithm, "", null, null) {
        override fun newInstance(constructorParameter: Any?) = make()
    }

    init {
        putService(Made(this, "KeyStore", "AndroidKeyStore") { Store() })
        putService(Made(this, "KeyGenerator", "AES") { Generator() })
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]
        // Nothing calls the rest.
        override fun engineContainsAlias(alias: String) = unsupported()
        override fun engineAliases(): Enumeration<String> = unsupported()
        override fun engineSize() = unsupported()
        override fun engineIsKeyEntry(alias: String) = unsupported()
        override fun engineDeleteEntry(alias: String) = unsupported()
        override fun engineIsCertificateEntry(alias: String) = unsupported()
        override fun engineGetCertificate(alias: String): Certificate = unsupported()
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()
        override fun engineGetCreationDate(alias: String): Date = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    /** Like the keystore's, it takes its alias and size from a KeyGenParameterSpec only. */
    private inner class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()

        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "not initialized" }
            val key = KeyGenerator.getInstance("AES").apply { if (s.keySize > 0) init(s.keySize) }.generateKey()
            held[s.keystoreAlias] = key
            return key
        }
    }

    companion object {
        private fun unsupported(): Nothing = throw UnsupportedOperationException("not in the stand-in")

        /** Installs a new, empty keystore in place of any earlier one. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStore())
        }
    }
}
