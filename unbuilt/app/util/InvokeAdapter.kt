package app.util

import kotlin.jvm.internal.Lambda

/** One-argument function whose behaviour is selected by [kind]; [target] is the captured value. */
class InvokeAdapter(val kind: Int, val target: Any?) :
    Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> if (p1 === target) "(this Collection)" else p1.toString()
        1 -> {
            (target as u0.e_2).resumeWith(Result.success(Unit))
            Unit
        }
        2 -> {
            val exception = p1 as Throwable
            @Suppress("UNCHECKED_CAST")
            val copier = target as (Throwable) -> Throwable
            // Keep the copy only if it carries the original message
            runCatching {
                val copy = copier(exception)
                if (exception.message != copy.message && copy.message != exception.toString()) null
                else copy
            }.getOrNull()
        }
        else -> {
            (target as c1.h_2).b()
            Unit
        }
    }
}
