/*
 * Sealed base type whose subclasses carry out their work through execute().
 */
package com.normenia.printer.executor

sealed class PrintRequestExecutor {
    abstract fun execute()
}
