/*
 * Holds one work row's name, author and status text plus its edit and delete areas, each looked up
 * once when the holder is created so binding needs no further findViewById calls.
 */
package com.example.myapplication

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R

class MyWorkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val tvWorkName: TextView = view.findViewById(R.id.tv_work_name)
    val tvWorkAuthor: TextView = view.findViewById(R.id.tv_work_author)
    val tvWorkStatus: TextView = view.findViewById(R.id.tv_work_status)
    val editWorkLayout: LinearLayout = view.findViewById(R.id.ll_edit_work)
    val deleteWorkLayout: LinearLayout = view.findViewById(R.id.ll_delete_work)
}
