/*
 * Creates one instance lazily from the argument of the first call, using double-checked locking;
 * later arguments are ignored.
 */
package com.normenia.utils

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                // Clearing the creator lets its captured references be freed once the instance
                // exists.
                creator = null
                created
            }
        }
    }
}
