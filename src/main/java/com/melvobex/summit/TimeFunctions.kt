/*
 * Measures elapsed milliseconds: start resets both marks, and end returns the time since the
 * latest start.
 */
package com.melvobex.summit

object TimeFunctions {
    private var tsStart : Long = System.currentTimeMillis()
    private var tsEnd : Long = System.currentTimeMillis()

    fun start () : Long {
        tsStart = System.currentTimeMillis()
        tsEnd = tsStart
        return tsStart
    }

    fun end () : Long {
        tsEnd = System.currentTimeMillis()
        return tsEnd - tsStart
    }

}
