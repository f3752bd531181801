/*
 * Holds one process-wide flag; it starts false on each process start.
 */
package ru.selnenor.ui.permissions

object PermissionNagGate {
    var shownThisProcess = false
}
