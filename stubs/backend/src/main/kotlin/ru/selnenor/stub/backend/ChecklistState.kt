/*
 * Backend stand-in (stubs/backend), not the product's server: a checklist.
 */
package ru.selnenor.stub.backend

/** A checklist with its items. */
class ChecklistState(val id: String, val title: String, val items: MutableList<ChecklistItemState>)
