/*
 * Checks passwords against one pattern: 7 to 16 characters of any kind, with at least one
 * lowercase letter, one uppercase letter and one digit.
 */
package com.ixdalio.rx.utils

import java.util.regex.Pattern

class VerificationUtil {
    private val passwordPattern = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[\\s\\S]{7,16}$"

    companion object {
        @JvmField val instance = VerificationUtil()
        fun getInstance(): VerificationUtil {
            return instance
        }
    }

    fun isPasswordChecked(data: CharSequence?): Boolean {
        val pattern = Pattern.compile(passwordPattern)
        val matcher = pattern.matcher(data)
        return matcher.find()
    }

    fun isNotPasswordChecked(data: CharSequence): Boolean {
        return !isPasswordChecked(data)
    }
}
