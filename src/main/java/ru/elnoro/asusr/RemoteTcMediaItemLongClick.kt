/*
 * Marks a remote media item as downloading, enqueues its file with the system DownloadManager into
 * the app's external downloads directory, then polls the download's status until it succeeds,
 * fails or disappears. Each outcome sets the item's itemType and notifies the nested adapter at
 * the given positions so that row redraws. On success the downloaded file's URI goes through the
 * fragment's generateMediaUri. It must run in a coroutine because the loop suspends.
 */
package ru.elnoro.asusr

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

import kotlinx.coroutines.delay

import ru.elnoro.adapters.RemoteTcMediaAdapter

/*
    Загрузка медиа-данных элемента через DownloadManager
    с ожиданием завершения загрузки.
*/
internal suspend fun remoteTcMediaItemLongClick(
    rmItem          : RemoteTcMediaAdapter.RemoteTcMediaItem,
    f               : TodoContentsFragment,
    tcItemPosition  : Int,
    rmItemPosition  : Int
)
{
    rmItem.itemType = RemoteTcMediaAdapter.IT_DOWNLOADING

    // The nested adapter may be null, in which case the item state still changes but no row is
    // redrawn.
    f.todoContentItems[tcItemPosition].remoteTcMediaAdapter?.notifyItemChanged(rmItemPosition)

    //скачиваем медиа-данные во внешнюю папку "downloads"
    val req = DownloadManager.Request(Uri.parse("https://media.example/${rmItem.incomingFileName}"))
    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
    req.setDestinationInExternalFilesDir(f.requireContext(), Environment.DIRECTORY_DOWNLOADS, rmItem.displayName)
    req.setTitle(rmItem.displayName).setDescription(f.getString(R.string.dm_notification_text))
    req.setRequiresCharging(false).setAllowedOverMetered(true).setAllowedOverRoaming(false)

    val dm = f.requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    // The returned id is the only handle used to query this download below.
    val dmId = dm.enqueue(req)

    var status = 0
    // Pending, running or paused statuses keep the loop going; only SUCCESSFUL, FAILED or a
    // missing row end it.
    while (true) {
        // Waiting before each query gives a 100 ms polling interval.
        delay(100)
        val cursor = dm.query(DownloadManager.Query().setFilterById(dmId))
        if (cursor.moveToFirst()) {
            val stateColIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
            status = cursor.getInt(stateColIndex)
            cursor.close()
            if (status == DownloadManager.STATUS_SUCCESSFUL)
                break
            if (status == DownloadManager.STATUS_FAILED)
                break
        } else {
            cursor.close()
            //Загрузка не найдена
            rmItem.itemType = RemoteTcMediaAdapter.IT_NOT_DOWNLOADED
            f.todoContentItems[tcItemPosition].remoteTcMediaAdapter?.notifyItemChanged(rmItemPosition)
            return
        }
    }
    if (status == DownloadManager.STATUS_FAILED) {
        rmItem.itemType = RemoteTcMediaAdapter.IT_NOT_DOWNLOADED
        f.todoContentItems[tcItemPosition].remoteTcMediaAdapter?.notifyItemChanged(rmItemPosition)
        return
    }
    if (status != DownloadManager.STATUS_SUCCESSFUL)
        return
    //Контент загружен.
    rmItem.uri = f.generateMediaUri(rmItem, dm.getUriForDownloadedFile(dmId))
    // A null URI from generateMediaUri leaves the item marked not downloaded.
    rmItem.itemType = if (rmItem.uri != null) RemoteTcMediaAdapter.IT_DOWNLOADED_AS_INCOMING else RemoteTcMediaAdapter.IT_NOT_DOWNLOADED

    f.todoContentItems[tcItemPosition].remoteTcMediaAdapter?.notifyItemChanged(rmItemPosition)
}
