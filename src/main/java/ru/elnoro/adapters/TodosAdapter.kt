package ru.elnoro.adapters

import android.graphics.Color
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

/**
 * The list is kept as passed in; binding and getItemCount read it at call time, so changes made by
 * the caller show up here.
 */
class TodosAdapter(private val todoItems: ArrayList<TodoItem>):
    RecyclerView.Adapter<TodosAdapter.ViewHolder>() {

    class TodoButton(
        val buttonId: Int,
        val buttonCaption: String,
    )

    class PictureButton(
        val buttonId: Int,
        val buttonCaption: String,
        val buttonType: String,
    )

    /**
     * In backgroundColor and textColors an empty string means keep the default color. Any other
     * value goes to Color.parseColor, so a string it cannot parse throws when the row is bound.
     */
    class TodoItem(
        val todoId: Long,
        val internalId: String,
        val externalId: String,
        val clientName: String,
        val destAddress: String,
        val title: String,
        val newMessagesCount: Int,
        val description: String,
        val descriptionFull: String,
        val locationUrl: String,
        val status: String,
        val leftTime: String,
        val addedAt: String,
        val expiresAt: String,
        var itemType: Int = IT_NORMAL,
        var backgroundColor: String = "",
        val textColors: Array<String> = arrayOf("", "", "", ""),
        var todoButtons: Array<TodoButton>? = null,
        var pictureButtons: Array<PictureButton>? = null,
        internal val onClickListener: ((Int) -> Unit)? = null,
    )

    class ViewHolder(todoItemView: View): RecyclerView.ViewHolder(todoItemView) {
        internal val tvTodoInternalId: TextView = todoItemView.findViewById(R.id.tvTodoInternalId)
        internal val tvTodoExternalId: TextView = todoItemView.findViewById(R.id.tvTodoExternalId)
        internal val tvTodoClientName: TextView = todoItemView.findViewById(R.id.tvTodoClientName)
        internal val tvTodoDestAddress: TextView = todoItemView.findViewById(R.id.tvTodoDestAddress)
        internal val tvTodoTitle: TextView = todoItemView.findViewById(R.id.tvTodoTitle)
        internal val tvTodoNewMessagesCount: TextView = todoItemView.findViewById(R.id.tvTodoNewMessagesCount)
        internal val tvTodoDescription: TextView = todoItemView.findViewById(R.id.tvTodoDescription)
        internal val tvTodoStatus: TextView = todoItemView.findViewById(R.id.tvTodoStatus)
        internal val tvTodoLeftTime: TextView = todoItemView.findViewById(R.id.tvTodoLeftTime)
        internal val tvTodoAddedAt: TextView = todoItemView.findViewById(R.id.tvTodoAddedAt)
        internal val tvTodoExpiresAt: TextView = todoItemView.findViewById(R.id.tvTodoExpiresAt)
        /**
         * The title's colors are read here, before any bind can change them, so they are the
         * layout's colors; every bind resets all six colored views to them.
         */
        internal val defaultTextColors = tvTodoTitle.textColors
    }

    companion object {
        const val IT_NORMAL = 0
        const val IT_ACCEPTED = 1
        const val IT_COMPLETED = 2
    }

    /**
     * viewType is not used, so every row has the same layout; attachToRoot is false because
     * RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.todo_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvTodoInternalId.text = todoItems[position].internalId
        holder.tvTodoExternalId.text = todoItems[position].externalId
        holder.tvTodoClientName.text = todoItems[position].clientName
        holder.tvTodoDestAddress.text = todoItems[position].destAddress
        holder.tvTodoTitle.text = todoItems[position].title
        // The count text is set even when the view is hidden: 0 leaves it GONE, while 3 shows "3".
        holder.tvTodoNewMessagesCount.text = todoItems[position].newMessagesCount.toString()
        holder.tvTodoNewMessagesCount.visibility =
            if (todoItems[position].newMessagesCount > 0) View.VISIBLE else View.GONE
        // The description is parsed as HTML, so markup such as bold tags is rendered rather than
        // shown as text.
        holder.tvTodoDescription.text = Html.fromHtml(todoItems[position].description, Html.FROM_HTML_MODE_COMPACT)
        holder.tvTodoStatus.text = todoItems[position].status
        holder.tvTodoLeftTime.text = todoItems[position].leftTime
        holder.tvTodoAddedAt.text = todoItems[position].addedAt
        holder.tvTodoExpiresAt.text = todoItems[position].expiresAt

        // The background is cleared to transparent on every bind because holders are reused; a
        // "#FF0000" item followed by one with an empty color would otherwise stay red.
        holder.itemView.setBackgroundColor(Color.parseColor("#00000000"))
        if (todoItems[position].backgroundColor != "")
            holder.itemView.setBackgroundColor(Color.parseColor(todoItems[position].backgroundColor))
        // textColors needs at least four entries: 0 colors both ids and the title, 1 the status, 2
        // the left time and 3 the expiry. An empty entry keeps the layout's color, reset first as
        // the holder may have shown another item's colors.
        arrayOf(holder.tvTodoInternalId, holder.tvTodoExternalId, holder.tvTodoTitle, holder.tvTodoStatus,
            holder.tvTodoLeftTime, holder.tvTodoExpiresAt).forEach { it.setTextColor(holder.defaultTextColors) }
        if (todoItems[position].textColors[0] != "") {
            holder.tvTodoInternalId.setTextColor(Color.parseColor(todoItems[position].textColors[0]))
            holder.tvTodoExternalId.setTextColor(Color.parseColor(todoItems[position].textColors[0]))
            holder.tvTodoTitle.setTextColor(Color.parseColor(todoItems[position].textColors[0]))
        }
        if (todoItems[position].textColors[1] != "") {
            holder.tvTodoStatus.setTextColor(Color.parseColor(todoItems[position].textColors[1]))
        }
        if (todoItems[position].textColors[2] != "") {
            holder.tvTodoLeftTime.setTextColor(Color.parseColor(todoItems[position].textColors[2]))
        }
        if (todoItems[position].textColors[3] != "") {
            holder.tvTodoExpiresAt.setTextColor(Color.parseColor(todoItems[position].textColors[3]))
        }
        // The listener is replaced on each bind and gives the callback the position this row was
        // bound at; if the item has no callback, a tap does nothing.
        holder.itemView.setOnClickListener {
            todoItems[position].onClickListener?.invoke(position)
        }
    }

    /**
     * The row count is the current size of the shared list, with no filtering.
     */
    override fun getItemCount(): Int = todoItems.size
}
