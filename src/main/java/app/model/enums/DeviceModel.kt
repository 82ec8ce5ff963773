/*
 * Maps each supported phone model to the name a DeviceProfile reports, so a model can be tested
 * against the current device.
 */
package app.model.enums

import app.layout.DeviceProfile

/** Device model classification */
enum class DeviceModel(
    private val deviceName: String?,
) {
    /** No specific device designated; matches no device */
    NONE(null),

    IPHONE_X("IPHONE_X"),
    IPHONE_XR("IPHONE_XR"),
    IPHONE_XS_MAX("IPHONE_XS_MAX"),
    IPHONE_11("IPHONE_11"),
    /**
     * Stored names can differ from constant names, as IPHONE_11PRO does here, and only stored
     * names are compared.
     */
    IPHONE_11_PRO("IPHONE_11PRO"),
    IPHONE_11_PRO_MAX("IPHONE_11PROMAX"),
    IPHONE_12_MINI("IPHONE_12MINI"),
    IPHONE_12_PRO("IPHONE_12PRO"),
    IPHONE_12_PRO_MAX("IPHONE_12PROMAX"),

    GALAXY_S8("GALAXY_S8"),
    GALAXY_S10("GALAXY_S10"),
    GALAXY_S10_PLUS("GALAXY_S10PLUS"),
    GALAXY_S20("GALAXY_S20"),

    GOOGLE_PIXEL3("GOOGLE_PIXEL3"),
    GOOGLE_PIXEL4("GOOGLE_PIXEL4"),
    GOOGLE_PIXEL4_XL("GOOGLE_PIXEL4XL"),
    GOOGLE_PIXEL5("GOOGLE_PIXEL5"),
    ;

    /**
     * Matching is exact, case-sensitive name equality; NONE carries a null name and so never
     * matches any device.
     */
    fun matches(device: DeviceProfile): Boolean = deviceName != null && deviceName == device.name
}
