/*
 * Declares an interface whose id-based calls take a string resource id, most of them with a debug
 * object, and return a BinaryResource, a b_2 write handle, a boolean or a long; d() returns a
 * collection of the nested a_2 entries.
 */
package com.facebook.b.b;

import java.io.IOException;
import java.util.Collection;

public interface d_2 {

  interface a_2 {

    String a();
    long b();
    long c();
  }

  interface b_2 {
    void a(com.facebook.cache.common.WriterCallback writer) throws IOException;
    com.facebook.binaryresource.BinaryResource a() throws IOException;
    boolean b();
  }

  boolean a();
  b_2 a(String resourceId, Object debugInfo) throws IOException;
  com.facebook.binaryresource.BinaryResource b(String resourceId, Object debugInfo) throws IOException;
  boolean c(String resourceId, Object debugInfo) throws IOException;
  long b(String resourceId) throws IOException;
  void b();
  /**
   * Takes an a_2, the same type d() returns, so entries from d() can be passed here.
   */
  long a(a_2 entry) throws IOException;
  void c() throws IOException;
  Collection<a_2> d() throws IOException;
}
