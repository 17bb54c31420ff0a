package ru.elnoro.adapters

import android.graphics.Bitmap
import android.net.Uri
import android.text.format.Formatter
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit

/**
 * Adapter over the given list, which it keeps by reference. The list must not change without a
 * matching notify call, because item count and binding both read it directly.
 */
class RemoteTcMediaAdapter(private val remoteTcMediaItems: ArrayList<RemoteTcMediaItem>) :
    RecyclerView.Adapter<RemoteTcMediaAdapter.ViewHolder>() {

    companion object {

        // URI types

        /**
         * Uri for misc types - documents etc.
         */
        const val UT_MISC = 0

        /**
         * Uri for picture type
         */
        const val UT_PICTURE = 1

        /**
         * Uri for video type
         */
        const val UT_VIDEO = 2

        // Incoming and outgoing item types

        /**
         * Item for download is not submitted
         */
        const val IT_NOT_SUBMITTED = 0

        /**
         * Item for download is submitted, and waits for download process to start
         */
        const val IT_SUBMIT_PENDING = 1

        /**
         * Item for download is submitting now
         */
        const val IT_SUBMITTING = 2

        /**
         * Item for download is submitted
         */
        const val IT_SUBMITTED = 3

        /**
         * Item for upload - file is in queue for the upload process to start
         */
        const val IT_INCOMING = 4

        /**
         * We are downloading this item
         */
        const val IT_DOWNLOADING = 5

        /**
         * Item for upload is downloaded
         */
        const val IT_DOWNLOADED_AS_INCOMING = 6

        /**
         * Item for download was downloaded
         */
        const val IT_DOWNLOADED_AS_SUBMITTED = 7

        /**
         * Item for upload is not downloaded
         */
        const val IT_NOT_DOWNLOADED = 8

        /**
         * Item for upload or download was not defined
         */
        const val IT_UNDEFINED = 9
    }

    /**
     * ViewHolder for all media kinds
     */
    class ViewHolder internal constructor(remoteTcMediaItemView: View) : RecyclerView.ViewHolder(remoteTcMediaItemView) {

        /**
         * Extension label
         */
        internal val tvExtensionLabel: TextView = remoteTcMediaItemView.findViewById(R.id.tvExtensionLabel)

        /**
         * Thumbnail image
         */
        internal val ivThumbnailImage: ImageView = remoteTcMediaItemView.findViewById(R.id.ivThumbnailImage)

        /**
         * Duration label
         */
        internal val tvDurationLabel: TextView = remoteTcMediaItemView.findViewById(R.id.tvDurationLabel)

        /**
         * Size label
         */
        internal val tvSizeLabel: TextView = remoteTcMediaItemView.findViewById(R.id.tvSizeLabel)

        /**
         * Status label
         */
        internal val ivStatusLabel: ImageView = remoteTcMediaItemView.findViewById(R.id.ivStatusLabel)
    }

    /**
     * One row of the list. uri, incomingFileName, itemType and the listeners are var, so a row can
     * be rebound in place after a notify call. itemType defaults to IT_SUBMIT_PENDING.
     */
    class RemoteTcMediaItem(
        /**
         * A uri to content
         */
        var uri: Uri? = null,

        /**
         * Uri type that helps to choose correct icon (picures, movies etc) or required functionality
         */
        val uriType: Int,

        /**
         * A displayed file name
         */
        val displayName: String,

        /**
         * Size of file
         */
        val size: Long? = null,

        /**
         * Duration that is taken for video files
         */
        val duration: Long? = null,

        /**
         * button resource id to press to take a picture by the camera upon TC request
         */
        val pictureButtonId: Int? = null,

        /**
         * Incoming file name
         */
        var incomingFileName: String? = null,

        /**
         * Type of media item (that is used to display proper status pictograms)
         */
        var itemType: Int = IT_SUBMIT_PENDING,

        /**
         * A callback function to be executed on short click
         */
        var onItemClickListener: ((Int) -> Unit)? = null,

        /**
         * A callback function to be executed on long click
         */
        var onItemLongClickListener: ((Int) -> Boolean)? = null
    )

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; passing parent still
     * lets the layout params resolve against it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val remoteTcMediaItemView = inflater.inflate(R.layout.remote_tc_media_item, parent, false)
        return ViewHolder(remoteTcMediaItemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Text after the last dot, e.g. "clip.mp4" gives "mp4". A name with no dot, or one ending
        // in a dot, gives "".
        holder.tvExtensionLabel.text = remoteTcMediaItems.get(position).displayName.substringAfterLast('.', "")
        // An empty extension hides the label so it takes no space.
        holder.tvExtensionLabel.visibility = if (holder.tvExtensionLabel.text != "") View.VISIBLE else View.GONE
        // Clips the thumbnail to the view's outline, so the bitmap follows the shape of its
        // background.
        holder.ivThumbnailImage.clipToOutline = true
        setThumbnailImage(holder, remoteTcMediaItems.get(position))
        // Only a null size hides the label; a size of 0 is still formatted and shown.
        remoteTcMediaItems.get(position).size?.let {
            holder.tvSizeLabel.visibility = View.VISIBLE
            holder.tvSizeLabel.text = Formatter.formatFileSize(holder.itemView.context, it)
        } ?: run {
            holder.tvSizeLabel.visibility = View.GONE
        }
        // Hidden on every bind so a recycled row from a video item shows no duration for other
        // types.
        holder.tvDurationLabel.visibility = View.GONE
        if (remoteTcMediaItems.get(position).uriType == UT_VIDEO) {
            setDurationLabel(holder, remoteTcMediaItems.get(position))
        }
        setStatusLabel(holder, remoteTcMediaItems.get(position))

        // Replaced on every bind, so a recycled view never keeps the click of the item it showed
        // before. The handler receives the position as it was at bind time.
        holder.itemView.setOnClickListener {
            remoteTcMediaItems.get(position).onItemClickListener?.invoke(position)
        }
        if (remoteTcMediaItems.get(position).onItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener {
                remoteTcMediaItems.get(position).onItemLongClickListener!!.invoke(position)
            }
        } else holder.itemView.setOnLongClickListener(null)
    }

    override fun getItemCount(): Int {
        return remoteTcMediaItems.size
    }

    /**
     * The label is shown even when its text ends up empty.
     */
    private fun setDurationLabel(holder: ViewHolder, remoteTcMediaItem: RemoteTcMediaItem) {
        holder.tvDurationLabel.visibility = View.VISIBLE
        val duration = remoteTcMediaItem.duration
        // A duration is printed only with a uri and a positive value.
        if (remoteTcMediaItem.uri !=null && duration!=null && duration > 0) {
            // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05". Minutes never wrap
            // into hours, so 3723000 ms shows "62:03".
            holder.tvDurationLabel.text = String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
            )
        } else {
            holder.tvDurationLabel.text = ""
            // Right padding becomes a third of the left padding. It is derived from the left side,
            // so binding the same view again gives the same value.
            holder.tvDurationLabel.setPadding(
                holder.tvDurationLabel.paddingLeft, holder.tvDurationLabel.paddingTop,
                holder.tvDurationLabel.paddingLeft / 3, holder.tvDurationLabel.paddingBottom
            )
        }
    }

    private fun setStatusLabel(holder: ViewHolder, remoteTcMediaItem: RemoteTcMediaItem) {
        val context = holder.itemView.context
        // A value outside the IT_ constants matches no branch and leaves the previous image in
        // place.
        when (remoteTcMediaItem.itemType) {
            IT_NOT_SUBMITTED -> {
                holder.ivStatusLabel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tcmi_status_not_submitted))
            }
            IT_SUBMIT_PENDING -> {
                holder.ivStatusLabel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tcmi_status_submit_pending))
            }
            IT_SUBMITTING -> {
                holder.ivStatusLabel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tcmi_status_submitting))
            }
            // IT_SUBMITTED and both downloaded states share one drawable.
            IT_SUBMITTED -> {
                holder.ivStatusLabel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tcmi_status_downloaded_as_incoming))
            }
            IT_INCOMING -> {
                holder.ivStatusLabel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tcmi_status_incoming))
            }
            IT_DOWNLOADING -> {
                holder.ivStatusLabel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tcmi_status_downloading))
            }
            IT_DOWNLOADED_AS_INCOMING -> {
                holder.ivStatusLabel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tcmi_status_downloaded_as_incoming))
            }
            IT_DOWNLOADED_AS_SUBMITTED -> {
                holder.ivStatusLabel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tcmi_status_downloaded_as_incoming))
            }
            IT_NOT_DOWNLOADED -> {
                holder.ivStatusLabel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tcmi_status_not_downloaded))
            }
            IT_UNDEFINED -> {
                holder.ivStatusLabel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tcmi_status_undefined))
            }
        }
    }

    private fun setThumbnailImage(holder: ViewHolder, remoteTcMediaItem: RemoteTcMediaItem) {
        remoteTcMediaItem.uri?.let { uri ->
            val context = holder.itemView.context
            var bitmap: Bitmap? = null
            try {
                when (remoteTcMediaItem.uriType) {
                    UT_MISC -> {
                    }
                    UT_PICTURE -> {
                        // ContentResolver.loadThumbnail needs API 29 or later; 200x200 is the
                        // requested size. Any exception leaves bitmap null.
                        bitmap = context.contentResolver.loadThumbnail(uri, Size(200, 200), null)
                    }
                    UT_VIDEO -> {
                        bitmap = context.contentResolver.loadThumbnail(uri, Size(200, 200), null)
                    }
                    else -> {
                    }
                }
            } catch (e: Exception) {
                // A missing thumbnail leaves the image empty
            }
            // A null bitmap clears the image, so a failed load or UT_MISC never shows a recycled
            // row's old thumbnail.
            holder.ivThumbnailImage.setImageBitmap(bitmap)
        } ?: run {
            holder.ivThumbnailImage.setImageBitmap(null)
        }
    }

}
