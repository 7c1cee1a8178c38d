/*
 * Resolves UI text by key for a chosen language. get tries that language's map, then the German
 * map, then returns the key itself, so a missing entry shows as the raw key instead of failing.
 * format adds positional placeholder substitution on top of get, and category translates German
 * category names through its own fixed table.
 */
package agency.falah.imhungry.ui.i18n

/**
 * Leichtgewichtiges i18n (Umschaltung DE/EN/FR).
 * UI-Labels kommen aus Maps.
 */
object I18n {

    val strings: Map<AppLang, Map<String, String>> = mapOf(
        AppLang.EN to EN,
        AppLang.DE to DE,
        AppLang.FR to FR,
    )

    fun get(key: String, lang: AppLang): String =
        strings[lang]?.get(key) ?: strings[AppLang.DE]?.get(key) ?: key

    fun format(key: String, lang: AppLang, vararg args: Any?): String {
        var s = get(key, lang)
        // Each argument i replaces every "{i}", and null becomes empty text; e.g. "{0} of {1}"
        // with 2 and 5 gives "2 of 5", and placeholders without an argument stay as written.
        args.forEachIndexed { i, a -> s = s.replace("{$i}", a?.toString() ?: "") }
        return s
    }

    /** Deutsches Kategorie-Label → übersetzt (Fallback: Original). */
    fun category(germanName: String, lang: AppLang): String {
        // Category names are stored in German, so DE needs no lookup.
        if (lang == AppLang.DE) return germanName
        // The name is trimmed only for the lookup; an unknown name comes back untrimmed.
        return categoryMap[germanName.trim()]?.get(lang) ?: germanName
    }

    /**
     * Holds EN and FR only; names outside it fall through unchanged.
     */
    private val categoryMap: Map<String, Map<AppLang, String>> = mapOf(
        "Bäckerei" to mapOf(AppLang.EN to "Bakery", AppLang.FR to "Boulangerie"),
        "Cerealien" to mapOf(AppLang.EN to "Cereals", AppLang.FR to "Céréales"),
        "Drogerie & Bad" to mapOf(AppLang.EN to "Drugstore & Bath", AppLang.FR to "Droguerie & bain"),
        "Fisch" to mapOf(AppLang.EN to "Fish", AppLang.FR to "Poisson"),
        "Fleisch" to mapOf(AppLang.EN to "Meat", AppLang.FR to "Viande"),
        "Früchte" to mapOf(AppLang.EN to "Fruit", AppLang.FR to "Fruits"),
        "Gemüse" to mapOf(AppLang.EN to "Vegetables", AppLang.FR to "Légumes"),
        "Getränke" to mapOf(AppLang.EN to "Drinks", AppLang.FR to "Boissons"),
        "Haushalt" to mapOf(AppLang.EN to "Household", AppLang.FR to "Maison"),
        "Kekse & Guetzli" to mapOf(AppLang.EN to "Biscuits", AppLang.FR to "Biscuits"),
        "Kochen & Backen" to mapOf(AppLang.EN to "Cooking & Baking", AppLang.FR to "Cuisine & pâtisserie"),
        "Konfitüre & Aufstriche" to mapOf(AppLang.EN to "Jams & Spreads", AppLang.FR to "Confitures & pâtes à tartiner"),
        "Milchprodukte" to mapOf(AppLang.EN to "Dairy", AppLang.FR to "Produits laitiers"),
        "Nüsse" to mapOf(AppLang.EN to "Nuts", AppLang.FR to "Noix"),
        "Pasta & Reis" to mapOf(AppLang.EN to "Pasta & Rice", AppLang.FR to "Pâtes & riz"),
        "Tiefkühl" to mapOf(AppLang.EN to "Frozen", AppLang.FR to "Surgelés"),
        "Öle & Essig" to mapOf(AppLang.EN to "Oils & Vinegar", AppLang.FR to "Huiles & vinaigres"),
        "Sonstiges" to mapOf(AppLang.EN to "Other", AppLang.FR to "Autres"),
    )
}
