/*
 * Immutable channel record used by the rail; categoria defaults to empty.
 */
package com.ixdetra.tvweb

data class CanalInfo(
    val id: Int,
    val nombre: String,
    val num: Int,
    val logo: String,
    val categoria: String = "",
)
