/*
 * Inflates activity_share and gathers the share form's views into one object: URL, title and notes
 * fields, a metadata status line, a progress bar, and Save and Cancel buttons.
 */
package com.valtevik.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.valtevik.app.R

/** Written by hand: no Gradle here to generate the view binding of activity_share.xml. */
class ActivityShareBinding(
    val root: View,
    val etUrl: EditText,
    val etTitle: EditText,
    val etNotes: EditText,
    val metaStatus: TextView,
    val progressBar: ProgressBar,
    val btnSave: Button,
    val btnCancel: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityShareBinding {
            val root = inflater.inflate(R.layout.activity_share, null, false)
            // If an id is missing from the layout, findViewById returns null, and construction
            // fails at the first non-null parameter rather than later on use.
            return ActivityShareBinding(
                root, root.findViewById(R.id.etUrl), root.findViewById(R.id.etTitle),
                root.findViewById(R.id.etNotes), root.findViewById(R.id.metaStatus),
                root.findViewById(R.id.progressBar), root.findViewById(R.id.btnSave),
                root.findViewById(R.id.btnCancel)
            )
        }
    }
}
