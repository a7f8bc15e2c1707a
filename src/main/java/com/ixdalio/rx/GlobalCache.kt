/*
 * Holds one lazily created, shared instance carrying a mutable platform id that starts at 60.
 */
package com.ixdalio.rx

class GlobalCache {
    companion object {
        val instance: GlobalCache by lazy { GlobalCache() }
    }

    var platformId:Int = 60
}
