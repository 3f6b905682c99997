/*
 * Lists the completion outcomes, with None meaning no outcome is shown.
 */
package io.github.dortalor.coui.kmp.basic

enum class CompleteStateType {
    None,
    Success,
    Failed,
    Waiting
}
