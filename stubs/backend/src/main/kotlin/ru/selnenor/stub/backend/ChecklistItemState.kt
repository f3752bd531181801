/*
 * Backend stand-in (stubs/backend), not the product's server: a checklist item.
 */
package ru.selnenor.stub.backend

/** One checklist item and who checked it (time in epoch ms). */
class ChecklistItemState(val id: String, val text: String) {
    var checked = false
    var checkedById: String? = null
    var checkedByName: String? = null
    var checkedAt = 0L
}
