package za.co.minevel.cas.ui.incident

import com.google.gson.reflect.TypeToken
import za.co.minevel.cas.data.Status

// This class is used to decode the list of statuses from the API
class StatusListTypeToken : TypeToken<List<Status>>()
