/*
 * Turns stored wallpaper settings into a ChatWallpaperSpec for the chat background. A fixed preset
 * list, indexed by id, supplies the named choices. resolve picks a non-blank image URL first, then
 * a parseable hex color, then a known preset id, and otherwise None.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

object ChatWallpaperPresets {
    /**
     * These ids are the keys that byId and resolve look up.
     */
    const val ID_DEFAULT = "default"
    const val ID_PATTERN_FAMILY = "pattern_family"
    const val ID_SOLID_OCEAN = "solid_ocean"
    const val ID_GRADIENT_DUSK = "gradient_dusk"
    const val ID_GRADIENT_FOREST = "gradient_forest"

    private val OCEAN = Color(0xFF12343B)
    private val DUSK_TOP = Color(0xFF2B2140)
    private val DUSK_BOTTOM = Color(0xFF562B3B)
    private val FOREST_TOP = Color(0xFF13351F)
    private val FOREST_BOTTOM = Color(0xFF1E2A3A)

    /**
     * Each spec lambda receives the ChatUiColors given to resolve, though none of these presets
     * reads it.
     */
    val ALL: List<ChatWallpaperPreset> = listOf(
        ChatWallpaperPreset(
            id = ID_DEFAULT,
            titleRes = R.string.chat_wallpaper_preset_default,
            spec = { ChatWallpaperSpec.None },
        ),
        ChatWallpaperPreset(
            id = ID_PATTERN_FAMILY,
            titleRes = R.string.chat_wallpaper_preset_family,
            spec = { ChatWallpaperSpec.Asset(R.drawable.chat_wallpaper_family) },
        ),
        ChatWallpaperPreset(
            id = ID_SOLID_OCEAN,
            titleRes = R.string.chat_wallpaper_preset_ocean,
            spec = { ChatWallpaperSpec.Solid(OCEAN) },
        ),
        ChatWallpaperPreset(
            id = ID_GRADIENT_DUSK,
            titleRes = R.string.chat_wallpaper_preset_dusk,
            spec = { ChatWallpaperSpec.Gradient(Brush.verticalGradient(listOf(DUSK_TOP, DUSK_BOTTOM))) },
        ),
        ChatWallpaperPreset(
            id = ID_GRADIENT_FOREST,
            titleRes = R.string.chat_wallpaper_preset_forest,
            spec = { ChatWallpaperSpec.Gradient(Brush.verticalGradient(listOf(FOREST_TOP, FOREST_BOTTOM))) },
        ),
    )

    /**
     * associateBy keeps the last entry for a duplicate id.
     */
    private val BY_ID: Map<String, ChatWallpaperPreset> = ALL.associateBy { it.id }

    /**
     * A null or unknown id gives null.
     */
    fun byId(id: String?): ChatWallpaperPreset? = id?.let(BY_ID::get)

    /**
     * Порядок резолва:
     * 1. фон по imageUrl — наивысший приоритет, Image.
     * 2. hex-цвет — Solid.
     * 3. preset — по BY_ID, возвращаем spec(colors).
     * 4. fallback — None.
     */
    fun resolve(
        colors: ChatUiColors,
        presetId: String?,
        color: String?,
        imageUrl: String?,
    ): ChatWallpaperSpec {
        // A blank URL counts as absent and falls through.
        if (!imageUrl.isNullOrBlank()) return ChatWallpaperSpec.Image(imageUrl)
        if (!color.isNullOrBlank()) {
            // An unparseable color does not end in None; resolution moves on to the preset.
            parseHexColor(color)?.let { return ChatWallpaperSpec.Solid(it) }
        }
        val preset = presetId?.let(BY_ID::get) ?: return ChatWallpaperSpec.None
        return preset.spec(colors)
    }

    private fun parseHexColor(hex: String): Color? {
        // Non-hex digits make toLong throw, and runCatching turns that into null.
        return runCatching {
            val clean = hex.removePrefix("#")
            val argb = when (clean.length) {
                // Six digits are RGB with full alpha added, so "#12343B" becomes 0xFF12343B.
                6 -> (0xFF000000 or clean.toLong(16)).toInt()
                // Eight digits are read as ARGB as is; toInt keeps the low 32 bits.
                8 -> clean.toLong(16).toInt()
                else -> return null
            }
            Color(argb)
        }.getOrNull()
    }
}
