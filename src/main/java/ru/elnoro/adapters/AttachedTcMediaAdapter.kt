/*
 * Binds a list of attached media entries to RecyclerView rows, each showing the file extension, a
 * 200x200 thumbnail from the content resolver, a formatted size and, for videos, a mm:ss duration.
 * The adapter holds the caller's list and reads it by position on every bind. Tap and remove
 * handlers look up the item's own callbacks and pass back the bound position, so the caller
 * decides what each tap does.
 */
package ru.elnoro.adapters

import android.net.Uri
import android.text.format.Formatter
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class AttachedTcMediaAdapter(
    private val attachedTcMediaItems: ArrayList<AttachedTcMediaItem>
) : RecyclerView.Adapter<AttachedTcMediaAdapter.ViewHolder>() {

    /**
     * Values for uriType; only UT_VIDEO changes the layout, and any other value gets no duration
     * label.
     */
    companion object {
        const val UT_MISC = 0
        const val UT_PICTURE = 1
        const val UT_VIDEO = 2
    }

    /**
     * The listeners are var so the owner can attach them after building the item; they receive an
     * adapter position, not the item.
     */
    class AttachedTcMediaItem(
        val uri: Uri,
        val uriType: Int,
        val displayName: String,
        val size: Long,
        val duration: Long? = null,
        val pictureButtonId: Int? = null,
        var onItemClickListener: ((Int) -> Unit)? = null,
        var onRemoveItemClickListener: ((Int) -> Unit)? = null
    )

    class ViewHolder(attachedTcMediaItemView: View) : RecyclerView.ViewHolder(attachedTcMediaItemView) {
        internal val tvExtensionLabel: TextView = attachedTcMediaItemView.findViewById(R.id.tvExtensionLabel)
        internal val ivThumbnailImage: ImageView = attachedTcMediaItemView.findViewById(R.id.ivThumbnailImage)
        internal val tvDurationLabel: TextView = attachedTcMediaItemView.findViewById(R.id.tvDurationLabel)
        internal val bRemoveItem: ImageButton = attachedTcMediaItemView.findViewById(R.id.bRemoveItem)
        internal val tvSizeLabel: TextView = attachedTcMediaItemView.findViewById(R.id.tvSizeLabel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.attached_tc_media_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A name without a dot yields the empty default: "clip.mp4" gives "mp4", while "README"
        // gives "" and the label is then hidden.
        holder.tvExtensionLabel.text = attachedTcMediaItems[ position ].displayName.substringAfterLast('.', "")
        holder.tvExtensionLabel.visibility = if (holder.tvExtensionLabel.text != "") View.VISIBLE else View.GONE

        setThumbnailImage(holder, attachedTcMediaItems[ position ])

        holder.tvSizeLabel.text = Formatter.formatFileSize(holder.itemView.context, attachedTcMediaItems[ position ].size)

        // Reset before the type check because holders are recycled, and a row previously bound to
        // a video would otherwise keep its label visible.
        holder.tvDurationLabel.visibility = View.GONE
        if (attachedTcMediaItems[ position ].uriType == UT_VIDEO) {
            setDurationLabel(holder, attachedTcMediaItems[ position ])
        }

        // Both handlers read the callback from the list at tap time, so callbacks set after
        // binding still fire; a null callback makes the tap do nothing.
        holder.itemView.setOnClickListener {
            val listener = attachedTcMediaItems[ position ].onItemClickListener
            listener?.invoke(position)
        }

        holder.bRemoveItem.setOnClickListener {
            val listener = attachedTcMediaItems[ position ].onRemoveItemClickListener
            listener?.invoke(position)
        }
    }

    override fun getItemCount(): Int {
        return attachedTcMediaItems.size
    }

    private fun setDurationLabel(holder: ViewHolder, attachedTcMediaItem: AttachedTcMediaItem) {
        holder.tvDurationLabel.visibility = View.VISIBLE
        if (attachedTcMediaItem.duration != null && attachedTcMediaItem.duration > 0) {
            // Minutes are whole minutes and seconds are the remainder: 125000 ms gives 2 minutes
            // and 125 - 120 = 5 seconds, shown as 02:05.
            holder.tvDurationLabel.text = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(attachedTcMediaItem.duration),
                TimeUnit.MILLISECONDS.toSeconds(attachedTcMediaItem.duration) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(attachedTcMediaItem.duration))
            )
        } else {
            // With no positive duration the label stays visible but empty, and its right padding
            // becomes a third of the left, e.g. 12 px left gives 4 px right.
            holder.tvDurationLabel.text = ""
            holder.tvDurationLabel.setPadding(
                holder.tvDurationLabel.paddingLeft,
                holder.tvDurationLabel.paddingTop,
                holder.tvDurationLabel.paddingLeft / 3,
                holder.tvDurationLabel.paddingBottom
            )
        }
    }

    private fun setThumbnailImage(holder: ViewHolder, attachedTcMediaItem: AttachedTcMediaItem) {
        val context = holder.itemView.context
        // Any exception from loadThumbnail, such as for missing or unreadable content, yields a
        // null bitmap, which clears the image instead of leaving a recycled row's old thumbnail.
        val bitmap = try {
            if (attachedTcMediaItem.uriType == UT_PICTURE) {
                context.contentResolver.loadThumbnail(attachedTcMediaItem.uri, Size(200, 200), null)
            } else {
                context.contentResolver.loadThumbnail(attachedTcMediaItem.uri, Size(200, 200), null)
            }
        } catch (e: Exception) {
            null
        }

        holder.ivThumbnailImage.setImageBitmap(bitmap)
    }
}
