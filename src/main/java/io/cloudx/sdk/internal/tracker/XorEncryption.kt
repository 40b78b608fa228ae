package io.cloudx.sdk.internal.tracker

import android.util.Base64
import java.security.MessageDigest

/**
 * Scrambles event payloads for the tracking back end: the payload's bytes are XORed with a secret
 * derived from the account id and sent in Base64, next to a campaign id also derived from it.
 */
object XorEncryption {

    fun generateXorSecret(accountId: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(accountId.toByteArray())

    fun generateCampaignIdBase64(accountId: String): String =
        Base64.encodeToString(accountId.toByteArray(), Base64.NO_WRAP)

    fun encrypt(payload: String, secret: ByteArray): String {
        val bytes = payload.toByteArray()
        val scrambled = ByteArray(bytes.size) { i -> (bytes[i].toInt() xor secret[i % secret.size].toInt()).toByte() }
        return Base64.encodeToString(scrambled, Base64.NO_WRAP)
    }
}
