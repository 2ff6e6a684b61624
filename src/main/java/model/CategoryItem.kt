package model

/** A category (or tag) with its server id. */
data class CategoryItem(val name: String, val id: String = "")
