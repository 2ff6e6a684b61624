package model

/** One query parameter. */
data class QueryParam(val key: String, val value: String)
