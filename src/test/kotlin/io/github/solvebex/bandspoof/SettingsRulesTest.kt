/*
 * Checks the settings rules without Robolectric: code validity in ModelPolicy, issue detection,
 * trimming and the download-only flag in SettingsValues, and model filtering by search terms in
 * filterModels.
 */
package io.github.solvebex.bandspoof

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsRulesTest {

    @Test
    fun modelPolicyFollowsTheManualEditorRule() {
        assertTrue(ModelPolicy.isValidToken("miwear.watch.n67cn"))
        // The prefix is 7 characters, so 7 + 89 = 96 is accepted and 97 is rejected.
        assertTrue(ModelPolicy.isValidToken("9a_b-c." + "x".repeat(89)))
        assertFalse(ModelPolicy.isValidToken("9a_b-c." + "x".repeat(90)))
        assertFalse(ModelPolicy.isValidToken(""))
        // Codes must start with a letter or digit, may not contain spaces, and may not use
        // non-ASCII characters.
        assertFalse(ModelPolicy.isValidToken(".watch"))
        assertFalse(ModelPolicy.isValidToken("watch n67"))
        assertFalse(ModelPolicy.isValidToken("手环9"))
    }

    @Test
    fun issueBlocksInvalidCodesAndAnEnabledSettingWithoutBothModels() {
        // A disabled setting with empty models has no issue.
        assertNull(SettingsValues(enabled = false, source = "", target = "").issue())
        assertNull(SettingsValues(enabled = true, source = "a.b", target = "c").issue())
        assertEquals(SettingsIssue.SOURCE_MISSING, SettingsValues(enabled = true, source = "", target = "c").issue())
        assertEquals(SettingsIssue.TARGET_MISSING, SettingsValues(enabled = true, source = "a", target = "").issue())
        // An invalid code is reported even when the setting is disabled.
        assertEquals(SettingsIssue.SOURCE_INVALID, SettingsValues(enabled = false, source = "-a", target = "").issue())
        assertEquals(SettingsIssue.TARGET_INVALID, SettingsValues(enabled = true, source = "a", target = "c d").issue())
        // normalized() strips surrounding spaces and tabs from both codes.
        assertEquals(SettingsValues(true, "a", "b"), SettingsValues(true, " a\t", "b ").normalized())
        // downloadOnly is true when source equals target, and false for the empty disabled
        // setting.
        assertTrue(SettingsValues(true, "a", "a").downloadOnly)
        assertFalse(SettingsValues(false, "", "").downloadOnly)
    }

    @Test
    fun filterModelsMatchesEveryTermInLabelFamilyOrCode() {
        val band = ModelCatalog.Entry("miwear.watch.n67cn", "小米手环 9 国行", "小米手环 9", true)
        val global = ModelCatalog.Entry("miwear.watch.n67gl", "小米手环 9 国际版", "小米手环 9", false)
        val redmi = ModelCatalog.Entry("miwear.watch.o62cn", "Redmi Watch 4 国行", "Redmi Watch 4", true)
        val all = listOf(band, global, redmi)
        // A query made only of ASCII and ideographic (U+3000) spaces filters nothing.
        assertEquals(all, filterModels(all, " \u3000 "))
        // "手环9" matches "手环 9", so spaces inside the label are ignored when matching.
        assertEquals(listOf(band, global), filterModels(all, "手环9"))
        // Terms split on U+3000 too. "CN" matches codes ending in "cn", so matching ignores case.
        assertEquals(listOf(band, redmi), filterModels(all, "国行\u3000CN"))
        // "redmiwatch" matches the third entry's label with its space removed.
        assertEquals(listOf(redmi), filterModels(all, "redmiwatch 国行"))
        // Every term must match. "gl" matches only the second entry, which lacks "国行", so nothing
        // remains.
        assertEquals(emptyList<ModelCatalog.Entry>(), filterModels(all, "手环 国行 gl"))
    }
}
