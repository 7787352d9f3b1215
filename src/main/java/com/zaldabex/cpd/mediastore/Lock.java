/*
 * An empty final class with no members, so its instances hold no state.
 */
package com.zaldabex.cpd.mediastore;

final class Lock {
}
