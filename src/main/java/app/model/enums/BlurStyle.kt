/*
 * Lists blur styles: none, plain light and dark, and light and dark material variants of several
 * thicknesses.
 */
package app.model.enums

/** Blur style */
enum class BlurStyle {
    NONE,
    LIGHT,
    DARK,
    EXTRA_LIGHT,
    MATERIAL_LIGHT,
    THIN_MATERIAL_LIGHT,
    ULTRATHIN_MATERIAL_LIGHT,
    THICK_MATERIAL_LIGHT,
    CHROME_MATERIAL_LIGHT,
    MATERIAL_DARK,
    THIN_MATERIAL_DARK,
    ULTRATHIN_MATERIAL_DARK,
    THICK_MATERIAL_DARK,
    CHROME_MATERIAL_DARK,
}
