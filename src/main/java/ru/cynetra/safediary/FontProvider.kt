/*
 * Holds the fixed font catalogue and looks fonts up by id. When an id is unknown it falls back to
 * the first entry, whose resource 0 stands for the default typeface.
 */
package ru.cynetra.safediary

object FontProvider {

    val data = listOf(
        Font(0,"Roboto", 0, ""),
        Font(1,"Marck Script",  R.font.marck_script, "marck_script.ttf"),
        Font(2,"\u0421omfortaa",  R.font.comfortaa, "comfortaa.ttf"),
        Font(3,"Neucha", R.font.neucha, "neucha.ttf"),
        Font(4,"Open Sans", R.font.open_sans, "open_sans.ttf"),
        Font(5,"Amatic Sc", R.font.amatic_sc, "amatic_sc.ttf"),
        Font(6,"Pacifico", R.font.pacifico, "pacifico.ttf"),
        Font(7,"Alegreya", R.font.alegreya, "alegreya.ttf"),
        Font(8,"Anonymous Pro", R.font.anonymous_pro, "anonymous_pro.ttf"),
        Font(9,"Gabriela", R.font.gabriela, "gabriela.ttf"),
        Font(10,"Harmony", R.font.harmony, "harmony.ttf"),
    )

    fun getFontById(id: Int, logError: Boolean = true) : Font {
        // Searches linearly on the id field; for example, id 42 logs an error unless logError is
        // false, then returns the Roboto entry.
        return data.find { it.id == id } ?: run {
            if (logError)
                log.e("Can't find font $id!", true)
            data[0]
        }
    }
}
