/*
 * Wraps the list of ParentWithRole entries under a guardians field.
 */
package ru.selnenor.data.api

data class GuardiansResponse(
    val guardians: List<ParentWithRole>
)
