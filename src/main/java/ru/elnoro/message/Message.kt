/*
 * Base for the dialogs: each instance holds one AlertDialog.Builder, and show() makes it
 * non-cancelable; subclasses call super.show() first, then configure and display it.
 */
package ru.elnoro.message

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Базовый класс сообщений
 */
abstract class Message(context: Context) {

    /**
     * Отображаемое сообщение
     */
    protected val message: AlertDialog.Builder = AlertDialog.Builder(context)

    /**
     * Отображение сообщения
     */
    protected open fun show() {
        this.message.setCancelable(false)
    }
}
