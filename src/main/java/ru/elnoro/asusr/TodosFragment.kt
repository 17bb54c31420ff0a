package ru.elnoro.asusr

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.elnoro.adapters.TodosAdapter
import ru.elnoro.asusr.databinding.FragmentTodosBinding
import ru.elnoro.message.CustomMessage
import ru.elnoro.message.PermissionsNeededMessage
import ru.elnoro.permissions.Permissions

class TodosFragment : Fragment() {
    /**
     * Null until displayTodoItems first builds it, so the notification receiver checks for null
     * before searching.
     */
    private var todosAdapter: TodosAdapter? = null
    /**
     * The adapter is built over this same list, so clearing it and adding to it changes what the
     * list shows, and click positions index into it.
     */
    internal val todoItems = ArrayList<TodosAdapter.TodoItem>()
    /**
     * The job and its IO scope drive the "working" label; onResume and startWork create them,
     * while onPause and the stop dialog cancel the job and clear both.
     */
    private var workDurationJob: CompletableJob? = null
    private var workDurationJobScope: CoroutineScope? = null
    private lateinit var parentActivity: MainActivity
    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * Read by the permission-result callback and passed, with the grant results, to
     * Permissions.onRequestResult.
     */
    internal var requestedPermissions: Array<Int>? = null
    /**
     * While this stays false, every onResume asks the server for the app version again.
     */
    internal var newVersionChecked: Boolean = false
    private var userName: MatchResult? = null
    private var fragmentBinding: FragmentTodosBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws.
     */
    internal val binding get() = fragmentBinding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Colours the status bar from the theme's colorPrimaryContainer attribute each time the
        // fragment is created.
        LogInActivity.setStatusBarColorFromAttr(requireContext(), com.google.android.material.R.attr.colorPrimaryContainer)
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.mm_todos_fragment, menu)
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        fragmentBinding = FragmentTodosBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Publishes this instance in a static field on MainActivity, where other code can reach
        // it.
        MainActivity.todosFragment = this

        // The cast throws if the fragment is hosted by any activity other than MainActivity.
        parentActivity = requireActivity() as MainActivity
        // Case-insensitively matches a leading Latin or Cyrillic letter, the rest of the first
        // word, a space and the second word of the login; the !! throws if no login is set.
        userName = """^([a-zа-яё])[^ ]+ ([^ ]+)""".toRegex(RegexOption.IGNORE_CASE).find(LogInActivity.userLogin!!)

        binding.bStartWork.setOnClickListener { bStartWorkClick() }
        binding.bStopWork.setOnClickListener { bStopWorkClick() }

        // Keeps only queued entries whose key starts with the login plus "|" and sorts them with
        // UploaderService.queuedTciKeyOrder. For example, login "ivan" keeps "ivan|…" but not
        // "ivanov|…".
        val spQueuedTciWithCurrentUserName = requireContext().getSharedPreferences(getString(R.string.fk_queued_tci_log),
            Context.MODE_PRIVATE).all
            .filterKeys { key ->
                key.startsWith(LogInActivity.userLogin + "|")
            }
            .toSortedMap(UploaderService.queuedTciKeyOrder)

        // Replays the entries only when something is queued and the uploader is not already
        // running, so a running uploader never gets the same entries added twice.
        if (spQueuedTciWithCurrentUserName.isNotEmpty() && !UploaderService.isRunning()) {
            for (i in spQueuedTciWithCurrentUserName.entries.indices) {
                // Each stored value is turned into a string and handed to the uploader's
                // JSON-reading method.
                UploaderService.addQueuedTciFromJson(spQueuedTciWithCurrentUserName.entries.elementAt(i).value.toString())
            }

            ContextCompat.startForegroundService(
                requireContext(),
                Intent(requireContext(), UploaderService::class.java)
            )

            // Gives the uploader the same preferences file the entries were read from and
            // registers tciQueueCallbacks on its queue.
            UploaderService.apply {
                spQueuedTciLog = requireContext().getSharedPreferences(
                    getString(R.string.fk_queued_tci_log),
                    Context.MODE_PRIVATE
                )
                tciQueue.addOnListChangedCallback(tciQueueCallbacks)
            }
        }
    }

    /**
     * coroutineScope makes the call suspend until the load and any child coroutines it starts have
     * finished; its value is what onResume treats as the server response header.
     */
    private suspend fun fetchAppVersion(cookies: JSONObject, result: JSONObject) = coroutineScope {
        AppVersionLoader(this@TodosFragment, cookies, result).load()
    }

    /**
     * Works like fetchAppVersion but also sends the login JSON; the loader fills the result
     * object, and its return value is the response header.
     */
    private suspend fun fetchUserTodos(
        loginRequestJson: JSONObject,
        cookies: JSONObject,
        result: JSONObject
    ) = coroutineScope {
        UserTodosLoader(this@TodosFragment, loginRequestJson, cookies, result).load()
    }

    override fun onResume() {
        super.onResume()

        hideKeyboard()

        // Converts 12dp to pixels for the current density, for example 24 px at density 2.0, and
        // uses it for both content insets.
        val actionBarRightMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        // Each resume resets the header to the action bar's height, turns off the collapsing
        // title, and shows the list title with the user's full name as subtitle.
        with(parentActivity.ablHeader) {
            layoutParams =
                CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parentActivity.actionBarHeight)
            parentActivity.ctlHeader.apply {
                isTitleEnabled = false
            }

            parentActivity.mtHeader.apply {
                title = getString(R.string.fragment_todo_list_title)
                subtitle = LogInActivity.userFullName
                setContentInsetsAbsolute(actionBarRightMargin, actionBarRightMargin)
            }
        }

        // A new receiver is built on every resume, and onPause unregisters whichever instance was
        // registered last.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) {
                    return
                }

                when (intent.action) {
                    "ru.elnoro.asusr.FCM_NOTIFICATION_RECEIVED", "ru.elnoro.novokom.HMS_NOTIFICATION_RECEIVED" -> {
                        val todoId: Long = intent.getLongExtra("todo_id", 0)

                        if (todoId == 0L) {
                            return
                        }

                        // Linear search for the first item with the notified id; if the list has
                        // not loaded yet, nothing scrolls.
                        if (todosAdapter != null && todosAdapter!!.itemCount > 0 && todoItems.isNotEmpty()) {
                            for (i in todoItems.indices) {
                                if (todoItems[i].todoId == todoId) {
                                    binding.rvTodosContent.scrollToPosition(i)
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }

        // The same receiver is registered once for each push service that is available, each time
        // with that service's own action filter.
        if (LogInActivity.isGmsAvailable(requireContext())) {
            parentActivity.registerReceiver(broadcastReceiver, IntentFilter("ru.elnoro.asusr.FCM_NOTIFICATION_RECEIVED"))
        }

        if (HuaweiApiAvailability.getInstance()
                .isHuaweiMobileServicesAvailable(parentActivity) == ConnectionResult.SUCCESS
        ) {
            parentActivity.registerReceiver(broadcastReceiver, IntentFilter("ru.elnoro.novokom.HMS_NOTIFICATION_RECEIVED"))
        }

        // The list stays hidden and the overlay visible until results are handled;
        // displayTodoItems hides the overlay, and log-out is ignored while it is showing.
        binding.rvTodosContent.visibility = View.INVISIBLE
        binding.rlWaitingForResponseWrapper.visibility = View.VISIBLE

        // Launched in the fragment's lifecycleScope, so the request is cancelled if the fragment
        // is destroyed.
        lifecycleScope.launch {
            val result = JSONObject()
            val cookies = LogInActivity.cookies

            val userLogin = JSONObject().apply {
                put("user_login", LogInActivity.userLogin!!)
            }

            // The loader fills result, and the header it returns decides which of the two actions
            // processServerResponseHeader runs.
            val serverResponseHeader = fetchUserTodos(userLogin, cookies, result)

            LogInActivity.processServerResponseHeader(
                requireContext(), serverResponseHeader,
                SaveTodosAction(this@TodosFragment, result),
                RefreshTodosAction(this@TodosFragment))
        }

        // A fresh job and scope are created on each resume because onPause cancels and clears the
        // previous ones.
        workDurationJob = SupervisorJob()
        workDurationJobScope = CoroutineScope(Dispatchers.IO + workDurationJob!!)

        // Restores the working-state buttons and label when tracking kept running while the
        // fragment was away.
        if (TrackerService.isRunning()) {
            binding.tvWorkDuration.visibility = View.VISIBLE
            binding.bStartWork.visibility = View.GONE
            binding.bStopWork.visibility = View.VISIBLE

            // Runs on the IO dispatcher but posts the label change to the UI thread, since views
            // may only be touched there.
            workDurationJobScope!!.launch {
                    requireActivity().runOnUiThread {
                        binding.tvWorkDuration.text = requireContext().getString(R.string.tv_working)
                    }
                }
        }

        if (!newVersionChecked) {
            lifecycleScope.launch {
                val result = JSONObject()
                val cookies = LogInActivity.cookies

                val serverResponseHeader = fetchAppVersion(cookies, result)

                LogInActivity.processServerResponseHeader(
                    requireContext(),
                    serverResponseHeader,
                    NewVersionCheckAction(result, this@TodosFragment)
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view can be freed; any later use of binding throws.
        fragmentBinding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mmiLogOut -> {
                // Log-out is refused while tracking runs: a notice is shown and the selection
                // falls through to super.
                if (TrackerService.isRunning()) {
                    val msgAboutExtremeTodoIsStarting: CustomMessage?

                    msgAboutExtremeTodoIsStarting = CustomMessage(
                        requireContext(), android.R.drawable.ic_dialog_info,
                        getString(ru.elnoro.message.R.string.mt_notice),
                        getString(ru.elnoro.message.R.string.msg_log_out_when_work_done)
                    )

                    msgAboutExtremeTodoIsStarting.show()

                    return super.onOptionsItemSelected(item)
                }

                // Also ignored while a request is pending, as shown by the waiting overlay.
                if (binding.rlWaitingForResponseWrapper.visibility == View.VISIBLE) {
                    return super.onOptionsItemSelected(item)
                }

                // On confirmation the dialog closes, the overlay shows, and logOutFromOptionsMenu
                // runs in the fragment's lifecycleScope.
                val msgAboutLogOut: CustomMessage = CustomMessage(
                    requireContext(),
                    android.R.drawable.ic_dialog_info,
                    getString(ru.elnoro.message.R.string.mt_question),
                    getString(ru.elnoro.message.R.string.msg_really_want_to_log_out),
                    null, null, null,
                    { dialog, _ ->
                        dialog.cancel()

                        binding.rlWaitingForResponseWrapper.visibility = View.VISIBLE

                        lifecycleScope.launch {
                            logOutFromOptionsMenu(this@TodosFragment)
                        }
                    }
                )

                msgAboutLogOut.show()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // Mirrors the stop sequence: hides the label, cancels the job and clears the scope so
        // onResume can build new ones.
        binding.tvWorkDuration.visibility = View.GONE
        if (workDurationJobScope != null) {
            workDurationJobScope = null
        }
        if (workDurationJob != null) {
            workDurationJob!!.cancel()
            workDurationJob = null
        }

        // onResume registers the receiver only when at least one push service is available, so it
        // is unregistered only under the same condition.
        if (!LogInActivity.isGmsAvailable(parentActivity) && HuaweiApiAvailability.getInstance()
                .isHuaweiMobileServicesAvailable(parentActivity) != ConnectionResult.SUCCESS
        ) {
            return
        }

        parentActivity.unregisterReceiver(broadcastReceiver)
    }

    /**
     * Registered in a property initializer, so registration happens while the fragment is being
     * constructed, before it is started, as the Activity Result API requires. The grant booleans
     * are passed in the map's iteration order.
     */
    internal val permissionsRequestResult: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { mapOfGrantedPermissions ->
        Permissions(requireContext()).onRequestResult(requestedPermissions, mapOfGrantedPermissions.values.toBooleanArray(),
            PermissionsResultCallback(this@TodosFragment),
            DeniedPermissionsHandler(this@TodosFragment)
        )
    }

    private fun bStartWorkClick() {
        // Without location hardware, work cannot start and only a critical notice is shown.
        if (!parentActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            val msgAboutCannotStartWork: CustomMessage = CustomMessage(
                requireContext(), android.R.drawable.ic_dialog_alert,
                getString(ru.elnoro.message.R.string.mt_critical_notice),
                getString(ru.elnoro.message.R.string.msg_location_not_found)
            )

            msgAboutCannotStartWork.show()
        } else {
            val msgAboutStartTodo: CustomMessage = CustomMessage(
                requireContext(),
                android.R.drawable.ic_dialog_info,
                getString(ru.elnoro.message.R.string.mt_question),
                getString(ru.elnoro.message.R.string.msg_really_want_to_start_work),
                null, null, null,
                { diAboutStartWork, _ ->
                    diAboutStartWork.cancel()

                    // isGranted returns one flag per requested type, so index 0 is the location
                    // flag; the !! throws if it returns null.
                    val isAlreadyGranted: Boolean = Permissions(requireContext(),
                        arrayOf(Permissions.PT_LOCATION_DATA)).isGranted()!![0]

                    // When location is not granted, the permissions dialog takes over with
                    // BStartWorkClickPermissionsAction, and the return leaves only this lambda.
                    if (!isAlreadyGranted) {
                        PermissionsNeededMessage(requireContext(), arrayOf(Permissions.PT_LOCATION_DATA),
                            BStartWorkClickPermissionsAction(this@TodosFragment)
                        ).show()
                        return@CustomMessage
                    }

                    startWork()
                }
            )

            msgAboutStartTodo.show()
        }
    }

    private fun bStopWorkClick() {
        val msgAboutCloseTodo: CustomMessage = CustomMessage(
            requireContext(),
            android.R.drawable.ic_dialog_info,
            getString(ru.elnoro.message.R.string.mt_question),
            getString(ru.elnoro.message.R.string.msg_really_want_to_stop_work),
            null, null, null,
            { dialog, _ ->
                dialog.cancel()

                // Hides the label and stops the job before stopping the tracker, then swaps the
                // buttons back to the start state.
                binding.tvWorkDuration.visibility = View.GONE
                if (workDurationJobScope != null) {
                    workDurationJobScope = null
                }
                if (workDurationJob != null) {
                    workDurationJob!!.cancel()
                    workDurationJob = null
                }

                // The service is stopped through its instance, and the safe call does nothing if
                // no instance is set.
                if (TrackerService.isRunning()) {
                    TrackerService.instance?.stop()
                }

                binding.bStopWork.visibility = View.GONE
                binding.bStartWork.visibility = View.VISIBLE
            }
        )

        msgAboutCloseTodo.show()
    }

    fun displayTodoItems(jsonArray: JSONArray? = null) {
        binding.rlWaitingForResponseWrapper.visibility = View.GONE

        // With an empty array the placeholder is shown, and the list's visibility and contents are
        // left as they were.
        if (jsonArray != null && jsonArray.length() == 0) {
            binding.tvTodosContentPlaceholder.visibility = View.VISIBLE
            return
        }

        // The adapter is built when no array is given or the list is still hidden, as it is after
        // each onResume.
        if (jsonArray == null || binding.rvTodosContent.visibility == View.INVISIBLE) {
            todosAdapter = TodosAdapter(todoItems)
            binding.rvTodosContent.apply {
                adapter = todosAdapter
                layoutManager = LinearLayoutManager(requireContext())
                addItemDecoration(
                    RecyclerViewItemDecoration(
                        requireContext(), R.drawable.rv_item_divider
                    )
                )
            }

            binding.tvTodosContentPlaceholder.visibility = View.INVISIBLE
            binding.rvTodosContent.visibility = View.VISIBLE
        }

        if (jsonArray == null) {
            return
        }

        // Each item is added and announced with notifyItemInserted at its index, so the adapter's
        // count follows the list.
        todoItems.clear()

        // getLong, getString and getInt throw JSONException for a missing key; the colour fields
        // use optString and default to an empty string.
        for (i in 0 until jsonArray.length()) {
            todoItems.add(
                TodosAdapter.TodoItem(
                    jsonArray.getJSONObject(i).getLong("id"),
                    jsonArray.getJSONObject(i).getString("internal_id"),
                    jsonArray.getJSONObject(i).getString("external_id"),
                    jsonArray.getJSONObject(i).getString("client_name"),
                    jsonArray.getJSONObject(i).getString("dest_address"),
                    jsonArray.getJSONObject(i).getString("title"),
                    jsonArray.getJSONObject(i).getInt("new_messages_count"),
                    jsonArray.getJSONObject(i).getString("description"),
                    jsonArray.getJSONObject(i).getString("description_full"),
                    jsonArray.getJSONObject(i).getString("location_url"),
                    jsonArray.getJSONObject(i).getString("status"),
                    jsonArray.getJSONObject(i).getString("left_time"),
                    jsonArray.getJSONObject(i).getString("added_at"),
                    jsonArray.getJSONObject(i).getString("expires_at"),
                    backgroundColor = jsonArray.getJSONObject(i).optString("background_color", ""),
                    textColors = arrayOf(
                        jsonArray.getJSONObject(i).optString("title_color", ""),
                        jsonArray.getJSONObject(i).optString("status_color", ""),
                        jsonArray.getJSONObject(i).optString("left_time_color", ""),
                        jsonArray.getJSONObject(i).optString("expires_at_color", "")
                    ),
                    onClickListener = {
                        todoItemClick(it)
                    }
                )
            )
            todosAdapter!!.notifyItemInserted(i)
        }

        // An id in the launching intent wins and is removed after use, so later refreshes don't
        // jump back to it; otherwise the last visited id saved for this login is used.
        if (parentActivity.intent != null && parentActivity.intent.getLongExtra("todo_id", 0) != 0L) {
            val todoId = parentActivity.intent.getLongExtra("todo_id", 0)

            if (todosAdapter != null && todosAdapter!!.itemCount > 0 && todoItems.isNotEmpty()) {
                for (i in todoItems.indices) {
                    if (todoItems[i].todoId == todoId) {
                        binding.rvTodosContent.scrollToPosition(i)
                        break
                    }
                }
            }

            parentActivity.intent.removeExtra("todo_id")
        } else {
            val spTodoList = parentActivity.getSharedPreferences(
                getString(R.string.fk_misc_settings), Context.MODE_PRIVATE
            )

            // With no saved entry, "{ }" parses to an empty object, optLong returns 0 and no
            // scroll happens.
            val mainObjects = JSONObject(spTodoList.getString(LogInActivity.userLogin, null) ?: "{ }")

            val lastVisitedTodoId: Long = mainObjects.optLong("last_visited_todo_id", 0)

            if (lastVisitedTodoId > 0 && todoItems.isNotEmpty()) {
                for (i in todoItems.indices) {
                    if (todoItems[i].todoId == lastVisitedTodoId) {
                        binding.rvTodosContent.scrollToPosition(i)
                        break
                    }
                }
            }
        }
    }

    /**
     * Draws the divider drawable across the full width below every visible row except the last.
     */
    private class RecyclerViewItemDecoration(context: Context, @DrawableRes id: Int
    ) : RecyclerView.ItemDecoration() {
        /**
         * The !! throws at construction if the drawable resource can't be loaded.
         */
        private val divider: Drawable = ContextCompat.getDrawable(context, id)!!

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(canvas, parent, state)

            val dividerLeft = 0
            val dividerRight = parent.width
            // The divider's top is the child's bottom plus its bottom margin and its height is the
            // drawable's intrinsic height; for example, bottom 200, margin 8 and height 2 give 208
            // to 210.
            for (i in 0 until parent.childCount) {
                if (i < parent.childCount - 1) {
                    val child: View = parent.getChildAt(i)
                    val layoutParams: RecyclerView.LayoutParams = child.layoutParams as RecyclerView.LayoutParams
                    val dividerTop = child.bottom + layoutParams.bottomMargin
                    val dividerBottom = dividerTop + divider.intrinsicHeight

                    divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
                    divider.draw(canvas)
                }
            }
        }
    }

    /**
     * Asks LocationManager whether location is turned on system-wide.
     */
    private fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        return locationManager.isLocationEnabled
    }

    fun startWork() {
        // With location off, a dialog offers to open the location settings screen, and the method
        // returns without starting the tracker.
        if (!isLocationEnabled(requireContext())) {
            val msgAboutLocationIsDisabled: CustomMessage = CustomMessage(
                requireContext(), android.R.drawable.ic_dialog_alert,
                getString(ru.elnoro.message.R.string.mt_attention),
                getString(ru.elnoro.message.R.string.msg_location_disabled),
                ru.elnoro.message.R.string.mb_go_to_settings,
                { dialog, _ ->
                    dialog.cancel()
                    requireContext().startActivity(Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }, null, null, null, false
            )

            msgAboutLocationIsDisabled.show()

            return
        }

        // Starts TrackerService as a foreground service, then switches the buttons and label to
        // the working state.
        ContextCompat.startForegroundService(requireContext(),
            Intent(requireContext(), TrackerService::class.java)
        )

        binding.tvWorkDuration.visibility = View.VISIBLE
        binding.bStartWork.visibility = View.GONE
        binding.bStopWork.visibility = View.VISIBLE

        // Reuses the job and scope made in onResume and creates new ones only after the stop
        // dialog cleared them.
        if (workDurationJob == null) {
            workDurationJob = SupervisorJob()
        }

        if (workDurationJobScope == null) {
            workDurationJobScope = CoroutineScope(Dispatchers.IO + workDurationJob!!)
        }

        workDurationJobScope!!.launch {
            requireActivity().runOnUiThread {
                binding.tvWorkDuration.text = requireContext().getString(R.string.tv_working)
            }
        }
    }

    private fun todoItemClick(position: Int) {
        Bundle().apply {
            putInt("todoPosition", position)
            findNavController().navigate(R.id.action_TodosFragment_to_TodoContentsFragment, this)
        }

        val spMiscSettings = parentActivity.getSharedPreferences(
            getString(R.string.fk_misc_settings), Context.MODE_PRIVATE
        )

        val mainObjects = JSONObject(
            spMiscSettings.getString(LogInActivity.userLogin, null) ?: "{ }"
        )

        spMiscSettings.edit().putString(
                LogInActivity.userLogin,
                mainObjects.put(
                    "last_visited_todo_id",
                    todoItems[position].todoId
                ).toString()
            ).apply()
    }
}
