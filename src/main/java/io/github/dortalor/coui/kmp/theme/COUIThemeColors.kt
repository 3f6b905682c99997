/*
 * Holds a fixed table of Compose colors: each named entry pairs a light and a night set of eleven
 * tokens, written as 0xAARRGGBB literals whose top byte is alpha. Callers read an entry directly,
 * read Singles, which builds a fresh ten-element list of the Single entries on each access, or
 * call overlay, which switches on the identity and passes that identity's six overlay entries in
 * Default-to-Fifth order to pick, which then switches on the set. Overlay thus reaches thirty-six
 * entries and never returns the plain identity entries, the Single entries or DefaultPatchR.
 * Entries are object vals, built once and shared by every caller.
 */
package io.github.dortalor.coui.kmp.theme

import androidx.compose.ui.graphics.Color

/**
 * COUI theme color palette.
 *
 * Each entry holds a light and a night token set. [overlay] picks the entry for an
 * identity color and an overlay set; [Singles] lists the single-color themes.
 */
object COUIThemeColors {

    /**
     * One palette of this object: a light and a night token set. It shares its name with the
     * role-based [io.github.dortalor.coui.kmp.theme.COUIThemeColor] that fromColor builds; inside
     * this object the name means this palette.
     */
    data class COUIThemeColor(
        val light: COUIThemeColorTokens,
        val night: COUIThemeColorTokens,
    )

    /** The palette tokens of one mode, light or night. */
    data class COUIThemeColorTokens(
        val colorAccent: Color,
        val colorPrimary: Color,
        val colorPressBg: Color,
        val colorSecondAccent: Color,
        val goHeyTtsAgentThinkCandidateOff: Color,
        val goHeyTtsAgentThinkCandidateOn: Color,
        val goHeyTtsAgentThinkCandidateWait: Color,
        val highPressBg: Color,
        val highlight: Color,
        val originBlue: Color,
        val secondPressBg: Color,
    )

