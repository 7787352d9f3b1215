/*
 * Hashes a string's bytes with MD5 and returns the digest decoded as a String.
 */
package com.zaldabex.cpd.helper

import java.security.MessageDigest

object Md5Hasher {

    fun md5(data: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = data.toByteArray()
        return String(md.digest(bytes))
    }
}
