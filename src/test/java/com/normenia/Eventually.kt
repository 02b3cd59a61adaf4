package com.normenia

/** Polls check for up to ten seconds and gives its first non-null answer; fails the test if none comes. */
fun <T> eventually(what: String, check: () -> T?): T {
    // The return leaves eventually from inside the inline lambda. The limit is 100 rounds of 100
    // ms plus the checks' own time.
    repeat(100) { check()?.let { return it }; Thread.sleep(100) }
    throw AssertionError("never: $what")
}
