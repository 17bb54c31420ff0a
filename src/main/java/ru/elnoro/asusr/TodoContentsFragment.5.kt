package ru.elnoro.asusr

import android.net.Uri
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.elnoro.adapters.TodoContentsAdapter
import ru.elnoro.adapters.TodosAdapter

class TodoContentsFragment: Fragment() {

    /**
     * Must be set before the fragment resumes, since every view lookup goes through it.
     */
    lateinit var parentActivity: MainActivity

    var todoContentsAdapter: TodoContentsAdapter? = null

    var todoPosition: Int = -1
    var newMediaUri: Uri? = null

    private var expandedHeaderHeight: Int = 0

    private lateinit var llHeader: LinearLayout
    private lateinit var tvTodoAddedAt: TextView

    private var efabGoToMap: ExtendedFloatingActionButton? = null
    var efabStatusMenu: ExtendedFloatingActionButton? = null

    private lateinit var clTcfTodoFooter: ConstraintLayout
    private lateinit var rvAttachedTcMedia: RecyclerView
    lateinit var bAttachTcMedia: AppCompatButton
    private lateinit var etTodoMessage: EditText
    private lateinit var bSubmitTodoContent: AppCompatButton

    override fun onResume() {
        super.onResume()

        // Setup state
        llHeader = parentActivity.ctlHeader.findViewById(R.id.llHeader)
        // The header layout must keep a TextView at child 0 and child 1 and a FrameLayout at child
        // 2, or these casts fail.
        tvTodoAddedAt = (llHeader[2] as FrameLayout).findViewById(R.id.tvTodoAddedAt)

        efabGoToMap = parentActivity.findViewById(R.id.efabGoToMap)
        efabGoToMap?.setOnClickListener { efabGoToMapClick() }
        efabStatusMenu = parentActivity.findViewById(R.id.efabStatusMenu)
        efabStatusMenu?.setOnClickListener { efabStatusMenuClick(efabStatusMenu!!) }

        clTcfTodoFooter = parentActivity.findViewById(R.id.clTcfTodoFooter)
        rvAttachedTcMedia = clTcfTodoFooter.findViewById(R.id.rvAttachedTcMedia)
        bAttachTcMedia = clTcfTodoFooter.findViewById(R.id.bAttachTcMedia)
        bAttachTcMedia.setOnClickListener { bAttachTcMediaClick(it) }
        etTodoMessage = clTcfTodoFooter.findViewById(R.id.etTodoMessage)
        etTodoMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { etTodoMessageTextChanged(s.toString()) }
        })
        etTodoMessage.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                etTodoMessageFocus()
            }
        }

        bSubmitTodoContent = clTcfTodoFooter.findViewById(R.id.bSubmitTodoContent)
        bSubmitTodoContent.setOnClickListener { bSubmitTodoContentClick() }

        // While a media Uri is pending, only the views and listeners above are rebound. The
        // tracker reset, header setup and server reload below are skipped.
        if (newMediaUri != null) {
            return
        }

        // Leftover items in the shared TrackerService list are dropped and its position reset to
        // -1, so stale contents are not reused.
        if (TrackerService.todoContentItems.isNotEmpty()) {
            TrackerService.todoContentItems.clear()
            TrackerService.todoPosition = -1
        }

        // The header is filled only while the adapter is empty. This throws if the adapter was
        // never assigned before the fragment resumes.
        if (todoContentsAdapter!!.itemCount == 0) {
            parentActivity.ctlHeader.isTitleEnabled = true
            parentActivity.ctlHeader.title = " "

            // Style state
            efabStatusMenu?.alpha = 0f
            efabGoToMap?.alpha = 0f

            (llHeader[0] as TextView).alpha = 0f
            (llHeader[0] as TextView).text = (MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).title
            (llHeader[1] as TextView).alpha = 0f
            (llHeader[1] as TextView).text = Html.fromHtml(
                (MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).descriptionFull,
                Html.FROM_HTML_MODE_COMPACT
            )

            tvTodoAddedAt.alpha = 0f
            tvTodoAddedAt.text = (MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).addedAt

            efabStatusMenu?.visibility = View.VISIBLE
            efabGoToMap?.visibility = View.VISIBLE
            llHeader.visibility = View.VISIBLE
            clTcfTodoFooter.visibility = View.VISIBLE
            etTodoMessage.hint = onResumeSetControlsState(this)

            // The offset listener is attached only after the expanded height is known, so
            // ablHeaderOffsetChanged never sees the initial 0.
            lifecycleScope.launch {
                expandedHeaderHeight = onResumeExpandHeader(this@TodoContentsFragment)
                parentActivity.ablHeader.addOnOffsetChangedListener(
                    AppBarLayout.OnOffsetChangedListener { sender, verticalOffset ->
                        ablHeaderOffsetChanged(sender, verticalOffset) })
            }
        }

        binding.rlWaitingForResponseWrapper.visibility = View.VISIBLE
        lifecycleScope.launch {
            val responsePayload = JSONObject()
            // getTodoContents fills responsePayload, and the success callback reads it after the
            // header is processed.
            val serverResponseHeader = getTodoContents(
                LogInActivity.cookies,
                JSONObject().put("user_login", LogInActivity.userLogin!!)
                    .put("todo_id", (MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).todoId),
                responsePayload
            )
            LogInActivity.processServerResponseHeader(
                requireContext(),
                serverResponseHeader,
                { todoContentsSuccessfulResponse(responsePayload) },
                { todoContentsUnsuccessfulResponse() },
                false,
                true
            )
        }
    }

}
