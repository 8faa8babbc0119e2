@file:JvmName("GoogleSignInLauncherKt")

package co.vallalor.google

import java.security.MessageDigest
import java.util.UUID

/**
 * Creates a SHA-256 hashed nonce for secure sign-in requests.
 */
internal fun createHashedNonce(): String {
    val rawNonce = UUID.randomUUID().toString()
    val digest = MessageDigest.getInstance("SHA-256")
    val hashedBytes = digest.digest(rawNonce.toByteArray(Charsets.UTF_8))

    // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest becomes a
    // 64-character string.
    return hashedBytes.joinToString("") { "%02x".format(it) }
}
