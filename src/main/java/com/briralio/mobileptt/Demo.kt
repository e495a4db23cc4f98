/*
 * Holds a mutable name and an empty test method.
 */
package com.briralio.mobileptt

class Demo {
    var name: String = ""

    fun test() {
    }
}
