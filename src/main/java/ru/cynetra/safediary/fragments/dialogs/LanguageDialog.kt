/*
 * Builds the translation info dialog by reusing the premium dialog layout and replacing its image,
 * title and text with translation content. It logs one analytics event when the dialog is built
 * and another when the contact button is pressed. When the isLangExperimental resource flag is
 * true, an extra notice is shown. When a translator name is set, a credit line appears, and it
 * becomes a clickable link if a URL is also set. The contact button opens FeedbackDialog and tags
 * it with its source.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R

class LanguageDialog: BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Application.logEvent("diary_language_dialog", null)
        val inflater = LayoutInflater.from(requireContext())
        val view: View = inflater.inflate(R.layout.dialog_goto_premium, null)

        view.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.translate_logo)
        view.findViewById<TextView>(R.id.text).text = getString(R.string.translate_text)
        view.findViewById<TextView>(R.id.title).text = getString(R.string.translate_title)
        if (requireActivity().getResources().getBoolean(R.bool.isLangExperimental))
            view.findViewById<TextView>(R.id.text2).visibility = View.VISIBLE


        val author = getString(R.string.author_of_translation_name)
        val authorUrl = getString(R.string.author_of_translation_url)
        val translationAuthor = getString(R.string.author_of_translation, author)
        // An empty name resource means no credit is shown, and the translationAuthor view keeps
        // its layout visibility.
        if (author.isNotEmpty()) {
            view.findViewById<TextView>(R.id.translationAuthor).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.translationAuthor).text = translationAuthor
            // Without a URL the credit stays plain text with no click handler.
            if (authorUrl.isNotEmpty()) {
                // Highlight the author's name at the end of the text as a link
                val string = SpannableString(translationAuthor)
                // This takes the author name to be the tail of the formatted string. For example,
                // "Translated by Ann" has 17 characters and "Ann" has 3, so the span covers
                // indexes 14 to 17.
                val authorStart = translationAuthor.length - author.length
                string.setSpan(
                    ForegroundColorSpan(Color.BLUE),
                    authorStart,
                    translationAuthor.length,
                    0
                )
                string.setSpan(UnderlineSpan(), authorStart, translationAuthor.length, 0)
                view.findViewById<TextView>(R.id.translationAuthor).text = string
                view.findViewById<TextView>(R.id.translationAuthor)
                    .setOnClickListener {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(authorUrl)))
                    }
            }
        }


        // The with block returns the value of create(), so the built dialog is what onCreateDialog
        // returns.
        return with(MaterialAlertDialogBuilder(requireContext())) {
            setView(view)
            // A null listener means Close only dismisses the dialog.
            setNegativeButton(getString(R.string.close), null)
            // The "src" argument tells FeedbackDialog that this dialog opened it.
            setPositiveButton(getString(R.string.contact_us)) { _, _ ->
                FeedbackDialog().apply { arguments = Bundle().apply { putString("src", "lang_dialog") } }
                    .show(parentFragmentManager, FeedbackDialog::class.java.simpleName)
                Application.logEvent("diary_language_dialog_click", null)
            }
            create()
        }
    }
}
