/*
 * Supplies the localized text for selecting, moving and deleting My List items and groups, and for
 * the empty-state screens for channels, movies and series. The data class holds fixed labels, two
 * message builders that take a count or a group name, and ordered step lists. The companion
 * factory picks the full set for a MacawLanguage. Each call constructs a new instance that callers
 * read field by field, so no state is shared or cached between calls.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.ui.theme.MacawLanguage

/**
 * Plain labels are stored ready to display. The two delete messages are functions, so the count
 * and group name are inserted when the message is shown, in each language's own word order. Every
 * empty-state steps list holds three entries, in the order the user performs them. The newGroup
 * label carries its own leading plus sign in every language, so callers should not add one.
 */
internal data class MyListBulkStrings(
    val selectItems: String,
    val selected: String,
    val moveToGroup: String,
    val delete: String,
    val cancel: String,
    val chooseGroup: String,
    val newGroup: String,
    val moveToParent: String,
    val deleteItemsTitle: String,
    val deleteItemsMessage: (Int) -> String,
    val deleteGroupTitle: String,
    val deleteGroupMessage: (String, Int) -> String,
    val confirmDelete: String,
    val emptyChannelTitle: String,
    val emptyChannelBody: String,
    val emptyChannelSteps: List<String>,
    val emptyMovieTitle: String,
    val emptyMovieBody: String,
    val emptyMovieSteps: List<String>,
    val emptySeriesTitle: String,
    val emptySeriesBody: String,
    val emptySeriesSteps: List<String>
) {
    /**
     * The factory sits in the companion, so a caller needs only a MacawLanguage value to get a
     * complete set of strings.
     */
    companion object {
        /**
         * The when is used as an expression and has no else branch, so it must cover every
         * MacawLanguage value. Adding a language stops this from compiling until a matching branch
         * is written here. Every constructor argument is required, so a new branch must also fill
         * every field.
         */
        fun forLanguage(language: MacawLanguage): MyListBulkStrings = when (language) {
            // The French group message puts its own noun before the name. For example,
            // deleteGroupMessage("Sport", 4) gives "Le groupe Sport contient 4 élément(s). Le
            // groupe et ses favoris seront supprimés."
            MacawLanguage.FRENCH -> MyListBulkStrings(
                selectItems = "Sélectionner des éléments",
                selected = "sélectionné(s)",
                moveToGroup = "Déplacer vers un groupe",
                delete = "Supprimer",
                cancel = "Annuler",
                chooseGroup = "Choisir un groupe",
                newGroup = "+ Nouveau groupe",
                moveToParent = "Déplacer vers la liste principale",
                deleteItemsTitle = "Supprimer les éléments ?",
                deleteItemsMessage = { "Supprimer définitivement $it élément(s) de Ma liste ?" },
                deleteGroupTitle = "Supprimer le groupe ?",
                deleteGroupMessage = { name, count -> "Le groupe $name contient $count élément(s). Le groupe et ses favoris seront supprimés." },
                confirmDelete = "Confirmer la suppression",
                emptyChannelTitle = "Votre liste de chaînes est vide",
                emptyChannelBody = "Ajoutez vos chaînes préférées pour les retrouver ici et les organiser dans vos propres groupes.",
                emptyChannelSteps = listOf("Ouvrez Direct", "Sélectionnez une chaîne", "Appuyez sur le bouton étoile"),
                emptyMovieTitle = "Votre liste de films est vide",
                emptyMovieBody = "Ajoutez des films à Ma liste pour les retrouver rapidement et créer vos propres groupes.",
                emptyMovieSteps = listOf("Ouvrez Films", "Choisissez un film", "Sélectionnez Ajouter à Ma liste"),
                emptySeriesTitle = "Votre liste de séries est vide",
                emptySeriesBody = "Ajoutez des séries à Ma liste pour retrouver vos favoris et organiser ce que vous voulez regarder.",
                emptySeriesSteps = listOf("Ouvrez Séries", "Choisissez une série", "Sélectionnez Ajouter à Ma liste")
            )
            // Spanish questions open with an inverted question mark inside the literal. For
            // example, deleteItemsMessage(2) yields "¿Eliminar permanentemente 2 elemento(s) de Mi
            // lista?". The group message starts directly with the name, as in the English set.
            MacawLanguage.SPANISH -> MyListBulkStrings(
                selectItems = "Seleccionar elementos",
                selected = "seleccionados",
                moveToGroup = "Mover al grupo",
                delete = "Eliminar",
                cancel = "Cancelar",
                chooseGroup = "Elegir un grupo",
                newGroup = "+ Nuevo grupo",
                moveToParent = "Mover a la lista principal",
                deleteItemsTitle = "¿Eliminar elementos?",
                deleteItemsMessage = { "¿Eliminar permanentemente $it elemento(s) de Mi lista?" },
                deleteGroupTitle = "¿Eliminar grupo?",
                deleteGroupMessage = { name, count -> "$name contiene $count elemento(s). El grupo y todos sus favoritos serán eliminados." },
                confirmDelete = "Confirmar eliminación",
                emptyChannelTitle = "Tu lista de canales está vacía",
                emptyChannelBody = "Añade canales favoritos para encontrarlos aquí y organizarlos en tus propios grupos.",
                emptyChannelSteps = listOf("Abrir En vivo", "Seleccionar un canal", "Pulsar el botón de estrella"),
                emptyMovieTitle = "Tu lista de películas está vacía",
                emptyMovieBody = "Añade películas a Mi lista para acceder rápidamente y organizarlas en grupos.",
                emptyMovieSteps = listOf("Abrir Películas", "Elegir una película", "Seleccionar Añadir a Mi lista"),
                emptySeriesTitle = "Tu lista de series está vacía",
                emptySeriesBody = "Añade series a Mi lista para mantener juntas tus favoritas y organizar lo que quieres ver.",
                emptySeriesSteps = listOf("Abrir Series", "Elegir una serie", "Seleccionar Añadir a Mi lista")
            )
            // The Arabic lambdas insert $it, $name and $count through string templates, the same
            // as the other languages. The right-to-left script does not change which argument
            // lands in which placeholder. Any edit must keep these template references inside the
            // quotes.
            MacawLanguage.ARABIC -> MyListBulkStrings(
                selectItems = "تحديد العناصر",
                selected = "محدد",
                moveToGroup = "نقل إلى مجموعة",
                delete = "حذف",
                cancel = "إلغاء",
                chooseGroup = "اختر مجموعة",
                newGroup = "+ مجموعة جديدة",
                moveToParent = "نقل إلى القائمة الرئيسية",
                deleteItemsTitle = "حذف العناصر؟",
                deleteItemsMessage = { "هل تريد حذف $it عنصر \u0646\u0647\u0627\u0626\u064a\u064b\u0627 من قائمتي؟" },
                deleteGroupTitle = "حذف المجموعة؟",
                deleteGroupMessage = { name, count -> "تحتوي المجموعة $name على $count عنصر. سيتم حذف المجموعة وكل عناصرها من المفضلة." },
                confirmDelete = "تأكيد الحذف",
                emptyChannelTitle = "قائمة القنوات فارغة",
                emptyChannelBody = "أضف قنواتك المفضلة لتظهر هنا ولتنظيمها داخل مجموعاتك الخاصة.",
                emptyChannelSteps = listOf("افتح البث المباشر", "اختر قناة", "اضغط زر النجمة"),
                emptyMovieTitle = "قائمة الأفلام فارغة",
                emptyMovieBody = "أضف الأفلام إلى قائمتي للوصول إليها بسرعة وتنظيمها داخل مجموعات.",
                emptyMovieSteps = listOf("افتح الأفلام", "اختر \u0641\u064a\u0644\u0645\u064b\u0627", "اختر إضافة إلى قائمتي"),
                emptySeriesTitle = "قائمة المسلسلات فارغة",
                emptySeriesBody = "أضف المسلسلات إلى قائمتي للوصول إلى مفضلاتك وتنظيم ما تريد مشاهدته.",
                emptySeriesSteps = listOf("افتح المسلسلات", "اختر \u0645\u0633\u0644\u0633\u0644\u064b\u0627", "اختر إضافة إلى قائمتي")
            )
            // In English, deleteItemsMessage(3) gives "Permanently remove 3 item(s) from My
            // List?". deleteGroupMessage("Sports", 5) gives "Sports contains 5 item(s). The group
            // and all of its favorites will be deleted.". A count of zero or one is inserted as it
            // is, with the fixed "(s)" wording in place of real plural forms.
            MacawLanguage.ENGLISH -> MyListBulkStrings(
                selectItems = "Select Items",
                selected = "selected",
                moveToGroup = "Move to Group",
                delete = "Delete",
                cancel = "Cancel",
                chooseGroup = "Choose a group",
                newGroup = "+ New group",
                moveToParent = "Move to main list",
                deleteItemsTitle = "Delete items?",
                deleteItemsMessage = { "Permanently remove $it item(s) from My List?" },
                deleteGroupTitle = "Delete group?",
                deleteGroupMessage = { name, count -> "$name contains $count item(s). The group and all of its favorites will be deleted." },
                confirmDelete = "Confirm delete",
                emptyChannelTitle = "Your channel list is empty",
                emptyChannelBody = "Start adding favorite channels to find them here and organize them into your own groups.",
                emptyChannelSteps = listOf("Open Live", "Focus a channel", "Select the star button"),
                emptyMovieTitle = "Your movie list is empty",
                emptyMovieBody = "Add movies to My List for quick access and organize them into your own groups.",
                emptyMovieSteps = listOf("Open Movies", "Choose a movie", "Select Add to My List"),
                emptySeriesTitle = "Your series list is empty",
                emptySeriesBody = "Add series to My List to keep your favorites together and organize what you want to watch.",
                emptySeriesSteps = listOf("Open Series", "Choose a series", "Select Add to My List")
            )
        }
    }
}
