/*
 * Shows gifts as items with an image, a name and a price followed by "金币", and reports a tapped
 * item to giftClickListener as the Gift at that position.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import d3.ImageLoader
import e2.GiftClickListener
import g2.Gift

class GiftAdapter(
    giftList: List<Gift>,
    val giftClickListener: GiftClickListener // 点击监听器
) : RecyclerView.Adapter<GiftAdapter.GiftViewHolder>() {
    /**
     * The same list reference passed in, with no copy, so positions match the caller's list.
     */
    val gifts = giftList // 直接赋值

    //处理礼物列表项的 ViewHolder
    inner class GiftViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.gift_image)
        val name: TextView = view.findViewById(R.id.gift_name)
        val price: TextView = view.findViewById(R.id.gift_price)

        init {
            view.setOnClickListener {
                // The position is read at tap time; a holder being removed reports NO_POSITION,
                // and the tap is ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    giftClickListener.onGiftClick(gifts[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        run {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gift, parent, false)
            GiftViewHolder(view)
        }

    override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {
        val gift = gifts[position]
        // nav_bar_bg fills the image while it loads and when loading fails.
        ImageLoader.load(gift.imageUrl)
            .placeholder(R.drawable.nav_bar_bg)
            .error(R.drawable.nav_bar_bg)
            .into(holder.image, null)
        holder.name.text = gift.name
        // Appends the coin unit to the raw price, e.g. price 20 shows "20 金币".
        holder.price.text = "${gift.price} 金币"
    }

    override fun getItemCount() = gifts.size
}
