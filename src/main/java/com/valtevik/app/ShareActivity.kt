/*
 * Takes shared text, keeps the first http or https link in it, and lets the user save that link as
 * a clip with an editable title and notes. onCreate pulls out the link and then either shows the
 * form or first opens LoginActivity through loginLauncher. showForm fetches page metadata on a
 * background thread, fills in the title and then enables saving. The save button runs saveClip on
 * another thread and posts the result back to the UI thread. reauthPending tells the login
 * callback whether it is returning from the first login or from a re-login during a save.
 */
package com.valtevik.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.valtevik.app.databinding.ActivityShareBinding
import java.net.URL
import kotlin.concurrent.thread

class ShareActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShareBinding
    private var sharedUrl = ""
    /**
     * Set by the metadata thread before the save button is enabled, so a save always sees the
     * fetched image URL or null.
     */
    var pendingImageUrl: String? = null
    var reauthPending = false   // true when we're re-authenticating mid-save

    // Launched when no token exists on open, or to re-authenticate after an auth error
    val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // After a re-login the form is already filled, so only saving is re-enabled. Any login
            // result other than RESULT_OK closes the activity.
            if (reauthPending) {
                reauthPending = false
                binding.btnSave.isEnabled = true  // re-enable so the user can save again
            } else {
                showForm()
            }
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShareBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (intent?.action == Intent.ACTION_SEND) {
            sharedUrl = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
            val match = Regex("https?://\\S+").find(sharedUrl)
            sharedUrl = match?.value ?: ""
        }

        if (sharedUrl.isBlank()) {
            Toast.makeText(this, "No se recibió ningún enlace", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        if (!PrefsManager.isLoggedIn(this)) {
            loginLauncher.launch(Intent(this, LoginActivity::class.java))
        } else {
            showForm()
        }
    }

    private fun showForm() {
        binding.etUrl.setText(sharedUrl)
        binding.etTitle.setText("Cargando…")
        binding.etTitle.isEnabled = false
        binding.btnSave.isEnabled = false

        thread {
            val meta = ValtevikApi.fetchPageMeta(sharedUrl)
            pendingImageUrl = meta.imageUrl  // cache for saveClip

            runOnUiThread {
                // With no page title the URL host is used, for example "a.com". A URL that fails
                // to parse gives an empty title.
                binding.etTitle.setText(meta.title ?: runCatching { URL(sharedUrl).host }.getOrDefault(""))
                binding.etTitle.isEnabled = true
                binding.btnSave.isEnabled = true
                binding.metaStatus.text = when {
                    meta.title != null && meta.imageUrl != null -> "✓ Título e imagen encontrados"
                    meta.title != null -> "✓ Título encontrado  ·  sin imagen"
                    else -> ""
                }
            }
        }

        binding.btnSave.setOnClickListener {
            val url = binding.etUrl.text.toString().trim()
            val title = binding.etTitle.text.toString().trim()
            val notes = binding.etNotes.text.toString().trim()

            if (url.isBlank()) {
                binding.etUrl.error = "URL requerida"
                return@setOnClickListener
            }

            // Disables the save button so a second tap cannot start another save while this one
            // runs.
            setLoading(true)
            thread {
                val result = ValtevikApi.saveClip(this, url, title, notes, pendingImageUrl)
                runOnUiThread {
                    setLoading(false)
                    when {
                        result.ok -> {
                            Toast.makeText(this, "✓ Guardado en Valtevik", Toast.LENGTH_SHORT).show()
                            finish()
                        }
                        result.isAuthError -> {
                            // Invalidate stale token then open LoginActivity inside the app
                            PrefsManager.clearToken(this)
                            // Must be set before launching, or the callback would call showForm
                            // again, refetch the metadata and overwrite the edited title.
                            reauthPending = true
                            loginLauncher.launch(Intent(this, LoginActivity::class.java))
                        }
                        else -> Toast.makeText(this, result.error ?: "Error al guardar", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        binding.btnCancel.setOnClickListener { finish() }
    }

    fun setLoading(loading: Boolean) {
        binding.btnSave.isEnabled = !loading
        binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
    }
}