    /**
     * Light mode uses one RGB, 0080FF, for every token and varies only alpha. Accent, primary,
     * highPressBg, highlight and originBlue are opaque. The three press and second-accent tokens
     * are at 0x26 (38/255, about 15%). Off, On and Wait are at 0x4D, 0x1F and 0x66 (about 30%, 12%
     * and 40%). Night splits into two RGBs. Most tokens use 1A8CFF, with press raised to 0x40
     * (about 25%) and On to 0x33 (20%). Wait, highlight and originBlue take 5C9DFF, so in night
     * mode highlight is not the same color as colorAccent.
     */
    val Blue: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF0080FF),
            colorPrimary = Color(0xFF0080FF),
            colorPressBg = Color(0x260080FF),
            colorSecondAccent = Color(0x260080FF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D0080FF),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F0080FF),
            goHeyTtsAgentThinkCandidateWait = Color(0x660080FF),
            highPressBg = Color(0xFF0080FF),
            highlight = Color(0xFF0080FF),
            originBlue = Color(0xFF0080FF),
            secondPressBg = Color(0x260080FF),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF1A8CFF),
            colorPrimary = Color(0xFF1A8CFF),
            colorPressBg = Color(0x401A8CFF),
            colorSecondAccent = Color(0x401A8CFF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D1A8CFF),
            goHeyTtsAgentThinkCandidateOn = Color(0x331A8CFF),
            goHeyTtsAgentThinkCandidateWait = Color(0x665C9DFF),
            highPressBg = Color(0xFF1A8CFF),
            highlight = Color(0xFF5C9DFF),
            originBlue = Color(0xFF5C9DFF),
            secondPressBg = Color(0x401A8CFF),
        ),
    )
    /**
     * Light mode uses 00BD13 for accent, primary, the press and second-accent tokens, Off and On.
     * Wait, highPressBg, highlight and originBlue use a second RGB, 00990F, so here highlight is
     * not the accent color. Night uses one RGB, 24B232, for all eleven tokens: press at 0x40
     * (about 25%), On at 0x33 (20%), Off at 0x4D and Wait at 0x66. BlueFifth repeats this night
     * set in every token except secondPressBg. The two are written as separate literals, so
     * editing one leaves the other unchanged.
     */
    val Green: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF00BD13),
            colorPrimary = Color(0xFF00BD13),
            colorPressBg = Color(0x2600BD13),
            colorSecondAccent = Color(0x2600BD13),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D00BD13),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F00BD13),
            goHeyTtsAgentThinkCandidateWait = Color(0x6600990F),
            highPressBg = Color(0xFF00990F),
            highlight = Color(0xFF00990F),
            originBlue = Color(0xFF00990F),
            secondPressBg = Color(0x2600BD13),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF24B232),
            colorPrimary = Color(0xFF24B232),
            colorPressBg = Color(0x4024B232),
            colorSecondAccent = Color(0x4024B232),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D24B232),
            goHeyTtsAgentThinkCandidateOn = Color(0x3324B232),
            goHeyTtsAgentThinkCandidateWait = Color(0x6624B232),
            highPressBg = Color(0xFF24B232),
            highlight = Color(0xFF24B232),
            originBlue = Color(0xFF24B232),
            secondPressBg = Color(0x4024B232),
        ),
    )
    /**
     * Light mode uses EB3B2F for accent, primary, press, second accent, Off and On. It uses DB382C
     * for Wait, highPressBg, highlight and originBlue. secondPressBg takes a third RGB, EC3E50, at
     * alpha 0x4C (76/255, about 30%). Night repeats that exact value, and so does RedDefault in
     * both modes. The rest of night uses EB493D, with press at 0x40 and On at 0x33, and FF6C61 for
     * Wait and the three opaque highlight-style tokens.
     */
    val Red: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFEB3B2F),
            colorPrimary = Color(0xFFEB3B2F),
            colorPressBg = Color(0x26EB3B2F),
            colorSecondAccent = Color(0x26EB3B2F),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DEB3B2F),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FEB3B2F),
            goHeyTtsAgentThinkCandidateWait = Color(0x66DB382C),
            highPressBg = Color(0xFFDB382C),
            highlight = Color(0xFFDB382C),
            originBlue = Color(0xFFDB382C),
            secondPressBg = Color(0x4CEC3E50),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFEB493D),
            colorPrimary = Color(0xFFEB493D),
            colorPressBg = Color(0x40EB493D),
            colorSecondAccent = Color(0x40EB493D),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DEB493D),
            goHeyTtsAgentThinkCandidateOn = Color(0x33EB493D),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FF6C61),
            highPressBg = Color(0xFFFF6C61),
            highlight = Color(0xFFFF6C61),
            originBlue = Color(0xFFFF6C61),
            secondPressBg = Color(0x4CEC3E50),
        ),
    )
    /**
     * Light mode follows the Red layout. FF7700 covers accent, primary, the press tokens, Off and
     * On. EB6E00 covers Wait, highPressBg, highlight and originBlue. secondPressBg is a separate
     * FD8326 at 0x4C, and night and OrangeDefault repeat it. Night uses F08222 for the other ten
     * tokens. Its Off alpha is 0x66, the same as Wait, so in night mode
     * goHeyTtsAgentThinkCandidateOff and goHeyTtsAgentThinkCandidateWait are equal Color values.
     */
    val Orange: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFFF7700),
            colorPrimary = Color(0xFFFF7700),
            colorPressBg = Color(0x26FF7700),
            colorSecondAccent = Color(0x26FF7700),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFF7700),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFF7700),
            goHeyTtsAgentThinkCandidateWait = Color(0x66EB6E00),
            highPressBg = Color(0xFFEB6E00),
            highlight = Color(0xFFEB6E00),
            originBlue = Color(0xFFEB6E00),
            secondPressBg = Color(0x4CFD8326),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFF08222),
            colorPrimary = Color(0xFFF08222),
            colorPressBg = Color(0x40F08222),
            colorSecondAccent = Color(0x40F08222),
            goHeyTtsAgentThinkCandidateOff = Color(0x66F08222),
            goHeyTtsAgentThinkCandidateOn = Color(0x33F08222),
            goHeyTtsAgentThinkCandidateWait = Color(0x66F08222),
            highPressBg = Color(0xFFF08222),
            highlight = Color(0xFFF08222),
            originBlue = Color(0xFFF08222),
            secondPressBg = Color(0x4CFD8326),
        ),
    )
    /**
     * Uses the same layout as Orange. Light mode uses FFB200 for accent, primary, press, second
     * accent, Off and On, and DB9A00 for Wait and the three opaque highlight tokens. secondPressBg
     * is FFBB0E at 0x4C in both modes, a value YellowDefault also uses. Night uses E5A100 for the
     * rest, with press at 0x40 and On at 0x33. Off and Wait are both at 0x66, so those two night
     * tokens hold the same color.
     */
    val Yellow: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFFFB200),
            colorPrimary = Color(0xFFFFB200),
            colorPressBg = Color(0x26FFB200),
            colorSecondAccent = Color(0x26FFB200),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFFB200),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFFB200),
            goHeyTtsAgentThinkCandidateWait = Color(0x66DB9A00),
            highPressBg = Color(0xFFDB9A00),
            highlight = Color(0xFFDB9A00),
            originBlue = Color(0xFFDB9A00),
            secondPressBg = Color(0x4CFFBB0E),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFE5A100),
            colorPrimary = Color(0xFFE5A100),
            colorPressBg = Color(0x40E5A100),
            colorSecondAccent = Color(0x40E5A100),
            goHeyTtsAgentThinkCandidateOff = Color(0x66E5A100),
            goHeyTtsAgentThinkCandidateOn = Color(0x33E5A100),
            goHeyTtsAgentThinkCandidateWait = Color(0x66E5A100),
            highPressBg = Color(0xFFE5A100),
            highlight = Color(0xFFE5A100),
            originBlue = Color(0xFFE5A100),
            secondPressBg = Color(0x4CFFBB0E),
        ),
    )

    // Overlay sets per identity color
    val GreenDefault: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF2FB152),
            colorPrimary = Color(0xFF2FB152),
            colorPressBg = Color(0x2639BF56),
            colorSecondAccent = Color(0x2639BF56),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D2FB152),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F2FB152),
            goHeyTtsAgentThinkCandidateWait = Color(0x662FB152),
            highPressBg = Color(0xFF2FB152),
            highlight = Color(0xFF2FB152),
            originBlue = Color(0xFF2FB152),
            secondPressBg = Color(0x4C2EC84E),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF2EB85A),
            colorPrimary = Color(0xFF2EB85A),
            colorPressBg = Color(0x4D2AD181),
            colorSecondAccent = Color(0x4D2AD181),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D2EB85A),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F2EB85A),
            goHeyTtsAgentThinkCandidateWait = Color(0x662EB85A),
            highPressBg = Color(0xFF2EB85A),
            highlight = Color(0xFF2EB85A),
            originBlue = Color(0xFF2EB85A),
            secondPressBg = Color(0x4C2EC84E),
        ),
    )
    /**
     * First Green overlay set, returned by overlay(Green, First). Light mode uses 2BD982 for every
     * token: press tokens at 0x26, On at 0x1F and secondPressBg at 0x4C (about 30%). Night
     * switches to 00C570, with press at 0x4D and On at 0x33. Night secondPressBg keeps the light
     * RGB 2BD982 at 0x4C, so both modes share that one token.
     */
    val GreenFirst: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF2BD982),
            colorPrimary = Color(0xFF2BD982),
            colorPressBg = Color(0x262BD982),
            colorSecondAccent = Color(0x262BD982),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D2BD982),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F2BD982),
            goHeyTtsAgentThinkCandidateWait = Color(0x662BD982),
            highPressBg = Color(0xFF2BD982),
            highlight = Color(0xFF2BD982),
            originBlue = Color(0xFF2BD982),
            secondPressBg = Color(0x4C2BD982),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF00C570),
            colorPrimary = Color(0xFF00C570),
            colorPressBg = Color(0x4D00C570),
            colorSecondAccent = Color(0x4D00C570),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D00C570),
            goHeyTtsAgentThinkCandidateOn = Color(0x3300C570),
            goHeyTtsAgentThinkCandidateWait = Color(0x6600C570),
            highPressBg = Color(0xFF00C570),
            highlight = Color(0xFF00C570),
            originBlue = Color(0xFF00C570),
            secondPressBg = Color(0x4C2BD982),
        ),
    )
    /**
     * Second Green overlay set. Both modes use the single RGB 59865E, so light and night differ
     * only in alpha. colorPressBg and colorSecondAccent go from 0x26 to 0x4D (about 15% to 30%),
     * and On goes from 0x1F to 0x33 (about 12% to 20%). Every other token, including secondPressBg
     * at 0x4C, is the same in both modes.
     */
    val GreenSecond: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF59865E),
            colorPrimary = Color(0xFF59865E),
            colorPressBg = Color(0x2659865E),
            colorSecondAccent = Color(0x2659865E),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D59865E),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F59865E),
            goHeyTtsAgentThinkCandidateWait = Color(0x6659865E),
            highPressBg = Color(0xFF59865E),
            highlight = Color(0xFF59865E),
            originBlue = Color(0xFF59865E),
            secondPressBg = Color(0x4C59865E),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF59865E),
            colorPrimary = Color(0xFF59865E),
            colorPressBg = Color(0x4D59865E),
            colorSecondAccent = Color(0x4D59865E),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D59865E),
            goHeyTtsAgentThinkCandidateOn = Color(0x3359865E),
            goHeyTtsAgentThinkCandidateWait = Color(0x6659865E),
            highPressBg = Color(0xFF59865E),
            highlight = Color(0xFF59865E),
            originBlue = Color(0xFF59865E),
            secondPressBg = Color(0x4C59865E),
        ),
    )
    /**
     * Third Green overlay set, returned by overlay(Green, Third). Light mode uses 4FCB14 for every
     * token. Night uses 1EA800 with press at 0x4D and On at 0x33, and keeps the light RGB only in
     * secondPressBg. If the light RGB is changed and the two are meant to stay matched, that night
     * token must be edited as well.
     */
    val GreenThird: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF4FCB14),
            colorPrimary = Color(0xFF4FCB14),
            colorPressBg = Color(0x264FCB14),
            colorSecondAccent = Color(0x264FCB14),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D4FCB14),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F4FCB14),
            goHeyTtsAgentThinkCandidateWait = Color(0x664FCB14),
            highPressBg = Color(0xFF4FCB14),
            highlight = Color(0xFF4FCB14),
            originBlue = Color(0xFF4FCB14),
            secondPressBg = Color(0x4C4FCB14),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF1EA800),
            colorPrimary = Color(0xFF1EA800),
            colorPressBg = Color(0x4D1EA800),
            colorSecondAccent = Color(0x4D1EA800),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D1EA800),
            goHeyTtsAgentThinkCandidateOn = Color(0x331EA800),
            goHeyTtsAgentThinkCandidateWait = Color(0x661EA800),
            highPressBg = Color(0xFF1EA800),
            highlight = Color(0xFF1EA800),
            originBlue = Color(0xFF1EA800),
            secondPressBg = Color(0x4C4FCB14),
        ),
    )
    /**
     * Fourth Green overlay set. One RGB, 8F9974, covers both modes. As in GreenSecond, night
     * differs from light only in the press and second-accent alpha (0x26 to 0x4D) and the On alpha
     * (0x1F to 0x33). Off, Wait and the opaque tokens are equal across modes.
     */
    val GreenFourth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF8F9974),
            colorPrimary = Color(0xFF8F9974),
            colorPressBg = Color(0x268F9974),
            colorSecondAccent = Color(0x268F9974),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D8F9974),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F8F9974),
            goHeyTtsAgentThinkCandidateWait = Color(0x668F9974),
            highPressBg = Color(0xFF8F9974),
            highlight = Color(0xFF8F9974),
            originBlue = Color(0xFF8F9974),
            secondPressBg = Color(0x4C8F9974),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF8F9974),
            colorPrimary = Color(0xFF8F9974),
            colorPressBg = Color(0x4D8F9974),
            colorSecondAccent = Color(0x4D8F9974),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D8F9974),
            goHeyTtsAgentThinkCandidateOn = Color(0x338F9974),
            goHeyTtsAgentThinkCandidateWait = Color(0x668F9974),
            highPressBg = Color(0xFF8F9974),
            highlight = Color(0xFF8F9974),
            originBlue = Color(0xFF8F9974),
            secondPressBg = Color(0x4C8F9974),
        ),
    )
    /**
     * Fifth Green overlay set, returned by overlay(Green, Fifth). Light mode is one RGB, 2D40E9.
     * Night uses three: 4C65FF for colorAccent, the press tokens (at 0x40), Off, On, Wait and
     * highPressBg; 5476FF for colorPrimary and highlight; and 6B97FF for originBlue. secondPressBg
     * keeps the light RGB. In this night set colorAccent and colorPrimary hold different colors,
     * unlike the other entries here. Code that reads one where it means the other shows a visible
     * difference only with this palette.
     */
    val GreenFifth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF2D40E9),
            colorPrimary = Color(0xFF2D40E9),
            colorPressBg = Color(0x262D40E9),
            colorSecondAccent = Color(0x262D40E9),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D2D40E9),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F2D40E9),
            goHeyTtsAgentThinkCandidateWait = Color(0x662D40E9),
            highPressBg = Color(0xFF2D40E9),
            highlight = Color(0xFF2D40E9),
            originBlue = Color(0xFF2D40E9),
            secondPressBg = Color(0x4C2D40E9),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF4C65FF),
            colorPrimary = Color(0xFF5476FF),
            colorPressBg = Color(0x404C65FF),
            colorSecondAccent = Color(0x404C65FF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D4C65FF),
            goHeyTtsAgentThinkCandidateOn = Color(0x334C65FF),
            goHeyTtsAgentThinkCandidateWait = Color(0x664C65FF),
            highPressBg = Color(0xFF4C65FF),
            highlight = Color(0xFF5476FF),
            originBlue = Color(0xFF6B97FF),
            secondPressBg = Color(0x4C2D40E9),
        ),
    )
    // Red overlay sets
    val RedDefault: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFDF3F3A),
            colorPrimary = Color(0xFFDF3F3A),
            colorPressBg = Color(0x26EA3447),
            colorSecondAccent = Color(0x26EA3447),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DDF3F3A),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FDF3F3A),
            goHeyTtsAgentThinkCandidateWait = Color(0x66DF3F3A),
            highPressBg = Color(0xFFDF3F3A),
            highlight = Color(0xFFDF3F3A),
            originBlue = Color(0xFFDF3F3A),
            secondPressBg = Color(0x4CEC3E50),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFED413B),
            colorPrimary = Color(0xFFED413B),
            colorPressBg = Color(0x33EA3447),
            colorSecondAccent = Color(0x33EA3447),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DED413B),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FED413B),
            goHeyTtsAgentThinkCandidateWait = Color(0x66ED413B),
            highPressBg = Color(0xFFED413B),
            highlight = Color(0xFFED413B),
            originBlue = Color(0xFFED413B),
            secondPressBg = Color(0x4CEC3E50),
        ),
    )

    /**
     * First Red overlay set, returned by overlay(Red, First). It uses a single RGB, F23D5B, in
     * both modes. Night changes only the press and second-accent alpha (0x26 to 0x4D) and the On
     * alpha (0x1F to 0x33). The opaque tokens, Off, Wait and secondPressBg are equal across modes.
     */
    val RedFirst: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFF23D5B),
            colorPrimary = Color(0xFFF23D5B),
            colorPressBg = Color(0x26F23D5B),
            colorSecondAccent = Color(0x26F23D5B),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DF23D5B),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FF23D5B),
            goHeyTtsAgentThinkCandidateWait = Color(0x66F23D5B),
            highPressBg = Color(0xFFF23D5B),
            highlight = Color(0xFFF23D5B),
            originBlue = Color(0xFFF23D5B),
            secondPressBg = Color(0x4CF23D5B),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFF23D5B),
            colorPrimary = Color(0xFFF23D5B),
            colorPressBg = Color(0x4DF23D5B),
            colorSecondAccent = Color(0x4DF23D5B),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DF23D5B),
            goHeyTtsAgentThinkCandidateOn = Color(0x33F23D5B),
            goHeyTtsAgentThinkCandidateWait = Color(0x66F23D5B),
            highPressBg = Color(0xFFF23D5B),
            highlight = Color(0xFFF23D5B),
            originBlue = Color(0xFFF23D5B),
            secondPressBg = Color(0x4CF23D5B),
        ),
    )

    /**
     * Second Red overlay set, shaped like RedFirst but with RGB B85B57. It uses one color in both
     * modes. Press is at 0x26 (about 15%) in light and 0x4D (about 30%) in night. On is at 0x1F in
     * light and 0x33 in night.
     */
    val RedSecond: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFB85B57),
            colorPrimary = Color(0xFFB85B57),
            colorPressBg = Color(0x26B85B57),
            colorSecondAccent = Color(0x26B85B57),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DB85B57),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FB85B57),
            goHeyTtsAgentThinkCandidateWait = Color(0x66B85B57),
            highPressBg = Color(0xFFB85B57),
            highlight = Color(0xFFB85B57),
            originBlue = Color(0xFFB85B57),
            secondPressBg = Color(0x4CB85B57),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFB85B57),
            colorPrimary = Color(0xFFB85B57),
            colorPressBg = Color(0x4DB85B57),
            colorSecondAccent = Color(0x4DB85B57),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DB85B57),
            goHeyTtsAgentThinkCandidateOn = Color(0x33B85B57),
            goHeyTtsAgentThinkCandidateWait = Color(0x66B85B57),
            highPressBg = Color(0xFFB85B57),
            highlight = Color(0xFFB85B57),
            originBlue = Color(0xFFB85B57),
            secondPressBg = Color(0x4CB85B57),
        ),
    )

    /**
     * Third Red overlay set. Light mode uses E5006E. Night moves to DE2B70 for ten tokens, and
     * only secondPressBg keeps the light value 0x4CE5006E. That makes it the one token shared
     * between the modes.
     */
    val RedThird: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFE5006E),
            colorPrimary = Color(0xFFE5006E),
            colorPressBg = Color(0x26E5006E),
            colorSecondAccent = Color(0x26E5006E),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DE5006E),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FE5006E),
            goHeyTtsAgentThinkCandidateWait = Color(0x66E5006E),
            highPressBg = Color(0xFFE5006E),
            highlight = Color(0xFFE5006E),
            originBlue = Color(0xFFE5006E),
            secondPressBg = Color(0x4CE5006E),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFDE2B70),
            colorPrimary = Color(0xFFDE2B70),
            colorPressBg = Color(0x4DDE2B70),
            colorSecondAccent = Color(0x4DDE2B70),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DDE2B70),
            goHeyTtsAgentThinkCandidateOn = Color(0x33DE2B70),
            goHeyTtsAgentThinkCandidateWait = Color(0x66DE2B70),
            highPressBg = Color(0xFFDE2B70),
            highlight = Color(0xFFDE2B70),
            originBlue = Color(0xFFDE2B70),
            secondPressBg = Color(0x4CE5006E),
        ),
    )

    /**
     * Fourth Red overlay set, with RGB 9A706C in both modes. Only the press, second-accent and On
     * alphas change between light (0x26, 0x1F) and night (0x4D, 0x33).
     */
    val RedFourth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF9A706C),
            colorPrimary = Color(0xFF9A706C),
            colorPressBg = Color(0x269A706C),
            colorSecondAccent = Color(0x269A706C),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D9A706C),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F9A706C),
            goHeyTtsAgentThinkCandidateWait = Color(0x669A706C),
            highPressBg = Color(0xFF9A706C),
            highlight = Color(0xFF9A706C),
            originBlue = Color(0xFF9A706C),
            secondPressBg = Color(0x4C9A706C),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF9A706C),
            colorPrimary = Color(0xFF9A706C),
            colorPressBg = Color(0x4D9A706C),
            colorSecondAccent = Color(0x4D9A706C),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D9A706C),
            goHeyTtsAgentThinkCandidateOn = Color(0x339A706C),
            goHeyTtsAgentThinkCandidateWait = Color(0x669A706C),
            highPressBg = Color(0xFF9A706C),
            highlight = Color(0xFF9A706C),
            originBlue = Color(0xFF9A706C),
            secondPressBg = Color(0x4C9A706C),
        ),
    )

    /**
     * Fifth Red overlay set. Light mode uses E32E27. Night uses EA3939 with the press tokens at
     * 0x40 (about 25%), not the 0x4D used by RedFirst to RedFourth. secondPressBg stays at the
     * light value 0x4CE32E27 in both modes.
     */
    val RedFifth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFE32E27),
            colorPrimary = Color(0xFFE32E27),
            colorPressBg = Color(0x26E32E27),
            colorSecondAccent = Color(0x26E32E27),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DE32E27),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FE32E27),
            goHeyTtsAgentThinkCandidateWait = Color(0x66E32E27),
            highPressBg = Color(0xFFE32E27),
            highlight = Color(0xFFE32E27),
            originBlue = Color(0xFFE32E27),
            secondPressBg = Color(0x4CE32E27),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFEA3939),
            colorPrimary = Color(0xFFEA3939),
            colorPressBg = Color(0x40EA3939),
            colorSecondAccent = Color(0x40EA3939),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DEA3939),
            goHeyTtsAgentThinkCandidateOn = Color(0x33EA3939),
            goHeyTtsAgentThinkCandidateWait = Color(0x66EA3939),
            highPressBg = Color(0xFFEA3939),
            highlight = Color(0xFFEA3939),
            originBlue = Color(0xFFEA3939),
            secondPressBg = Color(0x4CE32E27),
        ),
    )
    // Yellow overlay sets
    val YellowDefault: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFFFB200),
            colorPrimary = Color(0xFFFFB200),
            colorPressBg = Color(0x26FAC000),
            colorSecondAccent = Color(0x26FAC000),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFFB200),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFFB200),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FFB200),
            highPressBg = Color(0xFFFFB200),
            highlight = Color(0xFFFFB200),
            originBlue = Color(0xFFFFB200),
            secondPressBg = Color(0x4CFFBB0E),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFFFBA19),
            colorPrimary = Color(0xFFFFBA19),
            colorPressBg = Color(0x4DFAC000),
            colorSecondAccent = Color(0x4DFAC000),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFFBA19),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFFBA19),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FFBA19),
            highPressBg = Color(0xFFFFBA19),
            highlight = Color(0xFFFFBA19),
            originBlue = Color(0xFFFFBA19),
            secondPressBg = Color(0x4CFFBB0E),
        ),
    )
    /**
     * First Yellow overlay set. Light mode uses FFCC4D for every token. Night uses F2BF41 with
     * press at 0x4D and On at 0x33, except for secondPressBg, which repeats the light value
     * 0x4CFFCC4D.
     */
    val YellowFirst: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFFFCC4D),
            colorPrimary = Color(0xFFFFCC4D),
            colorPressBg = Color(0x26FFCC4D),
            colorSecondAccent = Color(0x26FFCC4D),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFFCC4D),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFFCC4D),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FFCC4D),
            highPressBg = Color(0xFFFFCC4D),
            highlight = Color(0xFFFFCC4D),
            originBlue = Color(0xFFFFCC4D),
            secondPressBg = Color(0x4CFFCC4D),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFF2BF41),
            colorPrimary = Color(0xFFF2BF41),
            colorPressBg = Color(0x4DF2BF41),
            colorSecondAccent = Color(0x4DF2BF41),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DF2BF41),
            goHeyTtsAgentThinkCandidateOn = Color(0x33F2BF41),
            goHeyTtsAgentThinkCandidateWait = Color(0x66F2BF41),
            highPressBg = Color(0xFFF2BF41),
            highlight = Color(0xFFF2BF41),
            originBlue = Color(0xFFF2BF41),
            secondPressBg = Color(0x4CFFCC4D),
        ),
    )

    /**
     * Second Yellow overlay set. Both modes share the RGB B28E2B, so only three alphas differ:
     * colorPressBg and colorSecondAccent (0x26 in light, 0x4D in night) and On (0x1F in light,
     * 0x33 in night).
     */
    val YellowSecond: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFB28E2B),
            colorPrimary = Color(0xFFB28E2B),
            colorPressBg = Color(0x26B28E2B),
            colorSecondAccent = Color(0x26B28E2B),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DB28E2B),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FB28E2B),
            goHeyTtsAgentThinkCandidateWait = Color(0x66B28E2B),
            highPressBg = Color(0xFFB28E2B),
            highlight = Color(0xFFB28E2B),
            originBlue = Color(0xFFB28E2B),
            secondPressBg = Color(0x4CB28E2B),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFB28E2B),
            colorPrimary = Color(0xFFB28E2B),
            colorPressBg = Color(0x4DB28E2B),
            colorSecondAccent = Color(0x4DB28E2B),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DB28E2B),
            goHeyTtsAgentThinkCandidateOn = Color(0x33B28E2B),
            goHeyTtsAgentThinkCandidateWait = Color(0x66B28E2B),
            highPressBg = Color(0xFFB28E2B),
            highlight = Color(0xFFB28E2B),
            originBlue = Color(0xFFB28E2B),
            secondPressBg = Color(0x4CB28E2B),
        ),
    )

    /**
     * Third Yellow overlay set, with RGB FFC61A in both modes. It uses the same light-to-night
     * alpha changes as YellowSecond: press and second accent go from 0x26 to 0x4D, and On from
     * 0x1F to 0x33.
     */
    val YellowThird: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFFFC61A),
            colorPrimary = Color(0xFFFFC61A),
            colorPressBg = Color(0x26FFC61A),
            colorSecondAccent = Color(0x26FFC61A),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFFC61A),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFFC61A),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FFC61A),
            highPressBg = Color(0xFFFFC61A),
            highlight = Color(0xFFFFC61A),
            originBlue = Color(0xFFFFC61A),
            secondPressBg = Color(0x4CFFC61A),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFFFC61A),
            colorPrimary = Color(0xFFFFC61A),
            colorPressBg = Color(0x4DFFC61A),
            colorSecondAccent = Color(0x4DFFC61A),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFFC61A),
            goHeyTtsAgentThinkCandidateOn = Color(0x33FFC61A),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FFC61A),
            highPressBg = Color(0xFFFFC61A),
            highlight = Color(0xFFFFC61A),
            originBlue = Color(0xFFFFC61A),
            secondPressBg = Color(0x4CFFC61A),
        ),
    )

    /**
     * Fourth Yellow overlay set, with RGB 99856B in both modes. The opaque tokens, Off (0x4D),
     * Wait (0x66) and secondPressBg (0x4C) are identical in light and night.
     */
    val YellowFourth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF99856B),
            colorPrimary = Color(0xFF99856B),
            colorPressBg = Color(0x2699856B),
            colorSecondAccent = Color(0x2699856B),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D99856B),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F99856B),
            goHeyTtsAgentThinkCandidateWait = Color(0x6699856B),
            highPressBg = Color(0xFF99856B),
            highlight = Color(0xFF99856B),
            originBlue = Color(0xFF99856B),
            secondPressBg = Color(0x4C99856B),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF99856B),
            colorPrimary = Color(0xFF99856B),
            colorPressBg = Color(0x4D99856B),
            colorSecondAccent = Color(0x4D99856B),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D99856B),
            goHeyTtsAgentThinkCandidateOn = Color(0x3399856B),
            goHeyTtsAgentThinkCandidateWait = Color(0x6699856B),
            highPressBg = Color(0xFF99856B),
            highlight = Color(0xFF99856B),
            originBlue = Color(0xFF99856B),
            secondPressBg = Color(0x4C99856B),
        ),
    )

    /**
     * Fifth Yellow overlay set, following the RedFifth layout. Light mode uses FFC014. Night uses
     * FAC637 with press at 0x40, and both modes share secondPressBg 0x4CFFC014.
     */
    val YellowFifth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFFFC014),
            colorPrimary = Color(0xFFFFC014),
            colorPressBg = Color(0x26FFC014),
            colorSecondAccent = Color(0x26FFC014),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFFC014),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFFC014),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FFC014),
            highPressBg = Color(0xFFFFC014),
            highlight = Color(0xFFFFC014),
            originBlue = Color(0xFFFFC014),
            secondPressBg = Color(0x4CFFC014),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFFAC637),
            colorPrimary = Color(0xFFFAC637),
            colorPressBg = Color(0x40FAC637),
            colorSecondAccent = Color(0x40FAC637),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFAC637),
            goHeyTtsAgentThinkCandidateOn = Color(0x33FAC637),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FAC637),
            highPressBg = Color(0xFFFAC637),
            highlight = Color(0xFFFAC637),
            originBlue = Color(0xFFFAC637),
            secondPressBg = Color(0x4CFFC014),
        ),
    )
    // Blue overlay sets
    val BlueDefault: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF006AFF),
            colorPrimary = Color(0xFF006AFF),
            colorPressBg = Color(0x26007AFF),
            colorSecondAccent = Color(0x26007AFF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D006AFF),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F006AFF),
            goHeyTtsAgentThinkCandidateWait = Color(0x66006AFF),
            highPressBg = Color(0xFF006AFF),
            highlight = Color(0xFF006AFF),
            originBlue = Color(0xFF006AFF),
            secondPressBg = Color(0x4C2660F5),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF1875F5),
            colorPrimary = Color(0xFF1875F5),
            colorPressBg = Color(0x4D007AFF),
            colorSecondAccent = Color(0x4D007AFF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D1875F5),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F1875F5),
            goHeyTtsAgentThinkCandidateWait = Color(0x661875F5),
            highPressBg = Color(0xFF1875F5),
            highlight = Color(0xFF1875F5),
            originBlue = Color(0xFF1875F5),
            secondPressBg = Color(0x4C2660F5),
        ),
    )

    /**
     * First Blue overlay set, returned by overlay(Blue, First). Light mode uses 36D9D9. Night uses
     * 00BFC0 with press at 0x4D and On at 0x33. secondPressBg is the light value 0x4C36D9D9 in
     * both modes.
     */
    val BlueFirst: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF36D9D9),
            colorPrimary = Color(0xFF36D9D9),
            colorPressBg = Color(0x2636D9D9),
            colorSecondAccent = Color(0x2636D9D9),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D36D9D9),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F36D9D9),
            goHeyTtsAgentThinkCandidateWait = Color(0x6636D9D9),
            highPressBg = Color(0xFF36D9D9),
            highlight = Color(0xFF36D9D9),
            originBlue = Color(0xFF36D9D9),
            secondPressBg = Color(0x4C36D9D9),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF00BFC0),
            colorPrimary = Color(0xFF00BFC0),
            colorPressBg = Color(0x4D00BFC0),
            colorSecondAccent = Color(0x4D00BFC0),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D00BFC0),
            goHeyTtsAgentThinkCandidateOn = Color(0x3300BFC0),
            goHeyTtsAgentThinkCandidateWait = Color(0x6600BFC0),
            highPressBg = Color(0xFF00BFC0),
            highlight = Color(0xFF00BFC0),
            originBlue = Color(0xFF00BFC0),
            secondPressBg = Color(0x4C36D9D9),
        ),
    )
    /**
     * Second Blue overlay set. Light mode uses 437BD6 and night uses 578ADA. Here secondPressBg
     * has alpha 0x4D (77/255), not the 0x4C (76/255) most overlay sets use. Night keeps the light
     * value 0x4D437BD6, so night colorPressBg and secondPressBg share an alpha but not an RGB.
     */
    val BlueSecond: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF437BD6),
            colorPrimary = Color(0xFF437BD6),
            colorPressBg = Color(0x26437BD6),
            colorSecondAccent = Color(0x26437BD6),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D437BD6),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F437BD6),
            goHeyTtsAgentThinkCandidateWait = Color(0x66437BD6),
            highPressBg = Color(0xFF437BD6),
            highlight = Color(0xFF437BD6),
            originBlue = Color(0xFF437BD6),
            secondPressBg = Color(0x4D437BD6),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF578ADA),
            colorPrimary = Color(0xFF578ADA),
            colorPressBg = Color(0x4D578ADA),
            colorSecondAccent = Color(0x4D578ADA),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D578ADA),
            goHeyTtsAgentThinkCandidateOn = Color(0x33578ADA),
            goHeyTtsAgentThinkCandidateWait = Color(0x66578ADA),
            highPressBg = Color(0xFF578ADA),
            highlight = Color(0xFF578ADA),
            originBlue = Color(0xFF578ADA),
            secondPressBg = Color(0x4D437BD6),
        ),
    )

    /**
     * Third Blue overlay set. Light mode uses 2167FD and night uses 4D8EFF. As in BlueSecond,
     * secondPressBg has alpha 0x4D and uses the light RGB in both modes.
     */
    val BlueThird: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF2167FD),
            colorPrimary = Color(0xFF2167FD),
            colorPressBg = Color(0x262167FD),
            colorSecondAccent = Color(0x262167FD),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D2167FD),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F2167FD),
            goHeyTtsAgentThinkCandidateWait = Color(0x662167FD),
            highPressBg = Color(0xFF2167FD),
            highlight = Color(0xFF2167FD),
            originBlue = Color(0xFF2167FD),
            secondPressBg = Color(0x4D2167FD),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF4D8EFF),
            colorPrimary = Color(0xFF4D8EFF),
            colorPressBg = Color(0x4D4D8EFF),
            colorSecondAccent = Color(0x4D4D8EFF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D4D8EFF),
            goHeyTtsAgentThinkCandidateOn = Color(0x334D8EFF),
            goHeyTtsAgentThinkCandidateWait = Color(0x664D8EFF),
            highPressBg = Color(0xFF4D8EFF),
            highlight = Color(0xFF4D8EFF),
            originBlue = Color(0xFF4D8EFF),
            secondPressBg = Color(0x4D2167FD),
        ),
    )


    /**
     * Fourth Blue overlay set. Unlike the Fourth sets of the other identities, its two modes use
     * different RGBs: 828EA6 in light and 929CAF in night. secondPressBg is 0x4D828EA6 in both
     * modes.
     */
    val BlueFourth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF828EA6),
            colorPrimary = Color(0xFF828EA6),
            colorPressBg = Color(0x26828EA6),
            colorSecondAccent = Color(0x26828EA6),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D828EA6),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F828EA6),
            goHeyTtsAgentThinkCandidateWait = Color(0x66828EA6),
            highPressBg = Color(0xFF828EA6),
            highlight = Color(0xFF828EA6),
            originBlue = Color(0xFF828EA6),
            secondPressBg = Color(0x4D828EA6),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF929CAF),
            colorPrimary = Color(0xFF929CAF),
            colorPressBg = Color(0x4D929CAF),
            colorSecondAccent = Color(0x4D929CAF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D929CAF),
            goHeyTtsAgentThinkCandidateOn = Color(0x33929CAF),
            goHeyTtsAgentThinkCandidateWait = Color(0x66929CAF),
            highPressBg = Color(0xFF929CAF),
            highlight = Color(0xFF929CAF),
            originBlue = Color(0xFF929CAF),
            secondPressBg = Color(0x4D828EA6),
        ),
    )

    /**
     * Fifth Blue overlay set. Its night tokens equal Green.night in every token except
     * secondPressBg, which is 0x4C00BD13 here and 0x4024B232 in Green. In light mode, accent,
     * primary, the press tokens, Off and On match Green.light. Wait, highPressBg, highlight and
     * originBlue use 00BD13 here instead of Green's 00990F. The values are written out separately,
     * so a change to Green does not reach this entry.
     */
    val BlueFifth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF00BD13),
            colorPrimary = Color(0xFF00BD13),
            colorPressBg = Color(0x2600BD13),
            colorSecondAccent = Color(0x2600BD13),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D00BD13),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F00BD13),
            goHeyTtsAgentThinkCandidateWait = Color(0x6600BD13),
            highPressBg = Color(0xFF00BD13),
            highlight = Color(0xFF00BD13),
            originBlue = Color(0xFF00BD13),
            secondPressBg = Color(0x4C00BD13),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF24B232),
            colorPrimary = Color(0xFF24B232),
            colorPressBg = Color(0x4024B232),
            colorSecondAccent = Color(0x4024B232),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D24B232),
            goHeyTtsAgentThinkCandidateOn = Color(0x3324B232),
            goHeyTtsAgentThinkCandidateWait = Color(0x6624B232),
            highPressBg = Color(0xFF24B232),
            highlight = Color(0xFF24B232),
            originBlue = Color(0xFF24B232),
            secondPressBg = Color(0x4C00BD13),
        ),
    )
    // Orange overlay sets
    val OrangeDefault: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFFB7C46),
            colorPrimary = Color(0xFFFB7C46),
            colorPressBg = Color(0x26FF6436),
            colorSecondAccent = Color(0x26FF6436),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFB7C46),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFB7C46),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FB7C46),
            highPressBg = Color(0xFFFB7C46),
            highlight = Color(0xFFFB7C46),
            originBlue = Color(0xFFFB7C46),
            secondPressBg = Color(0x4CFD8326),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFFE7C48),
            colorPrimary = Color(0xFFFE7C48),
            colorPressBg = Color(0x26FF6436),
            colorSecondAccent = Color(0x26FF6436),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFE7C48),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFE7C48),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FE7C48),
            highPressBg = Color(0xFFFE7C48),
            highlight = Color(0xFFFE7C48),
            originBlue = Color(0xFFFE7C48),
            secondPressBg = Color(0x4CFD8326),
        ),
    )
    /**
     * First Orange overlay set. Light mode uses FF7733 and night uses ED6825, with press at 0x4D
     * and On at 0x33. secondPressBg is 0x4CFF7733 in both modes.
     */
    val OrangeFirst: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFFF7733),
            colorPrimary = Color(0xFFFF7733),
            colorPressBg = Color(0x26FF7733),
            colorSecondAccent = Color(0x26FF7733),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFF7733),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFF7733),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FF7733),
            highPressBg = Color(0xFFFF7733),
            highlight = Color(0xFFFF7733),
            originBlue = Color(0xFFFF7733),
            secondPressBg = Color(0x4CFF7733),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFED6825),
            colorPrimary = Color(0xFFED6825),
            colorPressBg = Color(0x4DED6825),
            colorSecondAccent = Color(0x4DED6825),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DED6825),
            goHeyTtsAgentThinkCandidateOn = Color(0x33ED6825),
            goHeyTtsAgentThinkCandidateWait = Color(0x66ED6825),
            highPressBg = Color(0xFFED6825),
            highlight = Color(0xFFED6825),
            originBlue = Color(0xFFED6825),
            secondPressBg = Color(0x4CFF7733),
        ),
    )

    /**
     * Second Orange overlay set, using one RGB, AF6533, for both modes. Light and night differ
     * only in the press and second-accent alpha (0x26 and 0x4D) and the On alpha (0x1F and 0x33).
     */
    val OrangeSecond: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFAF6533),
            colorPrimary = Color(0xFFAF6533),
            colorPressBg = Color(0x26AF6533),
            colorSecondAccent = Color(0x26AF6533),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DAF6533),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FAF6533),
            goHeyTtsAgentThinkCandidateWait = Color(0x66AF6533),
            highPressBg = Color(0xFFAF6533),
            highlight = Color(0xFFAF6533),
            originBlue = Color(0xFFAF6533),
            secondPressBg = Color(0x4CAF6533),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFAF6533),
            colorPrimary = Color(0xFFAF6533),
            colorPressBg = Color(0x4DAF6533),
            colorSecondAccent = Color(0x4DAF6533),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DAF6533),
            goHeyTtsAgentThinkCandidateOn = Color(0x33AF6533),
            goHeyTtsAgentThinkCandidateWait = Color(0x66AF6533),
            highPressBg = Color(0xFFAF6533),
            highlight = Color(0xFFAF6533),
            originBlue = Color(0xFFAF6533),
            secondPressBg = Color(0x4CAF6533),
        ),
    )

    /**
     * Third Orange overlay set. It uses FF661A in both modes, with the same alpha steps as
     * OrangeSecond.
     */
    val OrangeThird: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFFF661A),
            colorPrimary = Color(0xFFFF661A),
            colorPressBg = Color(0x26FF661A),
            colorSecondAccent = Color(0x26FF661A),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFF661A),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFF661A),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FF661A),
            highPressBg = Color(0xFFFF661A),
            highlight = Color(0xFFFF661A),
            originBlue = Color(0xFFFF661A),
            secondPressBg = Color(0x4CFF661A),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFFF661A),
            colorPrimary = Color(0xFFFF661A),
            colorPressBg = Color(0x4DFF661A),
            colorSecondAccent = Color(0x4DFF661A),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFF661A),
            goHeyTtsAgentThinkCandidateOn = Color(0x33FF661A),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FF661A),
            highPressBg = Color(0xFFFF661A),
            highlight = Color(0xFFFF661A),
            originBlue = Color(0xFFFF661A),
            secondPressBg = Color(0x4CFF661A),
        ),
    )

    /**
     * Fourth Orange overlay set, with 99725C in both modes. Light press at 0x26 (about 15%)
     * becomes 0x4D (about 30%) at night, and On at 0x1F (about 12%) becomes 0x33 (20%).
     */
    val OrangeFourth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF99725C),
            colorPrimary = Color(0xFF99725C),
            colorPressBg = Color(0x2699725C),
            colorSecondAccent = Color(0x2699725C),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D99725C),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F99725C),
            goHeyTtsAgentThinkCandidateWait = Color(0x6699725C),
            highPressBg = Color(0xFF99725C),
            highlight = Color(0xFF99725C),
            originBlue = Color(0xFF99725C),
            secondPressBg = Color(0x4C99725C),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF99725C),
            colorPrimary = Color(0xFF99725C),
            colorPressBg = Color(0x4D99725C),
            colorSecondAccent = Color(0x4D99725C),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D99725C),
            goHeyTtsAgentThinkCandidateOn = Color(0x3399725C),
            goHeyTtsAgentThinkCandidateWait = Color(0x6699725C),
            highPressBg = Color(0xFF99725C),
            highlight = Color(0xFF99725C),
            originBlue = Color(0xFF99725C),
            secondPressBg = Color(0x4C99725C),
        ),
    )

    /**
     * Fifth Orange overlay set, following the RedFifth and YellowFifth layout. Light mode uses
     * FB6A35. Night uses FE7848 with press at 0x40 (about 25%). secondPressBg is 0x4CFB6A35 in
     * both modes.
     */
    val OrangeFifth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFFB6A35),
            colorPrimary = Color(0xFFFB6A35),
            colorPressBg = Color(0x26FB6A35),
            colorSecondAccent = Color(0x26FB6A35),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFB6A35),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFB6A35),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FB6A35),
            highPressBg = Color(0xFFFB6A35),
            highlight = Color(0xFFFB6A35),
            originBlue = Color(0xFFFB6A35),
            secondPressBg = Color(0x4CFB6A35),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFFE7848),
            colorPrimary = Color(0xFFFE7848),
            colorPressBg = Color(0x40FE7848),
            colorSecondAccent = Color(0x40FE7848),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFE7848),
            goHeyTtsAgentThinkCandidateOn = Color(0x33FE7848),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FE7848),
            highPressBg = Color(0xFFFE7848),
            highlight = Color(0xFFFE7848),
            originBlue = Color(0xFFFE7848),
            secondPressBg = Color(0x4CFB6A35),
        ),
    )

    // Sky blue overlay sets
    val SkyBlueDefault: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF38D7D5),
            colorPrimary = Color(0xFF38D7D5),
            colorPressBg = Color(0x2638D7D5),
            colorSecondAccent = Color(0x2638D7D5),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D38D7D5),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F38D7D5),
            goHeyTtsAgentThinkCandidateWait = Color(0x6638D7D5),
            highPressBg = Color(0xFF38D7D5),
            highlight = Color(0xFF38D7D5),
            originBlue = Color(0xFF38D7D5),
            secondPressBg = Color(0x4C38D7D5),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF38D7D5),
            colorPrimary = Color(0xFF38D7D5),
            colorPressBg = Color(0x4D38D7D5),
            colorSecondAccent = Color(0x4D38D7D5),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D38D7D5),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F38D7D5),
            goHeyTtsAgentThinkCandidateWait = Color(0x6638D7D5),
            highPressBg = Color(0xFF38D7D5),
            highlight = Color(0xFF38D7D5),
            originBlue = Color(0xFF38D7D5),
            secondPressBg = Color(0x4C38D7D5),
        ),
    )

    /**
     * First SkyBlue overlay set. Every token in both modes equals the matching token of
     * SingleFifth. As data class instances, SkyBlueFirst == SingleFifth is therefore true, and
     * equality alone cannot tell which entry a theme came from. Its RGB, 4696B4, is also the
     * secondPressBg RGB of SkyBlueFifth.
     */
    val SkyBlueFirst: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF4696B4),
            colorPrimary = Color(0xFF4696B4),
            colorPressBg = Color(0x264696B4),
            colorSecondAccent = Color(0x264696B4),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D4696B4),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F4696B4),
            goHeyTtsAgentThinkCandidateWait = Color(0x664696B4),
            highPressBg = Color(0xFF4696B4),
            highlight = Color(0xFF4696B4),
            originBlue = Color(0xFF4696B4),
            secondPressBg = Color(0x4C4696B4),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF4696B4),
            colorPrimary = Color(0xFF4696B4),
            colorPressBg = Color(0x4D4696B4),
            colorSecondAccent = Color(0x4D4696B4),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D4696B4),
            goHeyTtsAgentThinkCandidateOn = Color(0x334696B4),
            goHeyTtsAgentThinkCandidateWait = Color(0x664696B4),
            highPressBg = Color(0xFF4696B4),
            highlight = Color(0xFF4696B4),
            originBlue = Color(0xFF4696B4),
            secondPressBg = Color(0x4C4696B4),
        ),
    )
    /**
     * Second SkyBlue overlay set. Its tokens match SingleSecond value for value: FFCB1B in both
     * modes, press at 0x26 and 0x4D, On at 0x1F and 0x33, and secondPressBg at 0x4C. The two
     * therefore compare equal, though editing one does not change the other.
     */
    val SkyBlueSecond: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFFFCB1B),
            colorPrimary = Color(0xFFFFCB1B),
            colorPressBg = Color(0x26FFCB1B),
            colorSecondAccent = Color(0x26FFCB1B),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFFCB1B),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFFCB1B),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FFCB1B),
            highPressBg = Color(0xFFFFCB1B),
            highlight = Color(0xFFFFCB1B),
            originBlue = Color(0xFFFFCB1B),
            secondPressBg = Color(0x4CFFCB1B),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFFFCB1B),
            colorPrimary = Color(0xFFFFCB1B),
            colorPressBg = Color(0x4DFFCB1B),
            colorSecondAccent = Color(0x4DFFCB1B),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFFCB1B),
            goHeyTtsAgentThinkCandidateOn = Color(0x33FFCB1B),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FFCB1B),
            highPressBg = Color(0xFFFFCB1B),
            highlight = Color(0xFFFFCB1B),
            originBlue = Color(0xFFFFCB1B),
            secondPressBg = Color(0x4CFFCB1B),
        ),
    )

    /**
     * Third SkyBlue overlay set, with RGB DDB4B5 in both modes. Only the press, second-accent and
     * On alphas change between light and night.
     */
    val SkyBlueThird: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFDDB4B5),
            colorPrimary = Color(0xFFDDB4B5),
            colorPressBg = Color(0x26DDB4B5),
            colorSecondAccent = Color(0x26DDB4B5),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DDDB4B5),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FDDB4B5),
            goHeyTtsAgentThinkCandidateWait = Color(0x66DDB4B5),
            highPressBg = Color(0xFFDDB4B5),
            highlight = Color(0xFFDDB4B5),
            originBlue = Color(0xFFDDB4B5),
            secondPressBg = Color(0x4CDDB4B5),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFDDB4B5),
            colorPrimary = Color(0xFFDDB4B5),
            colorPressBg = Color(0x4DDDB4B5),
            colorSecondAccent = Color(0x4DDDB4B5),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DDDB4B5),
            goHeyTtsAgentThinkCandidateOn = Color(0x33DDB4B5),
            goHeyTtsAgentThinkCandidateWait = Color(0x66DDB4B5),
            highPressBg = Color(0xFFDDB4B5),
            highlight = Color(0xFFDDB4B5),
            originBlue = Color(0xFFDDB4B5),
            secondPressBg = Color(0x4CDDB4B5),
        ),
    )

    /**
     * Fourth SkyBlue overlay set, with RGB D7C9AF in both modes. It uses the same per-token alphas
     * as SkyBlueThird.
     */
    val SkyBlueFourth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFD7C9AF),
            colorPrimary = Color(0xFFD7C9AF),
            colorPressBg = Color(0x26D7C9AF),
            colorSecondAccent = Color(0x26D7C9AF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DD7C9AF),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FD7C9AF),
            goHeyTtsAgentThinkCandidateWait = Color(0x66D7C9AF),
            highPressBg = Color(0xFFD7C9AF),
            highlight = Color(0xFFD7C9AF),
            originBlue = Color(0xFFD7C9AF),
            secondPressBg = Color(0x4CD7C9AF),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFD7C9AF),
            colorPrimary = Color(0xFFD7C9AF),
            colorPressBg = Color(0x4DD7C9AF),
            colorSecondAccent = Color(0x4DD7C9AF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DD7C9AF),
            goHeyTtsAgentThinkCandidateOn = Color(0x33D7C9AF),
            goHeyTtsAgentThinkCandidateWait = Color(0x66D7C9AF),
            highPressBg = Color(0xFFD7C9AF),
            highlight = Color(0xFFD7C9AF),
            originBlue = Color(0xFFD7C9AF),
            secondPressBg = Color(0x4CD7C9AF),
        ),
    )

    /**
     * Fifth SkyBlue overlay set. Light mode uses 952AF4 and night uses A539FF with press at 0x40.
     * In both modes secondPressBg is 0x4C4696B4, the RGB of SkyBlueFirst, so that token does not
     * share this entry's main color.
     */
    val SkyBlueFifth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF952AF4),
            colorPrimary = Color(0xFF952AF4),
            colorPressBg = Color(0x26952AF4),
            colorSecondAccent = Color(0x26952AF4),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D952AF4),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F952AF4),
            goHeyTtsAgentThinkCandidateWait = Color(0x66952AF4),
            highPressBg = Color(0xFF952AF4),
            highlight = Color(0xFF952AF4),
            originBlue = Color(0xFF952AF4),
            secondPressBg = Color(0x4C4696B4),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFA539FF),
            colorPrimary = Color(0xFFA539FF),
            colorPressBg = Color(0x40A539FF),
            colorSecondAccent = Color(0x40A539FF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DA539FF),
            goHeyTtsAgentThinkCandidateOn = Color(0x33A539FF),
            goHeyTtsAgentThinkCandidateWait = Color(0x66A539FF),
            highPressBg = Color(0xFFA539FF),
            highlight = Color(0xFFA539FF),
            originBlue = Color(0xFFA539FF),
            secondPressBg = Color(0x4C4696B4),
        ),
    )

    // Single-color themes
    val SingleFirst: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFFF6436),
            colorPrimary = Color(0xFFFF6436),
            colorPressBg = Color(0x26FF6436),
            colorSecondAccent = Color(0x26FF6436),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFF6436),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFF6436),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FF6436),
            highPressBg = Color(0xFFFF6436),
            highlight = Color(0xFFFF6436),
            originBlue = Color(0xFFFF6436),
            secondPressBg = Color(0x4CFF6436),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFFF6436),
            colorPrimary = Color(0xFFFF6436),
            colorPressBg = Color(0x4DFF6436),
            colorSecondAccent = Color(0x4DFF6436),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFF6436),
            goHeyTtsAgentThinkCandidateOn = Color(0x33FF6436),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FF6436),
            highPressBg = Color(0xFFFF6436),
            highlight = Color(0xFFFF6436),
            originBlue = Color(0xFFFF6436),
            secondPressBg = Color(0x4CFF6436),
        ),
    )
    /**
     * Element at index 1 of Singles. It matches SkyBlueSecond token by token: FFCB1B, press at
     * 0x26 in light and 0x4D in night, On at 0x1F and 0x33, and secondPressBg at 0x4C. The two are
     * therefore equal by value.
     */
    val SingleSecond: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFFFCB1B),
            colorPrimary = Color(0xFFFFCB1B),
            colorPressBg = Color(0x26FFCB1B),
            colorSecondAccent = Color(0x26FFCB1B),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFFCB1B),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FFFCB1B),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FFCB1B),
            highPressBg = Color(0xFFFFCB1B),
            highlight = Color(0xFFFFCB1B),
            originBlue = Color(0xFFFFCB1B),
            secondPressBg = Color(0x4CFFCB1B),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFFFCB1B),
            colorPrimary = Color(0xFFFFCB1B),
            colorPressBg = Color(0x4DFFCB1B),
            colorSecondAccent = Color(0x4DFFCB1B),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DFFCB1B),
            goHeyTtsAgentThinkCandidateOn = Color(0x33FFCB1B),
            goHeyTtsAgentThinkCandidateWait = Color(0x66FFCB1B),
            highPressBg = Color(0xFFFFCB1B),
            highlight = Color(0xFFFFCB1B),
            originBlue = Color(0xFFFFCB1B),
            secondPressBg = Color(0x4CFFCB1B),
        ),
    )

    /**
     * Element at index 2 of Singles, with RGB 38D7D5 in both modes. Its light set equals
     * SkyBlueDefault.light. Its night set differs from SkyBlueDefault.night only in On, which is
     * 0x33 (20%) here and 0x1F (about 12%) there.
     */
    val SingleThird: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF38D7D5),
            colorPrimary = Color(0xFF38D7D5),
            colorPressBg = Color(0x2638D7D5),
            colorSecondAccent = Color(0x2638D7D5),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D38D7D5),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F38D7D5),
            goHeyTtsAgentThinkCandidateWait = Color(0x6638D7D5),
            highPressBg = Color(0xFF38D7D5),
            highlight = Color(0xFF38D7D5),
            originBlue = Color(0xFF38D7D5),
            secondPressBg = Color(0x4C38D7D5),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF38D7D5),
            colorPrimary = Color(0xFF38D7D5),
            colorPressBg = Color(0x4D38D7D5),
            colorSecondAccent = Color(0x4D38D7D5),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D38D7D5),
            goHeyTtsAgentThinkCandidateOn = Color(0x3338D7D5),
            goHeyTtsAgentThinkCandidateWait = Color(0x6638D7D5),
            highPressBg = Color(0xFF38D7D5),
            highlight = Color(0xFF38D7D5),
            originBlue = Color(0xFF38D7D5),
            secondPressBg = Color(0x4C38D7D5),
        ),
    )

    /**
     * Element at index 3 of Singles, using one RGB, 66B92C, in both modes. Like every Single
     * entry, light mode uses press 0x26 and On 0x1F, night mode uses 0x4D and 0x33, and
     * secondPressBg stays at 0x4C in both.
     */
    val SingleFourth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF66B92C),
            colorPrimary = Color(0xFF66B92C),
            colorPressBg = Color(0x2666B92C),
            colorSecondAccent = Color(0x2666B92C),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D66B92C),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F66B92C),
            goHeyTtsAgentThinkCandidateWait = Color(0x6666B92C),
            highPressBg = Color(0xFF66B92C),
            highlight = Color(0xFF66B92C),
            originBlue = Color(0xFF66B92C),
            secondPressBg = Color(0x4C66B92C),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF66B92C),
            colorPrimary = Color(0xFF66B92C),
            colorPressBg = Color(0x4D66B92C),
            colorSecondAccent = Color(0x4D66B92C),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D66B92C),
            goHeyTtsAgentThinkCandidateOn = Color(0x3366B92C),
            goHeyTtsAgentThinkCandidateWait = Color(0x6666B92C),
            highPressBg = Color(0xFF66B92C),
            highlight = Color(0xFF66B92C),
            originBlue = Color(0xFF66B92C),
            secondPressBg = Color(0x4C66B92C),
        ),
    )

    /**
     * Element at index 4 of Singles. It is equal by value to SkyBlueFirst, since both use 4696B4
     * with the same alpha for every token in both modes.
     */
    val SingleFifth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF4696B4),
            colorPrimary = Color(0xFF4696B4),
            colorPressBg = Color(0x264696B4),
            colorSecondAccent = Color(0x264696B4),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D4696B4),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F4696B4),
            goHeyTtsAgentThinkCandidateWait = Color(0x664696B4),
            highPressBg = Color(0xFF4696B4),
            highlight = Color(0xFF4696B4),
            originBlue = Color(0xFF4696B4),
            secondPressBg = Color(0x4C4696B4),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF4696B4),
            colorPrimary = Color(0xFF4696B4),
            colorPressBg = Color(0x4D4696B4),
            colorSecondAccent = Color(0x4D4696B4),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D4696B4),
            goHeyTtsAgentThinkCandidateOn = Color(0x334696B4),
            goHeyTtsAgentThinkCandidateWait = Color(0x664696B4),
            highPressBg = Color(0xFF4696B4),
            highlight = Color(0xFF4696B4),
            originBlue = Color(0xFF4696B4),
            secondPressBg = Color(0x4C4696B4),
        ),
    )

    /**
     * Element at index 5 of Singles, with RGB CD2638 in both modes. The opaque tokens (accent,
     * primary, highPressBg, highlight, originBlue) are the same in both modes. Only the
     * translucent press, second-accent and On tokens change with night mode.
     */
    val SingleSixth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFCD2638),
            colorPrimary = Color(0xFFCD2638),
            colorPressBg = Color(0x26CD2638),
            colorSecondAccent = Color(0x26CD2638),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DCD2638),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FCD2638),
            goHeyTtsAgentThinkCandidateWait = Color(0x66CD2638),
            highPressBg = Color(0xFFCD2638),
            highlight = Color(0xFFCD2638),
            originBlue = Color(0xFFCD2638),
            secondPressBg = Color(0x4CCD2638),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFCD2638),
            colorPrimary = Color(0xFFCD2638),
            colorPressBg = Color(0x4DCD2638),
            colorSecondAccent = Color(0x4DCD2638),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DCD2638),
            goHeyTtsAgentThinkCandidateOn = Color(0x33CD2638),
            goHeyTtsAgentThinkCandidateWait = Color(0x66CD2638),
            highPressBg = Color(0xFFCD2638),
            highlight = Color(0xFFCD2638),
            originBlue = Color(0xFFCD2638),
            secondPressBg = Color(0x4CCD2638),
        ),
    )

    /**
     * Element at index 6 of Singles, with RGB 007AFF. That RGB also appears in BlueDefault's
     * colorPressBg and colorSecondAccent, at 0x26 in light and 0x4D in night. BlueDefault's opaque
     * tokens use 006AFF and 1875F5 instead.
     */
    val SingleSeventh: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF007AFF),
            colorPrimary = Color(0xFF007AFF),
            colorPressBg = Color(0x26007AFF),
            colorSecondAccent = Color(0x26007AFF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D007AFF),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F007AFF),
            goHeyTtsAgentThinkCandidateWait = Color(0x66007AFF),
            highPressBg = Color(0xFF007AFF),
            highlight = Color(0xFF007AFF),
            originBlue = Color(0xFF007AFF),
            secondPressBg = Color(0x4C007AFF),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF007AFF),
            colorPrimary = Color(0xFF007AFF),
            colorPressBg = Color(0x4D007AFF),
            colorSecondAccent = Color(0x4D007AFF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D007AFF),
            goHeyTtsAgentThinkCandidateOn = Color(0x33007AFF),
            goHeyTtsAgentThinkCandidateWait = Color(0x66007AFF),
            highPressBg = Color(0xFF007AFF),
            highlight = Color(0xFF007AFF),
            originBlue = Color(0xFF007AFF),
            secondPressBg = Color(0x4C007AFF),
        ),
    )


    /**
     * Element at index 7 of Singles, with RGB 7E70FF in both modes. Off (0x4D, about 30%) and Wait
     * (0x66, 40%) are the same in light and night.
     */
    val SingleEighth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF7E70FF),
            colorPrimary = Color(0xFF7E70FF),
            colorPressBg = Color(0x267E70FF),
            colorSecondAccent = Color(0x267E70FF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D7E70FF),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F7E70FF),
            goHeyTtsAgentThinkCandidateWait = Color(0x667E70FF),
            highPressBg = Color(0xFF7E70FF),
            highlight = Color(0xFF7E70FF),
            originBlue = Color(0xFF7E70FF),
            secondPressBg = Color(0x4C7E70FF),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF7E70FF),
            colorPrimary = Color(0xFF7E70FF),
            colorPressBg = Color(0x4D7E70FF),
            colorSecondAccent = Color(0x4D7E70FF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D7E70FF),
            goHeyTtsAgentThinkCandidateOn = Color(0x337E70FF),
            goHeyTtsAgentThinkCandidateWait = Color(0x667E70FF),
            highPressBg = Color(0xFF7E70FF),
            highlight = Color(0xFF7E70FF),
            originBlue = Color(0xFF7E70FF),
            secondPressBg = Color(0x4C7E70FF),
        ),
    )

    /**
     * Element at index 8 of Singles, with RGB C35570 in both modes. secondPressBg at 0x4C (76/255,
     * about 29.8%) sits one step below night press at 0x4D (77/255, about 30.2%), so those two
     * night tokens are close but not equal.
     */
    val SingleNinth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFFC35570),
            colorPrimary = Color(0xFFC35570),
            colorPressBg = Color(0x26C35570),
            colorSecondAccent = Color(0x26C35570),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DC35570),
            goHeyTtsAgentThinkCandidateOn = Color(0x1FC35570),
            goHeyTtsAgentThinkCandidateWait = Color(0x66C35570),
            highPressBg = Color(0xFFC35570),
            highlight = Color(0xFFC35570),
            originBlue = Color(0xFFC35570),
            secondPressBg = Color(0x4CC35570),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFFC35570),
            colorPrimary = Color(0xFFC35570),
            colorPressBg = Color(0x4DC35570),
            colorSecondAccent = Color(0x4DC35570),
            goHeyTtsAgentThinkCandidateOff = Color(0x4DC35570),
            goHeyTtsAgentThinkCandidateOn = Color(0x33C35570),
            goHeyTtsAgentThinkCandidateWait = Color(0x66C35570),
            highPressBg = Color(0xFFC35570),
            highlight = Color(0xFFC35570),
            originBlue = Color(0xFFC35570),
            secondPressBg = Color(0x4CC35570),
        ),
    )

    /**
     * Last element of Singles, at index 9, so Singles.size is 10. Calling get on Singles with an
     * index outside 0..9 throws IndexOutOfBoundsException. Its RGB, 63E5A7, is used in both modes
     * with the same alphas as the other Single entries.
     */
    val SingleTenth: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF63E5A7),
            colorPrimary = Color(0xFF63E5A7),
            colorPressBg = Color(0x2663E5A7),
            colorSecondAccent = Color(0x2663E5A7),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D63E5A7),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F63E5A7),
            goHeyTtsAgentThinkCandidateWait = Color(0x6663E5A7),
            highPressBg = Color(0xFF63E5A7),
            highlight = Color(0xFF63E5A7),
            originBlue = Color(0xFF63E5A7),
            secondPressBg = Color(0x4C63E5A7),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF63E5A7),
            colorPrimary = Color(0xFF63E5A7),
            colorPressBg = Color(0x4D63E5A7),
            colorSecondAccent = Color(0x4D63E5A7),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D63E5A7),
            goHeyTtsAgentThinkCandidateOn = Color(0x3363E5A7),
            goHeyTtsAgentThinkCandidateWait = Color(0x6663E5A7),
            highPressBg = Color(0xFF63E5A7),
            highlight = Color(0xFF63E5A7),
            originBlue = Color(0xFF63E5A7),
            secondPressBg = Color(0x4C63E5A7),
        ),
    )
    // Patch colors
    val DefaultPatchR: COUIThemeColor = COUIThemeColor(
        light = COUIThemeColorTokens(
            colorAccent = Color(0xFF347CFF),
            colorPrimary = Color(0xFF347CFF),
            colorPressBg = Color(0xFFD1EAFF),
            colorSecondAccent = Color(0xFFD1EAFF),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D347CFF),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F347CFF),
            goHeyTtsAgentThinkCandidateWait = Color(0x66347CFF),
            highPressBg = Color(0xFF347CFF),
            highlight = Color(0xFF347CFF),
            originBlue = Color(0xFF347CFF),
            secondPressBg = Color(0x4C347CFF),
        ),
        night = COUIThemeColorTokens(
            colorAccent = Color(0xFF347CFF),
            colorPrimary = Color(0xFF347CFF),
            colorPressBg = Color(0xFF0B3F9E),
            colorSecondAccent = Color(0xFF0B3F9E),
            goHeyTtsAgentThinkCandidateOff = Color(0x4D347CFF),
            goHeyTtsAgentThinkCandidateOn = Color(0x1F347CFF),
            goHeyTtsAgentThinkCandidateWait = Color(0x66347CFF),
            highPressBg = Color(0xFF347CFF),
            highlight = Color(0xFF347CFF),
            originBlue = Color(0xFF347CFF),
            secondPressBg = Color(0x4C347CFF),
        ),
    )

    // All single-color themes, in order
    val Singles: List<COUIThemeColor>
        get() = listOf(SingleFirst, SingleSecond, SingleThird, SingleFourth, SingleFifth, SingleSixth, SingleSeventh, SingleEighth, SingleNinth, SingleTenth)

    /** Gets the light/night palette for the specified identity color and overlay set. */
    fun overlay(identity: COUIThemeIdentity, set: COUIThemeOverlaySet): COUIThemeColor = when (identity) {
        // Each branch passes the identity's six overlay entries to pick in Default, First, Second,
        // Third, Fourth, Fifth order. Pick binds them by position, and all six share one type, so
        // swapping two arguments would still compile but return a different palette. For example,
        // overlay(Green, Third) gives GreenThird, whose light colorAccent is 0xFF4FCB14. This when
        // has no else, so the compiler requires it to cover every COUIThemeIdentity case, and a
        // new identity needs a new line here.
        COUIThemeIdentity.Green -> pick(set, GreenDefault, GreenFirst, GreenSecond, GreenThird, GreenFourth, GreenFifth)
        // overlay(Red, Default) returns RedDefault, not the plain Red entry. Their colors differ:
        // RedDefault's light colorAccent is 0xFFDF3F3A, while Red's is 0xFFEB3B2F. Choosing a
        // palette through overlay therefore never yields Red.
        COUIThemeIdentity.Red -> pick(set, RedDefault, RedFirst, RedSecond, RedThird, RedFourth, RedFifth)
        // overlay(Yellow, Default) returns YellowDefault. Its light colorAccent, FFB200, matches
        // Yellow's, but its Wait and the three opaque highlight tokens also use FFB200 rather than
        // Yellow's DB9A00.
        COUIThemeIdentity.Yellow -> pick(set, YellowDefault, YellowFirst, YellowSecond, YellowThird, YellowFourth, YellowFifth)
        // overlay(Blue, Fifth) returns BlueFifth, whose night tokens repeat Green.night apart from
        // secondPressBg. A Blue identity with the Fifth set therefore has the same night accent,
        // 0xFF24B232, as the Green entry.
        COUIThemeIdentity.Blue -> pick(set, BlueDefault, BlueFirst, BlueSecond, BlueThird, BlueFourth, BlueFifth)
        // overlay(Orange, First) returns OrangeFirst, whose light accent is 0xFFFF7733 and night
        // accent is 0xFFED6825.
        COUIThemeIdentity.Orange -> pick(set, OrangeDefault, OrangeFirst, OrangeSecond, OrangeThird, OrangeFourth, OrangeFifth)
        // Unlike the other five identities, SkyBlue has no base entry beside its overlay sets in
        // this object. overlay(SkyBlue, Second) returns SkyBlueSecond, which is equal by value to
        // SingleSecond.
        COUIThemeIdentity.SkyBlue -> pick(set, SkyBlueDefault, SkyBlueFirst, SkyBlueSecond, SkyBlueThird, SkyBlueFourth, SkyBlueFifth)
    }

    /**
     * Selects one of six palettes by overlay set, purely by position: the first palette after set
     * is returned for Default, the next for First, and so on through fifth. It returns the
     * argument reference itself and builds nothing new. Its when has no else, so a new
     * COUIThemeOverlaySet entry will not compile until a parameter and branch are added here and
     * every overlay branch passes the extra palette.
     */
    private fun pick(
        set: COUIThemeOverlaySet,
        def: COUIThemeColor,
        first: COUIThemeColor,
        second: COUIThemeColor,
        third: COUIThemeColor,
        fourth: COUIThemeColor,
        fifth: COUIThemeColor,
    ): COUIThemeColor = when (set) {
        // Default returns def, which every overlay branch fills with that identity's Default
        // entry. For example, overlay(Orange, Default) yields OrangeDefault, whose light
        // colorAccent is 0xFFFB7C46.
        COUIThemeOverlaySet.Default -> def
        // First returns the third argument of pick. For the Red identity that is RedFirst, whose
        // color is F23D5B in both modes.
        COUIThemeOverlaySet.First -> first
        // Second returns the fourth argument. For Green that is GreenSecond, whose two modes share
        // the RGB 59865E.
        COUIThemeOverlaySet.Second -> second
        // Third returns the fifth argument. For Blue that is BlueThird, with light 2167FD and
        // night 4D8EFF.
        COUIThemeOverlaySet.Third -> third
        // Fourth returns the sixth argument. For Yellow that is YellowFourth, whose color is
        // 99856B in both modes.
        COUIThemeOverlaySet.Fourth -> fourth
        // Fifth returns the last positional argument. For SkyBlue that is SkyBlueFifth, whose
        // secondPressBg uses the RGB 4696B4 rather than its own 952AF4 or A539FF.
        COUIThemeOverlaySet.Fifth -> fifth
    }
}
