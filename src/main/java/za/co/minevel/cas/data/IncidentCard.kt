/*
 * Incident summary whose fields are all strings, including status, priority, trip number, vehicle
 * registration and driver id.
 */
package za.co.minevel.cas.data

data class IncidentCard(
    val subject: String,
    val slug: String,
    val createdDate: String,
    val status: String,
    val category: String,
    val priority: String,
    val tripNumber: String,
    val registration: String,
    val driverId: String
)
