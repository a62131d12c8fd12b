/*
 * Incident menu screen whose two image buttons lead to the incident list or the new-incident form,
 * while Exit and Back both simply close it. Each forward button finishes the menu after starting
 * its target, so the menu is not kept beneath it.
 */
package za.co.minevel.cas.ui.incident

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import za.co.minevel.cas.R

/**
 * Extends AppCompatActivity directly, so BaseActivity's orientation rule is not applied here.
 */
class IncidentMenu : AppCompatActivity() {
    private val btnMyIncidents: ImageButton by lazy { findViewById<ImageButton>(R.id.btnMyIncidents) }
    private val btnNewIncident: ImageButton by lazy { findViewById<ImageButton>(R.id.btnNewIncident) }
    private val btnExit: Button by lazy { findViewById<Button>(R.id.btnExit) }
    private val btnBack: Button by lazy { findViewById<Button>(R.id.btnBack) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incident_menu)

        btnExit.setOnClickListener {
            finish()
        }

        btnBack.setOnClickListener {
            finish()
        }

        btnMyIncidents.setOnClickListener {
            startActivity(Intent(this, MyIncidents::class.java))
            finish()
        }

        btnNewIncident.setOnClickListener {
            startActivity(Intent(this, NewIncident::class.java))
            finish()
        }
    }
}
