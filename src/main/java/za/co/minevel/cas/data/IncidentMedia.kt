package za.co.minevel.cas.data

import java.io.Serializable

/**
 * One incident attachment; Serializable so it can travel to MediaViewer as the "media" extra.
 */
data class IncidentMedia(
    val id: Int,
    val createdDate: String,
    val containerId: Int,
    val fileName: String,
    val filePath: String,
    val fileType: String
) : Serializable
