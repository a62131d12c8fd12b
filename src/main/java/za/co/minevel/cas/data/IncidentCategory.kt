/*
 * Incident category with a numeric id, a name, a code, and its sources and destinations held as
 * strings.
 */
package za.co.minevel.cas.data

data class IncidentCategory(val id: Int, val category: String, val categoryCode: String, val sources: String, val destinations: String)
