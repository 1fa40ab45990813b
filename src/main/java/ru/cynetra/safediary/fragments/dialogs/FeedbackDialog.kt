/*
 * Builds a feedback form inside a Material alert dialog, prefills the email from the stored user,
 * checks the input and hands the message to FeedbackModel. The dialog reacts only through the
 * model's state LiveData: RUNNING shows progress and disables the controls, IDLE and ERROR hide
 * progress and enable them again, and DONE dismisses with a success toast. The views list collects
 * the controls that are switched on and off together.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.fragment.app.viewModels

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import es.dmoral.toasty.Toasty

import ru.cynetra.safediary.R
import ru.cynetra.safediary.databinding.DialogFeedbackBinding
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.log

class FeedbackDialog : BaseDialogFragment() {

	private lateinit var binding: DialogFeedbackBinding
	private val model: FeedbackModel by viewModels()

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		binding = DialogFeedbackBinding.inflate(LayoutInflater.from(requireActivity()))

		val views = listOf(binding.cancel, binding.send, binding.email, binding.text,
			binding.addLogs, binding.addLogsText, binding.addLogsTextTitle)

		binding.cancel.setOnClickListener {
			log.d("\"Close feedback dialog\" is clicked", true, "ui")
			dismiss()
		}

		val user = DiaryDatabase.instance.diaryDao().getUser()
		// A null user leaves the email field empty.
		binding.email.setText(user?.email)

		binding.send.setOnClickListener {
			log.d("\"Send feedback\" is clicked", true, "ui")
			val email = binding.email.text.toString()
			// Email is optional: an empty field skips the check, while any other text must match
			// the platform email pattern.
			if (email.isNotEmpty()) {
				val matcher = android.util.Patterns.EMAIL_ADDRESS.matcher(email)
				if (!matcher.matches()) {
					binding.email.error = getString(R.string.invalid_email)
					return@setOnClickListener
				}
			}

			val text = binding.text.text.toString()
			if (text.isEmpty()) {
				binding.text.error = getString(R.string.no_text_message)
				return@setOnClickListener
			}

			// Falls back to "settings" both when the key is absent and when there are no
			// arguments.
			val src = arguments?.getString("src", "settings") ?: "settings"

			model.sendFeedback(text, email, binding.addLogs.isChecked, src)
		}

		binding.addLogsText.setOnClickListener {
			binding.addLogs.toggle()
		}

		// Uses the fragment itself as lifecycle owner, since the dialog is built here rather than
		// in a fragment view.
		model.state.observe(this) { state ->
			when (state) {
				FeedbackModel.State.IDLE -> {
					binding.progressBar.visibility = View.GONE
					views.forEach { it.isEnabled = true }
				}
				FeedbackModel.State.RUNNING -> {
					binding.progressBar.visibility = View.VISIBLE
					views.forEach { it.isEnabled = false }
				}
				FeedbackModel.State.DONE -> {
					dismiss()
					Toasty.success(requireActivity(), getString(R.string.thanks_for_feedback))
						.show()
				}
				FeedbackModel.State.ERROR -> {
					Toasty.error(requireActivity(), R.string.wtf_error).show()
					binding.progressBar.visibility = View.GONE
					views.forEach { it.isEnabled = true }
				}
			}
		}

		scheduleKeyboardOpen(binding.text)

		return MaterialAlertDialogBuilder(requireContext())
			.setTitle(R.string.feedback)
			.setView(binding.root)
			.create()
	}
}
