/*
 * Lists the selectable theme styles, each pairing a stored id with a display title, and maps an id
 * back to its style.
 */
package com.talsatia.downloadmanager.ui.theme

enum class MdmThemeStyle(val id: String, val title: String) {
    OBSIDIAN_FLAGSHIP("obsidian", "Flagship Obsidian & Indigo (Website Style)"),
    CLASSIC_IDM("classic", "Classic MDM / IDM Cobalt"),
    METRO_DARK("metro", "Metro Midnight OLED"),
    MATERIAL_DYNAMIC("material", "Material 3 TalsaTia Emerald");

    companion object {
        /**
         * Ids match case-insensitively, so "Metro" yields METRO_DARK; any unmatched id falls back
         * to OBSIDIAN_FLAGSHIP.
         */
        fun fromId(id: String): MdmThemeStyle =
            entries.find { it.id.equals(id, ignoreCase = true) } ?: OBSIDIAN_FLAGSHIP
    }
}
