package f2

import model.Comic

/** A row of the home list; [type] is HomeAdapter's view type. */
sealed class HomeItem(val type: Int)

object BannerItem : HomeItem(0)

object CategoryItem : HomeItem(1)

data class SectionTitle(val title: String) : HomeItem(2)

data class ComicData(val comic: Comic) : HomeItem(3)
