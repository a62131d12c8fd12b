package za.co.minevel.cas.data

/**
 * An incident status as the server lists it; Gson fills it by these field names.
 */
data class Status(val id: Int, val status: String)
