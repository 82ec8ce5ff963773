package app.model.enums

/** Edge (START/END) */
enum class SpanEdge { START, END }
