/*
 * Inflates activity_login and looks up the four views the login screen uses, so LoginActivity
 * reads typed fields instead of calling findViewById itself.
 */
package com.valtevik.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.valtevik.app.R

/** Written by hand: no Gradle here to generate the view binding of activity_login.xml. */
class ActivityLoginBinding(
    val root: View,
    val etServer: EditText,
    val etEmail: EditText,
    val etPassword: EditText,
    val btnLogin: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityLoginBinding {
            // Inflated without a parent and not attached; LoginActivity attaches root itself
            // through setContentView.
            val root = inflater.inflate(R.layout.activity_login, null, false)
            return ActivityLoginBinding(
                root, root.findViewById(R.id.etServer), root.findViewById(R.id.etEmail),
                root.findViewById(R.id.etPassword), root.findViewById(R.id.btnLogin)
            )
        }
    }
}
