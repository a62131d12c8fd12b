package za.co.minevel.cas.helper

import android.content.Context
import android.widget.ArrayAdapter

/**
 * A String spinner adapter; the given layout's root is the TextView showing the selected item.
 */
class CustomSpinnerAdapter(context: Context, resource: Int, items: List<String>) : ArrayAdapter<String>(context, resource, items)
