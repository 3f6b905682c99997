/*
 * Runs MainActivity end to end in the ComposeHarness against the remote preferences of each bound
 * Xposed framework. A test first seeds those preferences through a listener on
 * XposedServiceHelper. It then starts the activity, clicks through the model picker, search,
 * manual entry and framework chooser, and checks the texts shown. It finally reads the preferences
 * back into SettingsValues. The `xposed.frameworks` system property points at a list file of
 * frameworks. It is set by one test and cleared after every test. A second @After drains the
 * frames of the test's activity.
 */
package io.github.solvebex.bandspoof

import android.content.SharedPreferences
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.libxposed.service.XposedServiceHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** The harness of the running test. */
    private var harness: ComposeHarness? = null

    @After
    fun bindShippedFrameworks() {
        // System properties live for the whole JVM, so without this the file set by the chooser
        // test would still be named in later tests.
        System.clearProperty("xposed.frameworks")
    }

    /**
     * Lets pending frames run out: Robolectric clears the main looper between tests, and a Compose
     * frame callback dropped that way leaves Compose's shared frame dispatch stuck for the next test.
     */
    @After
    fun settleFrames() {
        // Two seconds of frames let pending frame callbacks run before the looper is cleared.
        harness?.advance(2000)
    }

    /** The remote preferences of each framework the stand-in binds, in its order. */
    private fun frameworkPreferences(): List<SharedPreferences> {
        val preferences = mutableListOf<SharedPreferences>()
        // The list is returned right after registering, so it holds only the services the listener
        // was given during this call.
        XposedServiceHelper.registerListener(RuntimeEnvironment.getApplication()) {
            preferences += it.getRemotePreferences(MainActivity.PREFERENCES_GROUP)
        }
        return preferences
    }

    private fun store(preferences: SharedPreferences, enabled: Boolean, source: String, target: String) {
        // commit() writes synchronously, so the values are stored before start() reads them.
        preferences.edit().putBoolean(MainActivity.KEY_ENABLED, enabled)
            .putString(MainActivity.KEY_SOURCE, source).putString(MainActivity.KEY_TARGET, target).commit()
    }

    /**
     * The defaults match a key that was never written. `!!` only unwraps the platform type, since
     * a non-null default is passed.
     */
    private fun stored(preferences: SharedPreferences) = SettingsValues(
        preferences.getBoolean(MainActivity.KEY_ENABLED, false),
        preferences.getString(MainActivity.KEY_SOURCE, "")!!,
        preferences.getString(MainActivity.KEY_TARGET, "")!!,
    )

    /**
     * Starting through the full activity lifecycle and then advancing 500 ms lets the saved values
     * load and show.
     */
    private fun start() = ComposeHarness.start(MainActivity::class.java).also { harness = it }.advance(500)

    /**
     * Looks up the merged node with that text and checks for the Disabled flag. node() throws if
     * no such node exists.
     */
    private fun ComposeHarness.isDisabled(text: String) = SemanticsProperties.Disabled in node(text).config

    @Test
    fun opensWithTheFrameworksSavedValues() {
        // Each chosen model is shown as its catalog label, a newline, then its code.
        store(frameworkPreferences().single(), enabled = true, source = "miwear.watch.m66cn", target = "miwear.watch.n67cn")
        val h = start()
        assertTrue(h.has("已连接 LSPosed 1.10.2 (7199) · API 102"))
        assertTrue(h.has("小米手环 8 国行\nmiwear.watch.m66cn"))
        assertTrue(h.has("小米手环 9 国行\nmiwear.watch.n67cn"))
        assertTrue(h.has("配置：机型替换"))
        // An asset name that does not exist gives an empty catalog rather than an exception.
        assertTrue(ModelCatalog.load(RuntimeEnvironment.getApplication().assets, "missing.tsv").isEmpty())
    }

    @Test
    fun picksAModelBySeriesThenVersion() {
        val h = start()
        // Picking a model is two steps: the field opens a series list, and a series opens its
        // version list.
        h.click(ModelField.SOURCE.title).click("小米手环 9")
        assertTrue(h.has("选择版本"))
        h.click("小米手环 9 NFC 国行")
        assertTrue(h.has("小米手环 9 NFC 国行\nmiwear.watch.n67nfc"))
        // Choosing a source leaves the target field on its empty label.
        assertTrue(h.has(ModelField.TARGET.emptyLabel))
    }

    @Test
    fun searchNarrowsTheListAndAnUnmatchedQueryShowsTheEmptyResult() {
        // Searching "国际" keeps only the two entries whose text holds it, and the count appears in
        // the header.
        val h = start().click(ModelField.TARGET.title)
        h.setText(h.editable(), "国际")
        assertTrue(h.has("搜索结果 · 2 项"))
        assertTrue(h.has("小米手环 9 国际版") && h.has("小米手环 8 国际版"))
        assertFalse(h.has("小米手环 9 国行"))
        h.setText(h.editable(), "不存在")
        assertTrue(h.has("没有匹配的机型"))
    }

    @Test
    fun manualEntryAcceptsAValidCodeFlagsAnInvalidOneAndClears() {
        val h = start().click(ModelField.TARGET.title).click("手动输入型号代码")
        // The error text must match the node's Error property exactly, character for character.
        val rule = "以英文字母或数字开头，可包含 . _ -，最多 96 个字符。"
        // A code that starts with '-' is rejected, and the confirm button is disabled.
        h.setText(h.editable(), "-bad")
        assertTrue(h.nodes(merged = false).any { it.config.getOrNull(SemanticsProperties.Error) == rule })
        assertTrue(h.isDisabled("使用此代码"))
        // Surrounding spaces are trimmed, so the code is accepted and later shown as
        // "custom.code_1".
        h.setText(h.editable(), " custom.code_1 ")
        assertFalse(h.nodes(merged = false).any { it.config.getOrNull(SemanticsProperties.Error) != null })
        h.click("使用此代码")
        assertTrue(h.has("手动输入 · custom.code_1"))
        h.click(ModelField.TARGET.title).click("手动输入型号代码").click("清空选择")
        assertTrue(h.has(ModelField.TARGET.emptyLabel))
    }

    @Test
    fun saveWritesTheFrameworksPreferencesAndAnIssueWritesNothing() {
        val preferences = frameworkPreferences().single()
        store(preferences, enabled = false, source = "miwear.watch.m66cn", target = "")
        // Enabling with no target makes Save stop on TARGET_MISSING, and the stored values stay as
        // seeded.
        val h = start().click("启用表盘工具").click("保存设置")
        assertTrue(h.has(SettingsIssue.TARGET_MISSING.message))
        assertEquals(SettingsValues(false, "miwear.watch.m66cn", ""), stored(preferences))
        h.click(ModelField.TARGET.title).click("小米手环 9").click("小米手环 9 国行").click("保存设置")
        assertEquals(SettingsValues(true, "miwear.watch.m66cn", "miwear.watch.n67cn"), stored(preferences))
        assertTrue(h.has(SaveFeedback.SAVED.text))
        assertTrue(h.has("配置：机型替换"))
    }

    @Test
    fun disableWritesEnabledFalse() {
        val preferences = frameworkPreferences().single()
        // With source equal to target, the summary shows the download-only configuration.
        store(preferences, enabled = true, source = "miwear.watch.m66cn", target = "miwear.watch.m66cn")
        val h = start()
        assertTrue(h.has("配置：仅下载"))
        h.click("停用并保存")
        assertEquals(SettingsValues(false, "miwear.watch.m66cn", "miwear.watch.m66cn"), stored(preferences))
        assertTrue(h.has(SaveFeedback.DISABLED.text))
        assertTrue(h.has("配置已停用"))
    }

    @Test
    fun theChooserSwitchesFrameworksAndReloads() {
        // Each line lists name, version and API level, separated by '|'.
        val list = File.createTempFile("frameworks", ".txt").apply {
            deleteOnExit()
            writeText("LSPosed | 1.10.2 (7199) | 102\nVector | 1.9 | 102\nOld | 0.9 | 93\n")
        }
        System.setProperty("xposed.frameworks", list.path)
        // The list file binds three frameworks, and destructuring takes the first two. The third,
        // at API 93, is shown disabled as too old.
        val (lsposed, vector) = frameworkPreferences()
        store(lsposed, enabled = true, source = "miwear.watch.m66cn", target = "miwear.watch.n67cn")
        store(vector, enabled = false, source = "miwear.watch.o62cn", target = "")
        val h = start()
        assertTrue(h.has("✓ LSPosed 1.10.2 (7199) · API 102"))
        assertTrue(h.isDisabled("Old 0.9 · API 93（API 过旧，不可用）"))
        // Switching frameworks reloads the values from that framework's own preferences: a
        // different source and a disabled setting.
        h.click("Vector 1.9 · API 102")
        assertTrue(h.has("已连接 Vector 1.9 · API 102"))
        assertTrue(h.has("✓ Vector 1.9 · API 102"))
        assertTrue(h.has("Redmi Watch 4 国行\nmiwear.watch.o62cn"))
        assertTrue(h.has("配置已停用"))
    }

    @Test
    fun backStepsOutOfManualFamilyAndSearchInTurn() {
        // Back unwinds one level at a time. Search returns to series browsing, a version list
        // returns to the picker, manual entry returns to the picker, and the picker returns to the
        // main screen.
        val h = start().click(ModelField.SOURCE.title)
        h.setText(h.editable(), "国际")
        h.pressBack()
        assertTrue(h.has("按系列浏览"))
        h.click("小米手环 9").pressBack()
        assertTrue(h.has("选择机型") && h.has("按系列浏览"))
        h.click("手动输入型号代码").pressBack()
        assertTrue(h.has("选择机型") && h.has("按系列浏览"))
        h.pressBack()
        assertTrue(h.has("保存设置"))
    }
}
