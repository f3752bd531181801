/*
 * Lists the three successive phases of the link-code screen.
 */
package ru.selnenor.ui.linkcode

enum class LinkCodePhase { SKIP_OR_PIN, PIN_ENTRY, CODE_DISPLAY }
