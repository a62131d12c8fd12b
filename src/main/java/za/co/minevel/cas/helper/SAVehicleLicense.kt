/*
 * Parses a '%'-delimited vehicle licence disc barcode into registration, make, model, colour, VIN
 * and expiry fields. init picks the layout from the barcode prefix, copies fields by fixed index,
 * then runs checkExpiry to set isDiskExpired. isValid records whether a known prefix was found.
 */
package za.co.minevel.cas.helper

import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import za.co.minevel.cas.Config

class SAVehicleLicense(barcode: String) {
    var isValid: Boolean
    var isDiskExpired = false
    var vehicleRegistration: String? = null
    var vehicleMake: String? = null
    var vehicleModel: String? = null
    var vehicleColour: String? = null
    var vehicleVin: String? = null
    var licenseExpiry: String? = null

    /**
     * Sets isDiskExpired only when licenseExpiry parses as yyyy-MM-dd and today is later; an
     * unparsable date is printed and leaves the flag false.
     */
    private fun checkExpiry() {
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val todayDate = Date()

        val dtExpiryDate: Date
        if (licenseExpiry != null) {
            try {
                dtExpiryDate = df.parse(licenseExpiry!!)!!
                if (todayDate.after(dtExpiryDate)) {
                    isDiskExpired = true
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
    }

    init {
        // A leading '%' makes element 0 empty, so "%MVL%a%b" splits to ["", "MVL", "a", "b"], and
        // the field indices count from there.
        val licenseArray = barcode.split("%".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (Config.DEBUG) {
            for (i in licenseArray.indices) {
                Log.d("CAS", i.toString() + ": " + licenseArray[i])
            }
        }

        // Both prefixes read the same indices, and the barcode needs at least 15 elements after
        // splitting.
        if (barcode.startsWith("%MVL")) {
            vehicleRegistration = licenseArray[6]
            vehicleMake = licenseArray[9]
            vehicleModel = licenseArray[10]
            vehicleColour = licenseArray[11]
            vehicleVin = licenseArray[12]
            licenseExpiry = licenseArray[14]

            checkExpiry()

            isValid = true
        } else if (barcode.startsWith("%L")) {
            vehicleRegistration = licenseArray[6]
            vehicleMake = licenseArray[9]
            vehicleModel = licenseArray[10]
            vehicleColour = licenseArray[11]
            vehicleVin = licenseArray[12]
            licenseExpiry = licenseArray[14]

            checkExpiry()

            isValid = true
        } else {
            // this is likely not a valid barcode
            isValid = false
        }
    }
}
