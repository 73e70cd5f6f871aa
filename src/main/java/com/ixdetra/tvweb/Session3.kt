/*
 * The paired account that pairing stores: the server that serves its media, its credentials, and
 * per kind of content the categories hidden on the panel and the order chosen there.
 */
package com.ixdetra.tvweb

data class Session3(
    val server: String,
    val username: String,
    val password: String,
    val hidden: Map<String, Set<String>>,
    val order: Map<String, List<String>>,
)
