package ru.elnoro.asusr

import android.content.Intent
import android.view.View

internal suspend fun LogInActivity.authenticateOnCreate() {
    LogInActivity.authenticateUser(this,
                      onSuccessCallback = {
                            val intent = Intent(this, MainActivity::class.java)
                            if (todoIdFromIntent != null) intent.putExtra("todo_id", todoIdFromIntent!!)
                            startActivity(intent)
                            finish()
                                            },
                      onFailCallback = {
                            // Fall back to cached todos when they exist for this login
                            if (LogInActivity.spCachedTodos.contains(LogInActivity.userLogin)) {
                                // On this offline path userFullName takes the login value.
                                LogInActivity.userFullName = LogInActivity.userLogin
                                val intent = Intent(this, MainActivity::class.java)
                                if (todoIdFromIntent != null) intent.putExtra("todo_id", todoIdFromIntent!!)
                                startActivity(intent)
                                finish()
                            }
                            else {
                                // Swaps the waiting indicator for the content before initViews
                                // runs.
                                binding.rlWaitingForResponseWrapper.visibility = View.GONE
                                binding.nsvContentWrapper.visibility = View.VISIBLE
                                initViews()
                            }
                                        }
    )
}
