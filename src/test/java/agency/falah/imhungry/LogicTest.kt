/*
 * Plain JUnit checks, with no app launch, of text lookup and formatting, of language choice from a
 * code or the default locale, and of how a catalog product picks its name and picture.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.CatalogProduct
import agency.falah.imhungry.ui.i18n.AppLang
import agency.falah.imhungry.ui.i18n.DE
import agency.falah.imhungry.ui.i18n.I18n
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.util.Locale

/** Plain rules: text lookup and languages, product names and pictures. */
class LogicTest {
    /**
     * A missing key comes back as itself, format fills {0}, and category trims its input before
     * mapping; a name it doesn't know passes through unchanged.
     */
    @Test fun i18nLooksUpFormatsAndFallsBack() {
        assertEquals(DE.getValue("common.cancel"), I18n.get("common.cancel", AppLang.DE))
        assertEquals("no.such.key", I18n.get("no.such.key", AppLang.FR))
        assertEquals(I18n.get("family.members_other", AppLang.EN).replace("{0}", "3"), I18n.format("family.members_other", AppLang.EN, 3))
        assertEquals("Fruit", I18n.category(" Früchte ", AppLang.EN))
        assertEquals("Zeug", I18n.category("Zeug", AppLang.FR))
    }

    @Test fun appLangFromCodeAndSystem() {
        // The code match ignores case, and unknown or null codes fall back to DE.
        assertEquals(AppLang.FR, AppLang.fromCode("FR"))
        assertEquals(AppLang.DE, AppLang.fromCode("xx"))
        assertEquals(AppLang.DE, AppLang.fromCode(null))
        // The default locale is JVM-wide, so it is restored in finally for the tests that run
        // after.
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.FRENCH); assertEquals(AppLang.FR, AppLang.system())
            Locale.setDefault(Locale.ITALIAN); assertEquals(AppLang.DE, AppLang.system())
        } finally { Locale.setDefault(saved) }
    }

    @Test fun productNameFallsBackToGermanAndCustomPictureWins() {
        val p = CatalogProduct("g", "Obst", "Obst", "Äpfel", name_en = "", name_fr = "Pommes", image = "apple.png")
        // An empty English name counts as missing and falls back to German.
        assertEquals("Äpfel", p.displayName(AppLang.EN))
        assertEquals("Pommes", p.displayName(AppLang.FR))
        // The image name is resolved under the catalog asset folder, and a custom picture path
        // wins as a file URI.
        assertEquals("file:///android_asset/catalog/apple.png", p.assetUri)
        assertEquals("file:///data/x.jpg", p.copy(customImagePath = "/data/x.jpg").assetUri)
        assertFalse(p.copy(image = "").hasImage)
        // Parsed as Catalog.load parses the bundled asset: absent fields keep their defaults.
        val parsed = Gson().fromJson("""[{"guid":"g","category":"Obst","name_de":"Birnen"}]""", Array<CatalogProduct>::class.java)[0]
        // name_en is absent from the JSON, so English falls back to the German name.
        assertEquals("Birnen", parsed.displayName(AppLang.EN))
        assertFalse(parsed.hasImage)
    }
}
