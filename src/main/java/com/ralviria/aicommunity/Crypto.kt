/*
 * Encrypts and decrypts strings with AES-GCM under a 256-bit key stretched from a passphrase by
 * PBKDF2, and gives a prefixed SHA-256 hex digest. Each encryption draws a fresh salt and IV and
 * stores them ahead of the ciphertext, so decrypt can rebuild the same key from the passphrase
 * alone.
 */
package com.ralviria.aicommunity

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** On-device AES-GCM encryption; keys are derived locally with PBKDF2. */
object Crypto {
    /**
     * Returns 64 lowercase hex characters, two per digest byte.
     */
    fun sha(s: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(("aic-salt-v1:$s").toByteArray())
        return d.joinToString("") { "%02x".format(it) }
    }

    private fun key(pass: String, salt: ByteArray): SecretKeySpec {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(pass.toCharArray(), salt, 120_000, 256)
        return SecretKeySpec(f.generateSecret(spec).encoded, "AES")
    }

    fun encrypt(plain: String, pass: String): String {
        // A fresh salt per call gives a new key each time, so equal plaintexts encrypt
        // differently.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(pass, salt), GCMParameterSpec(128, iv))
        val ct = c.doFinal(plain.toByteArray())
        // The encoded bytes are 16 salt, 12 IV, then ciphertext plus a 16-byte tag; a 5-byte text
        // gives 49 bytes.
        return "AICENC1:" + android.util.Base64.encodeToString(salt + iv + ct, android.util.Base64.NO_WRAP)
    }

    fun decrypt(data: String, pass: String): String {
        // Text without the marker is returned unchanged.
        if (!data.startsWith("AICENC1:")) return data
        val raw = android.util.Base64.decode(data.removePrefix("AICENC1:"), android.util.Base64.NO_WRAP)
        // These offsets must match the layout written by encrypt.
        val salt = raw.copyOfRange(0, 16); val iv = raw.copyOfRange(16, 28); val ct = raw.copyOfRange(28, raw.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(pass, salt), GCMParameterSpec(128, iv))
        // A wrong passphrase fails tag verification here and throws.
        return String(c.doFinal(ct))
    }
}
