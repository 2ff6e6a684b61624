/*
 * Holds one circle post, with a default for every field. It crosses a Parcel as a single JSON
 * string: writeToParcel serialises the whole object with Gson and CREATOR parses it back, so both
 * sides rely on the same property names.
 */
package model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** A circle post (circle_posts), filled by Gson: property names = JSON keys. Parcelled as its JSON. */
class CirclePost(
    val id: String? = null,
    val userId: String = "",
    val username: String = "",
    val level: Int = 0,
    val firstLevel: Int = 0,
    val decode: String? = null,
    val title: String? = null,
    val time: String = "",
    val content: String = "",
    val likes: Int = 0,
    val comments: Int = 0,
    val relId: String? = null,
    val relReviewInUid: String? = null,
    val userImagePic: String? = null,
    val avatarUrl: String? = null,
    val comicId: String? = null,
    val comicName: String? = null,
    val comicCover: String? = null,
    val comicPic: String? = null,
    val relatedWorkId: String? = null
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(GSON.toJson(this))

    companion object {
        private val GSON = Gson()

        // @JvmField exposes CREATOR as the static field that the Parcelable machinery looks up.
        @JvmField
        val CREATOR = object : Parcelable.Creator<CirclePost> {
            override fun createFromParcel(source: Parcel): CirclePost = GSON.fromJson(source.readString(), CirclePost::class.java)
            override fun newArray(size: Int) = arrayOfNulls<CirclePost>(size)
        }
    }
}
