/*
 * Link to a pie already stored locally, looked up by its id.
 */
package app.pie

class LocalPieRequest(val pieId: String): PieLink()
