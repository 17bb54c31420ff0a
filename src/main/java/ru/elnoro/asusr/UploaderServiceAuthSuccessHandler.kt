/*
 * No-op callback on Unit, used as the authentication success handler.
 */
package ru.elnoro.asusr

internal object UploaderServiceAuthSuccessHandler : (Unit) -> Unit {
    override fun invoke(p1: Unit) {}
}
