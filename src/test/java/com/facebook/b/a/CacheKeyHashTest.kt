/*
 * Checks d_2.a and d_2.b against a local SHA-1 of the key string, encoded as URL-safe Base64
 * without padding. A simple key yields one hash, a multi key one hash per sub-key in order, and an
 * empty multi key an empty list. b returns the first sub-key's hash.
 */
package com.facebook.b.a

import com.facebook.cache.common.MultiCacheKey
import com.facebook.cache.common.SimpleCacheKey
import org.junit.Assert.assertEquals
import org.junit.Test
import java.security.MessageDigest
import java.util.Base64

/** The cache-key hashing call, through Fresco's own CacheKey classes. */
class CacheKeyHashTest {

    private fun sha1(text: String) =
            Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-1").digest(text.toByteArray()))

    @Test
    fun oneHashPerKeyAndPerSubKeyInOrder() {
        val first = SimpleCacheKey("http://127.0.0.1/a.png")
        val second = SimpleCacheKey("http://127.0.0.1/b.png")
        val multi = MultiCacheKey(listOf(first, second))

        assertEquals(listOf(sha1("http://127.0.0.1/a.png")), d_2.a(first))
        assertEquals(listOf(sha1("http://127.0.0.1/a.png"), sha1("http://127.0.0.1/b.png")), d_2.a(multi))
        assertEquals(emptyList<String>(), d_2.a(MultiCacheKey(emptyList())))
        assertEquals(sha1("http://127.0.0.1/a.png"), d_2.b(multi))
    }
}
