/*
 * Reply from getChildren; unlike the device list wrapper, children has no default.
 */
package ru.selnenor.data.api

import ru.selnenor.data.model.Child

data class GetChildrenResponse(
    val children: List<Child>
)
