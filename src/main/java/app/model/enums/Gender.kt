/*
 * Lists the two gender values, male and female, with no logic.
 */
package app.model.enums

/** Gender */
enum class Gender {
    MALE,
    FEMALE,
}
