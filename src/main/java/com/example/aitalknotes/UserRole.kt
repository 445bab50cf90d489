/*
 * Named role with a description; id defaults to a fresh random UUID string per instance.
 */
package com.example.aitalknotes

import java.util.UUID

data class UserRole(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val description: String
)
