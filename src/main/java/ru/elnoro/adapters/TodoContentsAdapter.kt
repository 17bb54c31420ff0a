package ru.elnoro.adapters

import android.graphics.Color
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * shows todo content items (title, message, media, status and posted at) in a list
 */
class TodoContentsAdapter(
    private val todoContentItems: ArrayList<TodoContentItem>,
) : RecyclerView.Adapter<TodoContentsAdapter.ViewHolder>() {

    /**
     * a todo content item is defined as an object that contains:
     *   - title: text can have html tags
     *   - message: text can have html tags
     *   - remoteTcMediaItems: list of media items
     */
    open class TodoContentItem(
        var todoContentId: Long? = null,
        val title: String? = null,
        val message: String? = null,
        var postedAt: String? = null,
        var itemType: Int = IT_SUBMITTED,
        var backgroundColor: String? = null,
        var remoteTcMediaItems: ArrayList<RemoteTcMediaAdapter.RemoteTcMediaItem>? = null,
        var retrySubmittingClick: ((Int) -> Unit)? = null,
        var cancelSubmittingClick: ((Int) -> Unit)? = null,
    ) {
        /**
         * Assigned in onBindViewHolder whenever the item has remoteTcMediaItems, replacing any
         * adapter built on an earlier bind; it stays null until such a bind happens.
         */
        var remoteTcMediaAdapter: RemoteTcMediaAdapter? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // Passing false for attachToRoot leaves adding the row to RecyclerView, while inflating
        // against parent still applies the layout params from the XML.
        val todoContentItem = inflater.inflate(R.layout.todo_content_item, parent, false)

        return ViewHolder(todoContentItem)
    }

    /**
     * Each view is set on every path, either to a default and then an override or to visible
     * versus gone, so a recycled holder never shows values left from another position.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // apply default blue background color
        holder.cvTodoContentItem.setCardBackgroundColor(
            ContextCompat.getColor(
                holder.itemView.context,
                android.R.color.holo_blue_dark
            )
        )

        // apply specific background color if set
        if (todoContentItems[position].backgroundColor != null) {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for anything it cannot parse, so the default blue only
            // covers a null color.
            holder.cvTodoContentItem.setCardBackgroundColor(Color.parseColor(todoContentItems[position].backgroundColor))
        }

        // parse title as html text
        holder.tvContentItemTitle.text = if (todoContentItems[position].title != null) {
            Html.fromHtml(
                todoContentItems[position].title,
                Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            null
        }
        // Only a null title hides the view and frees its space; an empty string still leaves the
        // view visible.
        holder.tvContentItemTitle.visibility =
            if (todoContentItems[position].title != null) View.VISIBLE else View.GONE

        // reset media
        holder.rvContentItemMedia.adapter = null
        holder.rvContentItemMedia.layoutManager = null
        holder.rvContentItemMedia.visibility = View.GONE

        // apply media if not null
        if (todoContentItems[position].remoteTcMediaItems != null) {
            // A new RemoteTcMediaAdapter is built on every bind, even when the same item is bound
            // again.
            todoContentItems[position].remoteTcMediaAdapter = RemoteTcMediaAdapter(
                todoContentItems[position].remoteTcMediaItems!!
            )
            holder.rvContentItemMedia.adapter =
                todoContentItems[position].remoteTcMediaAdapter
            // Three columns: for example, 7 media items lay out as rows of 3, 3 and 1.
            holder.rvContentItemMedia.layoutManager =
                GridLayoutManager(holder.itemView.context, 3)
            holder.rvContentItemMedia.visibility = View.VISIBLE
        }

        // parse message as html text
        holder.tvContentItemMessage.isClickable = true
        // LinkMovementMethod makes anchor tags in the parsed HTML tappable, which needs the
        // Spanned text that Html.fromHtml returns.
        holder.tvContentItemMessage.movementMethod = LinkMovementMethod.getInstance()
        holder.tvContentItemMessage.text = if (todoContentItems[position].message != null) {
            Html.fromHtml(
                todoContentItems[position].message,
                Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            null
        }
        holder.tvContentItemMessage.visibility =
            if (todoContentItems[position].message != null) View.VISIBLE else View.GONE

        // apply proper image based on the item type
        when (todoContentItems[position].itemType) {
            // An itemType outside the three constants matches no branch, so the icon keeps
            // whatever this holder showed before.
            IT_SUBMITTING -> holder.ivContentItemStatus.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.itemView.context,
                    R.drawable.ic_tci_status_submitting
                )
            )
            IT_SUBMITTED -> holder.ivContentItemStatus.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.itemView.context,
                    R.drawable.ic_tci_status_submitted
                )
            )
            IT_NOT_SUBMITTED -> holder.ivContentItemStatus.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.itemView.context,
                    R.drawable.ic_tci_status_not_submitted
                )
            )
        }

        // handle the retry and cancel operation as the var item type is set to IT_NOT_SUBMITTED
        if (todoContentItems[position].itemType == IT_NOT_SUBMITTED && todoContentItems[position].retrySubmittingClick != null) {
            // Both actions appear only for IT_NOT_SUBMITTED with a retry callback set; cancel is
            // shown even when cancelSubmittingClick is null, in which case tapping it does
            // nothing.
            holder.tvRetrySubmitting.visibility = View.VISIBLE
            holder.tvRetrySubmitting.setOnClickListener {
                // The position handed to the callback is the one captured when this row was bound,
                // not looked up at click time.
                todoContentItems[position].retrySubmittingClick?.invoke(position)
            }

            holder.tvCancelSubmitting.visibility = View.VISIBLE
            holder.tvCancelSubmitting.setOnClickListener {
                todoContentItems[position].cancelSubmittingClick?.invoke(position)
            }
        } else {
            holder.tvRetrySubmitting.visibility = View.GONE
            // An empty listener replaces the one from an earlier bind, so a hidden button on a
            // recycled row cannot fire that old callback.
            holder.tvRetrySubmitting.setOnClickListener { }

            holder.tvCancelSubmitting.visibility = View.GONE
            holder.tvCancelSubmitting.setOnClickListener { }
        }

        // apply posted at date time if not null
        holder.tvContentItemPostedAt.text = ""
        // The text is cleared first so that a null postedAt shows blank instead of another row's
        // value; the view stays visible either way.
        if (todoContentItems[position].postedAt != null) {
            holder.tvContentItemPostedAt.text = todoContentItems[position].postedAt
        }
    }

    /**
     * return the todo content item list size
     */
    override fun getItemCount(): Int {
        return todoContentItems.size
    }

    class ViewHolder(todoContentItemView: View) : RecyclerView.ViewHolder(
        todoContentItemView
    ) {
        internal val cvTodoContentItem: CardView = todoContentItemView.findViewById(R.id.cvTodoContentItem)
        internal val rvContentItemMedia: RecyclerView = todoContentItemView.findViewById(R.id.rvContentItemMedia)
        internal val tvContentItemTitle: TextView = todoContentItemView.findViewById(R.id.tvContentItemTitle)
        internal val tvContentItemMessage: TextView = todoContentItemView.findViewById(R.id.tvContentItemMessage)
        internal val ivContentItemStatus: ImageView = todoContentItemView.findViewById(R.id.ivContentItemStatus)
        internal val tvRetrySubmitting: TextView = todoContentItemView.findViewById(R.id.tvRetrySubmitting)
        internal val tvCancelSubmitting: TextView = todoContentItemView.findViewById(R.id.tvCancelSubmitting)
        internal val tvContentItemPostedAt: TextView = todoContentItemView.findViewById(R.id.tvContentItemPostedAt)
    }

    companion object {
        const val IT_SUBMITTING = 0
        const val IT_SUBMITTED = 1
        const val IT_NOT_SUBMITTED = 2
    }
}
