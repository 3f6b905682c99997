package io.github.dortalor.coui.kmp.basic

/** Fixed slots a decoration can occupy. */
internal enum class DecorationSlot { Leading, Field, BuiltinTrailing, Trailing, Label }
