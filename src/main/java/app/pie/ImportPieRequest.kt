/*
 * Link asking for a pie to be imported from a content source.
 */
package app.pie

import app.data.source.ContentSource

class ImportPieRequest(val pieSource: ContentSource): PieLink()
