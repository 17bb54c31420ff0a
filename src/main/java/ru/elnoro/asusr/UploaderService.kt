package ru.elnoro.asusr

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableList
import androidx.navigation.NavDeepLinkBuilder
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import ru.elnoro.adapters.RemoteTcMediaAdapter
import ru.elnoro.adapters.TodoContentsAdapter
import ru.elnoro.permissions.Permissions

/**
 * Lifetime runs from onCreate, which may stop at once, through onStartCommand to stop(); instance
 * is non-null only between an onCreate that passed its checks and stop().
 */
class UploaderService : Service() {

    companion object {
        /**
         * Used both as the notify id and as the foreground id in onStartCommand, so the two calls
         * show one notification.
         */
        const val UPLOADER_SERVICE_ID = 2
        /**
         * uploaderInterval starts at the minimum and is raised to the maximum in onStartCommand
         * when no MainActivity instance exists.
         */
        const val MIN_UPLOADER_INTERVAL = 3_000; const val MAX_UPLOADER_INTERVAL = 300_000
        internal var instance: UploaderService? = null
        /**
         * Assigned in onStartCommand only when MainActivity.instance is null; every queue callback
         * writes through it, so it has to be assigned before the callbacks fire.
         */
        internal lateinit var spQueuedTciLog: SharedPreferences
        // Stored keys are "login|todoId|position": restoring in position order keeps the keys in
        // step with the queue; entries that share a position are both kept.
        internal val queuedTciKeyOrder = compareBy<String> { it.substringAfterLast('|').toInt() }.thenBy { it }
        val tciQueue = ObservableArrayList<QueuedTodoContentItem>()
        /**
         * Keeps spQueuedTciLog in step with tciQueue, one JSON string per item; onCreate checks
         * this stored map for pending work and onStartCommand restores from it.
         */
        val tciQueueCallbacks = object : ObservableList.OnListChangedCallback<ObservableArrayList<QueuedTodoContentItem>>() {
            // Writes the shape addQueuedTciFromJson reads back, with nulls as JSONObject.NULL so
            // isNull finds them. title and onStatusChanged are not written, so a restored item has
            // a null title and no listener.
            fun getJsonFromQueuedTci(source: QueuedTodoContentItem): JSONObject {
                val target = JSONObject().apply {
                    put("todoId", source.todoId)
                    put("todoContentIdFromClient", source.todoContentIdFromClient)
                    put("todoContentIdFromServer", source.todoContentIdFromServer ?: JSONObject.NULL)
                    put("message", source.message ?: JSONObject.NULL)
                    put("postedAt", source.postedAt ?: JSONObject.NULL)
                    put("itemType", source.itemType)
                }
                // A null media list is stored as NULL and an empty one as an empty array, so the
                // two stay distinct after restore.
                source.remoteTcMediaItems
                    .let { if (it == null) target.put("remoteTcMediaItems", JSONObject.NULL)
                        else target.put("remoteTcMediaItems", JSONArray().apply {
                            // Inside the loop the implicit parameter still refers to the media
                            // list of the outer let, and this refers to the JSONArray being built;
                            // for an empty list 0..lastIndex is an empty range.
                            for (i in 0..it.lastIndex) JSONObject().let {json ->
                                it[i].let {item ->
                                    json.put("uri", if (item.uri != null) item.uri.toString() else JSONObject.NULL)
                                    json.put("uriType", item.uriType)
                                    json.put("displayName", item.displayName)
                                    json.put("size", item.size ?:  JSONObject.NULL)
                                    json.put("duration", item.duration ?:  JSONObject.NULL)
                                    json.put("pictureButtonId", item.pictureButtonId ?:  JSONObject.NULL)
                                    json.put("incomingFileName", item.incomingFileName ?:  JSONObject.NULL)
                                    json.put("itemType", item.itemType)
                                    this.put(json)
                                }
                            }
                        })
                    }
                return target
            }
            override fun onItemRangeChanged(sender: ObservableArrayList<QueuedTodoContentItem>?, positionStart: Int, itemCount: Int) {
                // Rewrites only the entry at positionStart, whatever itemCount is. The submit
                // functions call this directly after changing an item's fields in place, because
                // such changes do not pass through the list. commit = true writes synchronously
                // before returning.
                spQueuedTciLog.edit(commit = true) {putString("${LogInActivity.userLogin}|${sender!![positionStart].todoId}|${positionStart}",getJsonFromQueuedTci(sender[positionStart]).toString())}
            }
            override fun onItemRangeInserted(sender: ObservableArrayList<QueuedTodoContentItem>?, positionStart: Int, itemCount: Int) {
                // add(element) reports the new last index, so an appended item is written under
                // its own position; only the item at positionStart is written.
                spQueuedTciLog.edit(commit = true) {putString("${LogInActivity.userLogin}|${sender!![positionStart].todoId}|${positionStart}",getJsonFromQueuedTci(sender[positionStart]).toString())}
            }
            // Whole-list changes and moves are not written to storage.
            override fun onChanged(sender: ObservableArrayList<QueuedTodoContentItem>?) {}
            // Example: with stored keys u|5|0 and u|7|1, removing the first item deletes both keys
            // and then writes u|7|0.
            override fun onItemRangeRemoved(sender: ObservableArrayList<QueuedTodoContentItem>?, positionStart: Int, itemCount: Int) {
                // The stored log is rebuilt from scratch so that the position part of each key stays in sync
                spQueuedTciLog.all.filterKeys { it.startsWith(LogInActivity.userLogin + "|") }.let{ it ->
                    it.keys.forEach { spQueuedTciLog.edit {
                        // Each removal uses the default edit, which updates the in-memory map at
                        // once, so none of the old keys are left when the rewrite below runs.
                        remove(it)
                    }}
                }
                // An empty queue leaves no entries for this login, which onCreate treats as no
                // stored work.
                if (sender!!.isNotEmpty()) {
                    for (i in sender.indices) spQueuedTciLog.edit(commit = true) {
                        putString("${LogInActivity.userLogin}|${sender[i].todoId}|$i", getJsonFromQueuedTci(sender[i]).toString())
                    }
                }
            }
            override fun onItemRangeMoved(sender: ObservableArrayList<QueuedTodoContentItem>?, fromPosition: Int, toPosition: Int, itemCount: Int) {}
        }

        fun isRunning(): Boolean = instance != null

        /**
         * Registers the channel under the id read from resources and returns that id for the
         * notification builder. Registering an id that already exists does not reset the
         * importance the channel already has.
         */
        private fun createNotificationChannel(service: UploaderService, notificationManager: NotificationManagerCompat): String {
            val channelName = service.getString(R.string.us_notification_channel_id)
            val uploaderQueueIsEmptyNotificationChannel = NotificationChannel(channelName, service.getString(R.string.us_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(uploaderQueueIsEmptyNotificationChannel)
            return channelName
        }
        /**
         * Parses one stored entry and appends it to tciQueue; getLong, getInt and getString throw
         * JSONException when a required key is missing. Appending fires any registered callbacks,
         * so onStartCommand restores entries before registering them.
         */
        internal fun addQueuedTciFromJson(source: String) {
            JSONObject(source).run {
                tciQueue.add(QueuedTodoContentItem(
                    todoId = getLong("todoId"),
                    todoContentIdFromClient = getLong("todoContentIdFromClient"),
                    todoContentIdFromServer = if (!isNull("todoContentIdFromServer")) getLong("todoContentIdFromServer") else null,
                    title = if (!isNull("title")) getString("title") else null,
                    message = if (!isNull("message")) getString("message") else null,
                    postedAt = if (!isNull("postedAt")) getString("postedAt") else null,
                    itemType = getInt("itemType"),
                    remoteTcMediaItems = if (!isNull("remoteTcMediaItems")) ArrayList<RemoteTcMediaAdapter.RemoteTcMediaItem>().apply {
                        getJSONArray("remoteTcMediaItems").apply {
                            for (i in 0 until length())
                                getJSONObject(i).run {
                                    add(RemoteTcMediaAdapter.RemoteTcMediaItem(
                                        uri = if (!isNull("uri")) Uri.parse(getString("uri")) else null,
                                        uriType = getInt("uriType"),
                                        displayName = getString("displayName"),
                                        size = if (!isNull("size")) getLong("size") else null,
                                        duration = if (!isNull("duration")) getLong("duration") else null,
                                        pictureButtonId = if (!isNull("pictureButtonId")) getInt("pictureButtonId") else null,
                                        incomingFileName = if (!isNull("incomingFileName")) getString("incomingFileName") else null,
                                        itemType = getInt("itemType")
                                    ))
                                }
                        }
                    } else null
                ))
            }
        }
        /**
         * Formats seconds as minutes and zero-padded seconds: 125 gives 2 and 5, so 2:05. Minutes
         * are not carried into hours, so 3725 gives 62:05.
         */
        internal fun getMSS(seconds: Int) = (seconds / 60).run { "$this:${(seconds - 60 * this).toString().padStart(2, '0')}" }

        /**
         * Posts the item's text and the names of its attached files. It returns IT_SUBMITTED when
         * the success block has run before processServerResponseHeader returns, and the item's
         * unchanged itemType otherwise. LogInActivity.userLogin must be set, and each attached
         * file with a uri must have a pictureButtonId, or the !! operators throw.
         */
        suspend fun submitQueuedItem(context: Context, jobScope: CoroutineScope, queuedItem: QueuedTodoContentItem): Int {
            var result = queuedItem.itemType
            val responseData = JSONObject()
            val requestBody = JSONObject().apply {
                put("user_login", LogInActivity.userLogin!!)
                put("todo_id", queuedItem.todoId)
                queuedItem.run {
                    put("todo_content", JSONObject().apply {
                        if (message != null) put("message", message)
                        if (remoteTcMediaItems != null) put("attached_files", JSONObject().apply {
                            // Keys are the media indexes, so a file without a uri leaves a gap:
                            // with uris only at 0 and 2, the keys are 0 and 2.
                            remoteTcMediaItems!!.forEachIndexed { i, mediaItem ->
                                if (mediaItem.uri != null) put(i.toString(), JSONObject().apply {
                                    put("file_name", mediaItem.displayName)
                                    put("button_id", mediaItem.pictureButtonId!!)
                                })
                            }
                        })
                    })
                }
            }
            val responseHeader = addTodoContent(context, LogInActivity.cookies, requestBody, responseData)
            // On success the item is updated in place and persisted. It leaves the queue only when
            // it has no media, because its files are uploaded later against the server id stored
            // here.
            LogInActivity.processServerResponseHeader(context, responseHeader, {
                val newTodoContent = responseData.getJSONObject("new_todo_content")
                queuedItem.todoContentIdFromServer = newTodoContent.getLong("id")
                queuedItem.postedAt = newTodoContent.getString("posted_at")
                queuedItem.itemType = TodoContentsAdapter.IT_SUBMITTED
                // The listener gets a copy whose media items are rebuilt from their first six
                // fields only, so incomingFileName and itemType take whatever the constructor sets
                // when they are omitted.
                queuedItem.onStatusChanged?.invoke(
                    QueuedTodoContentItem(
                        queuedItem.todoId,
                        queuedItem.todoContentIdFromClient,
                        queuedItem.todoContentIdFromServer,
                        queuedItem.title,
                        queuedItem.message,
                        queuedItem.postedAt,
                        queuedItem.itemType,
                        if (queuedItem.remoteTcMediaItems != null) ArrayList<RemoteTcMediaAdapter.RemoteTcMediaItem>().apply {
                            for (i in 0 until queuedItem.remoteTcMediaItems!!.size) queuedItem.remoteTcMediaItems!![i].run {
                                add(RemoteTcMediaAdapter.RemoteTcMediaItem(uri, uriType, displayName, size, duration, pictureButtonId))
                            }
                        } else null
                    ))
                tciQueueCallbacks.onItemRangeChanged(tciQueue, tciQueue.indexOf(queuedItem), 1)
                result = queuedItem.itemType
                // Removing fires onItemRangeRemoved, which rewrites the stored keys of the
                // remaining items.
                if (queuedItem.remoteTcMediaItems.isNullOrEmpty()) tciQueue.remove(tciQueue.first {
                    it.todoContentIdFromClient == queuedItem.todoContentIdFromClient
                })
            }, {
                // Status -40 starts re-authentication in jobScope without waiting for it, so this
                // call returns before re-authentication finishes.
                if (responseHeader.status == -40) jobScope.launch {
                    authenticateAfterRetry(context)
                }
            }, false)
            return result
        }
        /**
         * Calls the top-level function of the same name, qualified by package so the call does not
         * resolve to this private wrapper and recurse; the !! turns a null header into an
         * exception.
         */
        private suspend fun addTodoContent(context: Context, cookieData: JSONObject, requestData: JSONObject, responseData: JSONObject): LogInActivity.ServerResponseHeader = coroutineScope {
            return@coroutineScope async { ru.elnoro.asusr.addTodoContent(context, cookieData, requestData, responseData) }.await()!!
        }
        /**
         * Invokes an UploaderServiceAddUserFile object with the file and the progress callback,
         * and waits for its header. The async block itself runs on the caller's dispatcher.
         */
        private suspend fun addUserFile(context: Context, cookieData: JSONObject, requestData: JSONObject, item: RemoteTcMediaAdapter.RemoteTcMediaItem, onFileSubmitProgress: (Long, Long) -> Unit): LogInActivity.ServerResponseHeader = coroutineScope {
            return@coroutineScope async {
                UploaderServiceAddUserFile(
                    context,
                    cookieData,
                    item,
                    requestData,
                    onFileSubmitProgress
                )()
            }.await()!!
        }
        /**
         * Fills getUploadsMaxSizeResult with the server's answer; submitMediaFile reads that
         * answer only through the handlers it passes to processServerResponseHeader.
         */
        private suspend fun getUploadsMaxSize(context: Context, cookieData: JSONObject, getUploadsMaxSizeResult: JSONObject): LogInActivity.ServerResponseHeader = coroutineScope {
            return@coroutineScope async { UploaderServiceGetUploadsMaxSize(context, cookieData, getUploadsMaxSizeResult)() }.await()!!
        }
        private suspend fun getUserFileState(context: Context, cookieData: JSONObject, requestData: JSONObject, responseData: JSONObject): LogInActivity.ServerResponseHeader = coroutineScope {
            return@coroutineScope async{ UploaderServiceGetUserFileState(context, cookieData, requestData, responseData)() }.await()!!
        }
        /**
         * Qualified by package for the same reason as addTodoContent.
         */
        private suspend fun setFileLocation(context: Context, cookieData: JSONObject, requestData: JSONObject): LogInActivity.ServerResponseHeader = coroutineScope {
            return@coroutineScope async { ru.elnoro.asusr.setFileLocation(context, cookieData, requestData) }.await()!!
        }

        /**
         * Sends the coordinates stored for this file, keyed by its uri string, and then deletes
         * the stored value once a header comes back, whatever its status. A value that does not
         * hold two numbers is deleted without being sent. The item must already have a server id.
         */
        internal suspend fun submitMediaLocation(item: QueuedTodoContentItem, mediaItem: RemoteTcMediaAdapter.RemoteTcMediaItem, context: Context, spFileLocations: SharedPreferences) {
            spFileLocations.apply {
                val key = mediaItem.uri.toString()
                if (!contains(key)) return
                // Stored value carries latitude and longitude after '<', separated by ';'
                val coordinates = Regex("[0-9]+>[0-9]+<([^;]+);(.+)$").find(getString(key, "")!!)
                val latitude = if (coordinates != null) coordinates.groups[1]!!.value.toDoubleOrNull() else null
                val longitude = if (coordinates != null) coordinates.groups[2]!!.value.toDoubleOrNull() else null
                // A missing match, or a part that is not a number, makes the value unusable, so it
                // is dropped rather than kept for a retry.
                if (latitude == null || longitude == null) {
                    edit { remove(key) }
                    return
                }
                JSONObject().apply {
                    put("user_login", LogInActivity.userLogin!!)
                    put("todo_content_id", item.todoContentIdFromServer!!)
                    put("file_name", mediaItem.displayName)
                    put("file_location", JSONObject().apply {
                        put("latitude", latitude)
                        put("longitude", longitude)
                    })
                }.run {
                    setFileLocation(context, LogInActivity.cookies, this).run {
                        LogInActivity.processServerResponseHeader(context, this, null, null, false)
                    }
                }
                edit { remove(key) }
            }
        }

        /**
         * Uploads one media file of a queued item and returns its final state, for example not
         * submitted, pending or submitted. The upload runs as a child of parentCoroutineScope
         * while this function polls every 100 ms until itemType leaves IT_SUBMITTING. The item
         * must already hold a server id. The listener and the stored entry are updated before and
         * after the attempt, and the item leaves the queue once none of its files is pending.
         */
        internal suspend fun submitMediaFile(service: UploaderService, context: Context, parentCoroutineScope: CoroutineScope, item: QueuedTodoContentItem, mediaItem: RemoteTcMediaAdapter.RemoteTcMediaItem, onFileSubmitProgress: (Long, Long) -> Unit): Int {
            // indexOf gives -1 when mediaItem is not in the list; the copies below then hold only
            // the list's own items.
            val mediaItemIndex = item.remoteTcMediaItems!!.indexOf(mediaItem)
            // A file that has no uri, or that MainActivity.mediaExists reports as missing, is
            // marked not submitted and is never uploaded.
            mediaItem.itemType = if (mediaItem.uri != null && MainActivity.mediaExists(context, mediaItem.uri!!)) RemoteTcMediaAdapter.IT_SUBMITTING else RemoteTcMediaAdapter.IT_NOT_SUBMITTED
            // The listener copy keeps each file's itemType but drops incomingFileName.
            item.onStatusChanged?.invoke(
                QueuedTodoContentItem(
                    item.todoId,
                    item.todoContentIdFromClient,
                    item.todoContentIdFromServer,
                    item.title,
                    item.message,
                    item.postedAt,
                    item.itemType,
                    ArrayList<RemoteTcMediaAdapter.RemoteTcMediaItem>().apply {
                        for (i in 0 until item.remoteTcMediaItems!!.size) (if (i != mediaItemIndex) item.remoteTcMediaItems!![i] else mediaItem).run {
                            add(RemoteTcMediaAdapter.RemoteTcMediaItem(uri, uriType, displayName, size, duration, pictureButtonId, itemType = itemType))
                        }
                    }))
            tciQueueCallbacks.onItemRangeChanged(tciQueue, tciQueue.indexOf(item), 1)
            // A missing file ends the call here. The item stays queued while another of its files
            // is pending; otherwise it leaves the queue even though this file was not sent.
            if (mediaItem.itemType == RemoteTcMediaAdapter.IT_NOT_SUBMITTED) {
                if (item.remoteTcMediaItems!!.any { it.itemType == RemoteTcMediaAdapter.IT_SUBMIT_PENDING }) return RemoteTcMediaAdapter.IT_NOT_SUBMITTED
                tciQueue.remove(tciQueue.first { it.todoContentIdFromClient == item.todoContentIdFromClient })
                return RemoteTcMediaAdapter.IT_NOT_SUBMITTED
            }
            // Every exit of this job has to move mediaItem.itemType off 2 (to 0, 1 or 3), because
            // the loop below waits until it is no longer 2; one that throws leaves it pending (1).
            // States: 2 uploading, 1 pending for the next round, 0 dropped, 3 uploaded.
            parentCoroutineScope.launch(CoroutineExceptionHandler { _, _ -> mediaItem.itemType = RemoteTcMediaAdapter.IT_SUBMIT_PENDING }) submitJob@{
                val fileStateResponse = JSONObject()
                val fileStateHeader = getUserFileState(context, LogInActivity.cookies, JSONObject().also { request ->
                    request.put("user_login", LogInActivity.userLogin!!)
                    request.put("file_name", mediaItem.displayName)
                    request.put("file_size", mediaItem.size)
                }, fileStateResponse)
                // A file the server already holds is marked submitted (3) and not sent again.
                LogInActivity.processServerResponseHeader(context, fileStateHeader, UploaderServiceMediaUploadedHandler(fileStateResponse, mediaItem),
                    SubmitMediaItemTypeOneAuth(mediaItem, fileStateHeader, parentCoroutineScope, context), false)
                if (mediaItem.itemType != RemoteTcMediaAdapter.IT_SUBMITTING) return@submitJob
                // -2 means the upload size limit has not been received yet
                val maxSize = Ref.LongRef().apply { element = -2L }
                val maxSizeResponse = JSONObject()
                val maxSizeHeader = getUploadsMaxSize(context, LogInActivity.cookies, maxSizeResponse)
                LogInActivity.processServerResponseHeader(context, maxSizeHeader, ReadUploadsMaxSize(maxSize, maxSizeResponse),
                    ResetMaxSizeAndAuth(maxSize, mediaItem, maxSizeHeader, parentCoroutineScope, context), false)
                // Polls until one of the handlers passed above replaces the -2 placeholder.
                while (maxSize.element == -2L) { delay(100) }
                if (mediaItem.itemType != RemoteTcMediaAdapter.IT_SUBMITTING) return@submitJob
                // Only a limit of 0 or more is enforced: a limit of 10000000 drops a file of size
                // 12000000 to not submitted, while a limit of -1 lets any size through. size must
                // be non-null here.
                if (maxSize.element > -1L && mediaItem.size!! > maxSize.element) {
                    mediaItem.itemType = RemoteTcMediaAdapter.IT_NOT_SUBMITTED
                    return@submitJob
                }
                // The upload is tied to the server id from submitQueuedItem, so the item's text
                // must have been submitted first.
                val responseHeader2 = addUserFile(context, LogInActivity.cookies, JSONObject().also { request ->
                    request.put("user_login", LogInActivity.userLogin!!)
                    request.put("todo_id", item.todoId)
                    request.put("todo_content_id", item.todoContentIdFromServer!!)
                    request.put("file_name", mediaItem.displayName)
                    request.put("file_size", mediaItem.size)
                }, mediaItem, SubmitProgressForwarder(onFileSubmitProgress))
                LogInActivity.processServerResponseHeader(context, responseHeader2, SetMediaItemTypeThree(mediaItem),
                    SubmitMediaItemTypeOneAuth(mediaItem, responseHeader2, parentCoroutineScope, context), false)
            }
            // Polls the shared mediaItem instead of joining the job, so a change to pending made
            // by the exception handler also ends the wait.
            while (mediaItem.itemType == RemoteTcMediaAdapter.IT_SUBMITTING) delay(100)
            val submitResult = mediaItem.itemType
            // Built after the attempt, this copy carries the file's final state to the listener
            // and to the location coroutine.
            val updatedItem = QueuedTodoContentItem(
                item.todoId,
                item.todoContentIdFromClient,
                item.todoContentIdFromServer,
                item.title,
                item.message,
                item.postedAt,
                item.itemType,
                ArrayList<RemoteTcMediaAdapter.RemoteTcMediaItem>().apply {
                    for (i in 0 until item.remoteTcMediaItems!!.size) (if (i != mediaItemIndex) item.remoteTcMediaItems!![i] else mediaItem).run {
                        add(RemoteTcMediaAdapter.RemoteTcMediaItem(uri, uriType, displayName, size, duration, pictureButtonId, itemType = itemType))
                    }
                })
            item.onStatusChanged?.invoke(updatedItem)
            tciQueueCallbacks.onItemRangeChanged(tciQueue, tciQueue.indexOf(item), 1)
            // The location goes out in its own coroutine with the updated copy, after the status
            // change is persisted; a file pending for the next round keeps its location until then.
            if (submitResult != RemoteTcMediaAdapter.IT_SUBMIT_PENDING) parentCoroutineScope.launch {
                submitMediaLocationCoroutine(service, context, updatedItem, mediaItemIndex)
            }
            // The check includes the current file, so a file left pending keeps the item queued
            // for the next round.
            if (item.remoteTcMediaItems!!.any { it.itemType == RemoteTcMediaAdapter.IT_SUBMIT_PENDING }) return submitResult
            tciQueue.remove(tciQueue.first { it.todoContentIdFromClient == item.todoContentIdFromClient })
            return submitResult
        }
    }

    /**
     * SupervisorJob keeps one failing upload from cancelling its siblings; cancelling it in stop()
     * ends every coroutine started in uploaderJobScope.
     */
    private val uploaderJob = SupervisorJob()
    /**
     * Tells the onCreate watchdog whether onStartCommand has run.
     */
    private var uploaderStarted = false
    internal val uploaderJobScope = CoroutineScope(Dispatchers.IO + uploaderJob)
    /**
     * Acquired without a timeout in onCreate and released only in stop(), so stop() must not run
     * on an instance whose onCreate returned early.
     */
    private lateinit var wakeLock: PowerManager.WakeLock
    /**
     * Stays at the minimum unless onStartCommand finds no MainActivity instance.
     */
    internal var uploaderInterval = MIN_UPLOADER_INTERVAL

    override fun onCreate() {
        super.onCreate()
        // Fills LogInActivity's credential fields and preference handles from storage when no
        // login is held in memory.
        if (LogInActivity.userLogin == null) {
            (getString(R.string.fk_user_credentials)).let {
                // The master key alias and the encrypted preferences file name come from the same
                // resource string.
                val masterKey = MasterKey.Builder(this, it).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                LogInActivity.spCookies = getSharedPreferences(getString(R.string.fk_cookies), MODE_PRIVATE)
                LogInActivity.spUserCredentials = EncryptedSharedPreferences.create(
                    this,
                    getString(R.string.fk_user_credentials),
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                LogInActivity.userLogin = LogInActivity.spUserCredentials.getString("login", null)
                LogInActivity.userPassword = LogInActivity.spUserCredentials.getString("password", null)
            }
        }
        // Index 0 is the only permission requested here.
        val isGranted = Permissions(this, arrayOf(Permissions.PT_MEDIA_STORAGE)).isGranted()!![0]
        // Stored entries for the current login count as queued work even before the in-memory
        // queue is restored.
        val queuedTciEntries = getSharedPreferences(getString(R.string.fk_queued_tci_log), MODE_PRIVATE).all.filterKeys { it.startsWith("${LogInActivity.userLogin}|") }.entries
        // && binds tighter than ||, so this block runs when permission is missing, when both the
        // stored and the in-memory queues are empty, or when no session cookie is in memory.
        if (!isGranted || queuedTciEntries.isEmpty() && tciQueue.isEmpty() || !LogInActivity.cookies.has("PHPSESSID")) {
            val cachedCookie = getSharedPreferences(getString(R.string.fk_cookies), MODE_PRIVATE).getString("PHPSESSID", null)
            // A cached cookie is copied into memory even if the service then stops.
            if (cachedCookie != null) {
                LogInActivity.cookies.put("PHPSESSID", cachedCookie)
            }
            // Reaching this line with permission and work means the in-memory cookie was missing,
            // so a null cachedCookie means there is no session at all.
            if (cachedCookie == null || !isGranted || queuedTciEntries.isEmpty() && tciQueue.isEmpty()) {
                stopSelf()
                return
            }
        }
        instance = this
        // The partial wake lock keeps the CPU running while the screen is off, so uploads go on.
        wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, packageName + ".WakeLock")
        wakeLock.acquire()
        // If onStartCommand has not run within 500 ms, the service starts itself so that it
        // reaches startForeground.
        uploaderJobScope.launch {
            delay(500)
            if (!uploaderStarted) {
                startForegroundService(Intent(this@UploaderService, UploaderService::class.java))
            }
        }
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onCreate has already stopped a service that has nothing to do.
        if (instance == null) return START_NOT_STICKY
        uploaderStarted = true
        // Without a live MainActivity, the service uses the longest interval, restores the queue
        // from storage and registers the storage callbacks itself.
        if (MainActivity.instance == null) {
            uploaderInterval = MAX_UPLOADER_INTERVAL
            spQueuedTciLog = getSharedPreferences(getString(R.string.fk_queued_tci_log), MODE_PRIVATE)
            spQueuedTciLog.all.filterKeys{ it.startsWith("${LogInActivity.userLogin}|")}.toSortedMap(queuedTciKeyOrder).entries.let {
                if (it.isNotEmpty()) for (i in 0 until it.size) { addQueuedTciFromJson(it.elementAt(i).value.toString()) }
            }
            // Registered after the restore, so restoring does not write the same entries back.
            tciQueue.addOnListChangedCallback(tciQueueCallbacks)
        }
        NotificationManagerCompat.from(this@UploaderService).run {
            val builder = NotificationCompat.Builder(this@UploaderService, createNotificationChannel(this@UploaderService, this)).apply {
                setOngoing(true)
                setOnlyAlertOnce(true)
                setSmallIcon(R.drawable.ic_uploader_service)
                setContentTitle(getString(R.string.us_notification_title))
                setContentText(getString(R.string.us_notification_text_0))
                setContentIntent(NavDeepLinkBuilder(instance!!).run {
                    setComponentName(MainActivity::class.java)
                    setGraph(R.navigation.nav_graph)
                    setDestination(R.id.TodosFragment)
                    createPendingIntent()
                })
                setStyle(NotificationCompat.BigTextStyle())
            }
            // notify and startForeground post the same notification under one id; a start through
            // startForegroundService requires the startForeground call.
            notify(UPLOADER_SERVICE_ID, builder.build())
            startForeground(UPLOADER_SERVICE_ID, builder.build())
            uploaderJobScope.launch {
                // Each pass with its notification texts and countdown runs in
                // runOnStartCommandLoop, which stops the service once the queue is empty.
                runOnStartCommandLoop(Ref.ObjectRef<CompletableJob?>().apply { element = SupervisorJob() }, this@run, builder, Ref.BooleanRef())
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then repeats its checks.
        return START_STICKY
    }
    /**
     * Unregistering first stops further writes to the stored log. When stop() is called from a
     * coroutine in uploaderJobScope, cancel() marks that coroutine cancelled, but the following
     * lines do not suspend, so they all still run.
     */
    internal fun stop() {
        tciQueue.removeOnListChangedCallback(tciQueueCallbacks)
        uploaderJob.cancel()
        wakeLock.release()
        uploaderStarted = false
        instance = null
        stopSelf()
    }
    override fun onBind(intent: Intent): IBinder? = null

    class QueuedTodoContentItem(
        val todoId: Long,
        val todoContentIdFromClient: Long,

        var todoContentIdFromServer: Long? = null,

        title: String? = null,
        message: String? = null,
        postedAt: String? = null,
        itemType: Int,
        remoteTcMediaItems: ArrayList<RemoteTcMediaAdapter.RemoteTcMediaItem>? = null,
        var onStatusChanged: ((QueuedTodoContentItem) -> Unit)? = null
    ) : TodoContentsAdapter.TodoContentItem(todoContentIdFromClient, title, message, postedAt, itemType, null, remoteTcMediaItems)
}
