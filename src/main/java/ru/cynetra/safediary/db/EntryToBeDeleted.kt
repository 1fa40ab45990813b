package ru.cynetra.safediary.db

data class EntryToBeDeleted(
        var fileId: String,
        var attachments: List<String>
) {
      /**
       * Declared outside the constructor, so equals and hashCode ignore it.
       */
      var id: Long? = null
}
