/*
 * Data class holding a user's id with first and last names.
 */
package za.co.minevel.cas.data

data class SimpleUser(val id: Int, val firstName: String, val lastName: String)
