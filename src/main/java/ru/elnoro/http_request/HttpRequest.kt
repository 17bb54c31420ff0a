/*
 * Sends form-encoded GET or POST requests on a background thread and reports through optional
 * callbacks, with a resumable chunked multipart upload when a file is attached. submitData starts
 * a thread with its own CookieManager, seeded from cookieCollection. Without a file it makes one
 * HttpURLConnection exchange and parses a JSON reply. With a file it hashes the whole content,
 * sends a nested verify_upload request whose upload_info.bytes_uploaded gives the resume offset,
 * posts chunks through submitBinaryChunk until that offset reaches the file size, then posts
 * requestData in a last nested request. Nested results reach the waiting thread through captured
 * locals that it polls every 100 ms.
 */
package ru.elnoro.http_request

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.CookieManager
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

/***************************************************************************************/

class HttpRequest
(
    private val context: Context,
    private val url: String,
    private var method: String = RM_GET,
    private var requestData: JSONObject = JSONObject(),
    private var cookieCollection: JSONObject? = null,
    private var submittingFile: SubmittingFile? = null,
    private val onSuccessCallback: ((responseData: JSONObject, cookieCollection: JSONObject) -> (Unit))? = null,
    private val onFailCallback: ((responseStatus: Int, responseMessage: String) -> (Unit))? = null,
    private val onCompleteCallback: ((isSuccess: Boolean, exception: Exception?) -> (Unit))? = null,
    private val onProgressCallback: ((bytesUploaded: Long, bytesTotal: Long) -> Unit)? = null,
    private var connectTimeout: Int = 10000,
    private var readTimeout: Int = 10000
)
{
    /***************************************************************************************/

    class SubmittingFile
    (
        val uri: Uri,
        val displayName: String,
        val fieldName: String
    )

    /***************************************************************************************/

    companion object
    {
        // Any method other than RM_POST sends requestData in the URL query and writes no body.
        const val RM_GET = "GET"
        const val RM_POST = "POST"

        // Chooses what getRequestParams emits for each leaf: a raw "name=value" pair, or the text
        // of a complete multipart form-data part.
        private const val ET_URL_ENCODED = 0
        private const val ET_MULTIPART = 1

        // RS_CONNECTION_ERROR is negative, so every "status < 0" check in submitData treats it as
        // a failure, just like a negative status sent by the server.
        const val RS_OK = 0
        const val RS_CONNECTION_ERROR = -1000

        // 1 MiB (1,048,576 bytes) is both the read buffer size and the chunk length that
        // submitData asks submitBinaryChunk to send.
        private const val BUFFER_SIZE = 1024 * 1024
        // Multipart part headers and boundaries are separated by CRLF.
        private const val EOL = "\r\n"
    }

    /***************************************************************************************/

    private val multipartBoundary = "===" + System.currentTimeMillis() + "==="
    // Every multipart part, whether form field or file, starts with this boundary line and an open
    // Content-Disposition header; callers append the quoted field name. The boundary comes from
    // the construction time in milliseconds, so each instance has its own.
    private val multipartPrefix = "--" + multipartBoundary + EOL + "Content-Disposition: form-data; name="

    /***************************************************************************************/

    private fun getRequestParams(jsonRequest: JSONObject, isListElement: Boolean, encodingType: Int, namePrefix: String = ""): Array<String>
    {
        // Flattens nested JSON into flat parameters in bracket notation by recursing with a
        // growing name prefix. For example {"a":{"b":1},"c":[5,6]} gives "a[b]=1", "c[]=5" and
        // "c[]=6". The order of entries follows the JSONObject key iterator.
        val requestParams = ArrayList<String>()
        val keys = jsonRequest.keys()

        while (keys.hasNext())
        {
            val key = keys.next()
            var name: String
            // Top-level keys stand alone; nested keys become prefix[key], and array elements
            // become prefix[] because their index keys are dropped.
            if (namePrefix != "")
                name = if (isListElement) "$namePrefix[]" else "$namePrefix[$key]"
            else
                name = key

            // Arrays and objects both recurse and add nothing themselves, so an empty array or
            // object adds no parameter at all.
            if (jsonRequest.optJSONArray(key) != null || jsonRequest.optJSONObject(key) != null)
            {
                if (jsonRequest.optJSONArray(key) != null)
                {
                    // The array is turned into an object keyed "0", "1", … so one recursive path
                    // serves both; isListElement = true makes those index keys vanish from the
                    // names.
                    val mapList: JSONObject = JSONObject()
                    val jsonArray = jsonRequest.getJSONArray(key)
                    val jsonArrayLength = jsonArray.length()
                    for (i in 0 until jsonArrayLength)
                        mapList.put(i.toString(), jsonArray.get(i))
                    requestParams.addAll(getRequestParams(mapList, true,  encodingType, name))
                }
                else
                {
                    val jsonMap = jsonRequest.getJSONObject(key)
                    requestParams.addAll(getRequestParams(jsonMap, false, encodingType, name))
                }
            }
            else
            {
                // getString turns numbers and booleans into text. The URL-encoded pair is left raw
                // here; getEncodedString splits it again at its first '=' before encoding each
                // side.
                if (encodingType == ET_URL_ENCODED)
                    requestParams.add(name + "=" + jsonRequest.getString(key))
                else
                    requestParams.add(multipartPrefix + "\"" + name + "\"" + EOL + EOL + jsonRequest.getString(key))
            }
        }

        return requestParams.toTypedArray()
    }

    /***************************************************************************************/

    private fun getEncodedString(jsonRequest: JSONObject, encodingType: Int = ET_URL_ENCODED): String
    {
        // The flat parameters come from getRequestParams with an empty prefix, then they are
        // joined according to encodingType.
        val requestParams = getRequestParams(jsonRequest, false, encodingType)

        if (encodingType == ET_URL_ENCODED)
            // Name and value are encoded separately, so brackets and spaces are escaped: "a[b]=x
            // y" becomes "a%5Bb%5D=x+y". An empty JSON object yields an empty string.
            return requestParams.joinToString("&") { URLEncoder.encode(it.substringBefore('='), "UTF-8") + "=" + URLEncoder.encode(it.substringAfter('='), "UTF-8") }
        else
            return requestParams.joinToString(EOL)
    }

    /***************************************************************************************/

    private fun md5Hash(uri: Uri, offset: Long = 0L, length: Long = 0L): String?
    {
        // The size comes from an asset file descriptor opened only to read its length and then
        // closed. If no descriptor is returned, the size counts as 0.
        val assetFileDescriptor = context.contentResolver.openAssetFileDescriptor(uri, "r")
        val fileSize = assetFileDescriptor?.length ?: 0L
        assetFileDescriptor?.close()

        // A zero-size or unopenable content gives null, and submitData reports that as "can't be
        // read".
        if (fileSize == 0L)
            return null

        // Resolves how many bytes to hash. Offset 0 and length 0 mean the whole file; a length
        // alone is kept as given; a range that runs past the end is trimmed. Example: size
        // 3,000,000, offset 2,097,152 and length 1,048,576 sum to 3,145,728, which is over the
        // size, so l = 902,848.
        var l = length
        if (offset == 0L && length == 0L)
            l = fileSize
        else if (offset > 0L && length == 0L)
            l = abs(fileSize - offset)
        else if (offset == 0L && length > 0L)
            l = length
        else if (offset + length > fileSize)
            l = abs(fileSize - offset)

        val inputStream = context.contentResolver.openInputStream(uri) ?: return null
        val md = MessageDigest.getInstance("MD5")

        try
        {
            // Positions the stream at the start of the range, the same way submitBinaryChunk does
            // before sending the bytes this hash covers.
            inputStream.skip(offset)

            val buffer = ByteArray(BUFFER_SIZE)
            var bytesRead = 0
            var toRead = l.toInt()

            while (toRead > 0)
            {
                // Each read asks for at most the bytes still wanted or one buffer. End of stream
                // (-1) stops early, so a length beyond the file hashes only the bytes that exist.
                bytesRead = inputStream.read(buffer, 0, min(toRead, BUFFER_SIZE))

                if (bytesRead < 0)
                    break

                md.update(buffer, 0, bytesRead)
                toRead -= bytesRead
            }
        }
        catch (_: Exception)
        {
            inputStream.close()
            return null
        }

        inputStream.close()
        val hashedByteArray = md.digest()
        // Signum 1 makes the 16 digest bytes an unsigned number. toString(16) then drops leading
        // zero digits, which the loop below restores.
        val bigInt = BigInteger(1, hashedByteArray)
        var hashed = bigInt.toString(16)

        //padding the md5 with zeroes to 32 characters
        while (hashed.length < 32)
            hashed = "0$hashed"

        return hashed
    }

    /***************************************************************************************/

    private fun setCookies(url: String, cookieManager: CookieManager, cookieCollection: JSONObject)
    {
        // Each key/value pair becomes a version-0 cookie scoped to the URL's host and path "/",
        // stored under that URI so setCookieHeader finds it. A cookie with the same name replaces
        // the earlier one in the store.
        val jsonKeysList = cookieCollection.keys()

        for (name in jsonKeysList)
        {
            val cookieUri = URI(url)
            val value = cookieCollection.getString(name)
            val cookie = HttpCookie(name, value)
            cookie.domain = cookieUri.host
            cookie.path = "/"
            cookie.version = 0
            cookieManager.cookieStore.add(cookieUri, cookie)
        }
    }

    /***************************************************************************************/

    private fun setCookieHeader(urlConnection: HttpURLConnection, cookieManager: CookieManager)
    {
        // HttpCookie.toString on version-0 cookies gives "name=value", so the header reads "a=1;
        // b=2". With an empty store, no Cookie header is set.
        val cookies = cookieManager.cookieStore.get(URI(url))
        if (cookies.isNotEmpty())
            urlConnection.setRequestProperty("Cookie", cookies.joinToString("; "))
    }

    /***************************************************************************************/

    private fun submitBinaryChunk(cookieManager: CookieManager, submittingFile: SubmittingFile, fileHash: String, offset: Long, length: Long, onChunkSuccess: (status: String, bytesUploaded: Long, fileName: String?) -> Unit, onChunkFail: (responseStatus: Int, responseMessage: String) -> Unit)
    {
        // Sends one multipart POST holding a form part with upload[chunk_hash] and
        // upload[file_hash], followed by the file part carrying bytes [offset, offset+length).
        // Every path that returns first calls exactly one of the two callbacks, on the caller's
        // thread.
        val binaryHeader = multipartPrefix + "\"" + submittingFile.fieldName + "\"" + "; filename=\"" + submittingFile.displayName + "\""
        // The chunk hash covers the same range that is sent, trimmed at the end of the file, so
        // the server can check the chunk against it.
        val chunkHash = md5Hash(submittingFile.uri, offset, length)
        Log.d("submitBinaryChunk()", "chunkHash    -> $chunkHash")
        Log.d("submitBinaryChunk()", "fileHash     -> $fileHash")
        Log.d("submitBinaryChunk()", "offset       -> $offset")
        Log.d("submitBinaryChunk()", "length       -> $length")
        Log.d("submitBinaryChunk()", "binaryHeader -> $binaryHeader")

        //open a URL connection
        try
        {
            // Chunks go to the same url as the request itself.
            val urlConnection = URL(url).openConnection() as HttpURLConnection

            //allow Inputs & Outputs
            urlConnection.doInput   = true
            urlConnection.doOutput  = true

            urlConnection.connectTimeout = connectTimeout
            urlConnection.readTimeout = readTimeout

            //set HTTP method to POST
            urlConnection.requestMethod = RM_POST

            urlConnection.useCaches = false

            //set headers
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$multipartBoundary")
            urlConnection.setRequestProperty("Connection", "Keep-Alive")
            // Sends the cookies gathered so far, including any set by the verify reply.
            setCookieHeader(urlConnection, cookieManager)

            val writer = DataOutputStream(urlConnection.outputStream)
            // Produces two form parts named upload[chunk_hash] and upload[file_hash]. The trailing
            // EOL ends the last field value before the file part's boundary line.
            var line: String? = getEncodedString(JSONObject("{ \"upload\": { \"chunk_hash\": \"$chunkHash\", \"file_hash\": \"$fileHash\" } }"), ET_MULTIPART) + EOL
            writer.write(line!!.toByteArray())
            line = binaryHeader + EOL
            writer.write(line.toByteArray())
            line = "Content-Type: application/octet-stream" + EOL
            writer.write(line.toByteArray())
            line = "Content-Transfer-Encoding: binary" + EOL + EOL
            writer.write(line.toByteArray())

            // The content is opened again and skipped to offset, so each chunk reads its own range
            // independently.
            var inputStream = context.contentResolver.openInputStream(submittingFile.uri)!!

            inputStream.skip(offset)

            var bytesRead: Int
            val buffer = ByteArray(BUFFER_SIZE)
            // toRead is the requested length (BUFFER_SIZE from submitData). The last chunk ends
            // early when the stream reports its end.
            var toRead = length.toInt()

            //transfer data from a file to the server via a buffer
            while (toRead > 0)
            {
                bytesRead = inputStream.read(buffer, 0, min(toRead, BUFFER_SIZE))

                if  (bytesRead < 0)
                    break

                writer.write(buffer, 0, bytesRead)
                toRead -= bytesRead
            }

            inputStream.close()
            // CRLF ends the binary data; "--boundary--" closes the multipart body.
            line = EOL
            writer.write(line.toByteArray())
            line = "--$multipartBoundary--" + EOL
            writer.write(line.toByteArray())

            writer.close()

            var response = ""
            // Reading headerFields obtains the response, and any Set-Cookie headers go into this
            // request's cookie store before the status is checked.
            cookieManager.put(URI(url), urlConnection.headerFields)
            //get the response
            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK)
            {
                inputStream = urlConnection.inputStream
                val buf = BufferedReader(InputStreamReader(inputStream))
                // Lines are joined with "\n" between them and no trailing newline.
                line = buf.readLine()
                while (line != null)
                {
                    response += line
                    line = buf.readLine()
                    if (line != null)
                        response += "\n"
                }

                Log.d("submitBinaryChunk()", "response -> $response")

                // A 200 reply that isn't JSON is reported as 400 "Bad Request".
                val jsonResponse = try {
                    JSONObject(response)
                } catch (e: JSONException) {
                    null
                }

                if (jsonResponse == null) {
                    onChunkFail(400, "Bad Request")
                }
                else
                {
                    // Expects status and message, plus upload_info for non-negative statuses. A
                    // missing key throws JSONException, which the outer catch reports as
                    // RS_CONNECTION_ERROR.
                    val status = jsonResponse.getInt("status")
                    val message = jsonResponse.getString("message")
                    if (status < 0)
                    {
                        onChunkFail(status, message)
                    }
                    else
                    {
                        // bytes_uploaded becomes the next offset in submitData, so the server
                        // decides how far the upload has advanced. file_name is read only once the
                        // status is "completed".
                        val uploadInfo = jsonResponse.getJSONObject("upload_info")
                        val fileStatus = uploadInfo.getString("status")
                        val bytesUploaded = uploadInfo.getLong("bytes_uploaded")
                        onChunkSuccess(
                            fileStatus,
                            bytesUploaded,
                            if (fileStatus == "completed") uploadInfo.getString("file_name") else null
                        )
                    }
                }
            }
            else //if response code != 200
            {
                // For non-200 codes, the error body text is passed along with the HTTP code.
                inputStream = urlConnection.errorStream
                val buf = BufferedReader(InputStreamReader(inputStream))
                line = buf.readLine()
                while (line != null)
                {
                    response += line
                    line = buf.readLine()
                    if (line != null)
                        response += "\n"
                }

                onChunkFail(urlConnection.responseCode, response)
            }
        }
        catch (e: Exception)
        {
            // Any exception, including a failed connection or a missing JSON key, becomes
            // RS_CONNECTION_ERROR with the exception's message.
            onChunkFail(RS_CONNECTION_ERROR, e.message.toString())
        }
    }

    /***************************************************************************************/

    fun submitData()
    {
        // All work runs on a new thread, so every callback runs on that thread and not on the
        // caller's.
        Thread {
            // This request's own cookies: each of its connections sends them and stores what the
            // server sets, so no process-wide handler is shared with requests running at once.
            val cookieManager = CookieManager()

            // Preloading cookieCollection makes these cookies go out on the first connection.
            if (cookieCollection != null)
                setCookies(url, cookieManager, cookieCollection!!)

            if (submittingFile != null)
            {
                // An unreadable or empty file ends the request with onCompleteCallback(false)
                // only; onFailCallback is not called.
                val fileHash = md5Hash(submittingFile!!.uri) ?: run {
                    onCompleteCallback?.invoke(false, Exception("${submittingFile!!.displayName} can't be read"))
                    return@Thread
                }
                // These locals are captured by lambdas that nested requests run on their own
                // threads, while this thread polls them.
                var verifyStatus: Int? = null
                var verifyMessage: String? = null
                var uploadInfo: JSONObject? = null
                var offset = 0L
                var uploadedFileName: String? = null
                // A nested request that throws (no connection, a reply without an expected key)
                // reports no status of its own: it becomes a connection error here.
                val nestedRequestFailed = { _: Boolean, exception: Exception? ->
                    if (verifyStatus == null)
                    {
                        // A successful nested request has already set the status before its
                        // complete callback runs, so this only fills in an otherwise missing
                        // status. A null exception gives the message "null".
                        verifyMessage = exception?.message.toString()
                        verifyStatus = RS_CONNECTION_ERROR
                    }
                }

                // The verify request posts verify_upload[file_name] and verify_upload[file_hash]
                // as URL-encoded form data, with the caller's cookies and no file.
                HttpRequest(context, url, RM_POST, JSONObject().put("verify_upload", JSONObject().put("file_name", submittingFile!!.displayName).put("file_hash", fileHash)), cookieCollection, null,
                    { responseData, responseCookies ->
                        setCookies(url, cookieManager, responseCookies)
                        verifyMessage = responseData.getString("message")

                        // upload_info is read only for non-negative statuses. The status is set
                        // last, since this thread goes on as soon as it sees one.
                        if (responseData.getInt("status") >= 0)
                            uploadInfo = responseData.getJSONObject("upload_info")
                        verifyStatus = responseData.getInt("status")
                    },
                    { responseStatus, responseMessage ->
                        verifyMessage = responseMessage
                        verifyStatus = responseStatus
                    }, nestedRequestFailed
                ).submitData()

                //wait until the verify request reports a status
                while (verifyStatus == null)
                    Thread.sleep(100)

                // Negative values come from the server's JSON status or RS_CONNECTION_ERROR. HTTP
                // error codes such as 404, and the 400 for a non-JSON reply, arrive through the
                // fail lambda and are caught by the next check.
                if (verifyStatus!! < 0)
                {
                    if (onFailCallback != null)
                        onFailCallback.invoke(verifyStatus!!, verifyMessage!!)
                    onCompleteCallback?.invoke(false, Exception(verifyMessage))
                    return@Thread
                }

                if (verifyStatus!! >= 400)
                {
                    if (onFailCallback != null)
                        onFailCallback.invoke(verifyStatus!!, verifyMessage!!)

                    onCompleteCallback?.invoke(false, Exception(verifyMessage))
                    return@Thread
                }

                // File size is read the same way as in md5Hash, so the two agree on where the
                // content ends.
                val assetFileDescriptor = context.contentResolver.openAssetFileDescriptor(submittingFile!!.uri, "r")
                val fileSize = assetFileDescriptor?.length ?: 0L
                assetFileDescriptor?.close()

                // The server's count of bytes already stored is where the upload resumes; 0 means
                // a fresh upload.
                offset = uploadInfo!!.getLong("bytes_uploaded")

                // If the server already holds every byte (for example 3,000,000 of 3,000,000), no
                // chunk is sent and only requestData is posted.
                if (offset == fileSize)
                {
                    // Clearing the status makes the poll below wait for this new request instead
                    // of passing on the verify result.
                    verifyStatus = null
                    verifyMessage = null

                    HttpRequest(context, url, RM_POST, requestData, cookieCollection, null,
                            { responseData, responseCookies ->
                                setCookies(url, cookieManager, responseCookies)
                                verifyMessage = responseData.getString("message")
                                verifyStatus = responseData.getInt("status")
                            }, { responseStatus, responseMessage ->
                                verifyMessage = responseMessage
                                verifyStatus = responseStatus
                            }, nestedRequestFailed
                    ).submitData()

                    while (verifyStatus == null)
                        Thread.sleep(100)

                    if (verifyStatus!! < 0)
                    {
                        if (onFailCallback != null)
                            onFailCallback.invoke(verifyStatus!!, verifyMessage!!)
                        onCompleteCallback?.invoke(false, Exception(verifyMessage))
                        return@Thread
                    }

                    if (verifyStatus!! >= 400)
                    {
                        if (onFailCallback != null)
                            onFailCallback.invoke(verifyStatus!!, verifyMessage!!)

                        onCompleteCallback?.invoke(false, Exception(verifyMessage))
                        return@Thread
                    }

                    // Cookies from every domain are merged by name, so a later cookie with the
                    // same name overwrites an earlier one in this JSON.
                    val responseCookieCollection = JSONObject()
                    val cookies: MutableList<HttpCookie> = cookieManager.cookieStore.cookies

                    for (cookie in cookies)
                        responseCookieCollection.put(cookie.name, cookie.value)

                    // The success payload is built here. The final request's own reply only
                    // decides success, and the file name comes from the verify reply's
                    // upload_info.
                    onSuccessCallback?.invoke(JSONObject().put("status", 0).put("message", "").put("uploaded_file_name", uploadInfo!!.getString("file_name")), responseCookieCollection)
                    onCompleteCallback?.invoke(true, null)
                    return@Thread
                }

                // Example: with size 2,500,000 and offset 0, chunks start at 0, 1,048,576 and
                // 2,097,152, and the last carries 402,848 bytes. The loop ends when the server
                // reports 2,500,000. It advances only as far as the server reports.
                while (offset < fileSize)
                {
                    var isChunkSubmitted = false
                    var isErrorOccurred = false

                    submitBinaryChunk(cookieManager, submittingFile!!, fileHash, offset, BUFFER_SIZE.toLong(),
                        { status, bytesUploaded, fileName ->
                            offset = bytesUploaded
                            if (status == "completed")
                                uploadedFileName = fileName
                            isChunkSubmitted = true
                        },
                        { responseStatus, responseMessage ->
                            verifyStatus = responseStatus
                            verifyMessage = responseMessage
                            isErrorOccurred = true
                        })

                    // submitBinaryChunk calls one of its callbacks before returning, so this wait
                    // normally ends without sleeping.
                    while (!isChunkSubmitted && !isErrorOccurred)
                        Thread.sleep(100)

                    if (isErrorOccurred)
                    {
                        if (onFailCallback != null)
                            onFailCallback.invoke(verifyStatus!!, verifyMessage!!)
                        onCompleteCallback?.invoke(false, Exception(verifyMessage))
                        return@Thread
                    }

                    // Progress reports the server-confirmed byte count against the local file
                    // size, once per chunk.
                    onProgressCallback?.invoke(offset, fileSize)
                }

                // After the last chunk, requestData is posted in a separate request; clearing the
                // status makes the poll wait for it.
                verifyStatus = null
                verifyMessage = null

                HttpRequest(context, url, RM_POST, requestData, cookieCollection, null,
                        { responseData, responseCookies ->
                            setCookies(url, cookieManager, responseCookies)
                            verifyMessage = responseData.getString("message")
                            verifyStatus = responseData.getInt("status")
                        }, { responseStatus, responseMessage ->
                            verifyMessage = responseMessage
                            verifyStatus = responseStatus
                        }, nestedRequestFailed
                ).submitData()

                while (verifyStatus == null)
                    Thread.sleep(100)

                if (verifyStatus!! < 0)
                {
                    if (onFailCallback != null)
                        onFailCallback.invoke(verifyStatus!!, verifyMessage!!)
                    onCompleteCallback?.invoke(false, Exception(verifyMessage))
                    return@Thread
                }

                if (verifyStatus!! >= 400)
                {
                    if (onFailCallback != null)
                        onFailCallback.invoke(verifyStatus!!, verifyMessage!!)

                    onCompleteCallback?.invoke(false, Exception(verifyMessage))
                    return@Thread
                }

                val responseCookieCollection = JSONObject()
                val cookies: MutableList<HttpCookie> = cookieManager.cookieStore.cookies

                for (cookie in cookies)
                    responseCookieCollection.put(cookie.name, cookie.value)

                // uploadedFileName is set only by a chunk reply with status "completed"; if there
                // was none, toString() gives "null".
                onSuccessCallback?.invoke(JSONObject().put("status", 0).put("message", "").put("uploaded_file_name", uploadedFileName.toString()), responseCookieCollection)
                onCompleteCallback?.invoke(true, null)
                return@Thread
            }

            // Only requests without a file reach this point, since the file branch always returns.
            Log.d("submitData()", "request -> $requestData")

            //open a URL connection
            try
            {
                // A GET carries requestData in the URL's query.
                val urlConnection = URL(if (method == RM_POST || requestData.length() == 0) url else url + (if ('?' in url) "&" else "?") + getEncodedString(requestData)).openConnection() as HttpURLConnection

                //allow Inputs & Outputs
                urlConnection.doInput   = true
                // Output is enabled only for POST, the one method whose body is written below.
                urlConnection.doOutput  = method == RM_POST

                urlConnection.connectTimeout = connectTimeout
                urlConnection.readTimeout = readTimeout

                //set HTTP method
                urlConnection.requestMethod = method

                urlConnection.useCaches = false

                //set headers
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setCookieHeader(urlConnection, cookieManager)

                // The body is written only for POST; other methods have requestData in the URL.
                if (method == RM_POST)
                {
                    val writer = DataOutputStream(urlConnection.outputStream)
                    writer.write(getEncodedString(requestData).toByteArray())
                    writer.close()
                }

                var response = ""
                // Set-Cookie headers from the reply are stored whatever the status code, so they
                // appear in responseCookieCollection and in later nested steps.
                cookieManager.put(URI(url), urlConnection.headerFields)
                //get the response
                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK)
                {
                    // Without a success callback, a 200 body is never read; onCompleteCallback
                    // still runs.
                    if (onSuccessCallback != null)
                    {
                        val inputStream = urlConnection.inputStream
                        val buf = BufferedReader(InputStreamReader(inputStream))
                        var line = buf.readLine()
                        while (line != null)
                        {
                            response += line
                            line = buf.readLine()
                            if (line != null)
                                response += "\n"
                        }

                        Log.d("submitData()", "response -> $response")

                        // The collection holds both the preloaded cookies and those the server
                        // just set.
                        val responseCookieCollection = JSONObject()
                        val cookies: MutableList<HttpCookie> = cookieManager.cookieStore.cookies
                        for (cookie in cookies)
                            responseCookieCollection.put(cookie.name, cookie.value)

                        val jsonResponse = try {
                            JSONObject(response)
                        } catch (e: JSONException) {
                            null
                        }

                        // This path returns before onCompleteCallback runs, so the caller sees
                        // only onFailCallback(400, …). In a nested request, that is how the
                        // waiting thread gets status 400.
                        if (jsonResponse == null) {
                            onFailCallback?.invoke(400, "Bad Request")
                            return@Thread
                        }
                        else {
                            onSuccessCallback?.invoke(jsonResponse, responseCookieCollection)
                        }
                    }
                }
                else //if response code != 200
                {
                    // For non-200 codes, the error body text is handed over with the HTTP code.
                    if (onFailCallback != null)
                    {
                        val inputStream = urlConnection.errorStream
                        val buf = BufferedReader(InputStreamReader(inputStream))
                        var line = buf.readLine()
                        while (line != null)
                        {
                            response += line
                            line = buf.readLine()
                            if (line != null)
                                response += "\n"
                        }

                        onFailCallback.invoke(urlConnection.responseCode, response)
                    }
                }

                // true means the exchange finished, even if the server answered with an error
                // code; false is reserved for exceptions.
                if (onCompleteCallback != null)
                    onCompleteCallback.invoke(true, null)
            }
            catch (e: Exception)
            {
                // Catches failures from building the URL, connecting and I/O, as well as
                // exceptions thrown inside onSuccessCallback or onFailCallback.
                onCompleteCallback?.invoke(false, e)
            }
        }.start()
    }
}
