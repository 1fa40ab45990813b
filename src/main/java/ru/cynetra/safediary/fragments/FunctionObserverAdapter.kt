/*
 * Wraps a one-argument function as a LiveData observer, forwarding each value to it.
 */
package ru.cynetra.safediary.fragments

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

private class FunctionObserverAdapter(private val function: Function1<Any?, Unit>) : Observer<Any?>,
    FunctionAdapter {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equality and hash follow the wrapped function, so two adapters around the same function
     * count as the same observer.
     */
    override fun equals(other: Any?): Boolean {
        val isFunctionEqual = (other is Observer<*>
                && other is FunctionAdapter) && functionDelegate == other.functionDelegate
        return isFunctionEqual
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
