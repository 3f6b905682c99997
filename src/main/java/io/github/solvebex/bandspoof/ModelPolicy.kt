package io.github.solvebex.bandspoof

object ModelPolicy {
    /** An ASCII letter or digit, then letters, digits, '.', '_' or '-': 96 characters at most. */
    private val token = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,95}")

    fun isValidToken(value: String): Boolean = token.matches(value)
}
