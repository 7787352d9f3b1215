package com.facebook.b.a;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.MultiCacheKey;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hashes {@link CacheKey} keys.
 *
 * <p> For an {@link MultiCacheKey} this gives one hash for each contained key. For any other key
 * it gives a single hash of the key itself.
 */
public final class d_2 {

  /**
   * Hashes come back in sub-key order. A MultiCacheKey with no sub-keys gives an empty list.
   */
  public static List<String> a(CacheKey key) {
    try {
      List<String> retVal;

      if (key instanceof MultiCacheKey) {
        MultiCacheKey mcKey = (MultiCacheKey) key;
        retVal = new ArrayList<>(mcKey.getCacheKeys().size());
        for (int i = 0; i < mcKey.getCacheKeys().size(); ++i) {
          CacheKey subKey = mcKey.getCacheKeys().get(i);
          retVal.add(c(subKey));
        }
      } else {
        retVal = new ArrayList<>(1);
        retVal.add(c(key));
      }

      return retVal;
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported by Java, so this path is not expected to run.
      throw new RuntimeException(e);
    }
  }

  public static String b(CacheKey key) {
    try {
      String retVal;

      if (key instanceof MultiCacheKey) {
        MultiCacheKey mcKey = (MultiCacheKey) key;
        // Only the first sub-key is hashed, so a MultiCacheKey needs at least one sub-key.
        retVal = c(mcKey.getCacheKeys().get(0));
      } else {
        retVal = c(key);
      }

      return retVal;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  private static String c(final CacheKey key) throws UnsupportedEncodingException {
    // Hashes the UTF-8 bytes of key.getUriString().
    return com.facebook.common.util.SecureHashUtil.makeSHA1HashBase64(key.getUriString().getBytes("UTF-8"));
  }

}
