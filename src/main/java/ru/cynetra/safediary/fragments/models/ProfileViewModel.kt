package ru.cynetra.safediary.fragments.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import ru.cynetra.safediary.getBeginOfMonth
import ru.cynetra.safediary.getEndOfMonth
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.Tag
import ru.cynetra.safediary.log

class ProfileViewModel : ViewModel() {
    /**
     * Window size: the current month plus the five before it.
     */
    val monthNumber = 6
    private val dao = DiaryDatabase.instance.diaryDao()
    val moodStat: LiveData<List<MoodStat>> = dao.getMoodStat()
    val emptyStat = mutableListOf<EntriesStat>()
    val tags: LiveData<MutableList<Tag>> = dao.getTagsLive()
    val entriesStat: LiveData<List<EntriesStat>>

    init {
        val realEndDate = getEndOfMonth(Date(System.currentTimeMillis()))
        val cal = GregorianCalendar()
        cal.timeInMillis = realEndDate
        // Moves back monthNumber - 1 months, so with 6 the window starts five months before the
        // end month.
        cal.add(Calendar.MONTH, -(monthNumber - 1))
        val beginDate = getBeginOfMonth(Date(cal.timeInMillis))

        val b = Date(beginDate)
        val e = Date(realEndDate)
        log.i("Begin date: $b End date: $e")
        entriesStat =
            dao.getEntriesStat(beginDate, realEndDate)

        // cal still sits on the first month here, and the loop counts forward from it, so nothing
        // may move cal before the loop.
        // one zero entry per month, oldest first, labelled "MM-yyyy"
        for (i in 0 until monthNumber) {
            // Calendar months start at 0, hence +1; month 3 becomes "03".
            val month = (cal.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
            val yearStr = cal.get(Calendar.YEAR).toString()
            val stat = EntriesStat(0, month + "-" + yearStr)
            emptyStat.add(stat)

            cal.add(Calendar.MONTH, 1)
        }
    }
}
