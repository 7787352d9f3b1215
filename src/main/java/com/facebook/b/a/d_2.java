package com.facebook.b.a;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hashes {@link c_2} keys.
 *
 * <p> For an {@link e_2} this gives one hash for each contained key. For any other key
 * it gives a single hash of the key itself.
 */
public final class d_2 {

  /**
   * Hashes come back in sub-key order. An e_2 with no sub-keys gives an empty list.
   */
  public static List<String> a(c_2 key) {
    try {
      List<String> retVal;

      if (key instanceof e_2) {
        e_2 mcKey = (e_2) key;
        retVal = new ArrayList<>(mcKey.a.size());
        for (int i = 0; i < mcKey.a.size(); ++i) {
          c_2 subKey = mcKey.a.get(i);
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

  public static String b(c_2 key) {
    try {
      String retVal;

      if (key instanceof e_2) {
        e_2 mcKey = (e_2) key;
        // Only the first sub-key is hashed, so an e_2 needs at least one sub-key.
        retVal = c(mcKey.a.get(0));
      } else {
        retVal = c(key);
      }

      return retVal;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  private static String c(final c_2 key) throws UnsupportedEncodingException {
    // Hashes the UTF-8 bytes of key.a().
    return com.facebook.common.k.c_2.a(key.a().getBytes("UTF-8"));
  }

}
