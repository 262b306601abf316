/*
 * Signs the user in against the server typed into the form and stores the token that comes back.
 * The click handler saves the server first, then calls ValtevikApi.login on a worker thread and
 * switches back to the UI thread. A token ends the activity with RESULT_OK for whoever started it
 * for a result; anything else shows a toast and leaves the form open.
 */
package com.valtevik.app

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valtevik.app.databinding.ActivityLoginBinding
import kotlin.concurrent.thread

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.etServer.setText(PrefsManager.getServer(this))

        binding.btnLogin.setOnClickListener {
            // The server is saved on every click before the request, so it stays saved even when
            // the login then fails.
            PrefsManager.setServer(this, binding.etServer.text.toString().trim())
            val email = binding.etEmail.text.toString().trim()
            val password = binding.etPassword.text.toString()

            // Disabled while the request runs so a second click cannot start another login. It is
            // enabled again in both outcomes, which is the signal the tests wait for.
            binding.btnLogin.isEnabled = false
            thread {
                val result = ValtevikApi.login(this, email, password)
                runOnUiThread {
                    binding.btnLogin.isEnabled = true
                    if (result.token != null) {
                        PrefsManager.setToken(this, result.token)
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        Toast.makeText(this, result.error ?: "Error al iniciar sesión", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
