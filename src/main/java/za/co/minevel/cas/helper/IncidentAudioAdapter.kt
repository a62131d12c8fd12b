package za.co.minevel.cas.helper

import za.co.minevel.cas.R
import za.co.minevel.cas.data.IncidentMedia

/**
 * One microphone-icon card per voice note; each card opens its audio in MediaViewer.
 */
class IncidentAudioAdapter(incidentMediaList: List<IncidentMedia>) :
    IncidentMediaImageAdapter(incidentMediaList, R.layout.item_audio, android.R.drawable.ic_btn_speak_now)
