/*
 * Builds one ImageViewAdapter from an entry's image and video attachments and releases it when the
 * model is cleared.
 */
package ru.cynetra.safediary.fragments.models

import androidx.lifecycle.ViewModel
import ru.cynetra.safediary.ImageViewAdapter
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryDatabase

class ImageViewerModel : ViewModel() {
    private val dao = DiaryDatabase.instance.diaryDao()
    private var _adapter: ImageViewAdapter? = null
    /**
     * Throws until loadData has run.
     */
    val adapter
        get() = _adapter!!
    var fullScreenMode = false
    var currentPageIndex = -1

    fun loadData(entryId: Long) {
        // Only the first call builds the adapter; later calls, even with another entryId, keep it.
        if (_adapter == null) {
            val allAttachments = dao.getAttachments(entryId)

            val attachments = allAttachments.filter {
                it.type == AttachmentType.IMAGE || it.type == AttachmentType.VIDEO
            }
            _adapter = ImageViewAdapter(attachments)
        }
    }

    override fun onCleared() {
        adapter.release()
    }
}
