package com.hearst.android.hub

/**
 * The outcome of a use case: a value, or the throwable that stopped it.
 */
sealed class Result<out T> {
    data class Success<out T>(val value: T) : Result<T>()
    data class Failure(val throwable: Throwable) : Result<Nothing>()

    companion object {
        /**
         * Only Exception is caught, so an Error thrown by the block still propagates instead of
         * becoming a Failure.
         */
        inline fun <T> of(block: () -> T): Result<T> = try {
            Success(block())
        } catch (e: Exception) {
            Failure(e)
        }
    }
}

/**
 * Returns the same result, so onSuccess and onFailure can be chained.
 */
inline fun <T> Result<T>.onSuccess(action: (T) -> Unit): Result<T> {
    if (this is Result.Success) action(value)
    return this
}

inline fun <T> Result<T>.onFailure(action: (Throwable) -> Unit): Result<T> {
    if (this is Result.Failure) action(throwable)
    return this
}
