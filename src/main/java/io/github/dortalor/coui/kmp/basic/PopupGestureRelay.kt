/*
 * Holds mutable state shared by the main popup list and its submenu while one gesture moves
 * between them.
 */
package io.github.dortalor.coui.kmp.basic

/**
 * popup 菜单中主列表与子菜单之间共享的手势中继状态。
 */
internal class PopupGestureRelay {
    var mainHost: PopupListGestureHost? = null
    var subHost: PopupListGestureHost? = null
    var subPanel: PopupRelayTarget? = null
    var transferredPress: Float = 0f
    var subInteractive: Boolean = true
    /** 本次按下是否已进入子菜单。 */
    var subEntered: Boolean = false
}
