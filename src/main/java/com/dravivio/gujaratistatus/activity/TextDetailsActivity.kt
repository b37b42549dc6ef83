/*
 * Displays one entry of the shared text list full screen, with a back button that leaves the
 * screen. The list must already hold the requested position when onCreate runs, because the
 * message is indexed straight out of it. A missing extra falls back to position 0.
 */
package com.dravivio.gujaratistatus.activity

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.utilsfile.AppConfig

/** Shows the text status at the "pos" extra of AppConfig.textList. */
class TextDetailsActivity : AppCompatActivity(), View.OnClickListener {

    private var backButton: RelativeLayout? = null
    private var messageView: TextView? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBack -> onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_details)
        backButton = findViewById(R.id.btnBack)
        messageView = findViewById(R.id.txtMessage)
        messageView?.text = AppConfig.textList[intent.getIntExtra("pos", 0)].textMessage
        backButton?.setOnClickListener(this)
    }
}
