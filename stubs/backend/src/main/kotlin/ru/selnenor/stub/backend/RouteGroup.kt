/*
 * Backend stand-in (stubs/backend), not the product's server: a set of routes.
 */
package ru.selnenor.stub.backend

/** One area of the API; [register] adds its routes. */
interface RouteGroup {
    fun register(router: Router)
}
